package com.gallavio.lws.servlets;

import com.gallavio.jgi.ModuleInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Download archive files and extract their content to the install location */
public class Installer implements Serializable {
    public static final long serialVersionUID = 1L;

    public static final int actualVersion = 1;
    /** Root directory of conf files on Windows */
    public static final String WINDOWS_CONF_DIR = "\\conf\\";

    /** Root directory of conf files on Linux/Unix */
    public static final String UNIX_CONF_DIR = "/conf/";
    /** Root web app directory on Windows */
    public static final String WINDOWS_ROOT_APP_DIR = "\\webapps\\ROOT\\";

    /** Root web app directory on Linux/Unix */
    public static final String UNIX_ROOT_APP_DIR = "/webapps/ROOT/";
    private boolean installing;
    private boolean aborted;
    private boolean windowsOS;
    private ModuleInfo[] allModules;
    private ModuleInfo currentModule;
    private long remainingCurrentBytes;
    private long totalBytes;
    private long remainingBytes;
    private int totalModules;
    private int remainingModules;
    /** Last error message, null if none */
    private String errorMessage;
    private Date installStart;

    /**
     * Downloads all modules to the temporary directory and extracts them into the home directory.
     *
     * @param allModules the modules to install
     * @param tmpDir the directory to download to
     * @param homeDir the directory to unzip to
     */
    public void install(ModuleInfo[] allModules, File tmpDir, File homeDir) {
        this.allModules = allModules;
        setInstalling(true);
        init(allModules);
        try {
            // Emptied first so that installFiles only extracts archives downloaded in this run.
            emptyDir(tmpDir);
            for (int i = 0; i < allModules.length && !isAborted(); i++) {
                currentModule = allModules[i];
                remainingCurrentBytes = currentModule.getSizeInBytes();
                getModuleFile(currentModule.getModuleURL(), tmpDir);
                remainingModules--;
            }
            // Still called after a cancel, but its loops check isAborted, so nothing further is
            // extracted.
            installFiles(tmpDir, homeDir);
        } catch (IOException e) {
            aborted = true;
            // Produces messages such as "java.net.UnknownHostException: host".
            errorMessage = new StringBuffer().append(e.getClass().getName()).append(": ")
                                             .append(e.getMessage()).toString();
        }
        // Temporary archives are always removed, even after a failure. A cleanup error is dropped
        // so it cannot replace the original error message.
        try {
            emptyDir(tmpDir);
        } catch (IOException e) { /* Ignore */ }
        setInstalling(false);
    }

    /**
     * Aborts a running installation.
     */
    public synchronized void cancel() {
        // Takes effect at the next isAborted check in the download or extract loops. init resets
        // aborted, so a cancel before install starts is discarded.
        errorMessage = "Installation cancelled due to server restart";
        aborted = true;
    }

    /**
     * @return true if installation has been aborted
     */
    public synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Synchronized with isInstalling so other threads polling progress see the current flag.
     */
    private synchronized void setInstalling(boolean installing) {
        this.installing = installing;
    }

    /**
     * @return true if installation is in progress, synchronized to work while installing
     */
    public synchronized boolean isInstalling() {
        return installing;
    }

    /**
     * @return the last error message, or null if none
     */
    public String getLastErrorMsg() {
        return errorMessage;
    }

    /**
     * @return the time when install started
     */
    public Date getInstallStart() {
        return installStart;
    }

    /**
     * @return the array of modules being installed
     */
    public ModuleInfo[] getAllModules() {
        return allModules;
    }

    /**
     * @return the module currently being downloaded, or null if none
     */
    public ModuleInfo getCurrentModule() {
        return currentModule;
    }

    /**
     * @return the # of bytes remaining in the current module
     */
    public long getRemainingCurrentBytes() {
        return remainingCurrentBytes;
    }

    /**
     * @return the total # of bytes to get/install
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * @return the total # of bytes remaining to get/install, including those in the current module
     */
    public long getRemainingBytes() {
        return remainingBytes;
    }

    /**
     * @return the # of seconds remaining
     */
    public long getRemainingSeconds() {
        // Long.MAX_VALUE means no estimate: not installing, less than one second elapsed, nothing
        // downloaded yet, or fewer bytes than seconds. For example, 4,000,000 of 10,000,000 bytes
        // in 8 s gives 500,000 B/s and 6,000,000 / 500,000 = 12 s.
        long remainingSecs = Long.MAX_VALUE;
        long sec = (System.currentTimeMillis() - installStart.getTime()) / 1000;
        long bytesSoFar = totalBytes - remainingBytes;
        if (installing && (sec != 0) && (bytesSoFar != 0)) {
            long bytesPerSec = bytesSoFar / sec;
            if (bytesPerSec != 0) {
                remainingSecs = remainingBytes / bytesPerSec;
            }
        }
        return remainingSecs;
    }

    /**
     * @return the total # of modules involved in the installation
     */
    public int getTotalModules() {
        return totalModules;
    }

    /**
     * @return the # of modules remaining to get/unzip
     */
    public int getRemainingModules() {
        return remainingModules;
    }

    /**
     * Downloads the specified file from the specified URL
     *
     * @param url the URL
     * @param tmpDir the directory to download to
     * @throws IOException any problem
     */
    private void getModuleFile(URL url, File tmpDir) throws IOException {
        String path = url.getFile();
        if (path == null) {
            throw new IOException(new StringBuffer ().append("Invalid URL: ").append(url).toString());
        }
        String file = path.substring(path.lastIndexOf('/') + 1);
        InputStream is = new BufferedInputStream(url.openStream());
        OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(tmpDir, file)));
        byte[] b = new byte[10240];
        int read;
        // Abort is polled before each read of up to 10240 bytes, so a cancel leaves a partial file
        // that the final emptyDir removes.
        while (!isAborted() && ((read = is.read(b, 0, b.length)) != -1)) {
            os.write(b, 0, read);
            remainingCurrentBytes -= read;
            remainingBytes -= read;
        }
        is.close();
        os.close();
    }

    /**
     * Extracts all downloaded archives into the home directory without clobbering local
     * configuration:<br>
     *
     * <p>1) A zip entry is a directory<br>
     * Ensure that the relevant directory exists, but do nothing else with it.
     *
     * <p>2) A file is a script<br>
     * .sh files are skipped on Windows, .bat/.PIF files are skipped elsewhere, so that we don't end up
     * with scripts we can't run on a given platform. Installed .sh files are made executable.
     *
     * <p>3) A file is located in the conf directory or the ROOT web app directory<br>
     * Do nothing if the file already exists.  This way we won't clobber a local install with a default
     * configuration.
     *
     * <p>All other files overwrite any existing file having the same name.
     *
     * @param tmpDir the directory to download to
     * @param homeDir the directory to unzip to, ie. jGI root dir
     * @throws IOException any problem
     */
    private void installFiles(File tmpDir, File homeDir) throws IOException {
        // Every file in tmpDir is opened as a zip archive, which is why install empties tmpDir
        // before downloading. Abort is checked per archive and per entry, so a cancel stops
        // extraction at the next entry boundary.
        String[] files = tmpDir.list();
        for (int i = 0; !isAborted() && (i < files.length); i++) {
            ZipFile zf = new ZipFile(new File(tmpDir, files[i]));
            Enumeration e = zf.entries();
            while (!isAborted() && e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                if (ze.isDirectory()) {
                    File dir = toInstLocation(ze, homeDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    File file = toInstLocation(ze, homeDir);
                    if (isFileNeeded(file)) {
                        extractFile(ze, zf, file);
                        // Only reached when isFileNeeded returned true, and that never holds for
                        // .sh paths on Windows, so chmod is only tried elsewhere.
                        if (isExecutable(file)) {
                            setExecutable(file);
                        }
                    }
                }
            }
            zf.close();
        }
    }

    /*
     * This just checks for the string ".sh" in the file path.
     */
    private boolean isExecutable(File file) {
        String path = file.getAbsolutePath();
        return (path.indexOf(".sh") != -1);
    }
    
    private boolean isFileNeeded(File file) {
        boolean ret = true;
        String path = file.getAbsolutePath();
        // Order matters: the platform script checks run first, so a .sh file under conf is still
        // skipped on Windows. Only files under conf or ROOT keep an existing copy; every other
        // needed file is overwritten.
        if (windowsOS && (path.indexOf(".sh") != -1)) {
            ret = false;
        } else if (!windowsOS && ((path.indexOf(".bat") != -1) || (path.indexOf(".PIF") != -1))) {
            ret = false;
        } else if ((windowsOS && (path.indexOf(WINDOWS_CONF_DIR) != -1))
            || (!windowsOS && (path.indexOf(UNIX_CONF_DIR) != -1))) {
            ret = !file.exists();
        } else if ((windowsOS && (path.indexOf(WINDOWS_ROOT_APP_DIR) != -1))
            || (!windowsOS && (path.indexOf(UNIX_ROOT_APP_DIR) != -1))) {
            ret = !file.exists();
        }
        return ret;
    }

    private void extractFile(ZipEntry ze, ZipFile zf, File file)
        throws IOException {

        InputStream is = new BufferedInputStream(zf.getInputStream(ze));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        byte[] b = new byte[10240];
        int read;
        while (!isAborted() && ((read = is.read(b, 0, b.length)) != -1)) {
            os.write(b, 0, read);
        }
        is.close();
        os.close();
    }

    private File toInstLocation(ZipEntry ze, File homeDir) throws IOException {
        String path = ze.toString();
        int i = path.indexOf("/");
        // Drops everything up to and including the first '/', so "pkg/conf/app.xml" installs as
        // homeDir/conf/app.xml. An entry with no '/' gives indexOf -1 and keeps the whole name.
        path = path.substring(i + 1);
        File file = new File(homeDir, path);
        String home = homeDir.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        // The resolved entry must be homeDir itself or lie below it. Appending File.separator
        // keeps a sibling such as "/opt/home2" from matching a home of "/opt/home". Any other
        // entry fails the whole install with an IOException.
        if (!canonical.equals(home) && !canonical.startsWith(home + File.separator)) {
            throw new IOException(new StringBuffer().append("Invalid archive entry: ").append(ze).toString());
        }
        return file;
    }

    private void setExecutable(File f) {
        String[] chmod = new String[3];
        chmod[0] = "chmod";
        chmod[1] = "+x";
        chmod[2] = f.getAbsolutePath();
        try {
            // The chmod process is started but not waited for, and a failure to start it is
            // ignored, so the install still succeeds without the executable bit.
            Runtime.getRuntime().exec(chmod);
        } catch (IOException e) {
            /* Ignore if this fails */
        }
    }

    /**
     * Removes all files and subdirectories from the specified directory.
     *
     * @param dir the directory to empty
     * @throws IOException if any file or directory could not be deleted
     */
    private void emptyDir(File dir) throws IOException {
        String[] fileList = dir.list();
        for (int i = 0; i < fileList.length; i++) {
            File file = new File(dir, fileList[i]);
            if (file.isDirectory()) {
                removeDir(file);
            } else {
                // Stops at the first file that cannot be deleted, possibly leaving the rest in
                // place.
                if (!file.delete()) {
                    throw new IOException(new StringBuffer ().append("File ")
                                                             .append(file.getAbsolutePath())
                                                             .append(" cannot be deleted.").toString());
                }
            }
        }
    }

    /**
     * Removes all files from the specified directory, and removes the directory as well.
     *
     * @param dir the directory to remove
     * @throws IOException if any file or directory could not be deleted
     */
    private void removeDir(File dir) throws IOException {
        emptyDir(dir);
        if (!dir.delete()) {
            throw new IOException(new StringBuffer().append("Directory ")
                                                    .append(dir.getAbsolutePath())
                                                    .append(" cannot be deleted.").toString());
        }
    }

    /**
     * Initializes the installer to a known state
     *
     * @param mis the modules to be installed
     */
    private void init(ModuleInfo[] mis) {
        windowsOS = (System.getProperty("os.name").indexOf("Windows") != -1);
        // Progress totals come from each module's declared size, not from the bytes actually
        // received.
        aborted = false;
        installStart = new Date();
        errorMessage = null;
        totalBytes = 0;
        for (int i = 0; i < mis.length; i++) {
            totalBytes += mis[i].getSizeInBytes();
        }
        remainingBytes = totalBytes;
        totalModules = mis.length;
        remainingModules = totalModules;
        currentModule = null;
        remainingCurrentBytes = 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version int precedes the default fields, so readObject must consume it before
        // defaultReadObject to keep the stream aligned.
        out.writeInt(actualVersion);
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException {
        in.readInt();
        in.defaultReadObject();
    }
}

/*
 * Checks how Installer.install unpacks a module archive into an LWS home. Each test builds a home
 * and a zip in a JUnit temporary folder, wraps the zip's file URL in a ModuleInfo, and installs it
 * with its own work folder. The tests expect that local conf/app.properties and
 * webapps/ROOT/index.html survive, that new and lib files come from the archive, and that .bat
 * scripts are left out while .sh scripts become executable. They also expect a failed download, or
 * an entry that escapes the home, to abort the install.
 */
package com.gallavio.lws.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.jgi.ModuleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How the Installer unpacks module archives into the LWS home */
public class InstallerTest {

    /**
     * A fresh root for each test, deleted afterwards, so archives and homes never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpacksWithoutClobberingLocalFiles() throws Exception {
        File home = tmp.newFolder("home");
        write(new File(home, "conf/app.properties"), "local conf");
        write(new File(home, "webapps/ROOT/index.html"), "local root");
        write(new File(home, "lib/app.txt"), "old lib");
        // Entries sit under a top folder app/, the way JGIServer zips a module folder; each file
        // holds its own entry name, so reading it back tells whether the archive or the local copy
        // won.
        File archive = zip("app-1.0.zip", new String[] {"app/", "app/conf/", "app/conf/app.properties", "app/conf/new.properties",
                "app/webapps/", "app/webapps/ROOT/", "app/webapps/ROOT/index.html", "app/lib/", "app/lib/app.txt",
                "app/bin/", "app/bin/app.sh", "app/bin/app.bat"});

        Installer installer = new Installer();
        installer.install(new ModuleInfo[] {module(archive)}, tmp.newFolder("work"), home);

        assertFalse(installer.getLastErrorMsg(), installer.isAborted());
        assertFalse(installer.isInstalling());
        // The existing conf file keeps its local text while new.properties is added, yet
        // lib/app.txt is expected to be overwritten with the archive's version.
        assertEquals("local conf", read(new File(home, "conf/app.properties")));
        assertEquals("app/conf/new.properties", read(new File(home, "conf/new.properties")));
        assertEquals("local root", read(new File(home, "webapps/ROOT/index.html")));
        assertEquals("app/lib/app.txt", read(new File(home, "lib/app.txt")));
        // Neither the .bat script nor a leftover top folder app may appear in the home.
        assertFalse(new File(home, "bin/app.bat").exists());
        assertFalse(new File(home, "app").exists());
        File script = new File(home, "bin/app.sh");
        // Polls up to 50 times at 100 ms, about 5 s in all, for the executable bit.
        for (int i = 0; i < 50 && !script.canExecute(); i++) {
            Thread.sleep(100); // chmod runs in its own process
        }
        assertTrue(script.canExecute());
    }

    @Test
    public void failedDownloadAbortsTheInstall() throws Exception {
        File home = tmp.newFolder("home");
        // This file is never created, so the download fails; the message must begin with the
        // exception class name, and the home must stay empty.
        File missing = new File(tmp.getRoot(), "missing-1.0.zip");
        Installer installer = new Installer();
        installer.install(new ModuleInfo[] {module(missing)}, tmp.newFolder("work"), home);

        assertTrue(installer.isAborted());
        assertFalse(installer.isInstalling());
        assertTrue(installer.getLastErrorMsg().startsWith("java.io.FileNotFoundException"));
        assertEquals(0, home.list().length);
    }

    @Test
    public void entryOutsideTheHomeAbortsTheInstall() throws Exception {
        File home = tmp.newFolder("home");
        // If the app/ prefix is dropped as in the first test, this entry resolves to the temporary
        // root, the home's parent, which the last assertion checks.
        File archive = zip("app-1.0.zip", new String[] {"app/", "app/../outside.txt"});
        Installer installer = new Installer();
        installer.install(new ModuleInfo[] {module(archive)}, tmp.newFolder("work"), home);

        assertTrue(installer.isAborted());
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }

    private ModuleInfo module(File archive) throws IOException {
        // Id app and version 1.0 match the archive name; no required ids and no post-install
        // message; a missing file gives a size of 0.
        return new ModuleInfo("app", "App", "1.0", archive.toURI().toURL(), "", "", new String[0], archive.length());
    }

    /** An archive whose files hold their own entry names */
    private File zip(String name, String[] entries) throws IOException {
        File archive = new File(tmp.getRoot(), name);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
        for (int i = 0; i < entries.length; i++) {
            zos.putNextEntry(new ZipEntry(entries[i]));
            // Names ending in "/" are folder entries and get no content.
            if (!entries[i].endsWith("/")) {
                zos.write(entries[i].getBytes());
            }
            zos.closeEntry();
        }
        zos.close();
        return archive;
    }

    private void write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    private String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }
}

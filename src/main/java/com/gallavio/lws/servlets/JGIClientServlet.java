/*
 * Runs a password-gated admin web UI that lists installed and remotely available modules, installs
 * or uninstalls them and restarts the server. service sends any session without "validUser" to the
 * login page, then doGet and doPost pick a private handler by path info and render through
 * viewHandler. Installed modules come from Utils. Remote queries POST a serialized id array to
 * URLs built from jgiURLBase and read back a ModuleInfo[]. Installs run on a background thread
 * using a shared Installer that destroy writes to Installer.ser and init reads back, and the
 * synchronized busy flag allows one install or uninstall at a time.
 */
package com.gallavio.lws.servlets;

import com.gallavio.jgi.ModuleIdInfo;
import com.gallavio.jgi.ModuleInfo;
import com.gallavio.lws.startup.Bootstrap;
import com.gallavio.lws.util.LWSModuleInfo;
import com.gallavio.lws.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JGIClientServlet extends HttpServlet {

    /**
     * Init parameter; getAvailable and getRequired append "/available" or "/required" plus the
     * product family query to it.
     */
    private String jgiURLBase;
    /**
     * Shared by request threads and the install thread; stays null until InstallRunner creates it
     * or init restores it from Installer.ser.
     */
    private Installer installer;
    /**
     * Most recent install thread, which destroy cancels and joins before saving the installer.
     */
    private Thread instThread;
    private ViewHandler viewHandler;
    /**
     * Read and written only through the synchronized accessors; allocateForWork sets it, and it is
     * cleared after an uninstall loop or when InstallRunner finishes.
     */
    private boolean busy;
    /**
     * One instance made in init and reused by toDigest for every create and login.
     */
    private MessageDigest messageDigest;
    /**
     * Holds the "username" and "password" keys, the password as a toDigest string; no "username"
     * means no account exists yet.
     */
    private Properties accountInfo;
    private File jgiAccFile;
    /**
     * Seconds used in Refresh headers, and parsed as an int in doShowStatus, so the init parameter
     * must be a whole number.
     */
    private String restartRefresh;
/*
 * Methods overriden to handle API requests
 */
    public void init() throws UnavailableException {
        // Getting the digest here marks the servlet unavailable at startup if MD5 is missing,
        // instead of failing at the first login.
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new UnavailableException(e.getMessage());
        }

        accountInfo = new Properties();
        jgiAccFile = new File(new File(Utils.getLWSHomeDir(), "conf"), "jgiacc.properties");
        // A missing or unreadable file leaves accountInfo empty, so doShowLogin offers the
        // create-account form.
        try {
            InputStream ais = new FileInputStream(jgiAccFile);
            accountInfo.load(ais);
            ais.close();
        }
        catch (IOException e) {
            // ignore, the file will be created when we have a valid username-password pair
        }

        jgiURLBase = getServletConfig().getInitParameter("jgiURLBase");
        if (jgiURLBase == null) {
            throw new UnavailableException("jgiURLBase not defined");
        }
        try {
            viewHandler = new ViewHandler(getServletContext());
        }
        catch (IOException e) {
            throw new UnavailableException(e.getMessage());
        }
        // Container temp dir; destroy writes Installer.ser to the same place, so install status
        // carries over a restart.
        File tmpDir = (File)getServletContext().getAttribute("javax.servlet.context.tempdir");
        File serInst = new File(tmpDir, "Installer.ser");
        try {
            // A missing file throws IOException and leaves installer null; a class that can't be
            // found makes the whole servlet unavailable.
            ObjectInputStream is = new ObjectInputStream(new FileInputStream(serInst));
            installer = (Installer)is.readObject();
            is.close();
        }
        catch (IOException e) {
            // ignore, Installer.ser is most probably missing
        }
        catch (ClassNotFoundException cnfe) {
            throw new UnavailableException(cnfe.getMessage());
        }
        restartRefresh = getServletConfig().getInitParameter("restartRefresh");
        if (restartRefresh == null) {
            // Default of 5 seconds when the init parameter is absent.
            restartRefresh = "5";
        }
    }

    /**
     * Cancels a running install and waits for its thread before the Installer is written out, so
     * the saved object is not still being changed; an interrupt during join is ignored and saving
     * continues.
     */
    public void destroy() {
        if ((instThread != null) && installer.isInstalling()) {
            installer.cancel();
            try {
                instThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        // serialize the Installer object
        ServletContext context = getServletContext();
        File tmpDir = (File)context.getAttribute("javax.servlet.context.tempdir");
        File serInst = new File(tmpDir, "Installer.ser");
        try {
            // Replaces any earlier Installer.ser; a null installer is written too, and init then
            // reads back null.
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(serInst));
            os.writeObject(installer);
            os.close();
        }
        catch (IOException e) {
            context.log("Error serializing Installer", e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // every page but the login page needs a logged-in user
        if (!"/login".equals(request.getPathInfo()) && (request.getSession().getAttribute("validUser") == null)) {
            // Remembered so doCreateUser or doAuthenticate can send the user back to this page
            // after a successful login.
            request.getSession().setAttribute("origURI", request.getRequestURI());
            response.sendRedirect(new StringBuffer().append(request.getContextPath()).append("/do/login").toString());
            return;
        }
        // Only reached for authenticated sessions or the login path; HttpServlet then calls doGet
        // or doPost by method.
        super.service(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Content type and no-cache headers are set before the writer is taken, because headers
        // can't change once the body has started.
        response.setContentType("text/html");
        setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();

        String pathInfo = request.getPathInfo();
        // Null path info means the servlet root itself was requested, which has no page.
        if (pathInfo == null) {
            viewHandler.renderMessageView(out, "Invalid request");
            return;
        }
        else if ("/login".equals(pathInfo)) {
            doShowLogin(request, response);
        }
        else if ("/current".equals(pathInfo)) {
            doListCurrent(request, response);
        }
        else if ("/available".equals(pathInfo)) {
            doListAvailable(request, response);
        }
        else if ("/status".equals(pathInfo)) {
            doShowStatus(request, response);
        }
        else if ("/restart".equals(pathInfo)) {
            doShowRestartConfirm(request, response);
        }
        else {
            viewHandler.renderMessageView(out, "Invalid request");
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();

        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            viewHandler.renderMessageView(out, "Invalid request");
            return;
        }
        else if ("/login".equals(pathInfo)) {
            // The form's action field chooses between creating the account and logging in; any
            // other value writes an empty page.
            if ("create".equals(request.getParameter("action"))) {
                doCreateUser(request, response);
            }
            else if ("login".equals(request.getParameter("action"))) {
                doAuthenticate(request, response);
            }
        }
        else if ("/uninstallConfirm".equals(pathInfo)) {
            doShowUninstallConfirm(request, response);
        }
        else if ("/installConfirm".equals(pathInfo)) {
            doShowInstallConfirm(request, response);
        }
        else if ("/uninstall".equals(pathInfo)) {
            doUninstall(request, response);
        }
        else if ("/install".equals(pathInfo)) {
            doStartInstall(request, response);
        }
        else if ("/restart".equals(pathInfo)) {
            // For example "5; URL=current" makes the browser load the module list five seconds
            // later, after the restart.
            response.setHeader("Refresh", new StringBuffer().append(restartRefresh).append("; URL=current").toString());
            viewHandler.renderMessageView(out, "Restart requested. Wait ...");
            // The restart runs on its own thread so this response can finish; RestartRunner waits
            // three seconds first.
            Thread restarter = new Thread(new RestartRunner());
            restarter.start();
        }
        else {
            viewHandler.renderMessageView(out, "Invalid request");
        }
    }
/*
 * Private request specific methods called by doGet and doPost
 */

    private void setNoCacheHeaders(HttpServletResponse response) {
        response.setDateHeader("Expires", 0); //prevents caching at the proxy server
        // Set and then add, so both Cache-Control values are sent as separate headers.
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
    }

    /**
     * Reads and removes the one-shot error message and username left by a failed attempt, so they
     * show once and the form comes back prefilled.
     */
    private void doShowLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        String msg = (String)request.getSession().getAttribute("errorMsg");
        request.getSession().removeAttribute("errorMsg");

        String username = (String)request.getSession().getAttribute("username");
        request.getSession().removeAttribute("username");

        // With no stored account the create-account form is shown instead of the login form.
        if (accountInfo.getProperty("username") == null) {
            viewHandler.renderCreateUserView(out, msg, username);
        }
        else {
            viewHandler.renderLoginView(out, msg, username);
        }
    }

    private void doCreateUser(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String contextPath = request.getContextPath();
        String username = request.getParameter("username");
        String pw1 = request.getParameter("pw1");
        String pw2 = request.getParameter("pw2");

        String uri = null;
        // an existing account must not be overwritten by a new one
        if ((accountInfo.getProperty("username") != null) || (username.length() == 0) || (pw1.length() == 0) || (!pw1.equals(pw2))) {
            // On rejection the typed username and an error go into the session for doShowLogin,
            // and the browser is redirected back to the login page.
            request.getSession().setAttribute("username", username);
            request.getSession().setAttribute("errorMsg", "Invalid username or password");
            uri = new StringBuffer().append(contextPath).append("/do/login").toString();
        }
        else {
            accountInfo.setProperty("username", username);
            // Only the digest is stored; doAuthenticate digests the entered password the same way
            // and compares the strings.
            accountInfo.setProperty("password", toDigest(pw1));
            // The account is saved to disk at once, so the account-exists check above rejects
            // later creates even after a restart.
            saveAccountInfo();
            // This session attribute is what service checks on every later request.
            request.getSession().setAttribute("validUser", new Boolean(true));
            // Returns to the page service saved before the login detour, or to /do/current when
            // the login page was opened directly.
            uri = (String)request.getSession().getAttribute("origURI");
            request.getSession().removeAttribute("origURI");
            if (uri == null) {
                uri = new StringBuffer().append(request.getContextPath()).append("/do/current").toString();
            }
        }
        response.sendRedirect(uri);
    }

    private void doAuthenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String contextPath = request.getContextPath();
        String username = request.getParameter("username");
        String password = request.getParameter("password");

        String uri = null;
        // Username and password digest must both match the stored values; either mismatch gives
        // the same message.
        if (!username.equals(accountInfo.getProperty("username")) || !toDigest(password).equals(accountInfo.getProperty("password"))) {
            request.getSession().setAttribute("username", username);
            request.getSession().setAttribute("errorMsg", "Invalid username or password");
            uri = new StringBuffer().append(contextPath).append("/do/login").toString();
        }
        else {
            request.getSession().setAttribute("validUser", new Boolean(true));
            uri = (String)request.getSession().getAttribute("origURI");
            request.getSession().removeAttribute("origURI");
            if (uri == null) {
                uri = new StringBuffer().append(request.getContextPath()).append("/do/current").toString();
            }
        }
        response.sendRedirect(uri);
    }

    private void doListCurrent(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        List current = getCurrent();
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // The optional "id" request parameter is passed to the view unchanged.
        viewHandler.renderCurrentListView(out, current, request.getParameter("id"));
    }

    private void doListAvailable(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        List current = getCurrent();
        ModuleInfo[] available = null;
        try {
            // Sends the installed modules to the remote server under product family "lws" so it
            // can answer with upgrades and new modules.
            available = getAvailable("lws", toArray(current));
        }
        catch (IOException e) {
            // Network failures become a message page naming the exception class and its text, not
            // an error response.
            viewHandler.renderMessageView(out, new StringBuffer()
                    .append("Unable to contact the JustGetIt server: ")
                    .append(e.getClass().getName()).append(": ").append(e.getMessage()).toString());
            return;
        }
        // An empty array from the server means nothing newer or extra is offered.
        if (available.length == 0) {
            // do not list anything if there are no updates or new models available
            viewHandler.renderMessageView(out, "Your installation is up-to-date. No upgrades or additional models are available at this time");
        }
        else {
            viewHandler.renderAvailableListView(out, available, request.getParameter("id"));
        }
    }

    private void doShowStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // Before any install this session or the last, and with no restored Installer.ser, there
        // is no status to show.
        if (installer != null) {
            if (installer.isInstalling()) {
                long remaining = installer.getRemainingSeconds();
                if (remaining <= 3) {
                    // Near the end of an install the next poll waits for the restart too:
                    // restartRefresh "5" with 2 seconds left gives Refresh 7; earlier the page
                    // polls every 2 seconds.
                    int nextRefresh = Integer.parseInt(restartRefresh) + (int)remaining;
                    response.setIntHeader("Refresh", nextRefresh);
                }
                else {
                    response.setHeader("Refresh", "2");
                }
                viewHandler.renderInstStatusView(out, installer);
            }
            else {
                // After the install ends, including one restored by init, its result is shown
                // instead of progress.
                viewHandler.renderInstResultView(out, installer);
            }
        }
        else {
            viewHandler.renderMessageView(out, "No installation status info available");
        }
    }

    private void doShowRestartConfirm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        viewHandler.renderRestartConfirmView(out);
    }

    private void doShowUninstallConfirm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        // Several "id" values may be sent; ids Utils does not know are dropped, and an error shows
        // only when none remain.
        String[] ids = request.getParameterValues("id");
        if (ids == null) {
            viewHandler.renderMessageView(out, "No module specified");
            return;
        }
        List mis = new ArrayList();
        LWSModuleInfo lmi;
        for (int i = 0; i < ids.length; i++) {
            lmi = Utils.getModule(ids[i]);
            if (lmi != null) {
                mis.add(lmi);
            }
        }
        if (mis.size() == 0) {
            viewHandler.renderMessageView(out, "No valid module specified");
            return;
        }
        viewHandler.renderUninstallConfirmView(out, mis);
    }

    private void doShowInstallConfirm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        String[] ids = request.getParameterValues("id");
        ModuleInfo[] mis = null;
        if (ids == null) {
            viewHandler.renderMessageView(out, "No module specified");
            return;
        }
        try {
            // Each id is expanded by the remote server into the modules it requires, so the
            // confirmation lists dependencies too.
            mis = toModuleInfos(ids);
        }
        catch (IOException e) {
            viewHandler.renderMessageView(out, new StringBuffer()
                    .append("Unable to contact the JustGetIt server: ")
                    .append(e.getClass().getName()).append(": ").append(e.getMessage()).toString());
            return;
        }
        if (mis == null) {
            viewHandler.renderMessageView(out, "No valid module specified.");
            return;
        }
        viewHandler.renderInstallConfirmView(out, mis);
    }

    private void doUninstall(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        String[] ids = request.getParameterValues("id");
        if (ids == null) {
            viewHandler.renderMessageView(out, "No module specified");
            return;
        }
        // Claims the busy flag so no install or other uninstall can overlap; the finally block
        // releases it even when removal throws.
        if (allocateForWork()) {
            try {
                for (int i = 0; i < ids.length; i++) {
                    // Unknown ids give a null module, which uninstallModule ignores.
                    uninstallModule(Utils.getModule(ids[i]));
                }
            }
            catch (IOException e) {
                viewHandler.renderMessageView(out, new StringBuffer().append("Error removing module: ").append(e.getMessage()).toString());
            }
            finally {
                setBusy(false);
            }
            response.setHeader("Refresh", new StringBuffer().append(restartRefresh).append("; URL=current").toString());
            viewHandler.renderMessageView(out, "The selected modules have been uninstalled. The server will now restart automatically. Wait ...");
            out.close(); // make sure response is sent before the server is taken down
            // The restart that follows loads the server without the removed modules.
            Thread restarter = new Thread(new RestartRunner());
            restarter.start();
        }
        else {
            viewHandler.renderMessageView(out, "The server can not handle this job now");
        }
    }

    private void doStartInstall(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        String[] ids = request.getParameterValues("id");
        ModuleInfo[] mis = null;
        if (ids == null) {
            viewHandler.renderMessageView(out, "No module specified");
            return;
        }
        // Unlike the confirm page, a network failure here is not caught and leaves this method as
        // an IOException.
        mis = toModuleInfos(ids);
        if (mis == null) {
            viewHandler.renderMessageView(out, "No valid module specified");
            return;
        }
        // The flag claimed here is released by InstallRunner when the install returns, not by this
        // request.
        if (allocateForWork()) {
            startUpdate(mis);
            // Sends the browser to the status page after two seconds, where doShowStatus takes
            // over polling.
            response.setHeader("Refresh", "2; URL=status");
            viewHandler.renderMessageView(out, "The selected modules are being installed. Stay tuned for a status report ...");
        }
        else {
            viewHandler.renderMessageView(out, "The server can not handle this job now");
        }
    }

/*
 * Communication with the JGI server
 */

    private ModuleInfo[] toModuleInfos(String[] ids) throws IOException {

        // Asks the server for each id's required modules given what is installed, and merges the
        // answers without duplicates (by equals) in first-seen order: if A needs X and A, and B
        // needs X and B, the result is X, A, B.
        ModuleIdInfo[] current = toArray(getCurrent());
        List l = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            ModuleInfo[] required = getRequired("lws", current, ids[i]);
            for (int j = 0; j < required.length; j++) {
                if (!l.contains(required[j])) {
                    l.add(required[j]);
                }
            }
        }
        ModuleInfo[] array = new ModuleInfo[l.size()];
        return (ModuleInfo[])l.toArray(array);
    }

    private List getCurrent() throws IOException {

        List current = new ArrayList();

        // The base module goes first, then each add-on; only id, name, version, description and
        // size are filled, and the other ModuleInfo fields are null.
        LWSModuleInfo base = Utils.getBaseModule();
        current.add(new ModuleInfo(base.getId(), base.getName(), base.getVersion(),
                null, base.getDescription(), null, null, base.getSizeInBytes()));

        List addOns = Utils.getAddOnModules();
        Iterator i = addOns.iterator();
        while (i.hasNext()) {
            LWSModuleInfo m = (LWSModuleInfo)i.next();
            current.add(new ModuleInfo(m.getId(), m.getName(), m.getVersion(),
                    null, m.getDescription(), null, null, m.getSizeInBytes()));
        }
        return current;
    }

    private ModuleInfo[] getAvailable(String prodFamily, ModuleIdInfo[] current) throws IOException {

        // The product family goes into the query string, and the installed list is sent in the
        // POST body by getModuleInfo.
        String urlString = new StringBuffer().append(jgiURLBase).append("/available?prodFamily=").append(prodFamily).toString();
        URL url = null;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            // A malformed base URL is only logged, and the null url is passed on.
            getServletContext().log("Error using jgiURLBase", e);
        }
        return getModuleInfo(url, current, null);
    }

    private ModuleInfo[] getRequired(String prodFamily, ModuleIdInfo[] current, String modId) throws IOException {

        // Same as getAvailable but on the "/required" path; getModuleInfo also sends the requested
        // module id.
        String urlString = new StringBuffer().append(jgiURLBase).append("/required?prodFamily=").append(prodFamily).toString();
        URL url = null;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            getServletContext().log("Error using jgiURLBase", e);
        }
        return getModuleInfo(url, current, modId);
    }

    /**
     * Request body is the serialized installed array, followed by the module id string when one is
     * given; the response body is one serialized ModuleInfo[].
     */
    private ModuleInfo[] getModuleInfo(URL url, ModuleIdInfo[] current, String modId) throws IOException {

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true); // makes it a POST
        conn.setRequestMethod("POST");
        // Opening the output stream before the input stream sends the serialized body as the
        // request, and getInputStream then reads the reply.
        ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream());
        oos.writeObject(current);
        if (modId != null) {
            oos.writeObject(modId);
        }
        oos.flush();
        InputStream is = conn.getInputStream();
        ObjectInputStream ois = new ObjectInputStream(is);
        // Only classes from the module-info package, URL and String may be created from the reply;
        // any other class is rejected before it is built.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.gallavio.jgi.*;java.net.URL;java.lang.String;!*"));
        ModuleInfo[] mis = null;
        try {
            mis = (ModuleInfo[])ois.readObject();
        }
        catch (ClassNotFoundException e) {
            // A missing class is logged and null is returned to the caller.
            getServletContext().log("Error getting JGI response", e);
        }
        conn.disconnect();
        return mis;
    }
/*
 * Uninstalling of modules
 */

    private void uninstallModule(LWSModuleInfo mi) throws IOException {

        // Ids that Utils could not resolve arrive as null and remove nothing.
        if (mi == null) {
            return;
        }
        // The module's file list holds paths relative to the home directory.
        List files = mi.getFiles();
        File lwsHomeDir = Utils.getLWSHomeDir();
        Iterator i = files.iterator();
        while (i.hasNext()) {
            // Each file has its own try block, so one failed file is logged and the remaining
            // files are still processed.
            try {
                File f = new File(lwsHomeDir, (String)i.next());
                boolean deleted = f.delete();
                // a jar or war file can not be deleted on the running JVM
                // if this happens, backs delete by creating an empty jar
                String name = f.getName();
                if (!deleted && (name.endsWith(".jar") || name.endsWith(".war"))) {
                    JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
                    // A single "dummy" entry is written so the replaced archive is a valid but
                    // empty jar.
                    jos.putNextEntry(new ZipEntry("dummy"));
                    jos.close();
                }
                // Removes directories this deletion may have left empty.
                pruneParents(f.getParentFile());
            }
            catch (IOException e) {
                getServletContext().log("Error uninstalling", e);
            }
        }
    }

    /**
     * Deletes dir if it is empty, then checks its parent the same way; stops at a non-empty
     * directory, an unlistable one (null list) or a failed delete. Removing lib/x/a.jar from an
     * otherwise empty lib/x deletes x, then checks lib.
     */
    private void pruneParents(File dir) throws IOException {

        String[] fileList = dir.list();
        if (fileList == null) {
            return;
        }
        if (fileList.length == 0) {
            if (dir.delete()) {
                pruneParents(dir.getParentFile());
            }
        }
    }

/*
 * Management of Installer.
 */

    private void startUpdate(ModuleInfo[] ids) {
        // Each call replaces instThread, and the busy flag keeps a second install from starting
        // while one runs.
        instThread = new Thread(new InstallRunner(ids, this));
        instThread.start();
    }

    /**
     * Runs one install off the request thread and restarts the server afterwards unless it was
     * aborted.
     */
    private static class InstallRunner implements Runnable {

        private ModuleInfo[] mis;
        JGIClientServlet owner;
        File homeDir;
        File tmpDir;

        public InstallRunner(ModuleInfo[] mis, JGIClientServlet owner) {

            this.mis = mis;
            this.owner = owner;
            homeDir = Utils.getLWSHomeDir();
            // Home and work directories are resolved on the request thread, where the servlet
            // context is available.
            File contextTmpDir = (File)owner.getServletContext().getAttribute("javax.servlet.context.tempdir");
            tmpDir = new File(contextTmpDir, "installerWork");
            // A subdirectory of the container temp dir for install work, created if it doesn't
            // exist.
            tmpDir.mkdirs();
        }

        public void run() {
            // The Installer is created on first use and reused afterwards, so the status page
            // reads the same object the install updates.
            if (owner.installer == null) {
                owner.installer = new Installer();
            }
            owner.installer.install(mis, tmpDir, homeDir);
            // Busy is cleared before the restart, so a new job can be claimed if the restart
            // doesn't happen.
            owner.setBusy(false);
            // An install ended by cancel, as destroy does, skips the restart.
            if (!owner.installer.isAborted()) {
                Bootstrap.getInstance().restart();
            }
        }
    }

    private static class RestartRunner implements Runnable {

        public void run() {
            try {
                Thread.sleep(3000); // give time for response to be served out before restart
            }
            catch (InterruptedException e) {
            }
            // Restarts even if the sleep was interrupted.
            Bootstrap.getInstance().restart();
        }
    }

    private ModuleIdInfo[] toArray(List list) {

        // Sized exactly, so toArray fills this typed array, which works because each element is a
        // ModuleInfo stored as a ModuleIdInfo.
        ModuleIdInfo[] array = new ModuleIdInfo[list.size()];
        return (ModuleIdInfo[])list.toArray(array);
    }

    /**
     * Check and set run under one lock on the servlet, so two requests can't both claim the work;
     * the nested synchronized calls reuse that lock.
     */
    private synchronized boolean allocateForWork() {

        if (isBusy()) {
            return false;
        }
        setBusy(true);
        return true;
    }

    private synchronized void setBusy(boolean value) {
        busy = value;
    }

    private synchronized boolean isBusy() {
        return busy;
    }

    private String toDigest(String password) {

        // Uses the password's bytes in the platform default charset. Each byte is masked to
        // unsigned and hex encoded, so byte 0xAB, read as -85, becomes 171 and then "ab".
        byte[] bytes = messageDigest.digest(password.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString(0xFF & bytes[i]));
        }
        return sb.toString();
    }

    private void saveAccountInfo() {
        // Overwrites the whole file with the current account; a write failure is only logged, so
        // the account then exists only until the next restart.
        try {
            OutputStream os = new FileOutputStream(jgiAccFile);
            accountInfo.store(os, "Created by LiteWebServer 3");
            os.close();
        }
        catch (IOException e) {
            getServletContext().log("Error saving account info", e);
        }
    }

}

/*
 * Drives the JGI client web app over HTTP, one test after another in name order, mostly through
 * the cookie-keeping client admin, whose session carries from test to test. startServers copies
 * the shipped lws folder to a temp home without any account file. It points the client's web.xml
 * at a free port where stubs/JGIServer.java serves stubs/catalog in a child JVM, and runs
 * Bootstrap.main on a daemon thread at a second free port. Later tests depend on earlier ones: a2
 * creates the account the admin session uses, a8 installs what a9 uninstalls, and b2 stops the JGI
 * server last.
 */
package com.gallavio.lws.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.lws.startup.Bootstrap;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the JGI client, run in order as an administrator does them: LWS started by
 * Bootstrap on a copy of the shipped home, the JGI server stand-in started from stubs/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JGIClientJobsTest {

    /**
     * Static, since JUnit makes a new instance per test; admin is built at class load, so its
     * cookies and login outlive each test method.
     */
    private static File home;
    private static int port;
    private static Process jgiServer;
    private static HttpClient admin = newClient();

    @BeforeClass
    public static void startServers() throws Exception {
        // The extra home level is a folder that does not exist yet: the walk's first path is the
        // shipped root itself, whose empty relative path resolves to home, so Files.copy creates
        // it, and pre-order walking copies each folder before its contents.
        home = new File(Files.createTempDirectory("lws").toFile(), "home");
        Path shipped = Paths.get("lws");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>)files::iterator) {
                String rel = shipped.relativize(p).toString();
                // Leaving out jgiacc.properties gives a home without an account, which a1 and a2
                // rely on.
                if (!rel.startsWith("work") && !rel.endsWith("jgiacc.properties")) {
                    Files.copy(p, home.toPath().resolve(rel));
                }
            }
        }
        int jgiPort = freePort();
        Path webXml = home.toPath().resolve("webapps/jgi/WEB-INF/web.xml");
        // The client's server URL in web.xml is rewritten to the chosen port before LWS is
        // started.
        Files.writeString(webXml, Files.readString(webXml).replace("http://localhost:8085", "http://localhost:" + jgiPort));
        // Runs the stub as a single-file source program in its own JVM; target/classes lets it
        // load ModuleIdInfo and ModuleInfo, and inheritIO puts its output in the test log.
        jgiServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/JGIServer.java", "stubs/catalog", String.valueOf(jgiPort)).inheritIO().start();
        port = freePort();
        // Bootstrap.main never returns, since it joins its own thread, so it runs on a daemon
        // thread that does not keep the test JVM alive.
        Thread lws = new Thread(() -> {
            try {
                Bootstrap.main(new String[] {home.getPath(), String.valueOf(port)});
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        lws.setDaemon(true);
        lws.start();
        // freePort closes its socket before the servers bind, so each port is only probably free;
        // both are polled until they accept a connection.
        awaitPort(jgiPort);
        awaitPort(port);
    }

    @AfterClass
    public static void stopJGIServer() {
        // Also runs after b2 has stopped the process, when destroy has no effect.
        jgiServer.destroy();
    }

    @Test
    public void a1_pagesNeedALogin() throws Exception {
        // Without a login, both GET and POST are redirected; with no account yet, the login page
        // shows the second password field pw2 used to create one.
        assertRedirect(get(admin, "/jgi/do/current"), "/jgi/do/login");
        assertRedirect(post(admin, "/jgi/do/install", "id=hello"), "/jgi/do/login");
        HttpResponse<String> login = get(admin, "/jgi/do/login");
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("name=\"pw2\""));
    }

    @Test
    public void a2_createAccount() throws Exception {
        File account = new File(home, "conf/jgiacc.properties");
        // An empty username and mismatched passwords each bounce back to login with an error, the
        // second keeping the typed username, and neither writes the account file.
        assertRedirect(post(admin, "/jgi/do/login", "action=create&username=&pw1=a&pw2=a"), "/jgi/do/login");
        assertTrue(get(admin, "/jgi/do/login").body().contains("Invalid username or password"));
        assertRedirect(post(admin, "/jgi/do/login", "action=create&username=admin&pw1=a&pw2=b"), "/jgi/do/login");
        String again = get(admin, "/jgi/do/login").body();
        assertTrue(again.contains("Invalid username or password"));
        assertTrue(again.contains("value=\"admin\""));
        assertFalse(account.exists());

        get(admin, "/jgi/do/status");
        // Status was requested just before, so a successful create redirects there, as a3 also
        // shows for login: the answer goes to the page asked for before the login.
        assertRedirect(post(admin, "/jgi/do/login", "action=create&username=admin&pw1=secret&pw2=secret"), "/jgi/do/status");
        assertTrue(Files.readString(account.toPath()).contains("username=admin"));
        assertEquals(200, get(admin, "/jgi/do/current").statusCode());
        // the account is not overwritten
        assertRedirect(post(newClient(), "/jgi/do/login", "action=create&username=other&pw1=x&pw2=x"), "/jgi/do/login");
    }

    @Test
    public void a3_login() throws Exception {
        // A fresh client has no session; once the account exists, the login form asks for password
        // instead of pw1 and pw2.
        HttpClient client = newClient();
        assertTrue(get(client, "/jgi/do/login").body().contains("name=\"password\""));
        assertRedirect(post(client, "/jgi/do/login", "action=login&username=admin&password=wrong"), "/jgi/do/login");
        assertTrue(get(client, "/jgi/do/login").body().contains("Invalid username or password"));
        assertRedirect(get(client, "/jgi/do/available"), "/jgi/do/login");
        assertRedirect(post(client, "/jgi/do/login", "action=login&username=admin&password=secret"), "/jgi/do/available");
    }

    @Test
    public void a4_listCurrent() throws Exception {
        String list = get(admin, "/jgi/do/current").body();
        // lws-base is listed with a disabled checkbox, and its description appears only on the
        // detail page asked for with ?id=lws-base.
        assertTrue(list.contains("value=\"lws-base\" disabled"));
        assertFalse(list.contains("The web server and the JustGetIt client"));
        assertTrue(get(admin, "/jgi/do/current?id=lws-base").body().contains("The web server and the JustGetIt client"));
    }

    @Test
    public void a5_statusBeforeAnyInstall() throws Exception {
        assertTrue(get(admin, "/jgi/do/status").body().contains("No installation status info available"));
    }

    @Test
    public void a6_listAvailable() throws Exception {
        String list = get(admin, "/jgi/do/available").body();
        assertTrue(list.contains("value=\"hello\""));
        assertTrue(list.contains("value=\"hello-tools\""));
        // The installed base module must not be offered.
        assertFalse(list.contains("value=\"lws-base\""));
    }

    @Test
    public void a7_confirmInstall() throws Exception {
        assertTrue(post(admin, "/jgi/do/installConfirm", "").body().contains("No module specified"));
        // Each requested id must appear exactly once on the confirm form, as counted by count.
        String confirm = post(admin, "/jgi/do/installConfirm", "id=hello-tools&id=hello").body();
        assertTrue(confirm.contains("action=\"install\""));
        assertEquals(1, count(confirm, "value=\"hello\""));
        assertEquals(1, count(confirm, "value=\"hello-tools\""));
    }

    @Test
    public void a8_installAndStatus() throws Exception {
        File conf = new File(home, "conf/hello-tools.properties");
        // A local conf file written before the install must come through it unchanged.
        Files.writeString(conf.toPath(), "greeting=Local\n");
        HttpResponse<String> started = post(admin, "/jgi/do/install", "id=hello-tools&id=hello");
        assertTrue(started.body().contains("being installed"));
        // The answer refreshes to status after 2 s; /hello/ is only served once LWS has started
        // again with the new web app, so awaitPage waits for that.
        assertEquals("2; URL=status", started.headers().firstValue("Refresh").get());

        assertEquals(200, awaitPage("/hello/").statusCode());
        String status = get(admin, "/jgi/do/status").body();
        assertTrue(status.contains("completed successfully"));
        assertTrue(status.contains("Hello Tools 1.1: Set the greeting"));
        assertEquals("greeting=Local\n", Files.readString(conf.toPath()));
        assertTrue(new File(home, "bin/hello.sh").canExecute());
        assertFalse(new File(home, "bin/hello.bat").exists());
        String list = get(admin, "/jgi/do/current").body();
        assertTrue(list.contains("value=\"hello\""));
        assertTrue(list.contains("value=\"hello-tools\""));
        assertTrue(get(admin, "/jgi/do/available").body().contains("Your installation is up-to-date"));
    }

    @Test
    public void a9_uninstall() throws Exception {
        assertTrue(post(admin, "/jgi/do/uninstallConfirm", "").body().contains("No module specified"));
        // An unknown id with the base module leaves no valid module; in the next request the
        // unknown id is dropped and hello-tools kept.
        assertTrue(post(admin, "/jgi/do/uninstallConfirm", "id=nothing&id=lws-base").body().contains("No valid module specified"));
        String confirm = post(admin, "/jgi/do/uninstallConfirm", "id=hello-tools&id=nothing").body();
        assertTrue(confirm.contains("action=\"uninstall\""));
        assertTrue(confirm.contains("value=\"hello-tools\""));

        // The marker exists only on disk; seeing it served later shows that LWS started again
        // after the uninstall.
        Path marker = addWebapp("after-uninstall");
        assertTrue(post(admin, "/jgi/do/uninstall", "id=hello-tools").body().contains("have been uninstalled"));
        assertFalse(new File(home, "modules/hello-tools.properties").exists());
        assertFalse(new File(home, "conf/hello-tools.properties").exists());
        // The whole bin folder is expected to be gone and the edited conf file removed, while the
        // account and the hello module remain.
        assertFalse(new File(home, "bin").exists());
        assertTrue(new File(home, "conf/jgiacc.properties").exists());
        assertTrue(new File(home, "modules/hello.properties").exists());
        awaitPage("/" + marker.getFileName() + "/");
        String list = get(admin, "/jgi/do/current").body();
        assertFalse(list.contains("value=\"hello-tools\""));
        assertTrue(list.contains("value=\"hello\""));
    }

    @Test
    public void b1_restart() throws Exception {
        assertTrue(get(admin, "/jgi/do/restart").body().contains("action=\"restart\""));
        Path marker = addWebapp("after-restart");
        HttpResponse<String> restarting = post(admin, "/jgi/do/restart", "");
        assertTrue(restarting.body().contains("Restart requested"));
        // The answer refreshes to the current list after 5 s, while the marker shows when the new
        // server is up.
        assertEquals("5; URL=current", restarting.headers().firstValue("Refresh").get());
        awaitPage("/" + marker.getFileName() + "/");
        assertTrue(get(admin, "/jgi/do/current").body().contains("value=\"lws-base\""));
    }

    @Test
    public void b2_jgiServerDown() throws Exception {
        // waitFor makes sure the process has ended before the request, so the client's error names
        // ConnectException.
        jgiServer.destroy();
        jgiServer.waitFor();
        assertTrue(get(admin, "/jgi/do/available").body().contains("Unable to contact the JustGetIt server: java.net.ConnectException"));
    }

    private static HttpClient newClient() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * The admin client never follows redirects, so assertRedirect sees the 302 and its Location
     * itself.
     */
    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(HttpClient client, String path, String form) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertRedirect(HttpResponse<String> response, String path) {
        assertEquals(302, response.statusCode());
        assertEquals(path, response.headers().firstValue("Location").get());
    }

    /** A web app that only a server started after this call serves */
    private static Path addWebapp(String name) throws IOException {
        Path app = home.toPath().resolve("webapps").resolve(name);
        Files.createDirectories(app);
        Files.writeString(app.resolve("index.html"), name);
        return app;
    }

    /** Waits for a page that LWS serves once it has restarted */
    private static HttpResponse<String> awaitPage(String path) throws Exception {
        // 60 tries at 500 ms give the 30 s of the message; an IOException and a non-200 answer
        // both mean try again.
        for (int i = 0; i < 60; i++) {
            try {
                HttpResponse<String> page = get(admin, path);
                if (page.statusCode() == 200) {
                    return page;
                }
            }
            catch (IOException e) {
                // restarting
            }
            Thread.sleep(500);
        }
        throw new AssertionError(path + " not served within 30 s");
    }

    private static void awaitPort(int p) throws Exception {
        for (int i = 0; i < 60; i++) {
            // A successful connect is closed at once by try-with-resources; only reachability
            // matters.
            try (Socket s = new Socket("localhost", p)) {
                return;
            }
            catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("nothing listens on port " + p);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket on return frees it for a
        // server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static int count(String s, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts: "axa"
        // split on "a" gives three parts, hence 2 matches.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}

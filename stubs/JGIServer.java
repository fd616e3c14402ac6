/*
 * Stand-in for the JustGetIt (JGI) update server, the maker's remote server, which is not
 * available here. It serves the modules of a catalog folder to the JGI client of LWS.
 *
 * Each sub-folder of the catalog is a module, laid out as it installs into the LWS home and
 * named by the module id, with its descriptor modules/<id>.properties: name, version,
 * description and files as LWS reads them, plus the keys that only this server reads:
 * requires (comma-separated ids of the modules it needs) and postInstallMsg.
 *
 *   POST /available  body: the serialized ModuleIdInfo[] of the installed modules
 *                    answer: the serialized ModuleInfo[] of the catalog modules that are
 *                    not installed or installed at a lower version
 *   POST /required   body: that array, then a module id
 *                    answer: the module and, transitively, the modules it requires that
 *                    are not installed at their version or newer
 *   GET /archives/<id>-<version>.zip   the module folder, zipped
 *
 * Start, once the client is built: java -cp target/classes stubs/JGIServer.java stubs/catalog 8085
 */

import com.gallavio.jgi.ModuleIdInfo;
import com.gallavio.jgi.ModuleInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("unchecked")
public class JGIServer implements HttpHandler {

    /** id -> ModuleInfo of each catalog module */
    private Map modules = new TreeMap();
    /** archive name -> zipped module folder */
    private Map archives = new HashMap();

    public static void main(String[] args) throws IOException {
        File catalog = new File(args.length > 0 ? args[0] : "stubs/catalog");
        int port = Integer.parseInt(args.length > 1 ? args[1] : "8085");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new JGIServer(catalog, "http://localhost:" + port));
        server.start();
        System.out.println("JGI server stand-in serving " + catalog + " at http://localhost:" + port);
    }

    public JGIServer(File catalog, String urlBase) throws IOException {
        File[] dirs = catalog.listFiles();
        for (int i = 0; i < dirs.length; i++) {
            String id = dirs[i].getName();
            Properties p = new Properties();
            InputStream is = new FileInputStream(new File(dirs[i], "modules/" + id + ".properties"));
            p.load(is);
            is.close();
            byte[] archive = zip(dirs[i]);
            String archiveName = id + "-" + p.getProperty("version") + ".zip";
            archives.put(archiveName, archive);
            modules.put(id, new ModuleInfo(id, p.getProperty("name"), p.getProperty("version"),
                    new URL(urlBase + "/archives/" + archiveName), p.getProperty("description"),
                    p.getProperty("postInstallMsg", ""), split(p.getProperty("requires", "")), archive.length));
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/archives/") && archives.containsKey(path.substring(10))) {
                send(exchange, 200, "application/zip", (byte[])archives.get(path.substring(10)));
            }
            else if (path.equals("/available") || path.equals("/required")) {
                ObjectInputStream ois = new ObjectInputStream(exchange.getRequestBody());
                ModuleIdInfo[] installed = (ModuleIdInfo[])ois.readObject();
                List answer = path.equals("/available") ? available(installed) : required(installed, (String)ois.readObject());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(answer.toArray(new ModuleInfo[answer.size()]));
                oos.close();
                send(exchange, 200, "application/octet-stream", bos.toByteArray());
            }
            else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes());
            }
        }
        catch (ClassNotFoundException e) {
            send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes());
        }
    }

    private List available(ModuleIdInfo[] installed) {
        List answer = new ArrayList();
        Iterator i = modules.values().iterator();
        while (i.hasNext()) {
            ModuleInfo m = (ModuleInfo)i.next();
            if (!isInstalled(m, installed)) {
                answer.add(m);
            }
        }
        return answer;
    }

    private List required(ModuleIdInfo[] installed, String id) {
        List answer = new ArrayList();
        ModuleInfo m = (ModuleInfo)modules.get(id);
        if (m != null) {
            answer.add(m);
            addRequired(m, installed, answer);
        }
        return answer;
    }

    private void addRequired(ModuleInfo m, ModuleIdInfo[] installed, List answer) {
        String[] ids = m.getRequiredIds();
        for (int i = 0; i < ids.length; i++) {
            ModuleInfo r = (ModuleInfo)modules.get(ids[i]);
            if ((r != null) && !answer.contains(r) && !isInstalled(r, installed)) {
                answer.add(r);
                addRequired(r, installed, answer);
            }
        }
    }

    /** @return true if the module is installed at its version or newer */
    private boolean isInstalled(ModuleInfo m, ModuleIdInfo[] installed) {
        for (int i = 0; i < installed.length; i++) {
            if (installed[i].getId().equals(m.getId()) && (compareVersions(installed[i].getVersion(), m.getVersion()) >= 0)) {
                return true;
            }
        }
        return false;
    }

    /** Compares dotted versions such as 3.0.1 part by part, numerically */
    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = (i < p1.length) ? Integer.parseInt(p1[i]) : 0;
            int n2 = (i < p2.length) ? Integer.parseInt(p2[i]) : 0;
            if (n1 != n2) {
                return (n1 < n2) ? -1 : 1;
            }
        }
        return 0;
    }

    private static String[] split(String list) {
        List l = new ArrayList();
        StringTokenizer st = new StringTokenizer(list, ", ");
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        return (String[])l.toArray(new String[l.size()]);
    }

    /** Zips a module folder: entries under the folder's name, each folder before its files */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        addEntries(zos, dir, dir.getName() + "/");
        zos.close();
        return bos.toByteArray();
    }

    private static void addEntries(ZipOutputStream zos, File dir, String path) throws IOException {
        zos.putNextEntry(new ZipEntry(path));
        zos.closeEntry();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addEntries(zos, files[i], path + files[i].getName() + "/");
            }
            else {
                zos.putNextEntry(new ZipEntry(path + files[i].getName()));
                InputStream is = new FileInputStream(files[i]);
                is.transferTo(zos);
                is.close();
                zos.closeEntry();
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}

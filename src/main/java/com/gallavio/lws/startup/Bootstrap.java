package com.gallavio.lws.startup;

import com.gallavio.lws.util.Utils;

import java.io.File;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.modeler.Registry;

/** Starts LiteWebServer: an embedded Tomcat serving each folder of &lt;home&gt;/webapps */
public class Bootstrap {

    private static Bootstrap instance;

    private File homeDir;
    private int port;
    private Tomcat tomcat;

    private Bootstrap(File homeDir, int port) {
        this.homeDir = homeDir;
        this.port = port;
    }

    /**
     * Starts LWS and runs as long as it does.
     *
     * @param args the LWS home directory (lws by default) and the HTTP port (8080 by default)
     */
    public static void main(String[] args) throws Exception {
        File homeDir = new File(args.length > 0 ? args[0] : "lws").getAbsoluteFile();
        int port = Integer.parseInt(args.length > 1 ? args[1] : "8080");
        System.setProperty(Utils.HOME_PROPERTY, homeDir.getPath());
        // stopped servers are replaced, not destroyed: keep them out of JMX
        Registry.disableRegistry();
        instance = new Bootstrap(homeDir, port);
        instance.start();
        // the server threads are daemons, this one keeps the JVM alive
        Thread.currentThread().join();
    }

    /**
     * @return the running LWS
     */
    public static Bootstrap getInstance() {
        return instance;
    }

    /**
     * Stops the server and starts it again from the same home, so that the web apps
     * added or removed meanwhile are served and every servlet is destroyed and initialized
     * again. May be called from a thread of a web app that it stops.
     */
    public synchronized void restart() {
        Thread.currentThread().setContextClassLoader(Bootstrap.class.getClassLoader());
        try {
            // stopped but not destroyed: destroying a context deletes its temp dir
            tomcat.stop();
            start();
        }
        catch (LifecycleException e) {
            e.printStackTrace();
        }
    }

    private void start() throws LifecycleException {
        tomcat = new Tomcat();
        tomcat.setBaseDir(homeDir.getPath());
        tomcat.setPort(port);
        // bind the port on start, so that stop frees it for the next server
        tomcat.getConnector().setProperty("bindOnInit", "false");
        File[] apps = new File(homeDir, "webapps").listFiles();
        for (int i = 0; (apps != null) && (i < apps.length); i++) {
            if (apps[i].isDirectory()) {
                String name = apps[i].getName();
                tomcat.addWebapp("ROOT".equals(name) ? "" : "/" + name, apps[i].getPath());
            }
        }
        tomcat.start();
    }
}

package com.gallavio.lws.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/** A module installed in the LWS home, as told by its descriptor modules/&lt;id&gt;.properties */
public class LWSModuleInfo {

    private String id;
    private String name;
    private String version;
    private String description;
    private List files;

    /**
     * @param id the module id
     * @param descriptor the module descriptor: name, version, description and
     *                   the comma-separated files relative to the LWS home
     */
    public LWSModuleInfo(String id, Properties descriptor) {
        this.id = id;
        name = descriptor.getProperty("name", id);
        version = descriptor.getProperty("version", "");
        description = descriptor.getProperty("description", "");
        files = new ArrayList();
        StringTokenizer st = new StringTokenizer(descriptor.getProperty("files", ""), ", ");
        while (st.hasMoreTokens()) {
            files.add(st.nextToken());
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the paths of the module's files, relative to the LWS home
     */
    public List getFiles() {
        return files;
    }

    /**
     * @return the size of the module's files as they are in the LWS home
     */
    public long getSizeInBytes() {
        long size = 0;
        File homeDir = Utils.getLWSHomeDir();
        Iterator i = files.iterator();
        while (i.hasNext()) {
            size += new File(homeDir, (String)i.next()).length();
        }
        return size;
    }
}

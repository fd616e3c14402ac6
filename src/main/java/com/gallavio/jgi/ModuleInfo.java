package com.gallavio.jgi;

import java.net.URL;

/** Everything known of a module: what is listed, where its archive is and what it requires */
public class ModuleInfo extends ModuleIdInfo {
    public static final long serialVersionUID = 1L;

    private String name;
    private URL moduleURL;
    private String description;
    private String postInstallMsg;
    private String[] requiredIds;
    private long sizeInBytes;

    /**
     * @param id the module id
     * @param name the name shown to the user
     * @param version the module version
     * @param moduleURL the archive to download, null for an installed module
     * @param description the module description
     * @param postInstallMsg what the user must know after the install, "" if nothing
     * @param requiredIds the ids of the modules this one requires, null for an installed module
     * @param sizeInBytes the size of the archive, or of the installed files
     */
    public ModuleInfo(String id, String name, String version, URL moduleURL, String description,
                      String postInstallMsg, String[] requiredIds, long sizeInBytes) {
        super(id, version);
        this.name = name;
        this.moduleURL = moduleURL;
        this.description = description;
        this.postInstallMsg = postInstallMsg;
        this.requiredIds = requiredIds;
        this.sizeInBytes = sizeInBytes;
    }

    public String getName() {
        return name;
    }

    public URL getModuleURL() {
        return moduleURL;
    }

    public String getDescription() {
        return description;
    }

    public String getPostInstallMsg() {
        return postInstallMsg;
    }

    public String[] getRequiredIds() {
        return requiredIds;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public String toString() {
        return new StringBuffer().append(name).append(" ").append(getVersion()).toString();
    }
}

package com.gallavio.jgi;

import java.io.Serializable;

/** Identifies a module by its id and version, as sent to the JGI server */
public class ModuleIdInfo implements Serializable {
    public static final long serialVersionUID = 1L;

    private String id;
    private String version;

    public ModuleIdInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    /**
     * @return the module id, for example lws-base
     */
    public String getId() {
        return id;
    }

    /**
     * @return the module version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Two infos are equal when they name the same version of the same module.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ModuleIdInfo)) {
            return false;
        }
        ModuleIdInfo other = (ModuleIdInfo)o;
        return id.equals(other.id) && version.equals(other.version);
    }

    public int hashCode() {
        return id.hashCode() ^ version.hashCode();
    }
}

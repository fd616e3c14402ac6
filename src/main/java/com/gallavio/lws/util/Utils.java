package com.gallavio.lws.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/** Access to the LWS home and to the modules installed in it */
public class Utils {

    /** System property holding the LWS home directory, set at startup */
    public static final String HOME_PROPERTY = "lws.home";

    /** Id of the base module, the one that can not be uninstalled */
    public static final String BASE_MODULE_ID = "lws-base";

    private static final String DESCRIPTOR_SUFFIX = ".properties";

    /**
     * @return the LWS home directory
     */
    public static File getLWSHomeDir() {
        return new File(System.getProperty(HOME_PROPERTY));
    }

    /**
     * @return the base module
     * @throws IOException if its descriptor can not be read
     */
    public static LWSModuleInfo getBaseModule() throws IOException {
        return readModule(BASE_MODULE_ID);
    }

    /**
     * @return the installed modules other than the base module, sorted by id
     * @throws IOException if a descriptor can not be read
     */
    public static List getAddOnModules() throws IOException {
        List modules = new ArrayList();
        String[] names = new File(getLWSHomeDir(), "modules").list();
        if (names == null) {
            return modules;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(DESCRIPTOR_SUFFIX)) {
                String id = names[i].substring(0, names[i].length() - DESCRIPTOR_SUFFIX.length());
                if (!BASE_MODULE_ID.equals(id)) {
                    modules.add(readModule(id));
                }
            }
        }
        return modules;
    }

    /**
     * @param id the module id
     * @return the installed add-on module having this id, null if none
     * @throws IOException if a descriptor can not be read
     */
    public static LWSModuleInfo getModule(String id) throws IOException {
        Iterator i = getAddOnModules().iterator();
        while (i.hasNext()) {
            LWSModuleInfo m = (LWSModuleInfo)i.next();
            if (m.getId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static LWSModuleInfo readModule(String id) throws IOException {
        Properties descriptor = new Properties();
        InputStream is = new FileInputStream(new File(new File(getLWSHomeDir(), "modules"), id + DESCRIPTOR_SUFFIX));
        descriptor.load(is);
        is.close();
        return new LWSModuleInfo(id, descriptor);
    }
}

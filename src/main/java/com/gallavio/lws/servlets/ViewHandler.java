/*
 * Renders the HTML pages of a module install and uninstall web interface by filling text templates
 * and writing them to a PrintWriter. The constructor loads every template once from the servlet
 * context into string fields, and each render method prints its body between the header and footer
 * templates. Module tables are built row by row through insertPopulatedRow, which alternates
 * stripe classes and can add an expanded description row after a module's row. All placeholder
 * filling goes through replaceInString, which swaps dollar-delimited markers such as $id$
 * literally.
 */
package com.gallavio.lws.servlets;

import com.gallavio.jgi.ModuleInfo;
import com.gallavio.lws.util.LWSModuleInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

public class ViewHandler {

    /**
     * Each path is relative to the web application root and is read through
     * ServletContext.getResourceAsStream, so the files are looked up inside the deployed
     * application's WEB-INF directory.
     */
    private static final String HEADER_TEMPL = "/WEB-INF/templates/header.htmlf";
    private static final String FOOTER_TEMPL = "/WEB-INF/templates/footer.htmlf";
    private static final String FORM_TABLE_BEGIN_TEMPL = "/WEB-INF/templates/form_table_begin.htmlf";
    private static final String FORM_TABLE_END_TEMPL = "/WEB-INF/templates/form_table_end.htmlf";
    private static final String TABLE_BEGIN_TEMPL = "/WEB-INF/templates/table_begin.htmlf";
    private static final String TABLE_END_TEMPL = "/WEB-INF/templates/table_end.htmlf";
    private static final String MODULE_ACTION_ROW_TEMPL = "/WEB-INF/templates/module_action_row.htmlf";
    private static final String MODULE_LIST_ROW_TEMPL = "/WEB-INF/templates/module_list_row.htmlf";
    private static final String MODULE_DESCR_TEMPL = "/WEB-INF/templates/module_descr.htmlf";
    private static final String LIST_BEGIN_TEMPL = "/WEB-INF/templates/list_begin.htmlf";
    private static final String LIST_ITEM_TEMPL = "/WEB-INF/templates/list_item.htmlf";
    private static final String LIST_END_TEMPL = "/WEB-INF/templates/list_end.htmlf";
    private static final String INST_STATUS_TEMPL = "/WEB-INF/templates/install_status.htmlf";
    private static final String CREATE_USER_TEMPL = "/WEB-INF/templates/create_user.htmlf";
    private static final String LOGIN_TEMPL = "/WEB-INF/templates/login.htmlf";
    private static final String RESTART_CONF_TEMPL = "/WEB-INF/templates/restart_conf.htmlf";

    /**
     * Substituted for the $site$ marker in the description row only.
     */
    private String siteURL = "http://www.vendor.example/";

    /**
     * Template contents, assigned only by init; render methods build new strings from them and
     * never reassign them, so one instance can render any number of pages.
     */
    private String header;
    private String footer;
    private String formTableBegin;
    private String formTableEnd;
    private String tableBegin;
    private String tableEnd;
    private String moduleActionRow;
    private String moduleDescrRow;
    private String moduleListRow;
    private String listBegin;
    private String listItem;
    private String listEnd;
    private String installationStatus;
    private String createUser;
    private String login;
    private String restartConf;

    /**
     * Templates are read eagerly here, so a successfully constructed instance has every template
     * field set before any render method runs.
     */
    public ViewHandler(ServletContext context) throws IOException {

        init(context);

    }//constructor

    public void renderCreateUserView(PrintWriter out, String msg, String username) throws IOException {

        out.println(header);

        // The message is printed as given between the header and the form, and skipped when null.
        if (msg != null) {
            out.println(msg);
        }//if

        // A null username becomes an empty string, because replaceInString returns its input
        // unchanged when the replacement is null, which would leave the $username$ marker visible
        // in the page.
        out.println(replaceInString(createUser, "$username$", username == null ? "" : username));
        out.println(footer);

    }//renderCreateUserView

    public void renderLoginView(PrintWriter out, String msg, String username) throws IOException {

        out.println(header);

        if (msg != null) {
            out.println(msg);
        }//if

        // Same null handling as the create-user view, applied to the login template.
        out.println(replaceInString(login, "$username$", username == null ? "" : username));
        out.println(footer);

    }//renderLoginView

    public void renderCurrentListView(PrintWriter out, List mods, String descrId)
            throws IOException {

        out.println(header);
        out.println("The following modules are currently installed. Select the ones you want to uninstall" +
                " and click Uninstall. Note that the Base Module can not be uninstalled (only upgraded)." );
        // The form posts to the relative action uninstallConfirm, and the matching form end below
        // sets the submit text to Uninstall.
        out.println(replaceInString(formTableBegin, "$actionURL$", "uninstallConfirm"));

        // Starting at true gives the first row the odd_row class; flipping after each row stripes
        // the table.
        boolean odd = true;
        boolean disabled, describe;
        ModuleInfo mi;

        // mods is a raw List, so every element must be a ModuleInfo or the cast below throws
        // ClassCastException.
        Iterator i = mods.iterator();
        while (i.hasNext()) {

            mi = (ModuleInfo) i.next();
            // The base module's row gets disabled substituted for its $disabled$ marker, and every
            // other row gets an empty string.
            disabled = "lws-base".equals(mi.getId());
            // Only the row whose id equals descrId is expanded; a null descrId expands none, since
            // equals returns false for null.
            describe = mi.getId().equals(descrId);
            insertPopulatedRow(moduleActionRow, moduleDescrRow, "current", mi, disabled, describe, odd, out);
            odd = !odd;

        }//while

        out.println(replaceInString(formTableEnd, "$actionText$", "Uninstall"));
        out.println(footer);

    }//renderCurrentListView

    public void renderAvailableListView(PrintWriter out, ModuleInfo[] mods, String descrId)
            throws IOException {

        out.println(header);
        out.println("The following upgrades and modules are available. Select the ones you want to install" +
                " and click Install.");

        out.println(replaceInString(formTableBegin, "$actionURL$", "installConfirm"));

        boolean odd = true;
        boolean describe;
        ModuleInfo mi;

        Iterator i = Arrays.asList(mods).iterator();
        while (i.hasNext()) {

            mi = (ModuleInfo) i.next();
            describe = mi.getId().equals(descrId);
            // Rows here are never disabled, and the link base is available, so an unexpanded row
            // links to available?id= followed by its id.
            insertPopulatedRow(moduleActionRow, moduleDescrRow, "available", mi, false, describe, odd, out);
            odd = !odd;

        }//while

        out.println(replaceInString(formTableEnd, "$actionText$", "Install"));
        out.println(footer);

    }//renderAvailableListView

    public void renderRestartConfirmView(PrintWriter out)
            throws IOException {

        out.println(header);
        out.println(restartConf);
        out.println(footer);

    }//renderRestartConfirmView

    public void renderInstallConfirmView(PrintWriter out, ModuleInfo[] mods)
            throws IOException {

        out.println(header);
        out.println("Taking dependencies into consideration, the following modules need to be" +
                " installed to match your selection. Click Install to start the installation." );
        // The form posts to install, while the list above and the available list post to their
        // confirm steps instead.
        out.println(replaceInString(formTableBegin, "$actionURL$", "install"));

        boolean odd = true;

        Iterator i = Arrays.asList(mods).iterator();
        while (i.hasNext()) {

            ModuleInfo mi = (ModuleInfo) i.next();
            // The plain list-row template with describe false, so no description row is printed
            // and the empty baseURL goes unused by the description branch.
            insertPopulatedRow(moduleListRow, moduleDescrRow, "", mi, false, false, odd, out);
            odd = !odd;

        }//while

        out.println(replaceInString(formTableEnd, "$actionText$", "Install"));
        out.println(footer);

    }//renderInstallConfirmView

    public void renderUninstallConfirmView(PrintWriter out, List mods)
            throws IOException {

        out.println(header);
        out.println("The following modules will be uninstalled." +
                " Click Uninstall to start removing the modules." );
        out.println(replaceInString(formTableBegin, "$actionURL$", "uninstall"));

        boolean odd = true;

        ModuleInfo mi;
        LWSModuleInfo lmi;

        Iterator i = mods.iterator();
        while (i.hasNext()) {

            // Elements must be LWSModuleInfo here, unlike the current-list view, which casts its
            // list elements to ModuleInfo.
            lmi = (LWSModuleInfo) i.next();

            // Repackages the entry as a ModuleInfo carrying id, name, version, description and
            // size, passing null for the other constructor arguments, so the shared row renderer
            // can be reused.
            mi = new ModuleInfo(lmi.getId(), lmi.getName(),
                    lmi.getVersion(), null, lmi.getDescription(), null,
                    null, lmi.getSizeInBytes());
            insertPopulatedRow(moduleListRow, moduleDescrRow, "", mi, false, false, odd, out);
            odd = !odd;

        }//while

        out.println(replaceInString(formTableEnd, "$actionText$", "Uninstall"));
        out.println(footer);

    }//renderUninstallConfirmView

    public void renderMessageView(PrintWriter out, String msg) throws IOException {

        out.println(header);
        out.println(msg);
        out.println(footer);

    }//renderMessageView

    public void renderInstStatusView(PrintWriter out, Installer installer)
            throws IOException {

        // All installer values are read into locals first, and the page is then built from these
        // copies.
        int totalModules = installer.getTotalModules();
        long totalBytes = installer.getTotalBytes();
        int remainingModules = installer.getRemainingModules();
        long remainingBytes = installer.getRemainingBytes();
        ModuleInfo currentModule = installer.getCurrentModule();
        long remainingCurrentBytes = installer.getRemainingCurrentBytes();

        out.println(header);

        String populated = replaceInString(installationStatus,
                "$totalModules$", String.valueOf(totalModules));

        // Integer division truncates, so 1536 bytes shows as 1 KB.
        long totalKB = totalBytes / 1024;
        populated = replaceInString(populated,
                "$totalKB$", String.valueOf(totalKB));

        // Completed modules are total minus remaining; for example 5 total with 2 remaining shows
        // 3.
        populated = replaceInString(populated,
                "$modulesSoFar$", String.valueOf(totalModules - remainingModules));

        // Completed KB comes from the byte difference, truncated after division; for example 10240
        // total and 4096 remaining bytes give 6144 bytes, shown as 6.
        long kbSoFar = (totalBytes - remainingBytes) / 1024;
        populated = replaceInString(populated,
                "$kbSoFar$", String.valueOf(kbSoFar));

        int totalPercentage = (int) Math.round(((double) kbSoFar / (double) totalKB) * 100);
        totalPercentage++;
        populated = replaceInString(populated,
                "$totalPercentage$", String.valueOf(totalPercentage));

        // No current module means nothing is downloading yet, so the current-module markers get
        // fixed text and zeros instead of figures.
        if (currentModule != null) {

            populated = replaceInString(populated,
                    "$currentModule$", currentModule.toString());
            // Progress on the current module is its size minus the bytes still to fetch, in whole
            // KB.
            long currentSoFar = (currentModule.getSizeInBytes() - remainingCurrentBytes) / 1024;
            populated = replaceInString(populated,
                    "$currentSoFar$", String.valueOf(currentSoFar));
            long currentKB = currentModule.getSizeInBytes() / 1024;
            int currentPercentage = (int) Math.round(((double) currentSoFar / (double) currentKB) * 100);
            currentPercentage++;
            populated = replaceInString(populated,
                    "$currentPercentage$", String.valueOf(currentPercentage));

        } else {

            populated = replaceInString(populated,
                    "$currentModule$", "No module is downloading yet");
            populated = replaceInString(populated,
                    "$currentSoFar$", "0");
            populated = replaceInString(populated,
                    "$currentPercentage$", "0");

        }//if

        // The status template is printed once, after every marker has been filled.
        out.println(populated);
        out.println(footer);

    }//renderInstStatusView

    public void renderInstResultView(PrintWriter out, Installer installer)
            throws IOException {

        out.println(header);
        Date installStart = installer.getInstallStart();
        // The heading depends on the aborted flag: failure shows the last error message, success a
        // completion note; the start time is appended through Date.toString.
        if (installer.isAborted()) {

            out.println("Installation of the modules listed below, started on " + installStart
                    + ", failed: " + installer.getLastErrorMsg());

        } else {

            out.println("Installation of the modules listed below, started on " + installStart
                    + ", completed successfully.");

        }//if
        // The same module list is shown in the table whether or not the installation was aborted.
        ModuleInfo[] mods = installer.getAllModules();

        out.println(tableBegin);

        boolean odd = true;

        Iterator i = Arrays.asList(mods).iterator();
        while (i.hasNext()) {

            ModuleInfo mi = (ModuleInfo) i.next();
            insertPopulatedRow(moduleListRow, moduleDescrRow, "", mi, false, false, odd, out);
            odd = !odd;

        }//while

        out.println(tableEnd);

        // Post-install notes are shown only after a successful run.
        if (!installer.isAborted()) {

            out.println(listBegin);

            // first makes the warning heading print once, just before the first module that has a
            // non-empty message; the list begin and end templates are printed even when no module
            // has one.
            boolean first = true;
            i = Arrays.asList(mods).iterator();
            while (i.hasNext()) {

                ModuleInfo mi = (ModuleInfo) i.next();
                String postInstallMsg = mi.getPostInstallMsg();
                if (postInstallMsg.length() > 0) {

                    if (first) {
                        out.println("Please be aware of the following:");
                        first = false;
                    }//if
                    // Each item is the module's toString followed by a colon and its message,
                    // placed in the $text$ marker.
                    out.println(replaceInString(listItem, "$text$", mi + ": " + postInstallMsg));

                }//if

            }//while

            out.println(listEnd);

        }//if

        out.println(footer);

    }//renderInstResultView

    /**
     * Loads the sixteen templates in turn, so the first one that fails to read stops construction
     * with an IOException.
     */
    private void init(ServletContext context) throws IOException {

        header = getTemplate(HEADER_TEMPL, context);
        footer = getTemplate(FOOTER_TEMPL, context);
        formTableBegin = getTemplate(FORM_TABLE_BEGIN_TEMPL, context);
        formTableEnd = getTemplate(FORM_TABLE_END_TEMPL, context);
        tableBegin = getTemplate(TABLE_BEGIN_TEMPL, context);
        tableEnd = getTemplate(TABLE_END_TEMPL, context);
        moduleActionRow = getTemplate(MODULE_ACTION_ROW_TEMPL, context);
        moduleDescrRow = getTemplate(MODULE_DESCR_TEMPL, context);
        moduleListRow = getTemplate(MODULE_LIST_ROW_TEMPL, context);
        listBegin = getTemplate(LIST_BEGIN_TEMPL, context);
        listItem = getTemplate(LIST_ITEM_TEMPL, context);
        listEnd = getTemplate(LIST_END_TEMPL, context);
        installationStatus = getTemplate(INST_STATUS_TEMPL, context);
        createUser = getTemplate(CREATE_USER_TEMPL, context);
        login = getTemplate(LOGIN_TEMPL, context);
        restartConf = getTemplate(RESTART_CONF_TEMPL, context);

    }//init

    private String getTemplate(String template, ServletContext context)
            throws IOException {

        // Reads the resource in 4096-byte chunks until read returns -1, buffering the whole file
        // in memory.
        byte[] b = new byte[4096];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = context.getResourceAsStream(template);
        int read;

        while ((read = is.read(b, 0, b.length)) != -1) {

            os.write(b, 0, read);

        }//while

        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        return (os.toString());

    }//getTemplate

    /**
     * Fills one module row and, when describe is true, a description row directly after it,
     * printing both to out.
     */
    private void insertPopulatedRow(String rowTempl, String descrTempl, String baseURL, ModuleInfo mi,
                                    boolean disabled, boolean describe, boolean odd, PrintWriter out)
            throws IOException {

        String populated = replaceInString(rowTempl, "$id$", mi.getId());
        populated = replaceInString(populated, "$name$", mi.getName());
        populated = replaceInString(populated, "$version$", mi.getVersion());
        // Module size is shown in whole KB, truncated; 2047 bytes shows as 1.
        populated = replaceInString(populated, "$kb$", String.valueOf(mi.getSizeInBytes() / 1024));
        // An expanded row links to the bare baseURL with a minus sign, which shows the page
        // without a ?id= parameter; a collapsed row links to baseURL?id= plus its id with a plus
        // sign.
        if (describe) {

            populated = replaceInString(populated, "$nodeURL$", baseURL);
            populated = replaceInString(populated, "$nodeSign$", "minus");

        } else {

            populated = replaceInString(populated, "$nodeURL$", baseURL + "?id=" + mi.getId());
            populated = replaceInString(populated, "$nodeSign$", "plus");

        }//if
        // The same class string is reused for the description row so both rows share one stripe.
        String rowClass = odd ? "odd_row" : "even_row";
        populated = replaceInString(populated, "$rowClass$", rowClass);
        if (disabled) {

            populated = replaceInString(populated, "$disabled$", "disabled");

        } else {

            populated = replaceInString(populated, "$disabled$", "");

        }//if

        // print, not println, so no line break is added between the row and its description row.
        out.print(populated);

        if (describe) {

            // The description row has its own markers: the module description, the site URL, the
            // id and the row class.
            populated = replaceInString(descrTempl, "$description$", mi.getDescription());
            populated = replaceInString(populated, "$site$", siteURL);
            populated = replaceInString(populated, "$id$", mi.getId());
            populated = replaceInString(populated, "$rowClass$", rowClass);
            out.print(populated);

        }//if

    }//insertPopulatedRow

    private String replaceInString(String in, String from, String to) {

        // Any null argument returns the input unchanged, so a marker whose replacement is null
        // stays in the text.
        if (in == null || from == null || to == null) {

            return in;

        }//if

        //literal replacement of every occurrence of from, scanning left to right
        StringBuffer newValue = new StringBuffer();
        char[] inChars = in.toCharArray();
        int inLen = inChars.length;
        char[] fromChars = from.toCharArray();
        int fromLen = fromChars.length;
        boolean isEqual;

        for (int i = 0; i < inLen; i++) {

            // The length check keeps the inner loop inside the array; in "ab$id" (length 5),
            // searching "$id$" at index 2 gives 2 + 4 = 6 > 5, so the character is copied as is.
            if (inChars[i] == fromChars[0] && i + fromLen <= inLen) {


                isEqual = true;
                for (int j = 1; j < fromLen; j++) {

                    if (inChars[i + j] != fromChars[j]) {

                        isEqual = false;
                        break;

                    }//if

                }//for
                if (isEqual) {

                    newValue.append(to);
                    // Together with the loop increment this skips the whole match, so matches
                    // never overlap and inserted text is not rescanned; replacing "$x$" with "1"
                    // in "a$x$$x$b" gives "a11b".
                    i += fromLen - 1;

                } else {

                    // A partial match copies only its first character and rescans from the next
                    // one, so a real match starting inside it is still found.
                    newValue.append(inChars[i]);

                }//if

            } else {

                newValue.append(inChars[i]);

            }//if

        }//for

        return newValue.toString();

    }//replaceInString

}//ViewHandler

/*
 * Gives applets one way to read parameters, resolve code and document bases, show status and reach
 * an AppletContext, whether they run in a browser or stand-alone/offline. In browser mode each
 * call goes to the Applet superclass. In stand-alone or offline mode, parameters come from a
 * static Hashtable, and context comes from the static field. Parameter lookup tries keys from most
 * to least specific. The table can be saved to and loaded from a serialized config file.
 * readConfig records the directory it loaded from, so a later writeConfig writes back to the same
 * place.
 */
package dorlatro;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

import dorlatro.utilities.Utilities;

/** Common functionality for applet subclasses */
public class xApplet extends Applet {
    /**
     * Either flag being true switches getAppletContext, getCodeBase, getDocumentBase, showStatus
     * and getParameter away from the browser-supplied Applet versions.
     */
    public static boolean m_offline = false;
    public static boolean standAlone = false;
    /**
     * Static, so every applet instance in the JVM shares the one context assigned here.
     */
    public static AppletContext context;  // common access to AppletContext
    
    //** BASIC PARAMETER PROCESSING FUNCTIONS **
    
    public static final String PARAM_NA = "n/a";
    /**
     * A stored value equal to this string ends the getParameter search and is returned as null, so
     * a specific key can mask a broader default.
     */
    public static final String PARAM_NULL = "null";
    public static final String PARAM_TRUE = "true";
    public static final String PARAM_FALSE = "false";
    
    /**
     * Read from the table, not from a parameter search, to supply the first key prefix in
     * getParameter.
     */
    public static final String PARAM_PRODUCT = "Product";  // stand-alone application
    public static final String PARAM_PROXY_URL = "ProxyUrl";
    public static final String PARAM_PROXY_HOST = "ProxyHost";
    public static final String PARAM_PROXY_PORT = "ProxyPort";
    public static final String PARAM_PROXY_TUNNEL = "TryConnect";
    public static final String PARAM_CONNECTION = "Connection";
    public static final String PARAM_CONN_PORT = "ConnectionPort";

    public static final String PARAM_DOC_PATH = "DocPath";
    public static final String PARAM_DOC_BASE = "DocBase";
    public static final String PARAM_CODE_PATH = "CodePath";
    public static final String PARAM_CODE_BASE = "CodeBase";
    public static final String PARAM_EMAIL_PATH = "EmailPath";
    public static final String PARAM_HELP_PATH1 = "HelpPath1";
    public static final String PARAM_HELP_PATH2 = "HelpPath2";
    public static final String PARAM_INVITE_PATH = "InvitePath";
    public static final String PARAM_BROWSER_PATH = "BrowserPath";
    public static final String PARAM_ADDR_BOOK_PATH = "AddressBookPath";

    public static final String PARAM_TYPE = "Type";
    public static final String PARAM_PORT = "Port";
    public static final String PARAM_USER = "UserId";
    public static final String PARAM_ADDRESS = "Address";
    public static final String PARAM_SESSION = "SessionId";
    public static final String PARAM_LANGUAGE = "Language";
    
    // configuration options
    public static final String PARAM_TEMP_DIR = "TemporaryDirectory";
    
    /**
     * Static and shared by all applet instances; readConfig replaces the whole table rather than
     * merging into it.
     */
    private static Hashtable m_hash = new Hashtable();  // parameter hashtable
    private static final String CONFIG_FILE = "config.hash";  // configuration file name
    /**
     * Fallback directory when no properties file sits in the working directory.
     */
    private static final String DEFAULT_TEMP = "\\LinktivityPlayer\\";  // default temp directory
    
    /** shared AppletContext when stand-alone or offline */
    public AppletContext getAppletContext() {
        // May return null in stand-alone or offline mode if context has never been assigned.
        if (standAlone || m_offline) {
            return context;
        } else {
            return super.getAppletContext();
        }
    }
    
    /** searches for properties file to validate configuration file */
    private String checkTempDir() {
        String theDir = new File(".").getAbsolutePath();
        // Drops the trailing dot of the absolute path, so a working directory of /app becomes
        // /app/ and file names can be appended directly.
        theDir = theDir.substring(0, theDir.length() - 1);
        File file = new File(theDir + "dorlatro.properties");
        if (!file.exists()) {
            theDir = DEFAULT_TEMP;
        }
        return theDir;
    }
    
    //** GETTERS AND SETTERS **
    
    /** set parameter and update configuration file */
    public void writeParameter(String parameter, String value) {
        // Writes the whole table, not only this entry, to the config file.
        setParameter(parameter, value);
        writeConfig();
    }
    
    /** code base from parameters when stand-alone or offline */
    public URL getCodeBase() {
        URL url = null;
        if (standAlone || m_offline) {
            try {
                // A missing or malformed CodeBase parameter is passed to the exception handler and
                // null is returned.
                url = new URL(getParameter(PARAM_CODE_BASE));
            } catch (Exception e) {
                Utilities.exceptionHandler(e);
            }
        } else {
            url = super.getCodeBase();
        }
        return url;
    }
    
    /** document base from parameters when stand-alone or offline */
    public URL getDocumentBase() {
        URL url = null;
        if (standAlone || m_offline) {
            try {
                url = new URL(getParameter(PARAM_DOC_BASE));
            } catch (Exception e) {
                Utilities.exceptionHandler(e);
            }
        } else {
            url = super.getDocumentBase();
        }
        return url;
    }
    
    /**
     * Prefixes are added inside out, so product P, applet A, session S and parameter Port give
     * P.A.S.Port; null parts are skipped, e.g. P and Port alone give P.Port.
     */
    private String buildParameter(String product, String applet, String session, String parameter) {
        String param = parameter;
        if (session != null) {
            param = session + "." + param;
        }
        if (applet != null) {
            param = applet + "." + param;
        }
        if (product != null) {
            param = product + "." + param;
        }
        return param;
    }
    
    /** debugging */
    public void dump() {
        System.out.println("Hashtable:" + m_hash);
    }
    
    /** shows status in the browser or the shared context */
    public void showStatus(String status) {
        if (standAlone || m_offline) {
            // The context != this check stops a subclass that is its own context from calling this
            // method again forever.
            if (context != null && context != this) {
                context.showStatus(status);
            }
        } else {
            super.showStatus(status);
        }
    }

    /**
     * Returns the status as prefix + status + newline, so callers can build a log as well as
     * display it.
     */
    public String showStatus(String status, String prefix) {
        showStatus(status);
        return (prefix + status + "\n");
    }
    
    //** GETTERS AND SETTERS **
    
    /** set parameter in program data hashtable */
    public String setParameter(String parameter, String value) {
        return setParameter(parameter, value, null);
    }
    
    /** set parameter in program data hashtable */
    public String setParameter(String parameter, String value, String applet) {
        return setParameter(parameter, value, applet, null, null);
    }
    
    /** set parameter in program data hashtable */
    public String setParameter(String parameter, String value, String applet, String type, String product) {
        // The key becomes product.applet.type.parameter, with null parts left out.
        String param = parameter;
        if (type != null) {
            param = type + "." + param;
        }
        if (applet != null) {
            param = applet + "." + param;
        }
        if (product != null) {
            param = product + "." + param;
        }
        // Returns the value this key held before, or null if it had none.
        return (String)m_hash.put(param, value);
    }
    
    /** get parameter value from program data hashtable */
    public String getParameter(String parameter) {
        if (standAlone || m_offline) {
            String theParameter = null;
            String product = (String)m_hash.get(PARAM_PRODUCT);
            String applet = getAppletName();
            String type = (String)m_hash.get(PARAM_TYPE);
       	 	// Each column is one key pattern. With product P, applet A, type T and parameter Port,
       	 	// the order is P.A.T.Port, P.A.Port, P.T.Port, P.Port, A.T.Port, A.Port, T.Port and
       	 	// then plain Port.
       	 	String prefixData[][] = {
                // product name, applet name, applet type
                {product, product, product, product, null, null, null, null},
                {applet, applet, null, null, applet, applet, null, null},
                {type, null, type, null, type, null, type, null}
            };
       	 	// search for parameter in specified command context
			String value = null;
        	// The first non-null match wins, so a more specific key overrides broader ones; when
        	// product or applet is null, several columns build the same key and the lookup just
        	// repeats.
        	for (int n=0; n<(8); n++) {
       	 		value = (String)m_hash.get(buildParameter(prefixData[0][n], prefixData[1][n], prefixData[2][n], parameter));
       	 		if (value != null) {
       	 			break;  // terminate loop when value is found
       	 		}
       	 	}
            // A stored "null" still ends the search, so a broader key is never consulted after it.
            if (value != null && value.equals(PARAM_NULL)) {
                value = null;  // return null value
            }
            theParameter = value;
            return theParameter;
        } else {
            return super.getParameter(parameter);
        }
    }
    
    /** write hashtable object to disk */
    public void writeConfig() {
        try {
            // In browser mode this asks the superclass, so the directory then comes from real
            // applet parameters rather than the table.
            String theDir = getParameter(PARAM_TEMP_DIR);
            if (theDir == null) {
                theDir = checkTempDir();
            }
            // The directory string must already end in a separator, since the file name is
            // appended with no separator.
            FileOutputStream fout = new FileOutputStream(theDir + CONFIG_FILE);
            ObjectOutputStream oout = new ObjectOutputStream(fout);
            oout.writeObject(m_hash);
            oout.flush();
            fout.close();
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }
    }
    
    /** read configuration file if it exists */
    public void readConfig() {
        try {
            String theDir = checkTempDir();
            FileInputStream fin = new FileInputStream(theDir + CONFIG_FILE);
            ObjectInputStream oin = new ObjectInputStream(fin);
            // Any missing file or deserialization failure goes to the exception handler and leaves
            // the current table unchanged.
            m_hash = (Hashtable)oin.readObject();
            fin.close();
            // Stored after loading so the replaced table remembers where it came from, and
            // writeConfig saves to the same directory.
            setParameter(xApplet.PARAM_TEMP_DIR, theDir);
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }
    }
    
    /** returns product-specific name to ensure uniqueness */
    private String getAppletName() {
        String applet = null;
        // Subclasses outside this chain get null, so parameter keys for them carry no applet
        // prefix.
        if (this instanceof ConnectionApplet) {
            applet = "ConnectionManager";
        } else if (this instanceof ViewerApplet) {
            applet = "ViewerApplet";
        } else if (this instanceof ViewportApplet) {
            applet = "ViewportApplet";
        } else if (this instanceof DocMgrApplet) {
            applet = "DocMgrApplet";
        } else if (this instanceof FileTransferApplet) {
            applet = "FileTransferApplet";
        }
        return applet;
    }
}

/*
 * Reports facts about the running JVM from static methods: its version, its OS, its browser
 * vendor, and whether reading a protected system property succeeds. Each result is computed on the
 * first call, cached in a static field and guarded by a "checked" flag, so the system properties
 * are read once per JVM. The Netscape check also records the Microsoft result, so microsoftBrowser
 * runs it first.
 */
package dorlatro;

import com.ms.util.SystemVersionManager;

////////////
// CLASS  //
///////////

public class PrivilegeManager
{
    /**
     * Cached version string; null until the first call to jvmVersion.
     */
    private static String m_version;

    /**
     * m_os, m_browser and m_security mark that the Windows, browser and certificate checks have
     * already run, so a false result is also cached.
     */
    private static boolean m_os;
    private static boolean m_windows;
    private static boolean m_browser;
    private static boolean m_netscape;
    private static boolean m_microsoft;
    private static boolean m_security;
    private static boolean m_certificate;

    /************************************************************************
     * jvm version
     ***********************************************************************/

    public static String jvmVersion()
    {
        if (m_version == null)
        {
            try
            {
                // Probes for the Microsoft VM class. If it is missing, the exception path falls
                // back to java.version. Otherwise the three parts are joined with dots, for
                // example 5, 0 and 3167 give "5.0.3167".
                Class.forName("com.ms.util.SystemVersionManager");

                // jvm version

                m_version = "" + 
                            SystemVersionManager.getVMVersion().getProperty("MajorVersion") +
                            ".";

                m_version += SystemVersionManager.getVMVersion().getProperty("MinorVersion") +
                            ".";

                m_version += SystemVersionManager.getVMVersion().getProperty("BuildIncrement");
            }
            catch (Exception e)
            {
                m_version = System.getProperty("java.version");
            }
        }

        return m_version;
    }

    /************************************************************************
     * digitalCertificate
     ***********************************************************************/

    public static boolean digitalCertificate()
    {
        if (!m_security)
        {
            m_security = true;

            try
            {
                // Under a restrictive security manager this read throws, which leaves
                // m_certificate false; success means the code holds the privilege.
                String dummy = System.getProperty("user.name");

                m_certificate = true;
            }
            catch (Exception ex)
            {
            }
        }

        return m_certificate;
    }

    /***********************************************************************
     * class method windowsOperatingSystem() provides a quick validation 
     * of the client OS
     *
     * Returns:
     *      true, if Windows
     *      false, otherwise
     **********************************************************************/

    public static boolean windowsOperatingSystem()
    {
        if (!m_os)
        {
            m_os = true;

            // if windows

            String vendorOS = System.getProperty("os.name");
    
            // Case-insensitive substring test, so "Windows NT" and "windows 95" both count.
            if (vendorOS.toLowerCase().indexOf("windows") != -1)
            {
                m_windows = true;
            }
        }

        return m_windows;
    }

    /***********************************************************************
     * class method netscapeBrowser() provides a quick validation 
     * of the client browser
     *
     * Returns:
     *      true, if Netscape
     *      false, otherwise
     **********************************************************************/

    public static boolean netscapeBrowser()
    {
        if (!m_browser)
        {
            m_browser = true;

            // if netscape

            String vendorBrowser = System.getProperty("java.vendor");
    
            // Netscape is tested first, so a vendor string containing both names counts as
            // Netscape only.
            if (vendorBrowser.toLowerCase().indexOf("netscape") != -1)
            {
                m_netscape = true;
            }
            else if (vendorBrowser.toLowerCase().indexOf("microsoft") != -1)
            {
                m_microsoft = true;
            }
        }

        return m_netscape;
    }

    /***********************************************************************
     * class method microsoftBrowser() provides a quick validation 
     * of the client browser
     *
     * Returns:
     *      true, if Microsoft
     *      false, otherwise
     **********************************************************************/

    public static boolean microsoftBrowser()
    {
        // Runs the vendor check, which is the only place m_microsoft gets set.
        netscapeBrowser();

        return m_microsoft;
    }
}

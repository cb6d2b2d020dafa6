/*
 * Preloads native code for the other applets: init reads its parameters and starts a thread that
 * runs run. When DLL loading is disabled or the OS is Windows, that thread makes sure the
 * destination directory exists and downloads the archive only when its local version differs from
 * the Version parameter. It then extracts the archive, optionally reorders and loads the
 * libraries, and marks the result valid. Whatever the outcome, the applet registers itself in
 * ClassRegistry under the Name parameter plus NAME, where doCommand reports readiness and
 * validity. stop hands off to a StopThread that start cancels; destroy unregisters and, with
 * Cleanup on, runs run again on a new thread, which then only deletes the files recorded in
 * m_files.
 */
package dorlatro;

import java.applet.Applet;
import java.io.File;
import java.util.Vector;

import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Parse;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

////////////
// CLASS  //
///////////

public class PreloadApplet extends Applet implements Runnable, ClassConnection
{
    //------------
    // CONSTANTS
    //------------

    public static final String NAME = "PreloadApplet";
    public static final int WAIT = 100;

    //------------
    // PROPERTIES
    //------------

    private StopThread m_stopThread;
    private Thread m_thread;
    /**
     * Registry key made of the Name parameter followed by NAME; the default "a" gives
     * "aPreloadApplet".
     */
    private String m_fullName;
    private String m_baseName;
    private String m_source;
    private String m_destination;
    private String m_archiveFile;
    private String m_version;
    private boolean m_destroyed;
    private boolean m_valid;
    private boolean m_cleanup;
    /**
     * Absolute paths of the libraries to load, in load order. ArchiveFileDecoder fills it, and
     * adjustDllLoadOrder may replace it.
     */
    private Vector m_dlls = new Vector();
    /**
     * Paths deleted by the cleanup pass of run after destroy. ArchiveFileDecoder adds to it, and
     * run adds the downloaded archive.
     */
    private Vector m_files = new Vector();
    private boolean m_verbose;

    //////////
    // stop() //
    //////////
    //
    // OVERRIDE:
    //
    // Hand the stop over to a StopThread, which a following start()
    // can abort.
    //
    //////////

    public void stop()
    {
        // Only one StopThread can be pending; further stop calls do nothing until start or destroy
        // clears it.
        if (m_stopThread == null)
        {
            m_stopThread = new StopThread(this);
            m_stopThread.start();
        }
    }

    ////////////
    // runCleanup()
    ////////////

    private void runCleanup()
    {
        // Deletes every .jar or .cab in the destination, matching the extension
        // case-insensitively. Names are appended to m_destination directly, so it is expected to
        // end with a separator.
        String[] files = new File(m_destination).list();

        for (int i = 0; i < files.length; i++)
        {
            String fileName = files[i].toLowerCase();

            if ((fileName.endsWith(".jar")) || (fileName.endsWith(".cab")))
            {
                new File(m_destination + fileName).delete();
            }
        }
    }

    //////////
    // destroy() //
    //////////
    //
    // OVERRIDE:
    //
    // Cancel our thread and remove from the class registry. Start
    // a delete thread if necessary.
    //
    //////////

    public void destroy()
    {
        // The flag makes the body run once, and it also tells a later run call to clean up instead
        // of preloading.
        if (!m_destroyed)
        {
            m_destroyed = true;

            // Any pending StopThread is cancelled before the applet leaves the registry.
            abort();

            ClassRegistry.remClass(m_fullName, this);

            if (m_cleanup)
            {
                // The new thread enters run, sees m_destroyed set and deletes the recorded files.
                new Thread(this).start();
            }
        }
    }

    //////////
    // doCommand() //
    //////////
    //
    // IMPLEMENT:
    //
    // This routine is called by the class registry to do a command.
    // It can return data as required.
    //
    //////////

    public Object doCommand(int command, Object args)
    {
        // Unknown commands return null after printing a message.
        Object data = null;

        if (m_verbose)
        {
            System.out.println(m_fullName + ":" + command + ":" 
                               + args);
        }

        switch (command)
        {
            // 0: see if the applet is loaded and ready

            case 0:
                {
                    data = new Boolean(true);
                }
                break;

            // 100: did the applet find all necessary files?

            case 100:
                {
                    // Callers reach this only through the registry entry added at the end of run,
                    // so the value reflects the finished preload; false means it was skipped or
                    // stopped early.
                    data = new Boolean(m_valid);
                }
                break;

            // anything else...

            default:
                {
                    System.out.println(m_fullName + ":UNKNOWN:" 
                                       + "doCommand:" + command);
                }
                break;
        }

        return data;
    }

    /////////////
    //  loadDlls()
    ////////////

    private void loadDlls()
    {
        try
        {
            // load DLLs
    
            if (PrivilegeManager.netscapeBrowser())
            {
                // Under Netscape the link privilege must be granted before System.load is allowed.
                netscape.security.PrivilegeManager.enablePrivilege
                    ("UniversalLinkAccess");
            }

            String dllName;

            for (int i = 0; i < m_dlls.size(); i++)
            {
                dllName = (String)m_dlls.elementAt(i);

                if (m_verbose)
                {
                    System.out.println("loading: " + dllName);
                }

                // Libraries load in list order. The first exception or LinkageError ends the loop,
                // so later libraries stay unloaded.
                System.load(dllName);
            }
        }
        catch (Exception ex)
        {
            Utilities.exceptionHandler(ex);
        }
        catch (LinkageError err)
        {
            err.printStackTrace();
        }
    }

    //////////
    // abort() //
    //////////

    private void abort()
    {
        if (m_stopThread != null)
        {
            // Cleared so that the next stop creates a fresh StopThread.
            m_stopThread.abort();
            m_stopThread = null;
        }
    }

    //////////
    // start() //
    //////////
    //
    // OVERRIDE:
    //
    // Cancel a pending stop.
    //
    //////////

    public void start()
    {
        // A start that follows a stop cancels the StopThread, so a page revisit does not tear down
        // the applet.
        abort();
    }

    /////////////
    //  adjustDllLoadOrder()
    ////////////

    private void adjustDllLoadOrder(String dllOrder)
    {
        // Each pass asks Parse.substring for the next entry; an empty result ends the list. Each
        // name is trimmed and prefixed with the destination directory.
        Vector order = new Vector();

        for (int i = 0; i < dllOrder.length(); i++)
        {
            String dllName = Parse.substring(dllOrder, 0, 10, i, 10);

            if (dllName.equals(""))
            {
                break;
            }
            else
            {
                order.addElement(m_destination + dllName.trim());
            }
        }

        // The decoder's order is replaced only when at least one name was parsed. In verbose mode
        // a size mismatch is reported, because some libraries will then not be loaded.
        if (order.size() > 0)
        {
            if ((m_verbose) && (order.size() != m_dlls.size()))
            {
                System.out.println("NOT loading all Dlls");
            }
    
            m_dlls = order;
        }
    }

    //////////
    // run() //
    //////////

    public void run()
    {
        File fileObject;

        // if we've been destroyed, cleanup and exit

        if (m_destroyed)
        {
            if (PrivilegeManager.netscapeBrowser())
            {
                netscape.security.PrivilegeManager.enablePrivilege
                    ("UniversalFileAccess");
            }

            // Cleanup pass after destroy: each recorded file is deleted and any failure is
            // ignored, so one bad path does not stop the rest.
            for (int i = 0; i < m_files.size(); i++)
            {
                try
                {
                    new File((String)m_files.elementAt(i)).delete();
                }
                catch (Exception ex)
                {
                }
            }

            return;
        }

        // LoadDlls defaults to true, so on non-Windows systems the whole preload is skipped unless
        // the page turns it off.
        boolean loadDlls = AppletParameters.getBoolean 
            (this, "LoadDlls", true);

        // get the source and destination, when Dlls are skipped
        //   or on Windows

        preload:
        if ((loadDlls == false) || (PrivilegeManager.windowsOperatingSystem()))
        {
            // When the page leaves Source and Destination unset, they default to the replies of
            // ConnectionManager commands 129 and 133.
            m_source = AppletParameters.getString 
                (this, "Source", (String)ClassRegistry.doCommand
                 ("ConnectionManager", 129, null, true));

            m_destination = AppletParameters.getString
                (this, "Destination", (String)ClassRegistry.doCommand
                 ("ConnectionManager", 133, null, true));

            // verify that the destination directory exists

            if (Utilities.needUrl(m_destination) == false)
            {
                // If the directory cannot be created, the labelled break skips the rest of the
                // preload. The applet still registers, with m_valid left false.
                try
                {
                    if (PrivilegeManager.netscapeBrowser())
                    {
                        netscape.security.PrivilegeManager.enablePrivilege
                            ("UniversalFileAccess");
                    }

                    fileObject = new File(m_destination);

                    if (fileObject.exists() == false)
                    {
                        fileObject.mkdirs();
                    }
                }
                catch (Exception fileException)
                {
                    Utilities.exceptionHandler(fileException);

                    break preload;
                }

                // The decoder adds entries to m_files and m_dlls, which it shares with this
                // applet. DorlatroPackage defaults to "nativecontrols".
                ArchiveFileDecoder afd = new ArchiveFileDecoder(m_verbose, m_files, m_dlls, 
                                                                AppletParameters.getString(this, "DorlatroPackage", "nativecontrols"));

                // ArchiveFile holds only the base name; the decoder supplies the extension.
                m_archiveFile = m_archiveFile.concat(afd.getExtension());

                String destinationArchive = m_destination + m_archiveFile;

                if (m_verbose)
                {
                    System.out.println(destinationArchive);
                }

                // archive version handling

                String archiveVersion = afd.getVersion(destinationArchive, m_destination);

                // A download happens only when the version read from the local archive differs
                // from the Version parameter; for example Version "2" with a local "1" triggers
                // it, along with an optional VersionCleanup pass first.
                if (archiveVersion.equals(m_version) == false)
                {
                    if (AppletParameters.getBoolean(this, "VersionCleanup", false))
                    {
                        runCleanup();
                    }

                    // the downloaded archive is deleted on cleanup

                    m_files.addElement(destinationArchive);

                    // The source is a URL prefix joined directly to the archive name.
                    String sourceArchive = m_source + m_archiveFile;

                    Utilities.copyURL(sourceArchive, destinationArchive, m_verbose);
                }

                // extract files

                afd.getDownload(destinationArchive, m_destination, true);

                // extract Dll load order

                String dllOrder = afd.getDllOrder(destinationArchive, 
                                                        m_destination);

                // A null order keeps the order the decoder produced.
                if (dllOrder != null)
                {
                    adjustDllLoadOrder(dllOrder);
                }

                // load DLLs?

                if (loadDlls)
                {
                    loadDlls();
                }

                // Set even when a library failed to load, because loadDlls catches its own errors.
                m_valid = true;
            }
        }

        if (m_verbose)
        {
            System.out.println(NAME + ":done:" + m_baseName);
        }

        // Registration comes last, so registry callers see this applet only once the preload has
        // finished or been skipped.
        ClassRegistry.addClass(m_fullName, this);
    }

    //////////
    // init() //
    //////////

    public void init()
    {
        m_baseName = AppletParameters.getString(this, "Name", "a");

        m_fullName = new String(m_baseName + NAME);

        System.out.println(NAME + Strings.VERSION + " " + m_baseName);

        m_version = AppletParameters.getString(this, "Version", "");

        // Base name only; run appends the decoder's extension.
        m_archiveFile = AppletParameters.getString(this, "ArchiveFile", "");

        m_cleanup = AppletParameters.getBoolean(this, "Cleanup", false);

        m_verbose = AppletParameters.getBoolean(this, "Verbose", false);

        // start a thread for Preloading

        m_thread = new Thread(this);

        // Preloading runs on its own thread, so init returns at once.
        m_thread.start();
    }
}

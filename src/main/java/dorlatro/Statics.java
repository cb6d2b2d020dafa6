/*
 * Gathers compile-time constants shared by the client: flavor codes and the selected oem, control
 * command codes, index positions into lead and user records, user type levels, applet parameter
 * and control names, and file extensions. Each index group counts up from a base and ends with a
 * size constant usable as an array length. Since these are static final primitives and strings,
 * javac copies their values into the classes that use them, so a changed value takes effect only
 * after those classes are recompiled.
 */
package dorlatro;

public class Statics {

    //

    //  Set flavor of client

    //

    public static final int DORLATRO = 0;

    /**
     * Flavor codes; oem selects DORLATRO (0) when the code is built.
     */
    public static final int INTERTEL = 1;

    public static final int UNIFIED_COMMUNICATOR = 2;

    public static final int CALL_CENTER_SUITE = 3;

    public static final int ENTERPRISE_CONFERENCING = 4;

    /**
     * Tests against oem, verbose and internalVersion are constant expressions, so code under a
     * test that is false can be left out by the compiler.
     */
    public static final int oem = DORLATRO;

    public static final boolean verbose = false;

    public static final boolean internalVersion = false;

    //

    //  Constants for the control interface

    //

    public static final int CMD_TEST = 0;

    /**
     * Codes rise in steps of one from CMD_TEST, so a new command takes the next value after
     * CMD_EXIT (19).
     */
    public static final int CMD_IS_ACTIVE = 1;

    public static final int CMD_START = 2;

    public static final int CMD_STOP = 3;

    public static final int CMD_PROCESS_MESSAGE = 4;

    public static final int CMD_TRANSFER_CONTROL = 5;

    public static final int CMD_CONNECTION_BROKEN = 6;

    public static final int CMD_HOST_STOPPING = 7;

    public static final int CMD_CONTROL_STARTING = 8;

    public static final int CMD_CONTROL_STOPPING = 9;

    public static final int CMD_CONTROL_ENABLE = 10;

    public static final int CMD_RECORD_PLAYBACK = 11;

    public static final int CMD_RC_HOT_KEY = 12;

    public static final int CMD_ADD_NODE = 13;

    public static final int CMD_DEL_NODE = 14;

    public static final int CMD_WAIT_INACTIVE = 15;

    /**
     * Part of the same command sequence at 16, though it lacks the CMD_ prefix.
     */
    public static final int CLIPBOARD = 16;

    public static final int CMD_IS_INITIALIZED = 17;

    public static final int CMD_SET_CONTROL = 18;

    public static final int CMD_EXIT = 19;

    //

    //  Lead fields

    //

    public static final int LEADS_ID = 0;

    /**
     * Every lead field is LEADS_ID plus an offset, so moving the base shifts the whole block.
     */
    public static final int LEADS_START = LEADS_ID + 1;

    public static final int LEADS_LOGON = LEADS_ID + 2;

    public static final int LEADS_ANSWERED = LEADS_ID + 3;

    public static final int LEADS_QUIT = LEADS_ID + 4;

    public static final int LEADS_NAME = LEADS_ID + 5;

    public static final int LEADS_EMAIL = LEADS_ID + 6;

    public static final int LEADS_PHONE = LEADS_ID + 7;

    public static final int LEADS_QUESTION = LEADS_ID + 8;

    public static final int LEADS_UID = LEADS_ID + 9;

    public static final int LEADS_SID = LEADS_ID + 10;

    public static final int LEADS_COMMENTS = LEADS_ID + 11;

    public static final int LEADS_COMPANY = LEADS_ID + 12;

    public static final int LEADS_RSVD1 = LEADS_ID + 13;

    public static final int LEADS_RSVD2 = LEADS_ID + 14;

    /**
     * One past the last index: 14 + 1 = 15 fields.
     */
    public static final int LEADS_SIZE = LEADS_RSVD2 + 1;

    //

    //  Indicies for the database information passed

    //

    public static final int USER_NODE = 0;

    /**
     * User fields are offsets from USER_NODE, including the USER_UNUSED slots at 16 to 18.
     */
    public static final int USER_SESSION_ID = USER_NODE + 1;

    public static final int USER_ID = USER_NODE + 2;

    public static final int USER_EMAIL = USER_NODE + 3;

    public static final int USER_HOST = USER_NODE + 4;

    public static final int USER_SESSION_NAME = USER_NODE + 5;

    public static final int USER_SESSION_DESCRIPTION = USER_NODE + 6;

    public static final int USER_FIRST_NAME = USER_NODE + 7;

    public static final int USER_LAST_NAME = USER_NODE + 8;

    public static final int USER_PHONE = USER_NODE + 9;

    public static final int USER_FAX = USER_NODE + 10;

    public static final int USER_COMPANY_NAME = USER_NODE + 11;

    public static final int USER_QUEUE = USER_NODE + 12;

    public static final int USER_COMPANY_ADDR1 = USER_NODE + 13;

    public static final int USER_SESSION_AFFINITY = USER_NODE + 14;

    public static final int USER_SESSION_VANITY = USER_NODE + 15;

    public static final int USER_UNUSED2 = USER_NODE + 16;

    public static final int USER_UNUSED3 = USER_NODE + 17;

    public static final int USER_UNUSED4 = USER_NODE + 18;

    public static final int USER_COMPANY_CONTACT = USER_NODE + 19;

    public static final int USER_COMPANY_PHONE = USER_NODE + 20;

    public static final int USER_SESSION_COMPANY = USER_NODE + 21;

    public static final int USER_SESSION_MAX_USERS = USER_NODE + 22;

    public static final int USER_SESSION_COMPANY_MAX_USERS = USER_NODE + 23;

    public static final int USER_INITIALIZED = USER_NODE + 24;

    public static final int USER_DISPLAY_NAME = USER_NODE + 25;

    public static final int USER_SESSION_TYPE = USER_NODE + 26;

    public static final int USER_TYPE = USER_NODE + 27;

    public static final int USER_SESSION_CIPHER = USER_NODE + 28;

    public static final int USER_SESSION_KEY = USER_NODE + 29;

    /**
     * Counts indexes 0 to 29, giving 30.
     */
    public static final int USER_DB_INFO_SIZE = USER_NODE + 30;

    //

    //  Consolidated values directly represent the administrative

    //  and user levels for Internet based sessions.

    //

    public static final int TYPE_WEBDEMO_USER = 14;

    /**
     * Levels count down from 14: TYPE_WEBDEMO_ADMIN 13, TYPE_WEBINTR_USER 12, TYPE_WEBINTR_ADMIN
     * 11, TYPE_SUPER_ADMIN 10.
     */
    public static final int TYPE_WEBDEMO_ADMIN = TYPE_WEBDEMO_USER - 1;

    public static final int TYPE_WEBINTR_USER = TYPE_WEBDEMO_ADMIN - 1;

    public static final int TYPE_WEBINTR_ADMIN = TYPE_WEBINTR_USER - 1;

    public static final int TYPE_SUPER_ADMIN = TYPE_WEBINTR_ADMIN - 1;

    public static final byte TYPE_SET = '1';

    /**
     * Both 16-character patterns hold TYPE_SET at the index equal to the matching level, position
     * 12 for TYPE_WEBINTR_USER and 11 for TYPE_WEBINTR_ADMIN, with '_' everywhere else.
     */
    public static final String TYPE_SQL_WI_USER = "____________1___";

    public static final String TYPE_SQL_WI_ADMIN = "___________1____";

    //

    //  Applet parameter names

    //

    public static final String VERSION = "version";

    public static final String DOWNLOAD = "download";

    public static final String DLLORDER = "dllorder";

    /**
     * Seventeen control names; "ConnectionPoint" is also the drive name RemoteFileSystem offers,
     * and "DocMgrApplet" is last at index 16.
     */
    public static final String[] CONTROLS = { "PeersApplet", "ChatApplet",

    "VoiceApplet", "ViewerApplet", "ViewportApplet", "CobrowseApplet",

    "ConnectionPoint", "FileTransferApplet", "Supervisor", "RecoverItApplet",

    "VideoApplet", "Audio", "SysInfoApplet", "RecorderApplet",

    "PollingApplet", "WhiteBoardApplet", "DocMgrApplet" };

    public static final String PRODUCT_DOWNLOAD = "ProductDownload";

    /**
     * 1 << 20 is 1,048,576.
     */
    public static final int UNLIMITED = 1 << 20;

    /**
     * Extensions include the leading dot, so they append directly to a base name.
     */
    public static final String RECORDING_EXTENSION = ".lrec";

    public static final String POLLING_EXTENSION = ".poll";

    public static final String TEXT_EXTENSION = ".txt";

}

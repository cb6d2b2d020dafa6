/*
 * Holds the program's user-interface text as public static String fields that start out with
 * English defaults, and replaces them with translations read from a properties-style file fetched
 * from a server. load builds a list of candidate file names from an explicit language suffix and
 * the JVM's default locale. It opens the first one that Utilities.openUrl can reach and passes its
 * stream to get(InputStream), which parses key=value lines into the shared m_hash table. load then
 * reassigns the fields one by one through get(String,String), which returns the table's entry or
 * the field's current value. The table must be filled before get(String,String) is used, and load
 * keeps that order by doing lookups only after a file has been opened.
 */
package dorlatro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;

import dorlatro.utilities.Parse;
import dorlatro.utilities.Utilities;

/**
 * No instance is created or needed, because all state is static. Other code reads the fields
 * directly, so it sees translated text only if it reads a field after load has returned. A String
 * copied out of a field before that keeps the English default.
 */
public
class Strings {

/**
 * These initializers are the fallback text. A field keeps this value whenever the loaded file has
 * no line for its key, and keeps it entirely when no file opens. VERSION and PAD have no lookup in
 * load, so no file can change them. Several defaults depend on exact spacing or embedded newlines,
 * such as the padded YES, NO and OK or FILTER_HEADING ending in a newline, and a translated value
 * replaces them character for character, spaces included.
 */
public static String
VERSION=" (Version 4.0.1.13)",

PROPERTIES="Properties",
CUT="Cut",
COPY="Copy",
PASTE="Paste",
DELETE="Delete",
SEND="Send",
SAVE="Save",
SELECT_MATCHING="Select Matching",
DOCK="Dock",
UNDOCK="Undock",
WORDWRAP="Word Wrap",
UNDELETE="Undelete",

//chat panel
ALT_SEND="Press Enter to send a message.",
ANNOUNCE="Announce new messages",
PRIVATE="Private message",
ARCHIVE="Achive messages",
DISPLAY_ARCHIVE="Archived messages",
DISPLAY_INTERACTIVE="Interactive messages",
DISPLAY_DELETED="Deleted messages",
CHAT_PHRASES_EDIT="<Edit Phrase File>",
CHAT_PHRASES_RELOAD="<Reload Phrase File>",
CHAT_PHRASES_SAVE="<Save Send Text>",
CHAT_HISTORY="Chat History",
CHAT_FILE_DIALOG="Save archive...",
CHAT_SAVE="Save Chat Archive",

//agent main menu
SESSION="Session",
FILTERS="Filters",
KEYBOARD_CHAT="Keyboard Chat",
DISPLAY_FORMAT="Format...",
VIEWPORT_OPTIONS="Viewport",
VOICE_OPTIONS="Voice Chat",
AV_OPTIONS="Audio/Video",
AV_BROADCAST="Broadcast",
BROADCAST_VOICE="Broadcast Voice",
ENABLE_TALK="Enable Microphone",
BROADCAST_AUDIO="Audio",
BROADCAST_VIDEOX="Broadcast Video",
BROADCAST_VIDEO="Video",
ENABLE_ALL="Both",
ENABLE_NONE="Neither",
AV_ENABLE="Enable",
ENABLE_MIC="Microphone",
ENABLE_CAMERA="Camera",
ENABLE_CAMERAX="Enable Camera",
RECORD_PLAYBACK="Record/Playback",
STOP="Stop",
PAUSE="Pause",
RECORD="Record",
PLAYBACK_LOOP="Loop continuously",
PLAYBACK_INTERACTIVE="Interactive",
PLAYBACK_BROADCAST="Broadcast",
PLAYBACK_PREVIEW="Preview",
RECORD_SNAPSHOT="Snapshot",
RECORD_SAMPLE="Continuous",
RECORDING="Recording",
PACKET_DISPLAY="Display packets",
CLEAR="Clear",
PLAY="Play",
PLAYING="Playing",
BROADCAST_VIEWPORT="Broadcast Viewport",
ENABLE_RC="Enable Remote Control",
CONTROL_OPTIONS="Host Control",
TRANSFER="Transfer Hosting Capability",
TERMINATE="Terminate Selected User(s)",
POLLING_OPTIONS="Update Methods",
DESKTOP="Entire viewport",
FOREGROUND="Foreground window",
CURSOR="Window under cursor",
CONSOLE="Console window",
EVENTS="Remote control events",
QUADRANTS="Quadrant sampling",
COMPRESSION_OPTIONS="Compression",
SCAN_OPTIONS="Scan Rate",
HIGH="High",
MEDIUM="Medium",
LOW="Low",
ACKNOWLEDGE="Acknowledge",
RAISE_HAND="Raise Your Hand",
DISPLAY_OPTIONS="Display",
RESOLUTION="Screen Resolution",
PERFORMANCE="Performance",
CACHE_LEVELS="Queue Levels",
RESPONSE="Response Time",
SLOW_NODE="Throttle Values",
NO_RESPONSE="no response",

//agent gui labels
USERS="Users",
MANAGER="Manager",
VIEW_PORT="Viewport",
REMOTE_CONTROL="Remote Control",
CHAT="Chat",
VOICE="Voice",
VIDEO="Video",
AUDIO="Audio",
AUDIO_VIDEO="Audio/Video",
NEITHER="Neither",
CONNECTION_POINT="Connection Point",
COBROWSE="CoBrowse",
FILE_TRANSFER="File Transfer",
SUPERVISOR="Supervisor",
RECOVER_IT="RecoverIt",
SYS_INFO="System Info",
FILE_IO="File Stream",
NEW_RESOURCE="add new resource here",
ATTENDEES="Attendees",
PHONE="Phone",
FAX="Fax",
EMAIL="EMail",
CONTACT="Contact",

//misc...
DESKTOP_AREA="Desktop Area",
PIXELS="Pixels",
JOINED_SESSION="Session joined successfully",
MODULES_TITLE="Loading...",
MODULES_LOADING="Module loading;  Please wait...",
WATCHDOG_OPTIONS="Watchdog...",
DISABLED="Disabled",
SUBJECT="Subject",
AUTHOR="Author",
DATE_TIME="Date/Time",
MESSAGE="Message",
FILTER_HEADING="Control                Distribute     Accept\n",
FILTER_UNDERLINE="------------------     ----------     ------\n",
FILTER_FIRST="123456789012345678901234567",
FILTER_NEXT="123456789012",
CHAT_SUBJECT="Type your optional subject here...",
CHAT_MESSAGE="Type your message here; Press the 'Send' button to send the message.\nRight click on any text area to see additional options.\nPress the 'Send' button now to remove this informational message...",
RECORD_REMOTE="Save on server",
RECORD_OFFLINE="Record offline",
PLAYBACK_VIEWPORT="Launch viewer",
PLAYBACK_FULL="Viewport",
RECORD_PENDING="Record pending...",
RECORD_START="Press the record button to start recording.",
RECORDER_OPTIONS="Options",
RECORD_OPTIONS="Record Options",
PLAYBACK_OPTIONS="Playback Options",
PLAYBACK="Playback",
APPEND="Append",
OVERWRITE="Overwrite",
CONTROLS="Controls:",
STORAGE="Storage:",
DESCRIPTION="Description:",
LIMIT_ACCESS="Limit access:",
ACCESS_LIST_MSG="Check 'Limit access' to enter the email address of users who will be able to access this recording. \nThe list can be delimited by carriage returns, \nspaces, commas or semi-colons.",
HIDE="Hide",
ALERT="Alert!",
DISK_FULL="Last write failed; Check disk space.",
CHAT_OPTIONS="Keyboard Chat",
CHAT_CLEAR="Clear History",
POLLING="Polling",
BROWSE="<Browse>",
SCALE_VIEWPORT="Scaled Viewer",
LOCK_SESSION="Lock Session",
WHITEBOARD="White Board",
ENABLE_WHITEBOARD="Enable White Board",
TRANSFER_VIEWPORT="Broadcast selected desktop",
FILE_SYSTEM="File System",
DOCUMENT_MANAGER="Document Manager",
LOCAL="Local:",
REMOTE="Remote:",
REFRESH="Refresh",
RENAME="Rename",
ARRANGE="Arrange",
SORT_BY_NAME="by Name",
SORT_BY_TYPE="by Type",
NEW="New",
FOLDER="Folder",
LOCATION="Location: ",
SIZE="Size: ",
BYTES=" Bytes",
ITEMS=" Items",
MODIFIED="Modified: ",
ATTRIBUTES="Attributes: ",
READABLE="Readable ",
WRITEABLE="Writeable ",
NORMAL="Normal",
UNKNOWN="Unknown",
COPYING_PROMPT="Copying ",
RENAME_PROMPT="Enter a new name for this item.",
FOLDER_PROMPT="Enter the name of the folder.",
DELETE_PROMPT1="Are you sure you want to delete ",
DELETE_PROMPT2="Are you sure you want to delete these items?",
UNC_PROMPT="Enter the UNC resource name.",
COPY_ERROR="The following items were not copied: ",
DELETE_ERROR="The following items were not deleted: ",
NEW_FOLDER_ERROR="Unable to create ",
RENAME_ERROR="Unable to rename ",
CANCELED="Operation canceled!",
EXISTS_PROMPT1="This folder already contains a file named ",
EXISTS_PROMPT2="would you like to replace the existing file\n",
EXISTS_PROMPT3="with this one?\n",
PAD="      ",
UNC_ERROR="Unable to locate ",
UNC_MENU="Add a UNC resource",
TOOLBAR="Toolbar",
TOOLTIP_USERS="Please select one or more users...",
TOOLTIP_LOCK="Lock this session",
TOOLTIP_UNLOCK="Unlock this session",
TOOLTIP_ACKNOWLEDGE="Acknowledge selected users",
TOOLTIP_SIGNAL="Raise your hand",
TOOLTIP_NO_HOST="Your host has not arrived",
TOOLTIP_HAND_RAISED="Your hand is already raised",
TOOLTIP_AUDIO="Toggle selected user audio",
TOOLTIP_VIDEO="Toggle selected user video",
TOOLTIP_RC="Toggle selected user remote control",
TOOLTIP_WHITEBOARD="Toggle selected user whiteboard tools",
TOOLTIP_INACTIVE="The selected control is not active",
TOOLTIP_DISABLED="This control is disabled for a selected user",
TOOLTIP_HOST="The host can not be disabled",
TOOLTIP_INITIALIZED="A selected user is not fully initialized",
TOOLTIP_LOCAL_PASTE="Copy selected files from the remote machine to the selected directory on your machine",
TOOLTIP_REMOTE_PASTE="Copy selected files from your machine to the selected directory on the remote machine",
TOOLTIP_FILES="Please select one or more files to copy",
TOOLTIP_SAVE_CHAT="Save your chat history to a file",
POLL_CHOOSE1="Choose one of the following options:",
POLL_BUILD1="Type in your question.",
POLL_BUILD2="Type in your question, a blank line and then your choices.",
POLL_PREVIEW="A preview of your poll is displayed in the box below.\nPress 'Back' to refine your poll; Press 'Next' to submit it.",
POLL_RESULTS="Poll results:",
POLL_DETAILS="Show details",
POLL_RESPONSES="Responses",
POLL_NEW_TF="True/False Question",
POLL_NEW_YN="Yes/No Question",
POLL_NEW_MCS="Multiple Choice Question (Single Selection)",
POLL_NEW_MCM="Multiple Choice Question (Multiple Selection)",
POLL_NEW_ESY="Essay Question",
POLL_SAVE="Save",
POLL_SUBMIT="Submit",
POLL_YES="Yes",
POLL_YES_ANSWER="(Yes)",
POLL_NO="No",
POLL_NO_ANSWER="(No)",
POLL_TRUE="True",
POLL_TRUE_ANSWER="(True)",
POLL_FALSE="False",
POLL_FALSE_ANSWER="(False)",
POLL_CANCEL="Cancel",
POLL_NEXT="Next >",
POLL_BACK="< Back",
POLL_NEW="New >",
CTRL_ALT_DEL="Send Ctrl-Alt-Del",
PLAYBACK_SCALE="Scale viewer",
DISPLAY="Display:",
RECORD_PREVIEW="Thumbnail preview",
EXPORT="Export...",
OFFLINE="Offline",
SHOW_SSL_CONNECTION="trying SSL connection",
SHOW_TCP_CONNECTION="trying TCP connection",
SHOW_PROXY_CONNECTION="trying Proxy connection",
SHOW_HTTP_CONNECTION="trying HTTP connection",
PROXY_LOGIN="The proxy server asks for your user name and password.",
PROXY_USER="User name:",
PROXY_PASSWORD="Password:",
SHOW_TEST_PING="testing packet #",
SHOW_TEST_TIMEOUT="timeout waiting for reponse",
SHOW_TEST_MFC="checking required dlls",
SHOW_TEST_TEMP="checking temporary directory",
SHOW_TEST_DONE="testing complete!",
SHOW_TEST_JVM="checking JVM version",
ACCESS="Access:",
EXPORTING="Exporting",
SELECT_ALL="Select All",
INVERT_SELECTION="Invert Selection",
YES=" Yes ",
YES_ALL="Yes All",
NO=" No  ",
OK=" OK  ",
CANCEL="Cancel",
AUTO_SCROLL="Auto Scroll",
CIPHER="Cast128 Encryption",
DOCK_VIEWER="Docked Viewer",
TOOLTIP_ENCRYPT="Encrypt this session",
TOOLTIP_UNENCRYPT="Unencrypt this session",
FILTER_VIEWPORT="View selected desktop",
FLUSHED="flushed",
USER="user",
SERVER="server",
QUEUE="queue",
VIEWER_OPTIONS="Viewer Scaling",
SCALE_FAST="Fast",
SCALE_SMOOTH="Smooth",
TOOLTIP_CHAT_CLEAR="Chat history cleared at the server",
TOOLTIP_REPLY_YES="Reply yes",
TOOLTIP_REPLY_NO="Reply no",
TOOLTIP_REPLY_SENT="Your reply has already been sent",
RECORD_PROMPTS="Prompts",
VIEWPORT_ACTIVE="The Viewport is already active.",
MEETING="Meeting",
DESK_SHARE="Desktop Sharing",
APP_SHARE="Application Sharing",
SHOW_HELP="Show help",
AUDIO_BRIDGE="Audio Bridge",
TESTING="Testing",
ONE_MOMENT="One moment please...",
TEST_RESULTS="Test Results",
OS="Operating System",
JVM="Java Virtual Machine",
TEMP_DIR="Temporary Directory",
MFC42="Presence of MFC42.dll",
CONNECTION="Connection to Server",
AVG_RESPONSE="Avg. Response Time",
MODE="Connection Mode",
UNTESTED="untested",
FOUND="Found",
NOT_FOUND="Not Found",
ESTABLISHED="Established",
NOT_ESTABLISHED="Not Established",
TOOLTIP_PRINT="Print viewer snapshot",
INVITE="Send invite",

//host notifications
START_RC="View Desktop Request\n\nThe representative would like to view\nyour Desktop. Granting access will also\nallow the representative to enable\nRemote Control. You can disable\nRemote Control at any time by pressing\nCtrl+Alt+R.\n\nDo you Accept?",
START_FT="File Transfer Request\n\n\nThe representative wants to\ninitiate File Transfer operations\n\n\nDo you Accept?",
START_RI="System Recovery Request\n\n\nThe representative wants to\ninitiate a System Recovery session.\n\n\nDo you Accept?",
START_RB="Reboot Request\n\n\nThe representative wants to\nreboot your system.\n\n\nDo you Accept?",

//meeting client strings
INVALID_INSTALL="Invalid Installation!",
CONNECTING="Connecting; Please wait...",
NO_REQUESTS="No Current Requests",
BROWSER_PATH="Please select a browser",
INVITE2="Invite",
VIDEO_CONF="Video Conference",
SYS_RECOVER="System Recovery",
HELP="Help",
SHOW_DESK="Show Desktop",
REBOOT="Reboot",
END="End",
ADDR_BOOK="Address Book",
TRANSFER2="Transfer",
CONTINUE2="Continue",
AGENT_TAB="Agent",
HOST_TAB="Host",
NAME="Name",
QUESTION="Question",
NOT_ACCEPTED="Your last request was not accepted!",
WAIT="Wait",
QNAME="Queue/Name",
INFO="Info (Email/Phone/Question)",
AUDIO_PROMPT="Audio Prompt",
CHAT_TAB="Chat",
REMOTE_TAB="Remote",
QUEUE_TAB="Queue",

//viewport status strings
LOCATING_REP="Locating a representative.",
PREFER_NOWAIT="If you would prefer not to wait,",
PLEASE="Please",
SEND_EMAIL="to send an E-mail",
CLICK_HERE="click here";

////////////////////////////////////////////////////////////////////////////////
private static Hashtable
m_hash;
////////////////////////////////////////////////////////////////////////////////
public static
void get(InputStream in){

   // A new table is created on every call, so a file read later starts empty and keys from an
   // earlier file are not carried over. The fields themselves still hold whatever the earlier load
   // assigned.
   try {
      m_hash=new Hashtable();
      // InputStreamReader is built without a charset, so bytes are decoded with the platform
      // default encoding. A file with non-ASCII text reads the same only on platforms that share
      // that encoding.
      BufferedReader reader=new BufferedReader(new InputStreamReader(in));
      // readLine returns null at end of stream, which is the loop's only normal exit. A blank line
      // comes back as an empty string and is skipped below, not treated as the end.
      for (;;){
         String line=reader.readLine();
         if (line==null) break;
         // Only the first '=' splits key from value, so later '=' characters stay in the value:
         // "A= x=y" stores key A with value x=y.
         int ndx=line.indexOf('=');
         // Lines without '=', empty lines and lines whose first character is '#' are ignored. The
         // '#' test looks only at the very first character, so an indented line such as "  #A= b"
         // is not skipped and is stored under the trimmed key "#A".
         if ((ndx==-1)||(line.length()==0)||(line.startsWith("#"))) continue;
         // Parse.replace is given the two-character sequence backslash-n and a real newline
         // character. This is what lets a single file line carry multi-line text such as
         // CHAT_MESSAGE or the START_RC prompt, since the parser has no continuation syntax.
         line=Parse.replace(line,"\\n","\n");
         // The key is trimmed, but the value starts two characters after '=', so the format
         // expects exactly one separator character after '='. For example, "CUT= Cut" gives "Cut",
         // "CUT=Cut" gives "ut", "CUT=" gives "", and "CUT =  Cut" gives " Cut". Trailing spaces
         // stay in the value.
         // If a key appears twice, the later line wins.
         m_hash.put(line.substring(0,ndx).trim(),line.substring(Math.min(ndx+2,line.length())));
      }
      // The method closes the stream it was handed once every line is read. Any exception,
      // including one from reading, goes to Utilities.exceptionHandler and is not rethrown. The
      // caller therefore cannot tell a partial read from a full one, and lines parsed before the
      // failure stay in m_hash.
      in.close();
   }
   catch (Exception e){ Utilities.exceptionHandler(e); }
}
////////////////////////////////////////////////////////////////////////////////
public static
String get(String key,String value){

   // m_hash is assigned only by get(InputStream), so this lookup expects a stream to have been
   // read first. Keys match exactly and case-sensitively against the trimmed keys stored there.
   // The cast holds because only substrings are put into the table.
   String string=(String)m_hash.get(key);
   // A present key wins even when its value is empty, so an empty value in the file blanks the
   // field instead of falling back to the default.
   if (string!=null) return(string);
   // Each absent key is reported on every lookup, so a file lacking many keys produces one message
   // per missing field during load, while the default is still used.
   Utilities.println("Strings missing "+key);
   // The fallback comes back unchanged. load passes each field's current value here, so a missing
   // key leaves that field exactly as it was.
   return(value);
}
////////////////////////////////////////////////////////////////////////////////
public static
String load(String url,String language){
/////////////////////////////////////
//it will return the exact name of the properties file used
////////////////////////////////////////////////////////////
   String reserved=null;
   // If anything in this block throws before a file is opened, reserved stays null and the
   // reassignment step below is skipped, leaving every field unchanged.
   try {
      // When PrivilegeManager.netscapeBrowser() returns true, the Netscape UniversalFileAccess
      // privilege is requested through netscape.security.PrivilegeManager before any candidate
      // file is opened.
      if (PrivilegeManager.netscapeBrowser())
         netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
///////////////////////////////////////////////////////////////////////
//search the possible locales and stop on 1st successful file load...
//////////////////////////////////////////////////////////////////////
      Locale locale=Locale.getDefault();
      // The candidates after the first come from the JVM's default locale, not from the language
      // argument. For a default of fr_CA with no variant and a null language, the list tried is
      // dorlatro_fr_CA.properties, dorlatro_fr.properties and dorlatro.properties.
      String variant=locale.getVariant();
      // in holds only the stream from the attempt that succeeds. A failed attempt yields null and
      // leaves nothing to close.
      InputStream in;
      // The array order is the search order, most specific first. Slots 0 and 1 may stay null and
      // are skipped by the loop below, while the last three slots are always filled.
      String path[]=new String[5];
      // The language is appended with no separator, so the caller supplies any underscore. For
      // example, "_fr" gives "linktivityfr" with the underscore kept, that is
      // "dorlatro_fr.properties". A null language leaves this slot null, and the loop skips it.
      if (language!=null)  path[0]="dorlatro"+language+".properties";
      // The variant file is tried only when the default locale has a non-empty variant. For
      // language no, country NO and variant NY the name is dorlatro_no_NO_NY.properties.
      if ((variant!=null)&&(variant.length()>0))
           path[1]="dorlatro_"+locale.getLanguage()+"_"+locale.getCountry()+"_"+
                    locale.getVariant()+".properties";
      // For en_US this is "dorlatro_en_US.properties", and path[3] below is
      // "dorlatro_en.properties". A locale with no country still yields
      // "dorlatro_en_.properties" here, which is tried and simply fails to open.
      path[2]="dorlatro_"+locale.getLanguage()+"_"+locale.getCountry()+".properties";
      // This is the language-only fallback, so one file such as dorlatro_de.properties serves
      // every German-language locale whose country file does not open.
      path[3]="dorlatro_"+locale.getLanguage()+".properties";
      // The base name with no locale suffix is the last candidate, so a server that provides only
      // this file still replaces the defaults for every locale.
      path[4]="dorlatro.properties";

      // The url is prefixed directly to each name with nothing in between, so it must already end
      // with the separator the server path needs, for example a trailing slash. The first
      // candidate for which Utilities.openUrl returns a non-null stream is read and recorded in
      // reserved, and break ends the search. Files are therefore never merged: a key missing from
      // dorlatro_fr_CA.properties falls back to the current field value, not to
      // dorlatro_fr.properties. reserved is set even if get(in) stopped early on an error.
      for (int x=0;x<path.length;x++)
       if ((path[x])!=null)
        if ((in=Utilities.openUrl(url+path[x]))!=null){ get(in);reserved=path[x];break; }
   }
   catch (Exception e){ Utilities.exceptionHandler(e); }
//////////////////////////////////////////////////////////////
//reset the variables if the strings were assigned properly...
/////////////////////////////////////////////////////////////
   if (reserved!=null){
      // Each field is reassigned with its own current value as fallback, keyed by a string equal
      // to the field's name. Because the fallback is the current value rather than the declared
      // initializer, calling load twice layers the results. If the first file set CUT to Couper
      // and the second file has no CUT line, CUT stays Couper.
      PROPERTIES=get("PROPERTIES",PROPERTIES);
      CUT=get("CUT",CUT);
      COPY=get("COPY",COPY);
      PASTE=get("PASTE",PASTE);
      DELETE=get("DELETE",DELETE);
      SEND=get("SEND",SEND);
      SAVE=get("SAVE",SAVE);
      SELECT_MATCHING=get("SELECT_MATCHING",SELECT_MATCHING);
      DOCK=get("DOCK",DOCK);
      UNDOCK=get("UNDOCK",UNDOCK);
      WORDWRAP=get("WORDWRAP",WORDWRAP);
      UNDELETE=get("UNDELETE",UNDELETE);
      // The order of these calls has no effect on the result, since each lookup reads only m_hash
      // and assigns only its own field. A new field needs its declaration above plus one line of
      // the same form in this list.
      ALT_SEND=get("ALT_SEND",ALT_SEND);
      ANNOUNCE=get("ANNOUNCE",ANNOUNCE);
      PRIVATE=get("PRIVATE",PRIVATE);
      ARCHIVE=get("ARCHIVE",ARCHIVE);
      DISPLAY_ARCHIVE=get("DISPLAY_ARCHIVE",DISPLAY_ARCHIVE);
      DISPLAY_INTERACTIVE=get("DISPLAY_INTERACTIVE",DISPLAY_INTERACTIVE);
      DISPLAY_DELETED=get("DISPLAY_DELETED",DISPLAY_DELETED);
      // The CHAT_PHRASES defaults include angle brackets. A translated value supplies the whole
      // text, brackets included, because nothing is added around the looked-up string.
      CHAT_PHRASES_EDIT=get("CHAT_PHRASES_EDIT",CHAT_PHRASES_EDIT);
      CHAT_PHRASES_RELOAD=get("CHAT_PHRASES_RELOAD",CHAT_PHRASES_RELOAD);
      CHAT_PHRASES_SAVE=get("CHAT_PHRASES_SAVE",CHAT_PHRASES_SAVE);
      CHAT_HISTORY=get("CHAT_HISTORY",CHAT_HISTORY);
      CHAT_FILE_DIALOG=get("CHAT_FILE_DIALOG",CHAT_FILE_DIALOG);
      CHAT_SAVE=get("CHAT_SAVE",CHAT_SAVE);
      SESSION=get("SESSION",SESSION);
      FILTERS=get("FILTERS",FILTERS);
      KEYBOARD_CHAT=get("KEYBOARD_CHAT",KEYBOARD_CHAT);
      DISPLAY_FORMAT=get("DISPLAY_FORMAT",DISPLAY_FORMAT);
      VIEWPORT_OPTIONS=get("VIEWPORT_OPTIONS",VIEWPORT_OPTIONS);
      VOICE_OPTIONS=get("VOICE_OPTIONS",VOICE_OPTIONS);
      AV_OPTIONS=get("AV_OPTIONS",AV_OPTIONS);
      AV_BROADCAST=get("AV_BROADCAST",AV_BROADCAST);
      BROADCAST_VOICE=get("BROADCAST_VOICE",BROADCAST_VOICE);
      ENABLE_TALK=get("ENABLE_TALK",ENABLE_TALK);
      BROADCAST_AUDIO=get("BROADCAST_AUDIO",BROADCAST_AUDIO);
      // BROADCAST_VIDEO and BROADCAST_VIDEOX are distinct keys with distinct defaults, so a file
      // may translate one and not the other.
      BROADCAST_VIDEO=get("BROADCAST_VIDEO",BROADCAST_VIDEO);
      BROADCAST_VIDEOX=get("BROADCAST_VIDEOX",BROADCAST_VIDEOX);
      ENABLE_ALL=get("ENABLE_ALL",ENABLE_ALL);
      ENABLE_NONE=get("ENABLE_NONE",ENABLE_NONE);
      AV_ENABLE=get("AV_ENABLE",AV_ENABLE);
      ENABLE_MIC=get("ENABLE_MIC",ENABLE_MIC);
      ENABLE_CAMERA=get("ENABLE_CAMERA",ENABLE_CAMERA);
      ENABLE_CAMERAX=get("ENABLE_CAMERAX",ENABLE_CAMERAX);
      RECORD_PLAYBACK=get("RECORD_PLAYBACK",RECORD_PLAYBACK);
      STOP=get("STOP",STOP);
      PAUSE=get("PAUSE",PAUSE);
      RECORD=get("RECORD",RECORD);
      PLAYBACK_LOOP=get("PLAYBACK_LOOP",PLAYBACK_LOOP);
      PLAYBACK_INTERACTIVE=get("PLAYBACK_INTERACTIVE",PLAYBACK_INTERACTIVE);
      PLAYBACK_BROADCAST=get("PLAYBACK_BROADCAST",PLAYBACK_BROADCAST);
      PLAYBACK_PREVIEW=get("PLAYBACK_PREVIEW",PLAYBACK_PREVIEW);
      RECORD_SNAPSHOT=get("RECORD_SNAPSHOT",RECORD_SNAPSHOT);
      RECORD_SAMPLE=get("RECORD_SAMPLE",RECORD_SAMPLE);
      RECORDING=get("RECORDING",RECORDING);
      PACKET_DISPLAY=get("PACKET_DISPLAY",PACKET_DISPLAY);
      CLEAR=get("CLEAR",CLEAR);
      PLAY=get("PLAY",PLAY);
      PLAYING=get("PLAYING",PLAYING);
      BROADCAST_VIEWPORT=get("BROADCAST_VIEWPORT",BROADCAST_VIEWPORT);
      ENABLE_RC=get("ENABLE_RC",ENABLE_RC);
      CONTROL_OPTIONS=get("CONTROL_OPTIONS",CONTROL_OPTIONS);
      TRANSFER=get("TRANSFER",TRANSFER);
      TERMINATE=get("TERMINATE",TERMINATE);
      POLLING_OPTIONS=get("POLLING_OPTIONS",POLLING_OPTIONS);
      DESKTOP=get("DESKTOP",DESKTOP);
      FOREGROUND=get("FOREGROUND",FOREGROUND);
      CURSOR=get("CURSOR",CURSOR);
      CONSOLE=get("CONSOLE",CONSOLE);
      EVENTS=get("EVENTS",EVENTS);
      QUADRANTS=get("QUADRANTS",QUADRANTS);
      COMPRESSION_OPTIONS=get("COMPRESSION_OPTIONS",COMPRESSION_OPTIONS);
      SCAN_OPTIONS=get("SCAN_OPTIONS",SCAN_OPTIONS);
      HIGH=get("HIGH",HIGH);
      MEDIUM=get("MEDIUM",MEDIUM);
      LOW=get("LOW",LOW);
      ACKNOWLEDGE=get("ACKNOWLEDGE",ACKNOWLEDGE);
      RAISE_HAND=get("RAISE_HAND",RAISE_HAND);
      DISPLAY_OPTIONS=get("DISPLAY_OPTIONS",DISPLAY_OPTIONS);
      RESOLUTION=get("RESOLUTION",RESOLUTION);
      PERFORMANCE=get("PERFORMANCE",PERFORMANCE);
      CACHE_LEVELS=get("CACHE_LEVELS",CACHE_LEVELS);
      RESPONSE=get("RESPONSE",RESPONSE);
      SLOW_NODE=get("SLOW_NODE",SLOW_NODE);
      NO_RESPONSE=get("NO_RESPONSE",NO_RESPONSE);
      // Keys are case-sensitive, so a file line "users= Benutzer" leaves USERS at its default and
      // is reported as missing.
      USERS=get("USERS",USERS);
      MANAGER=get("MANAGER",MANAGER);
      VIEW_PORT=get("VIEW_PORT",VIEW_PORT);
      REMOTE_CONTROL=get("REMOTE_CONTROL",REMOTE_CONTROL);
      CHAT=get("CHAT",CHAT);
      VOICE=get("VOICE",VOICE);
      VIDEO=get("VIDEO",VIDEO);
      AUDIO=get("AUDIO",AUDIO);
      AUDIO_VIDEO=get("AUDIO_VIDEO",AUDIO_VIDEO);
      NEITHER=get("NEITHER",NEITHER);
      CONNECTION_POINT=get("CONNECTION_POINT",CONNECTION_POINT);
      COBROWSE=get("COBROWSE",COBROWSE);
      FILE_TRANSFER=get("FILE_TRANSFER",FILE_TRANSFER);
      SUPERVISOR=get("SUPERVISOR",SUPERVISOR);
      RECOVER_IT=get("RECOVER_IT",RECOVER_IT);
      SYS_INFO=get("SYS_INFO",SYS_INFO);
      FILE_IO=get("FILE_IO",FILE_IO);
      NEW_RESOURCE=get("NEW_RESOURCE",NEW_RESOURCE);
      ATTENDEES=get("ATTENDEES",ATTENDEES);
      PHONE=get("PHONE",PHONE);
      FAX=get("FAX",FAX);
      EMAIL=get("EMAIL",EMAIL);
      CONTACT=get("CONTACT",CONTACT);
      DESKTOP_AREA=get("DESKTOP_AREA",DESKTOP_AREA);
      PIXELS=get("PIXELS",PIXELS);
      JOINED_SESSION=get("JOINED_SESSION",JOINED_SESSION);
      MODULES_TITLE=get("MODULES_TITLE",MODULES_TITLE);
      MODULES_LOADING=get("MODULES_LOADING",MODULES_LOADING);
      WATCHDOG_OPTIONS=get("WATCHDOG_OPTIONS",WATCHDOG_OPTIONS);
      DISABLED=get("DISABLED",DISABLED);
      SUBJECT=get("SUBJECT",SUBJECT);
      AUTHOR=get("AUTHOR",AUTHOR);
      DATE_TIME=get("DATE_TIME",DATE_TIME);
      MESSAGE=get("MESSAGE",MESSAGE);
      // The FILTER_HEADING and FILTER_UNDERLINE defaults end in a newline. A file reproduces that
      // by ending the value with backslash-n, which get(InputStream) turned into a real newline
      // before storing it.
      FILTER_HEADING=get("FILTER_HEADING",FILTER_HEADING);
      FILTER_UNDERLINE=get("FILTER_UNDERLINE",FILTER_UNDERLINE);
      FILTER_FIRST=get("FILTER_FIRST",FILTER_FIRST);
      FILTER_NEXT=get("FILTER_NEXT",FILTER_NEXT);
      CHAT_SUBJECT=get("CHAT_SUBJECT",CHAT_SUBJECT);
      // CHAT_MESSAGE spans three lines. In the file it must sit on one physical line with
      // backslash-n between the parts, because the parser takes one entry per line.
      CHAT_MESSAGE=get("CHAT_MESSAGE",CHAT_MESSAGE);
      RECORD_REMOTE=get("RECORD_REMOTE",RECORD_REMOTE);
      RECORD_OFFLINE=get("RECORD_OFFLINE",RECORD_OFFLINE);
      PLAYBACK_VIEWPORT=get("PLAYBACK_VIEWPORT",PLAYBACK_VIEWPORT);
      PLAYBACK_FULL=get("PLAYBACK_FULL",PLAYBACK_FULL);
      RECORD_PENDING=get("RECORD_PENDING",RECORD_PENDING);
      RECORD_START=get("RECORD_START",RECORD_START);
      RECORDER_OPTIONS=get("RECORDER_OPTIONS",RECORDER_OPTIONS);
      RECORD_OPTIONS=get("RECORD_OPTIONS",RECORD_OPTIONS);
      PLAYBACK_OPTIONS=get("PLAYBACK_OPTIONS",PLAYBACK_OPTIONS);
      PLAYBACK=get("PLAYBACK",PLAYBACK);
      APPEND=get("APPEND",APPEND);
      OVERWRITE=get("OVERWRITE",OVERWRITE);
      CONTROLS=get("CONTROLS",CONTROLS);
      STORAGE=get("STORAGE",STORAGE);
      DESCRIPTION=get("DESCRIPTION",DESCRIPTION);
      LIMIT_ACCESS=get("LIMIT_ACCESS",LIMIT_ACCESS);
      ACCESS_LIST_MSG=get("ACCESS_LIST_MSG",ACCESS_LIST_MSG);
      HIDE=get("HIDE",HIDE);
      ALERT=get("ALERT",ALERT);
      DISK_FULL=get("DISK_FULL",DISK_FULL);
      CHAT_OPTIONS=get("CHAT_OPTIONS",CHAT_OPTIONS);
      CHAT_CLEAR=get("CHAT_CLEAR",CHAT_CLEAR);
      POLLING=get("POLLING",POLLING);
      BROWSE=get("BROWSE",BROWSE);
      SCALE_VIEWPORT=get("SCALE_VIEWPORT",SCALE_VIEWPORT);
      LOCK_SESSION=get("LOCK_SESSION",LOCK_SESSION);
      WHITEBOARD=get("WHITEBOARD",WHITEBOARD);
      ENABLE_WHITEBOARD=get("ENABLE_WHITEBOARD",ENABLE_WHITEBOARD);
      TRANSFER_VIEWPORT=get("TRANSFER_VIEWPORT",TRANSFER_VIEWPORT);
      FILE_SYSTEM=get("FILE_SYSTEM",FILE_SYSTEM);
      DOCUMENT_MANAGER=get("DOCUMENT_MANAGER",DOCUMENT_MANAGER);
      LOCAL=get("LOCAL",LOCAL);
      REMOTE=get("REMOTE",REMOTE);
      REFRESH=get("REFRESH",REFRESH);
      RENAME=get("RENAME",RENAME);
      ARRANGE=get("ARRANGE",ARRANGE);
      SORT_BY_NAME=get("SORT_BY_NAME",SORT_BY_NAME);
      SORT_BY_TYPE=get("SORT_BY_TYPE",SORT_BY_TYPE);
      NEW=get("NEW",NEW);
      FOLDER=get("FOLDER",FOLDER);
      LOCATION=get("LOCATION",LOCATION);
      SIZE=get("SIZE",SIZE);
      // LOCATION, SIZE, MODIFIED and ATTRIBUTES end in a space, and BYTES and ITEMS begin with
      // one. A leading space survives only with two characters after '=': "BYTES=  Octets" gives "
      // Octets", while "BYTES= Octets" gives "Octets".
      BYTES=get("BYTES",BYTES);
      ITEMS=get("ITEMS",ITEMS);
      MODIFIED=get("MODIFIED",MODIFIED);
      ATTRIBUTES=get("ATTRIBUTES",ATTRIBUTES);
      READABLE=get("READABLE",READABLE);
      WRITEABLE=get("WRITEABLE",WRITEABLE);
      NORMAL=get("NORMAL",NORMAL);
      UNKNOWN=get("UNKNOWN",UNKNOWN);
      COPYING_PROMPT=get("COPYING_PROMPT",COPYING_PROMPT);
      RENAME_PROMPT=get("RENAME_PROMPT",RENAME_PROMPT);
      FOLDER_PROMPT=get("FOLDER_PROMPT",FOLDER_PROMPT);
      DELETE_PROMPT1=get("DELETE_PROMPT1",DELETE_PROMPT1);
      DELETE_PROMPT2=get("DELETE_PROMPT2",DELETE_PROMPT2);
      UNC_PROMPT=get("UNC_PROMPT",UNC_PROMPT);
      COPY_ERROR=get("COPY_ERROR",COPY_ERROR);
      DELETE_ERROR=get("DELETE_ERROR",DELETE_ERROR);
      NEW_FOLDER_ERROR=get("NEW_FOLDER_ERROR",NEW_FOLDER_ERROR);
      RENAME_ERROR=get("RENAME_ERROR",RENAME_ERROR);
      CANCELED=get("CANCELED",CANCELED);
      EXISTS_PROMPT1=get("EXISTS_PROMPT1",EXISTS_PROMPT1);
      EXISTS_PROMPT2=get("EXISTS_PROMPT2",EXISTS_PROMPT2);
      EXISTS_PROMPT3=get("EXISTS_PROMPT3",EXISTS_PROMPT3);
      // PAD is declared between EXISTS_PROMPT3 and UNC_ERROR but has no lookup, so its run of
      // spaces stays fixed whatever the file contains.
      UNC_ERROR=get("UNC_ERROR",UNC_ERROR);
      UNC_MENU=get("UNC_MENU",UNC_MENU);
      TOOLBAR=get("TOOLBAR",TOOLBAR);
      TOOLTIP_USERS=get("TOOLTIP_USERS",TOOLTIP_USERS);
      TOOLTIP_LOCK=get("TOOLTIP_LOCK",TOOLTIP_LOCK);
      TOOLTIP_UNLOCK=get("TOOLTIP_UNLOCK",TOOLTIP_UNLOCK);
      TOOLTIP_ACKNOWLEDGE=get("TOOLTIP_ACKNOWLEDGE",TOOLTIP_ACKNOWLEDGE);
      TOOLTIP_SIGNAL=get("TOOLTIP_SIGNAL",TOOLTIP_SIGNAL);
      TOOLTIP_NO_HOST=get("TOOLTIP_NO_HOST",TOOLTIP_NO_HOST);
      TOOLTIP_HAND_RAISED=get("TOOLTIP_HAND_RAISED",TOOLTIP_HAND_RAISED);
      TOOLTIP_AUDIO=get("TOOLTIP_AUDIO",TOOLTIP_AUDIO);
      TOOLTIP_VIDEO=get("TOOLTIP_VIDEO",TOOLTIP_VIDEO);
      TOOLTIP_RC=get("TOOLTIP_RC",TOOLTIP_RC);
      TOOLTIP_WHITEBOARD=get("TOOLTIP_WHITEBOARD",TOOLTIP_WHITEBOARD);
      TOOLTIP_INACTIVE=get("TOOLTIP_INACTIVE",TOOLTIP_INACTIVE);
      TOOLTIP_DISABLED=get("TOOLTIP_DISABLED",TOOLTIP_DISABLED);
      TOOLTIP_HOST=get("TOOLTIP_HOST",TOOLTIP_HOST);
      TOOLTIP_INITIALIZED=get("TOOLTIP_INITIALIZED",TOOLTIP_INITIALIZED);
      TOOLTIP_LOCAL_PASTE=get("TOOLTIP_LOCAL_PASTE",TOOLTIP_LOCAL_PASTE);
      TOOLTIP_REMOTE_PASTE=get("TOOLTIP_REMOTE_PASTE",TOOLTIP_REMOTE_PASTE);
      TOOLTIP_FILES=get("TOOLTIP_FILES",TOOLTIP_FILES);
      TOOLTIP_SAVE_CHAT=get("TOOLTIP_SAVE_CHAT",TOOLTIP_SAVE_CHAT);
      // POLL_SAVE, POLL_CANCEL and the plain SAVE and CANCEL are separate keys, so a file can
      // label the same action differently in the poll texts and elsewhere.
      POLL_CHOOSE1=get("POLL_CHOOSE1",POLL_CHOOSE1);
      POLL_BUILD1=get("POLL_BUILD1",POLL_BUILD1);
      POLL_BUILD2=get("POLL_BUILD2",POLL_BUILD2);
      POLL_PREVIEW=get("POLL_PREVIEW",POLL_PREVIEW);
      POLL_RESULTS=get("POLL_RESULTS",POLL_RESULTS);
      POLL_DETAILS=get("POLL_DETAILS",POLL_DETAILS);
      POLL_RESPONSES=get("POLL_RESPONSES",POLL_RESPONSES);
      POLL_NEW_TF=get("POLL_NEW_TF",POLL_NEW_TF);
      POLL_NEW_YN=get("POLL_NEW_YN",POLL_NEW_YN);
      POLL_NEW_MCS=get("POLL_NEW_MCS",POLL_NEW_MCS);
      POLL_NEW_MCM=get("POLL_NEW_MCM",POLL_NEW_MCM);
      POLL_NEW_ESY=get("POLL_NEW_ESY",POLL_NEW_ESY);
      POLL_SAVE=get("POLL_SAVE",POLL_SAVE);
      POLL_SUBMIT=get("POLL_SUBMIT",POLL_SUBMIT);
      POLL_YES=get("POLL_YES",POLL_YES);
      // POLL_YES and POLL_YES_ANSWER are looked up independently, and nothing here derives the
      // parenthesized form from the plain word. A file that translates only POLL_YES leaves (Yes)
      // in English.
      POLL_YES_ANSWER=get("POLL_YES_ANSWER",POLL_YES_ANSWER);
      POLL_NO=get("POLL_NO",POLL_NO);
      POLL_NO_ANSWER=get("POLL_NO_ANSWER",POLL_NO_ANSWER);
      POLL_TRUE=get("POLL_TRUE",POLL_TRUE);
      POLL_TRUE_ANSWER=get("POLL_TRUE_ANSWER",POLL_TRUE_ANSWER);
      POLL_FALSE=get("POLL_FALSE",POLL_FALSE);
      POLL_FALSE_ANSWER=get("POLL_FALSE_ANSWER",POLL_FALSE_ANSWER);
      POLL_CANCEL=get("POLL_CANCEL",POLL_CANCEL);
      POLL_NEXT=get("POLL_NEXT",POLL_NEXT);
      POLL_BACK=get("POLL_BACK",POLL_BACK);
      POLL_NEW=get("POLL_NEW",POLL_NEW);
      CTRL_ALT_DEL=get("CTRL_ALT_DEL",CTRL_ALT_DEL);
      PLAYBACK_SCALE=get("PLAYBACK_SCALE",PLAYBACK_SCALE);

      DISPLAY=get("DISPLAY",DISPLAY);
      RECORD_PREVIEW=get("RECORD_PREVIEW",RECORD_PREVIEW);
      EXPORT=get("EXPORT",EXPORT);
      OFFLINE=get("OFFLINE",OFFLINE);
      SHOW_SSL_CONNECTION=get("SHOW_SSL_CONNECTION",SHOW_SSL_CONNECTION);
      SHOW_TCP_CONNECTION=get("SHOW_TCP_CONNECTION",SHOW_TCP_CONNECTION);
      SHOW_PROXY_CONNECTION=get("SHOW_PROXY_CONNECTION",SHOW_PROXY_CONNECTION);
      SHOW_HTTP_CONNECTION=get("SHOW_HTTP_CONNECTION",SHOW_HTTP_CONNECTION);
      PROXY_LOGIN=get("PROXY_LOGIN",PROXY_LOGIN);
      PROXY_USER=get("PROXY_USER",PROXY_USER);
      PROXY_PASSWORD=get("PROXY_PASSWORD",PROXY_PASSWORD);
      SHOW_TEST_PING=get("SHOW_TEST_PING",SHOW_TEST_PING);
      SHOW_TEST_TIMEOUT=get("SHOW_TEST_TIMEOUT",SHOW_TEST_TIMEOUT);
      SHOW_TEST_MFC=get("SHOW_TEST_MFC",SHOW_TEST_MFC);
      SHOW_TEST_TEMP=get("SHOW_TEST_TEMP",SHOW_TEST_TEMP);
      SHOW_TEST_DONE=get("SHOW_TEST_DONE",SHOW_TEST_DONE);
      SHOW_TEST_JVM=get("SHOW_TEST_JVM",SHOW_TEST_JVM);
      ACCESS=get("ACCESS",ACCESS);
      EXPORTING=get("EXPORTING",EXPORTING);

      SELECT_ALL=get("SELECT_ALL",SELECT_ALL);
      INVERT_SELECTION=get("INVERT_SELECTION",INVERT_SELECTION);
      // YES, NO and OK carry padding spaces in their defaults. To keep " Yes " padded, the file
      // line needs a separator plus a space after '=' before the word, as in "YES=  Oui ", since
      // only the first character after '=' is dropped.
      YES=get("YES",YES);
      YES_ALL=get("YES_ALL",YES_ALL);
      NO=get("NO",NO);
      OK=get("OK",OK);
      CANCEL=get("CANCEL",CANCEL);
      AUTO_SCROLL=get("AUTO_SCROLL",AUTO_SCROLL);
      DOCK_VIEWER=get("DOCK_VIEWER",DOCK_VIEWER);
      CIPHER=get("CIPHER",CIPHER);
      TOOLTIP_ENCRYPT=get("TOOLTIP_ENCRYPT",TOOLTIP_ENCRYPT);
      TOOLTIP_UNENCRYPT=get("TOOLTIP_UNENCRYPT",TOOLTIP_UNENCRYPT);
      FILTER_VIEWPORT=get("FILTER_VIEWPORT",FILTER_VIEWPORT);
      FLUSHED=get("FLUSHED",FLUSHED);
      USER=get("USER",USER);
      SERVER=get("SERVER",SERVER);
      QUEUE=get("QUEUE",QUEUE);
      VIEWER_OPTIONS=get("VIEWER_OPTIONS",VIEWER_OPTIONS);
      SCALE_FAST=get("SCALE_FAST",SCALE_FAST);
      SCALE_SMOOTH=get("SCALE_SMOOTH",SCALE_SMOOTH);
      TOOLTIP_CHAT_CLEAR=get("TOOLTIP_CHAT_CLEAR",TOOLTIP_CHAT_CLEAR);
      TOOLTIP_REPLY_YES=get("TOOLTIP_REPLY_YES",TOOLTIP_REPLY_YES);
      TOOLTIP_REPLY_NO=get("TOOLTIP_REPLY_NO",TOOLTIP_REPLY_NO);
      TOOLTIP_REPLY_SENT=get("TOOLTIP_REPLY_SENT",TOOLTIP_REPLY_SENT);
      RECORD_PROMPTS=get("RECORD_PROMPTS",RECORD_PROMPTS);
      VIEWPORT_ACTIVE=get("VIEWPORT_ACTIVE",VIEWPORT_ACTIVE);
      MEETING=get("MEETING",MEETING);
      // INVALID_INSTALL and CONNECTING are declared with the meeting client strings but looked up
      // here. A field's position in this list does not affect its value.
      INVALID_INSTALL=get("INVALID_INSTALL",INVALID_INSTALL);
      CONNECTING=get("CONNECTING",CONNECTING);
      DESK_SHARE=get("DESK_SHARE",DESK_SHARE);
      APP_SHARE=get("APP_SHARE",APP_SHARE);
      SHOW_HELP=get("SHOW_HELP",SHOW_HELP);
      AUDIO_BRIDGE=get("AUDIO_BRIDGE",AUDIO_BRIDGE);

      TESTING=get("TESTING",TESTING);
      ONE_MOMENT=get("ONE_MOMENT",ONE_MOMENT);
      TEST_RESULTS=get("TEST_RESULTS",TEST_RESULTS);
      OS=get("OS",OS);
      JVM=get("JVM",JVM);
      TEMP_DIR=get("TEMP_DIR",TEMP_DIR);
      MFC42=get("MFC42",MFC42);
      CONNECTION=get("CONNECTION",CONNECTION);
      AVG_RESPONSE=get("AVG_RESPONSE",AVG_RESPONSE);
      MODE=get("MODE",MODE);
      UNTESTED=get("UNTESTED",UNTESTED);
      FOUND=get("FOUND",FOUND);
      NOT_FOUND=get("NOT_FOUND",NOT_FOUND);
      ESTABLISHED=get("ESTABLISHED",ESTABLISHED);
      NOT_ESTABLISHED=get("NOT_ESTABLISHED",NOT_ESTABLISHED);
      TOOLTIP_PRINT=get("TOOLTIP_PRINT",TOOLTIP_PRINT);
      INVITE=get("INVITE",INVITE);

      BROWSER_PATH=get("BROWSER_PATH",BROWSER_PATH);
      CLICK_HERE=get("CLICK_HERE",CLICK_HERE);
      LOCATING_REP=get("LOCATING_REP",LOCATING_REP);
      PREFER_NOWAIT=get("PREFER_NOWAIT",PREFER_NOWAIT);
      PLEASE=get("PLEASE",PLEASE);
      SEND_EMAIL=get("SEND_EMAIL",SEND_EMAIL);
      // START_RC through START_RB contain blank lines inside the prompt. Each blank line is two
      // consecutive backslash-n sequences on the single file line.
      START_RC=get("START_RC",START_RC);
      START_FT=get("START_FT",START_FT);
      START_RI=get("START_RI",START_RI);
      START_RB=get("START_RB",START_RB);
      NO_REQUESTS=get("NO_REQUESTS",NO_REQUESTS);
      INVITE2=get("INVITE2",INVITE2);
      HELP=get("HELP",HELP);
      SHOW_DESK=get("SHOW_DESK",SHOW_DESK);
      VIDEO_CONF=get("VIDEO_CONF",VIDEO_CONF);
      SYS_RECOVER=get("SYS_RECOVER",SYS_RECOVER);
      REBOOT=get("REBOOT",REBOOT);
      END=get("END",END);
      ADDR_BOOK=get("ADDR_BOOK",ADDR_BOOK);
      TRANSFER2=get("TRANSFER2",TRANSFER2);
      CONTINUE2=get("CONTINUE2",CONTINUE2);
      AGENT_TAB=get("AGENT_TAB",AGENT_TAB);
      HOST_TAB=get("HOST_TAB",HOST_TAB);
      NAME=get("NAME",NAME);
      QUESTION=get("QUESTION",QUESTION);
      NOT_ACCEPTED=get("NOT_ACCEPTED",NOT_ACCEPTED);
      WAIT=get("WAIT",WAIT);
      QNAME=get("QNAME",QNAME);
      INFO=get("INFO",INFO);
      AUDIO_PROMPT=get("AUDIO_PROMPT",AUDIO_PROMPT);
      CHAT_TAB=get("CHAT_TAB",CHAT_TAB);
      REMOTE_TAB=get("REMOTE_TAB",REMOTE_TAB);
      // This is the last lookup. Any field declared above without a matching line in this list
      // keeps its initializer however the file is written.
      QUEUE_TAB=get("QUEUE_TAB",QUEUE_TAB);
   }
   // Returns the bare file name chosen, without the url prefix, or null when no candidate opened
   // or the search threw. The fields are reassigned only in the non-null case.
   return(reserved);
}}

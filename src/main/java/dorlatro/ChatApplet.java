/*
 * Builds a chat window and exchanges chat messages over a shared Connection. The window has a
 * read-only receive area, a send area, a canned-phrase list, a private-send checkbox and a save
 * button. init reads the applet parameters, builds the panels through setDisplay and starts an
 * unnamed thread; that thread's run obtains the connection, registers this object as a message
 * listener and loads the phrase list, and later threads named "load", "save" and "history" reuse
 * run for file work off the event thread. Outgoing text goes from keyPressed through sendChatText,
 * where it is echoed locally, offered to an optional recorder and then transmitted, while incoming
 * messages arrive in messageReceived and are appended by addChatMessage. Both text areas share one
 * m_menu array addressed by the index constants, with the send area's items offset by
 * EDIT_OPTIONS, and m_mutex keeps message handling and frame display from running at the same
 * time.
 */
package dorlatro;

import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import dorlatro.awt.CustomList;
import dorlatro.awt.FontUtilities;
import dorlatro.awt.ImageButton;
import dorlatro.awt.IndexedCheckboxMenuItem;
import dorlatro.awt.IndexedMenuItem;
import dorlatro.awt.ListItem;
import dorlatro.awt.MenuedTextArea;
import dorlatro.awt.ToolTipThread;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.MutexObject;
import dorlatro.utilities.Utilities;

/**
 * Listens to its own buttons, menus, keys and mouse, takes recorder callbacks through
 * ArchiveListener, and serves as its own clipboard Transferable, so clipboard requests are
 * answered from m_clipArea.
 */
public class ChatApplet
        extends DockableApplet
        implements ActionListener,
        MouseListener,
        ClassConnection,
        Runnable,
        MessageListener,
        ItemListener,
        KeyListener,
        ArchiveListener,
        ClipboardOwner,
        Transferable {
    /**
     * Key under which run registers this instance in ClassRegistry and destroy removes it; it also
     * prefixes every log line.
     */
    public static final String NAME = "ChatApplet";

    /**
     * Holds the most recently started worker thread; run sets it back to null when it finishes,
     * and destroy stops it if it is still set.
     */
    private Thread m_thread = null;
    /**
     * Held by messageReceived and by displayFrame, so handling an incoming message and showing the
     * frame never run at the same time.
     */
    private MutexObject m_mutex = new MutexObject();
    /**
     * Optional recorder registered through doCommand 11; when present it decides whether outgoing
     * messages are transmitted and whether incoming chats are shown.
     */
    RecorderListener m_archive = null;
    /**
     * Snapshot of the receive text taken by archivePlayback(true, ...) and written back by
     * archivePlayback(false, ...); it stays null until the first snapshot.
     */
    String m_savedText = null;

    // custom font utilities
    private FontUtilities m_utils = null;

    // for beeps
    private Toolkit m_tools = null;

    // clipboard stuff
    private Clipboard m_clipBoard = null;
    /**
     * Only plain string data is offered when this object is placed on the clipboard.
     */
    private DataFlavor m_flavors[] = {DataFlavor.stringFlavor};

    // socket connection handler
    private Connection m_connection = null;

    // name associated with user
    private String m_identifier;
    /**
     * Node value fetched lazily by getNode; like m_identifier it stays null until the applet
     * manager gives a non-null answer.
     */
    private String m_node;

    // the characters inserted at the end of a chat: nbsp, space, lf
    private byte m_msgDelimit[] = {(byte) 0xa0, 0x20, 0x0a};
    /**
     * Built from the byte table with the platform default charset; the cut and copy handlers strip
     * this string from the text they store.
     */
    private String m_msgDelimiter = new String(m_msgDelimit);

    // internal clipboard support
    private String m_clipArea = null;

    // indexes of menu items
    public static final int CLEAR = 100;
    /**
     * CLEAR and CLEANUP are doCommand codes that other applets can send; they sit well above the
     * menu slot numbers below.
     */
    public static final int CLEANUP = 101;
    /**
     * Receive-area menu items fill m_menu[0..5] at these indexes, and the send-area copies sit at
     * the same indexes plus EDIT_OPTIONS, so in m_menu[6..11].
     */
    private static final int WORDWRAP = 0;
    private static final int CUT = 1;
    private static final int COPY = 2;
    private static final int PASTE = 3;
    private static final int DELETE = 4;
    private static final int DOCK = 5;
    private static final int EDIT_OPTIONS = 6;
    private static final int EDIT_END = EDIT_OPTIONS + 6;
    /**
     * AUTO_SCROLL (13) holds the receive area's auto-scroll checkbox outside the edit block, and
     * TOTAL gives m_menu 14 slots.
     */
    private static final int AUTO_SCROLL = EDIT_END + 1;
    private static final int TOTAL = AUTO_SCROLL + 1;
    /**
     * Shared by both context menus; the menu handlers work out the action and the target text area
     * from these slot numbers.
     */
    private MenuItem m_menu[] = new MenuItem[TOTAL];

    // received text area
    private Panel m_recvPanel = new Panel(new GridBagLayout());
    /**
     * Read-only area that shows the chat history; its context menu uses the unoffset slots.
     */
    private MenuedTextArea m_recvText = null;

    // send text area
    private Panel m_sendPanel = new Panel(new GridBagLayout());
    private Panel m_panel = new Panel(new GridBagLayout());
    /**
     * Editable area the user types into; a plain Enter sends its trimmed text.
     */
    private MenuedTextArea m_sendText = null;
    private Label m_sendLabel = new Label(Strings.ALT_SEND);

    // save chat log
    private ImageButton m_saveButton =
            new ImageButton(Strings.TOOLTIP_SAVE_CHAT, 40, 19, Strings.SAVE);

    // send to subset of users or broadcast
    private Checkbox m_privateCheckbox = new Checkbox(Strings.PRIVATE, true);

    // send frame containing a panel
    private Panel m_chatPanel = new Panel(new GridBagLayout());

    // text word wrap
    private boolean m_wrap;
    /**
     * Time of the last typing notice sent by startChatText; 0 means none since the last send, so
     * the next key sends a notice at once.
     */
    private long m_keyPressed;

    // canned phrases list
    private CustomList m_phraseList = null;
    /**
     * Command line used to open m_phraseFile in an external program; dispatchPhraseSelection
     * splits it on whitespace.
     */
    private String m_phraseEditor;
    /**
     * Local phrase file path, built in run from the applet path and the PhraseFile parameter.
     */
    private String m_phraseFile;
    /**
     * Location the phrase file is copied from when the local file is missing; run appends the bare
     * file name to it.
     */
    private String m_phraseSource;

    // last chat history save directory
    private String m_saveDir;

    // user prefs
    private boolean m_saveDisplay;
    private boolean m_phraseDisplay;
    private boolean m_sendDisplay;
    private boolean m_clearHistoryOnExit;
    private boolean m_saveHistoryOnExit;
    /**
     * Set once run has reported loading to the applet manager, so the report is made only once.
     */
    private boolean m_loaded;
    private boolean m_privateDisplay;
    private boolean m_host;
    private boolean m_verbose;

    /**
     * ***********************************************************************
     * archiveSample - do nothing
     */
    public void archiveSample() {
    }

    /**
     * ***********************************************************************
     * archivePause - do nothing
     */
    public void archivePause(boolean enable, boolean doUI) {
    }

    /**
     * ***********************************************************************
     * archiveRecord - do nothing
     */
    public void archiveRecord(boolean enable, boolean doUI) {
    }

    /**
     * ***********************************************************************
     * archivePlayback - save the chat text or restore the text previously saved
     */
    public void archivePlayback(boolean clear, boolean fastForward) {
        // With clear true the full receive text is saved into m_savedText; with clear false that
        // snapshot is written back, and nothing changes if no snapshot was ever taken.
        if (clear) {
            m_savedText = m_recvText.getText(true);
        } else if (m_savedText != null) {
            m_recvText.setText(m_savedText);
        }
    }

    /**
     * ***********************************************************************
     * archivePlayback - callback to send and locally play a message out of a
     * recorder archive
     */
    public synchronized boolean archivePlayback(Message message,
                                                boolean consume,
                                                boolean forward) {
        // Local play goes through messageReceived with a null connection, so the message takes the
        // same path as one from the network, including the recorder check.
        if (consume) {
            messageReceived(null, message);
        }

        // Forwarding transmits the message unchanged. Both flags may be set, giving a local
        // display and a send, and the method always returns true.
        if (forward) {
            m_connection.send(message);
        }

        return true;
    }

    /**
     * ***********************************************************************
     * cleanup - determine if text should be saved or cleared
     */
    private void cleanup() {
        // The history save runs on a thread named "history", which run turns into saveChatText
        // with a file named by the current milliseconds plus .txt in m_saveDir; nothing is saved
        // when the receive area is empty.
        if (m_saveHistoryOnExit && m_recvText.getText(true).length() > 0) {
            new Thread(this, "history").start();
        }

        if (m_clearHistoryOnExit) {
            // Only the first element is filled; the second stays null when the array is passed to
            // the connection manager.
            String params[] = new String[2];

            params[0] = "ClearChatHistory";

            ClassRegistry.doCommand("ConnectionManager",
                                    110,
                                    params);
        }
    }

    /**
     * ***********************************************************************
     * destroy - cleanup at exit time
     */
    public void destroy() {
        // m_destroyed, kept by the superclass, makes any repeat call return at once.
        if (m_destroyed) {
            return;
        }

        super.destroy();

        if (m_thread != null) {
            m_thread.stop();
        }

        // Undoes the registration and listener that run added; the listener is only removed when a
        // connection was obtained.
        ClassRegistry.remClass(NAME, this);

        if (m_connection != null) {
            m_connection.removeMessageListener(this, 1);
        }

        if (m_verbose) {
            System.out.println(NAME + ":" + "destroyed");
        }
    }

    /**
     * ***********************************************************************
     * dispatchPhraseSelection - take action on phrase list item selection
     */
    public void dispatchPhraseSelection() {
        // Slots 0 to 2 of the phrase list always hold the edit, reload and save entries added by
        // buildPhraseList, so the first selected index picks the action and any higher index is a
        // phrase.
        try {
            // see if an entry is selected
            int[] selections = m_phraseList.getSelections();

            if (selections == null || selections.length == 0) {
                return;
            }

            // act on the selected entry
            switch (selections[0]) {
                case 0: // edit text
                    try {
                        if (PrivilegeManager.netscapeBrowser()) {
                            netscape.security.PrivilegeManager.
                                    enablePrivilege("UniversalExecAccess");
                        }

                        // The editor parameter is split on whitespace and the phrase file is added
                        // as the last argument; for an editor value "ed -s" the command becomes
                        // {"ed", "-s", m_phraseFile}.
                        StringTokenizer tokens = new StringTokenizer(m_phraseEditor);
                        String command[] = new String[tokens.countTokens() + 1];

                        for (int w = 0; tokens.hasMoreTokens(); w++) {
                            command[w] = tokens.nextToken();
                        }

                        command[command.length - 1] = m_phraseFile;

                        Runtime.getRuntime().exec(command);
                    } catch (Exception e) {
                        Utilities.exceptionHandler(e);
                    }

                    break;
                case 1: // load phrases
                    // Loading and saving touch files, so they run on named threads; run recognises
                    // the names "load" and "save".
                    m_thread = new Thread(this, "load");
                    m_thread.start();
                    break;
                case 2: // save phrase
                    m_thread = new Thread(this, "save");
                    m_thread.start();
                    break;
                default: // append phrase
                    ListItem item = m_phraseList.getItemAt(selections[0], null);

                    // The phrase text is appended with a newline, and the caret moves to the start
                    // so the beginning of the send text stays in view.
                    m_sendText.append((String) item.data + "\n");

                    // scroll to the top
                    m_sendText.setCaretPosition(0);

                    break;
            }

            // unselect the item
            ListItem item = m_phraseList.getItemAt(selections[0], null);

            item.selected = false;

            m_phraseList.setItemAt(selections[0], item);
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }
    }

    /**
     * ***********************************************************************
     * find - return array of start and end indexes of a substring in a string.
     * insert total at index[0]
     */
    private int[] find(String string, String substring, boolean delimited) {
        // Returns null when nothing matches; otherwise index 0 holds the summed length of all
        // spans and each later pair holds a start and an exclusive end.
        int indexes[] = null;
        Vector positions = new Vector();
        int total = 0;

        // add every string span to a vector
        for (int w = 0; w < string.length(); w++) {
            // The next search starts one past the previous match start, because the loop increment
            // is applied to the match index.
            w = string.indexOf(substring, w);

            // break if none found
            if (w == -1) {
                break;
            }

            // determine the end of the string
            int t = delimited ? string.indexOf(m_msgDelimiter, w + 1)
                    : w + substring.length();

            // In delimited mode a span runs to the next delimiter after its start, or to the end
            // of the string when none follows; otherwise it covers exactly the substring.
            if (t == -1) {
                t = string.length();
            }

            positions.addElement(new Integer(w));
            positions.addElement(new Integer(t));

            // add up the string lengths
            total += t - w;
        }

        // add total at index 0 if found
        if (positions.size() > 0) {
            // Example: finding "AA" in "xAAyAA" gives spans 1-3 and 4-6 with a total of 4, so the
            // result is {4, 1, 3, 4, 6}.
            indexes = new int[positions.size() + 1];
            indexes[0] = total;

            for (int w = 0; w < positions.size(); w++) {
                indexes[1 + w] = ((Integer) positions.elementAt(w)).intValue();
            }
        }

        return indexes;
    }

    /**
     * ***********************************************************************
     * replace - replace all occurrences of string specificed as 'from' in
     * 'string' with the string specified as 'to' at indexes pointed to by 'from'
     * [0] is total length of 'from'
     */
    private String replace(String string, String from, String to) {
        // Example: removing the three-character delimiter from "a" + delimiter + "b" gives indexes
        // {3, 1, 4}, which the overload below turns into "ab"; with no match the string comes back
        // as it was.
        int indexes[] = find(string, from, false);

        return indexes == null ? string : replace(string, indexes, to);
    }

    /**
     * ***********************************************************************
     * replace - replace all occurrences of data in 'string' bounded by indexes
     * pointed to by '[0]' with the string specified as 'to'. [0] is total length
     * of 'from'
     */
    private String replace(String string, int indexes[], String to) {
        // The output length is the source length minus all span lengths, plus one copy of 'to' per
        // pair; for {3, 1, 4} on a five-character string with a null 'to' this is 5 - 3 = 2.
        char sourceChars[] = string.toCharArray();
        char toChars[] = to == null ? null : to.toCharArray();
        int destLength = sourceChars.length - indexes[0];

        // account for to string
        if (toChars != null) {
            destLength += ((indexes.length - 1) / 2) * to.length();
        }

        // replace in the string
        char newChars[] = new char[destLength];
        int w = 1;
        int source = 0;
        int dest = 0;

        // Each pass copies the text before the next span, skips the span and writes 'to' when one
        // is given; once the pairs run out, the rest of the source is copied. Trace for {3, 1, 4}:
        // the first pass copies 1 character and skips 3, leaving source at 4, and the second
        // copies the last character, leaving source at 5 and ending the loop.
        while (source < sourceChars.length) {
            // keep data up to from string
            int kept = w < indexes.length ? indexes[w] - source : sourceChars.length - source;
            int skipped = w < indexes.length ? indexes[w + 1] - indexes[w] : 0;

            System.arraycopy(sourceChars, source, newChars, dest, kept);

            dest += kept;
            source += kept + skipped;

            // replace from string with to
            if (to != null) {
                System.arraycopy(toChars, 0, newChars, dest, toChars.length);
                dest += toChars.length;
            }

            w += 2;
        }

        return new String(newChars);
    }

    /**
     * ***********************************************************************
     * actionPerformed - handle button pushes
     */
    public void actionPerformed(ActionEvent event) {
        // Focus goes back to the send area after any action, so the user can keep typing.
        if (event.getSource() == m_phraseList) {
            dispatchPhraseSelection();
        } else if (event.getSource() == m_saveButton) {
            saveChatText(null);
        } else {
            menuActionPerformed(event);
        }

        m_sendText.requestFocus();
    }

    /**
     * ***********************************************************************
     * getSystemClipboard - return new string of the system clipboard or null if
     * none available
     */
    private String getSystemClipboard() {
        String areaText = null;

        // Stays null when run fetched no system clipboard or when the contents are not string
        // data, which lets callers fall back to m_clipArea.
        if (m_clipBoard != null) {
            try {
                // this raises an exception if there is nothing on the clipboard
                areaText = (String) m_clipBoard.getContents(this).
                        getTransferData(DataFlavor.stringFlavor);
            } catch (Exception e) {
            }
        }

        return areaText;
    }

    /**
     * ***********************************************************************
     * displayFrame - make frame visible
     */
    private void displayFrame() {
        // Shows the frame at its current size.
        displayFrame(false);
    }

    protected void displayFrame(boolean resize) {
        // Holding m_mutex keeps this from running during messageReceived; nothing is shown until
        // run has obtained a connection.
        m_mutex.acquire();

        if (m_connection != null) {
            super.displayFrame(resize);
        }

        m_mutex.release();

        m_sendText.requestFocus();
    }

    /**
     * ***********************************************************************
     * toggleDocking - move the chat panel between the applet and its own frame
     */
    protected void toggleDocking() {
        // The display's components are removed before the superclass moves the panel; setDisplay
        // puts them back afterwards and then validates the applet or reshows the frame.
        Component components[] = Utilities.removeAll(m_display);

        super.toggleDocking();

        // the label names the action available next
        m_menu[DOCK].setLabel(m_frame != null ? Strings.DOCK : Strings.UNDOCK);
        // Both dock items share one label; a non-null m_frame after the toggle means the panel now
        // sits in its own frame.
        m_menu[EDIT_OPTIONS + DOCK].setLabel(m_menu[DOCK].getLabel());

        setDisplay(false, components);
    }

    /**
     * ***********************************************************************
     * sendChatText - send the chat message to all or only a list of subscribers
     */
    private void sendChatText(String names[], String text) {
        // Null or empty text only beeps; nothing is shown or sent.
        if (text != null && text.length() != 0) {
            Message distribute = null;

            // create a plain chat message
            Message message = Messages.marshallChatMessage(names == null,
                                                           getIdentifier(),
                                                           getNode(),
                                                           text);

            // create a distribute message for the listed users
            if (names != null && names.length > 0) {
                // With a non-empty name list, the chat message is wrapped in a distribute request
                // and only the wrapper is transmitted; the inner message was built with names ==
                // null as false.
                distribute = Messages.marshallDistributeRequest(names, message);
            }

            // add to receive area
            addChatMessage(Messages.unmarshallChatMessage(message),
                           false,
                           distribute == null);

            // record the message; transmit if not suspended
            boolean send = true;

            // The local echo has already been added even if the recorder now holds the message
            // back; a broadcast echo appears as <name> and a private one as <<name>>. A false
            // answer from recorderRecord keeps the message off the connection.
            if (m_archive != null) {
                send = m_archive.recorderRecord(message);
            }

            if (send) {
                // transmit the message
                m_connection.send(distribute != null ? distribute : message);
            }
        } else {
            m_tools.beep();
        }
    }

    /**
     * ***********************************************************************
     * sendChatText - send the chat message to all or only a list of subscribers
     */
    private void sendChatText() {
        // With the private checkbox set, the names selected in the peers applet become the
        // recipients; when none are selected a tooltip is shown and the typed text is kept for
        // another try.
        boolean send = true;
        String names[] = null;

        // check if private subscriber list is wanted
        if (m_privateCheckbox.getState()) {
            // get selected send or broadcast
            names = (String[]) ClassRegistry.doCommand("PeersApplet",
                                                       102, null);

            // show tooltip if none selected
            if (names == null || names.length == 0) {
                new ToolTipThread(m_sendText, Strings.TOOLTIP_USERS, 18);

                send = false;
            }
        }

        if (send) {
            // The text is trimmed before sending, so a send area holding only whitespace just
            // beeps, but it is still cleared below.
            sendChatText(names, m_sendText.getText(true).trim());

            // clear text
            m_sendText.setText("");
            m_sendText.setSelectionStart(0);
            m_sendText.setSelectionEnd(0);
        }

        m_sendText.requestFocus();
    }

    /**
     * ***********************************************************************
     * startChatText - send the chat text start message to all or only a list of
     * subscribers
     */
    private long startChatText(boolean start) {
        // Sends an Enable or Disable typing notice to the same recipients a chat would reach. The
        // current time is returned even when nothing is sent, so keyPressed still spaces out the
        // next notice.
        if (m_connection != null) {
            String names[] = null;

            // check if private subscriber list is wanted
            if (m_privateCheckbox.getState()) {
                // get selected send or broadcast
                names = (String[]) ClassRegistry.doCommand("PeersApplet",
                                                           102, null);

                // just return if none selected
                if (names == null || names.length == 0) {
                    return System.currentTimeMillis();
                }
            }

            Message distribute = null;
            Message message = Messages.marshallChatInfo(getIdentifier(),
                                                        getNode(),
                                                        start ? "Enable" : "Disable");

            // create a distribute message for the listed users
            if (names != null) {
                distribute = Messages.marshallDistributeRequest(names, message);
            }

            // send the start / stop message
            m_connection.send(distribute != null ? distribute : message);
        }

        return System.currentTimeMillis();
    }

    /**
     * ***********************************************************************
     * saveChatText - save text in received text area
     */
    private void saveChatText(String fileName) {
        try {
            // A null file name opens a prompt that starts in m_saveDir with a .txt pattern;
            // cancelling gives null and nothing is written.
            if (PrivilegeManager.netscapeBrowser()) {
                netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }

            // prompt for file name to save to
            if (fileName == null) {
                fileName = MessageArchive.promptForFile(m_frame != null ? m_frame :
                                                                Utilities.getParentFrame(this),
                                                        Strings.KEYBOARD_CHAT,
                                                        1,
                                                        m_saveDir,
                                                        "*" + ".txt");
            }

            // write data to file
            if (fileName != null) {
                // The chosen directory is remembered for the next prompt and for history saves.
                m_saveDir = FileUtilities.parsePreviousDir(fileName);

                FileOutputStream output = new FileOutputStream(fileName);

                // get session info
                Object object = ClassRegistry.doCommand("AppletManager",
                                                        105,
                                                        null);

                // write header
                if (object instanceof String[]) {
                    // The header is written only when the applet manager answers with a string
                    // array, using its first three elements; the chat text follows, encoded with
                    // the platform default charset.
                    String strings[] = (String[]) object;

                    output.write(new String(Strings.SESSION +
                                                    ": " + strings[0] +
                                                    "\r\n").getBytes());
                    output.write(new String(strings[1] +
                                                    " (" + strings[2] +
                                                    ")\r\n\r\n").getBytes());
                }

                // write the text
                output.write(m_recvText.getText(true).getBytes());
                output.flush();
                output.close();
            }
        } catch (Exception e) {
            // Any open or write failure goes to the shared exception handler instead of reaching
            // the caller.
            Utilities.exceptionHandler(e);
        }
    }

    /**
     * ***********************************************************************
     * addChatMessage - append the message string to the receive text area
     */
    private void addChatMessage(String string[], boolean alert, boolean direct) {
        // remember caret position
        int position = m_recvText.getCaretPosition();

        // append the string and an empty line
        String head = direct ? "<" : "<<";
        String tail = direct ? "> " : ">> ";

        // Elements 1 and 3 of the unmarshalled array are printed, so a direct message from sender
        // N with text T appears as "<N> T" and a non-direct one as "<<N>> T", each followed by a
        // blank line.
        m_recvText.append(head +
                                  string[1] +
                                  tail +
                                  string[3] +
                                  "\n\n");

        // restore position
        if (!((CheckboxMenuItem) m_menu[AUTO_SCROLL]).getState()) {
            // With auto-scroll off, the caret position saved before the append is restored, so the
            // view stays where the reader left it.
            m_recvText.setCaretPosition(position);
        }

        // beep and show chat frame
        if (alert) {
            // Only alerting messages, which come from messageReceived, beep and bring up the
            // frame, and only when the display is hidden or iconified.
            if (!m_display.isShowing() || m_iconified) {
                m_tools.beep();

                displayFrame();
            }
        }

        // flag if from a peer
        if (alert) {
            // Element 2 goes to the peers applet for every alerting message, whether or not the
            // frame was shown.
            ClassRegistry.doCommand("PeersApplet",
                                    111,
                                    string[2]);
        }
    }

    /**
     * ***********************************************************************
     * deleteSelection - delete the selection in the specified MenuedTextArea
     */
    private void deleteSelection(MenuedTextArea area) {
        // get the start and end
        int start = area.getSelectionStart();
        int end = area.getSelectionEnd();

        // An empty selection has equal start and end, so the replace removes nothing.
        area.replaceRange("", start, end);
    }

    /**
     * ***********************************************************************
     * menuActionPerformed - handle menu item choices
     */
    private void menuActionPerformed(ActionEvent event) {
        // determine the text area from the menu index
        int index = IndexedMenuItem.getIndex(event.getSource());
        // Indexes from EDIT_OPTIONS upward come from the send area's menu. The block from
        // EDIT_OPTIONS to EDIT_END is folded back onto the base constants, so send-area Paste (9)
        // becomes PASTE (3) and shares the receive-area case.
        MenuedTextArea area = index >= EDIT_OPTIONS ? m_sendText : m_recvText;

        // this leaves all user and session menu items intact
        if (index < EDIT_END &&
                index >= EDIT_OPTIONS) {
            index -= EDIT_OPTIONS;
        }

        // assume selection will be updated
        boolean selectNone = true;

        switch (index) {
            // Cut and copy strip the message delimiter through replace and trim the result before
            // storing it in m_clipArea, so a copy from the receive area gives plain text.
            case CUT:
                // save the selection, sans message delimiters
                m_clipArea = replace(area.getSelectedText(),
                                     m_msgDelimiter,
                                     null).trim();

                // delete the selection
                area.replaceRange("",
                                  area.getSelectionStart(),
                                  area.getSelectionEnd());

                // put the current selection on system clipboard
                if (m_clipBoard != null) {
                    // This object is registered as owner, so lostOwnership clears m_clipArea when
                    // another program takes over the clipboard.
                    m_clipBoard.setContents(new StringSelection(m_clipArea),
                                            this);
                }

                break;
            case COPY:
                // save the selection sans message delimiters
                m_clipArea = replace(area.getSelectedText(),
                                     m_msgDelimiter,
                                     null).trim();

                // put the current selection on system clipboard
                if (m_clipBoard != null) {
                    m_clipBoard.setContents(new StringSelection(m_clipArea),
                                            this);
                }

                break;
            case PASTE:
                // try system clipboard
                String string = getSystemClipboard();

                // default to empty string or internal string
                if (string == null) {
                    // Paste falls back from the system clipboard string to m_clipArea and then to
                    // an empty string, so a paste with nothing stored just removes the selection.
                    string = m_clipArea == null ? new String("") : m_clipArea;
                }

                // replace the selection with paste buffer contents
                area.replaceRange(string,
                                  area.getSelectionStart(),
                                  area.getSelectionEnd());

                break;
            case DELETE:
                deleteSelection(area);

                break;
            case DOCK:
                toggleDocking();

                break;
            default:
                System.out.println(NAME + ":" + "UNKNOWN:menuActionPerformed:" + event);

                break;
        }

        // un-select the area text
        if (selectNone) {
            // The selection is cleared after every action, including unknown indexes.
            area.selectNone();
        }
    }

    /**
     * ***********************************************************************
     * mouseMoved - do nothing
     */
    public void mouseMoved(MouseEvent event) {
    }

    /**
     * ***********************************************************************
     * mouseClicked - do nothing in place of mouseClicked
     */
    public void mouseClicked(MouseEvent event) {
    }

    /**
     * ***********************************************************************
     * mousePressed - do nothing in place of mousePressed
     */
    public void mousePressed(MouseEvent event) {
    }

    /**
     * ***********************************************************************
     * mouseEntered - do nothing in place of mouseEntered
     */
    public void mouseEntered(MouseEvent event) {
    }

    /**
     * ***********************************************************************
     * mouseExited - do nothing in place of mouseExited
     */
    public void mouseExited(MouseEvent event) {
    }

    /**
     * ***********************************************************************
     * mouseReleased - enable menu items
     */
    public void mouseReleased(MouseEvent event) {
        // ignore the click if editing is not allowed
        if (!ClassRegistry.doBooleanCommand("AppletManager",
                                            114,
                                            null,
                                            false)) {
            // When the applet manager answers false, the release event is consumed and the menus
            // are left as they were.
            event.consume();

            return;
        }

        // see if receive text has been clicked
        MenuedTextArea area = event.getSource() == m_recvText ? m_recvText : m_sendText;
        // offset selects the send area's block of slots for Paste, while every selection-dependent
        // item in both blocks takes the clicked area's selection state.
        int offset = area == m_sendText ? EDIT_OPTIONS : 0;

        // set the state of cut, copy delete items
        boolean state = area.haveSelection();

        for (int w = 0; w < m_menu.length; w++) {
            if (IndexedMenuItem.needsSelection(m_menu[w])) {
                m_menu[w].setEnabled(state);
            }
        }

        // enable paste based on internal or java clipboard availability
        state = getSystemClipboard() != null ? true : m_clipArea != null;
        // Paste is enabled when either the system clipboard holds string data or m_clipArea is
        // set.
        m_menu[offset + PASTE].setEnabled(state);

        // disable edit if in receive area
        if (area == m_recvText) {
            // The receive area is read-only, so its delete, cut and paste items are always
            // disabled there.
            m_menu[DELETE].setEnabled(false);
            m_menu[CUT].setEnabled(false);
            m_menu[PASTE].setEnabled(false);
        }

        // enable docking only if not floating
        m_menu[DOCK].setEnabled(!m_floatingFrame);
        // Docking is offered only while the superclass reports no floating frame.
        m_menu[EDIT_OPTIONS + DOCK].setEnabled(!m_floatingFrame);
    }

    /**
     * ***********************************************************************
     * getTransferDataFlavors - part of java clipboard support
     */
    public DataFlavor[] getTransferDataFlavors() {
        return m_flavors;
    }

    /**
     * ***********************************************************************
     * getTransferData - part of java clipboard support
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // A null m_clipArea gives null for any flavor; otherwise only the string flavor is served,
        // as a new String.
        if (m_clipArea != null && isDataFlavorSupported(flavor)) {
            return new String(m_clipArea);
        } else if (m_clipArea != null) {
            throw new UnsupportedFlavorException(flavor);
        } else {
            return null;
        }
    }

    /**
     * ***********************************************************************
     * isDataFlavorSupported - part of java clipboard support
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compares by reference against the shared string flavor constant.
        if (flavor == DataFlavor.stringFlavor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ***********************************************************************
     * setSize - implement kosher setSize
     */
    public void setSize(int width, int height) {
        // A floating frame keeps its own size; otherwise the new size is applied, laid out and
        // copied into m_rectangle.
        if (!m_floatingFrame) {
            super.setSize(width, height);
            validate();
            m_rectangle.setSize(width, height);
        }
    }

    /**
     * ***********************************************************************
     * lostOwnership - part of java clipboard support
     */
    public void lostOwnership(Clipboard clipboard, Transferable transferable) {
        // do not leave a reference around
        m_clipArea = null;
    }

    /**
     * ***********************************************************************
     * keyTyped - do nothing in place of keyTyped
     */
    public void keyTyped(KeyEvent event) {
    }

    /**
     * ***********************************************************************
     * keyPressed - check for return on send text area and do newline or chat
     * send
     */
    public void keyPressed(KeyEvent event) {
        // check for carriage return pressed
        if (event.getSource() == m_sendText) {
            // Any key other than Enter in the send area may announce typing, with at most one
            // Enable notice per 5555 ms.
            if (event.getKeyCode() != KeyEvent.VK_ENTER) {
                // announce typing at most every few seconds
                if (m_keyPressed == 0 ||
                        System.currentTimeMillis() - m_keyPressed > 5555L) {
                    m_keyPressed = startChatText(true);
                }
            } else {
                // send the chat text
                if (event.getModifiers() == 0) {
                    sendChatText();

                    m_keyPressed = 0;
                }

                // do a return newline
                else if ((event.getModifiers() & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK) {
                    m_sendText.append("\n");
                    m_sendText.setCaretPosition(m_sendText.getCaretPosition() + 1);
                }

                // consume the return key
                event.consume();
            }
        }
    }

    /**
     * ***********************************************************************
     * keyReleased - do nothing in place of keyReleased
     */
    public void keyReleased(KeyEvent event) {
    }

    /**
     * ***********************************************************************
     * itemStateChanged - catch menu item state changes
     */
    public void itemStateChanged(ItemEvent event) {
        // -1 marks an event from the phrase list, which has no menu index.
        int index = -1;

        // get the item index
        if (event.getSource() != m_phraseList) {
            index = IndexedMenuItem.getIndex(event.getSource());
        }

        switch (index) {
            case -1: // phrase list
                dispatchPhraseSelection();
                break;
            case WORDWRAP:
                m_recvText.enableWordWrap(((CheckboxMenuItem) m_menu[WORDWRAP]).getState());
                break;
            // The send area's word-wrap item carries index EDIT_OPTIONS (6).
            case WORDWRAP + EDIT_OPTIONS:
                m_sendText.enableWordWrap(((CheckboxMenuItem) m_menu[WORDWRAP + EDIT_OPTIONS]).getState());
                break;
            // addChatMessage reads the auto-scroll state each time a message is added, so nothing
            // needs doing here.
            case AUTO_SCROLL:
                break;
            default:
                System.out.println(NAME + ":" + "UNKNOWN:itemStateChanged:" + event);
                break;
        }

        m_sendText.requestFocus();
    }

    /**
     * ***********************************************************************
     * savePhrase - append the send text to the canned phrases file
     */
    public void savePhrase() {
        try {
            if (PrivilegeManager.netscapeBrowser()) {
                netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }

            // save the phrase
            FileOutputStream output = new FileOutputStream(m_phraseFile, true);
            // The blank lines around the text make it a block of its own in the file;
            // buildPhraseList then uses its first line as the title and all its lines as the body.
            output.write(("\r\n\r\n" + m_sendText.getText(true) + "\r\n\r\n").getBytes());
            output.close();
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }

        // The list is rebuilt even when the write failed.
        loadPhraseList();
    }

    /**
     * ***********************************************************************
     * sendChatMessage - send to a list of specific users or broadcast
     */
    public void sendChatMessage(String user, String msg) {
        String users[] = null;

        // A null user means broadcast; otherwise the one-name list is routed through a distribute
        // request.
        if (user != null) {
            users = new String[1];
            users[0] = user;
        }

        sendChatText(users, msg);
    }

    /**
     * ***********************************************************************
     * doCommand - dispatch command to handling routine
     */
    public Object doCommand(int command, Object argument) {
        Object object = null;

        if (m_verbose) {
            System.out.println(NAME + ":" + command + ":" + argument);
        }

        // Other applets send these codes through ClassRegistry; unknown codes are logged and
        // return null.
        switch (command) {
            case 0:
                object = new Boolean(true);

                break;
            case 1:
                object = new Boolean(m_display.isShowing());

                break;
            case 2:
                // open if closed
                displayFrame();

                break;
            case 3:
                // take action on frame
                if (m_frame != null) {
                    // A synthetic closing event reuses the frame's own close handling.
                    windowClosing(new WindowEvent(m_frame, WindowEvent.WINDOW_CLOSING));
                }

                // take action if applet is being dynamically loaded and unloaded
                if (!xApplet.standAlone) {
                    m_display.setVisible(false);
                }

                break;
            case 4:
                // Traffic passed in through the registry is handled as if it came from
                // m_connection.
                messageReceived(m_connection, argument);

                break;
            case 5:
                m_host = ((String) argument).equals("Host");

                break;
            case 6:
                // do a message error to remove the listener
                messageError(null, null);

                break;
            case 7:
            case 8:
            case 9:
                break;
            case 11:
                // register the recorder listener
                m_archive = (RecorderListener) argument;

                // Returns this so the recorder can call back into the ArchiveListener methods.
                object = this;
                break;
            case CLEAR:
                m_recvText.setText("");

                break;
            case CLEANUP:
                cleanup();

                break;
            default:
                System.out.println(NAME + ":" + "UNKNOWN:doCommand:" + command);

                break;
        }

        return object;
    }

    /**
     * ***********************************************************************
     * messageReceived - parse message fields and dispatch
     */
    public void messageReceived(Connection connection, Object object) {
        // m_mutex is held for the whole dispatch; the catch below makes sure the release is still
        // reached when parsing fails.
        m_mutex.acquire();

        // add the received chat message
        try {
            Message message = (Message) object;

            // Requests 0 and 3 are chats, 1 carries a batch of archived chats, and 2 is passed
            // straight to the peers applet.
            switch (message.getRequest()) {
                case 0:
                // A set 0x40 flag shows the chat as direct, with single angle brackets, and the
                // applet manager is told about every chat that is displayed.
                case 3:
                    // check if archive decoded message
                    if (m_archive != null) {
                        // A false answer from the recorder drops the message before it is shown;
                        // otherwise the message is decrypted before it is unmarshalled.
                        if (!m_archive.recorderMessageReceived(connection, message)) {
                            break;
                        }

                        message.decrypt(false);
                    }

                    // add the chat message
                    addChatMessage(Messages.unmarshallChatMessage(message),
                                   true,
                                   (message.getFlags() &
                                           0x40) == 0x40);

                    // notify the applet manager
                    ClassRegistry.doCommand("AppletManager",
                                            118,
                                            "ChatReceived");

                    break;
                case 1:
                    // Archived chats are appended without alerting and are all formatted as
                    // direct.
                    Vector strings = MessageArchive.unmarshallChatArchive(message);

                    for (int w = 0; w < strings.size(); w++)
                        addChatMessage((String[]) strings.elementAt(w), false, true);

                    break;
                case 2:
                    ClassRegistry.doCommand("PeersApplet",
                                            111,
                                            Messages.unmarshallChatMessage(message));

                    break;
                default:
                    message.dump(NAME + ":" + "UNKNOWN:messageReceived:", 0);

                    break;
            }
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }

        m_mutex.release();
    }

    /**
     * ***********************************************************************
     * messageError - remove the message listener
     */
    public void messageError(Connection connection, String message) {
        // remove the messagelistener
        m_connection.removeMessageListener(this, 1);
    }

    /**
     * ***********************************************************************
     * buildPhraseList - load the phrase file into the phrase list
     */
    private void buildPhraseList() {
        // open the message file
        try {
            // The list is rebuilt from scratch. The three action entries always come first with
            // null data, so dispatchPhraseSelection can address them as slots 0 to 2, and they
            // stay even when reading the file fails.
            m_phraseList.removeAllElements();

            // Action entries are blue on a white background and use the container foreground
            // otherwise.
            Color color = m_containerBackground.equals(Color.white) ?
                    Color.blue : m_containerForeground;

            m_phraseList.add(-1,
                             new ListItem(Strings.CHAT_PHRASES_EDIT, null, color));
            m_phraseList.add(-1,
                             new ListItem(Strings.CHAT_PHRASES_RELOAD, null, color));
            m_phraseList.add(-1,
                             new ListItem(Strings.CHAT_PHRASES_SAVE, null, color));

            if (PrivilegeManager.netscapeBrowser()) {
                netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }

            BufferedReader input = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(m_phraseFile)));

            String string;

            // add the message file entries to the phrase list
            while ((string = input.readLine()) != null) {
                String trimmed = string.trim();

                // Blank lines and lines starting with ';' separate blocks and are skipped between
                // them.
                if (trimmed.length() == 0 ||
                        trimmed.startsWith(";")) {
                    continue;
                }

                // format the item appropriately
                String title = string;
                String entry = null;
                boolean italic = false;

                // process a one line title
                if (trimmed.startsWith(":")) {
                    title = trimmed.substring(1);
                    italic = true;
                }
                // process multi line body text
                else {
                    entry = string;
                }

                // add the body text
                while ((string = input.readLine()) != null) {
                    trimmed = string.trim();

                    // A blank or ';' line ends the block; body lines are joined with CR LF.
                    if (trimmed.length() == 0 ||
                            trimmed.startsWith(";")) {
                        break;
                    }

                    // insert a newline
                    if (entry == null) {
                        entry = string;
                    } else {
                        entry += "\r\n" + string;
                    }
                }

                // add to phrase list
                ListItem item = new ListItem(title,
                                             entry,
                                             m_containerForeground);

                if (italic) {
                    item.italic = true;
                }

                m_phraseList.add(-1, item);
            }

            input.close();
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }
    }

    /**
     * ***********************************************************************
     * loadPhraseList - load the phrase list from a text file
     */
    public void loadPhraseList() {
        // get the actual file name
        try {
            if (PrivilegeManager.netscapeBrowser()) {
                netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }

            // A missing local file is first copied from m_phraseSource; a failed copy is reported
            // and the list is still built, holding only the action entries.
            File file = new File(m_phraseFile);

            // download it if it does not exist
            if (!file.exists()) {
                Utilities.copyURL(m_phraseSource, m_phraseFile, m_verbose);
            }
        } catch (Exception e) {
            Utilities.exceptionHandler(e);
        }

        buildPhraseList();
    }

    /**
     * ***********************************************************************
     * init - do a little user initialization
     */
    public void init() {
        System.out.println(NAME + Strings.VERSION);

        super.init();

        // set the frame title
        m_title = Strings.KEYBOARD_CHAT;

        if (m_frame != null) {
            m_frame.setTitle(m_title);
        }

        // get applet parameters
        m_phraseDisplay = AppletParameters.getBoolean(this, "PhraseDisplay", true);
        m_sendDisplay = AppletParameters.getBoolean(this, "SendDisplay", true);
        m_saveDisplay = AppletParameters.getBoolean(this, "SaveDisplay",
                                                    PrivilegeManager.digitalCertificate());
        m_privateDisplay = AppletParameters.getBoolean(this, "PrivateDisplay", true);
        m_privateCheckbox.setState(AppletParameters.getBoolean(this, "PrivateDefault", false));
        m_phraseEditor = AppletParameters.getString(this, "PhraseEditor", "notepad.exe");
        m_clearHistoryOnExit = AppletParameters.getBoolean(this, "ClearHistoryOnExit", false);
        m_saveHistoryOnExit = AppletParameters.getBoolean(this, "SaveHistoryOnExit", false);
        m_wrap = AppletParameters.getBoolean(this, "WordWrap", true);
        m_verbose = AppletParameters.getBoolean(this, "Verbose", false);

        m_tools = getToolkit();

        // Builds every panel once; later calls from toggleDocking only re-add the finished chat
        // panel.
        setDisplay(true, null);

        // start the run thread
        m_thread = new Thread(this);
        // The thread keeps its default name, which matches none of run's worker names, so run
        // performs connection setup.
        m_thread.start();
    }

    /**
     * ***********************************************************************
     * setRecvDisplay - add only the received chat display so the send panel may
     * have a save button added
     */
    private void setRecvDisplay() {
        // reset the components display
        m_recvPanel.removeAll();

        // A gridwidth and gridheight of 0 (GridBagConstraints.REMAINDER) let the receive area fill
        // the whole panel.
        GridBagConstraints constraints = new GridBagConstraints();

        // add the received chat text
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 0;
        constraints.gridwidth = 0;

        m_recvPanel.add(m_recvText, constraints);

        // Word wrap follows the current menu checkbox, so a rebuild keeps the user's choice.
        m_recvText.enableWordWrap(((CheckboxMenuItem) m_menu[WORDWRAP]).getState());

        // request focus for send text
        m_sendText.requestFocus();

        m_recvPanel.validate();
        m_display.validate();
    }

    /**
     * ***********************************************************************
     * getIdentifier - returns user identifier setting
     */
    private String getIdentifier() {
        // A non-null answer is cached. A null one is not, so later calls ask again and return
        // Strings.OFFLINE until an answer arrives.
        if (m_identifier == null) {
            m_identifier = (String) ClassRegistry.doCommand("AppletManager",
                                                            104,
                                                            new Integer(25));
        }

        // return offline if null
        if (m_identifier == null) {
            return Strings.OFFLINE;
        }

        return m_identifier;
    }

    /**
     * ***********************************************************************
     * getNode - returns node address or offline
     */
    private String getNode() {
        // Cached the same way as in getIdentifier; only the argument passed to the applet manager
        // differs.
        if (m_node == null) {
            m_node = (String) ClassRegistry.doCommand("AppletManager",
                                                      104, new Integer(0));
        }

        // return offline if null
        if (m_node == null) {
            return Strings.OFFLINE;
        }

        return m_node;
    }

    /**
     * ***********************************************************************
     * finalize - report finalization if verbose
     */
    protected void finalize()
            throws Throwable {
        if (m_verbose) {
            System.out.println("finalize:" + this);
        }
    }

    /**
     * ***********************************************************************
     * fillMenu - create the menu items
     */
    private MenuItem[] fillMenu(int indexBegin, int base) {
        // The array holds 8 slots plus indexBegin leading slots kept for the caller; the slots
        // left null (1 + indexBegin and 6 + indexBegin) are not copied into m_menu.
        MenuItem item[]
                = new MenuItem[8 +
                (indexBegin > 0 ? indexBegin : 0)];

        // create cut, copy, paste menu
        boolean wrap = false;

        if (m_wrap) {
            // Wrap starts checked only when the WordWrap parameter is set, and for the send area
            // (base above 0) only while PrivilegeManager.netscapeBrowser() is false.
            wrap = base > 0 ? !PrivilegeManager.netscapeBrowser() : true;
        }

        item[0 + indexBegin]
                = new IndexedCheckboxMenuItem(Strings.WORDWRAP, wrap, WORDWRAP + base);
        item[0 + indexBegin].setEnabled(m_wrap);

        // Edit items start two slots after indexBegin and Dock sits at 7 + indexBegin, leaving one
        // null slot between the groups.
        int index = 1 + indexBegin + 1;

        item[index++] = new IndexedMenuItem(Strings.CUT, CUT + base, true);
        item[index++] = new IndexedMenuItem(Strings.COPY, COPY + base, true);
        item[index++] = new IndexedMenuItem(Strings.PASTE, PASTE + base);
        item[index++] = new IndexedMenuItem(Strings.DELETE, DELETE + base, true);

        // create global items
        index = 2 + indexBegin + 5;

        item[index++] = new IndexedMenuItem(Strings.UNDOCK, DOCK + base);

        // copy the menu to m_menu[], skipping separators
        int base2 = base;

        // base2 advances only on non-null slots, so the items land in m_menu one after another
        // from base. Trace: for fillMenu(0, EDIT_OPTIONS), slots 0, 2, 3, 4, 5 and 7 fill
        // m_menu[6..11]; for fillMenu(1, 0), slots 1, 3 to 6 and 8 fill m_menu[0..5].
        for (int w = indexBegin; w < item.length; w++) {
            if (item[w] != null) {
                m_menu[base2] = item[w];
            } else {
                base2--;
            }

            base2++;
        }

        return item;
    }

    /**
     * ***********************************************************************
     * setDisplay - display the chat area appropriately or rebuild panels
     */
    private void setDisplay(boolean rebuild, Component[] components) {
        GridBagConstraints constraints = new GridBagConstraints();

        // build the panel if wanted
        if (rebuild) {
            // create send text area menu
            MenuItem items[] = fillMenu(0, EDIT_OPTIONS);

            // create receive text area menu
            MenuItem items1[] = fillMenu(1, 0);

            // fillMenu(1, 0) left slot 0 of the receive menu free for the auto-scroll checkbox,
            // which also fills m_menu[AUTO_SCROLL].
            m_menu[AUTO_SCROLL]
                    = items1[0]
                    = new IndexedCheckboxMenuItem(Strings.AUTO_SCROLL, true, AUTO_SCROLL);

            // create the message text area
            m_recvText = new MenuedTextArea(this, 12, 50, items1,
                                            m_containerForeground,
                                            m_containerBackground,
                                            AppletParameters.getBoolean(this, "SelectInvert",
                                                                        true));

            // Both areas use the SelectInvert parameter; the send area is two rows high, against
            // twelve for the receive area.
            m_sendText = new MenuedTextArea(this, 2, 50, items,
                                            m_containerForeground,
                                            m_containerBackground,
                                            AppletParameters.getBoolean(this, "SelectInvert",
                                                                        true));

            // use a 14 point dialog font for both areas
            Font font = new Font("Dialog", Font.PLAIN, 14);

            m_recvText.setFont(font);
            m_recvText.setEditable(false);
            m_recvText.enableWordWrap(m_wrap);

            m_sendText.setFont(font);
            // Send-area wrap stays off while PrivilegeManager.netscapeBrowser() is true, matching
            // the checkbox state fillMenu gave it.
            m_sendText.enableWordWrap(m_wrap && !PrivilegeManager.netscapeBrowser());

            m_privateCheckbox.setForeground(m_foreground);
            m_sendLabel.setForeground(m_foreground);

            // add panel button listener
            m_saveButton.addActionListener(this);

            // add the received chat area
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.BOTH;

            setRecvDisplay();

            // add the chat send text area
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            // In the send panel's grid, -1 is GridBagConstraints.RELATIVE and 0 is REMAINDER; the
            // label row takes RELATIVE height only when nothing will follow the send text.
            constraints.gridheight = !m_privateDisplay && !m_phraseDisplay ? -1 : 1;

            constraints.weightx = 1.0;
            constraints.gridwidth = GridBagConstraints.RELATIVE;
            m_sendPanel.add(m_sendLabel, constraints);

            constraints.weightx = 0.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            // A blank label takes the save button's cell when saving is hidden, keeping the grid's
            // shape.
            m_sendPanel.add(m_saveDisplay ? (Component) m_saveButton : new Label(""), constraints);

            // The send text's height is 1 when both the checkbox and the phrase list follow it,
            // RELATIVE when one of them does, and REMAINDER when neither does.
            constraints.gridheight = !m_privateDisplay || !m_phraseDisplay ?
                    !m_privateDisplay && !m_phraseDisplay ? 0 : -1 : 1;

            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            m_sendPanel.add(m_sendText, constraints);

            // add the private checkbox
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            // The checkbox is the last row unless the phrase list follows it.
            constraints.gridheight = m_phraseDisplay ? -1 : 0;

            if (m_privateDisplay) {
                m_sendPanel.add(m_privateCheckbox, constraints);
            }

            // create the phrase list
            m_phraseList = new CustomList(this, 2,
                                          0, null, false);

            // The phrase list is always created, even when hidden, since buildPhraseList and
            // dispatchPhraseSelection work on it.
            m_phraseList.enableHorizontalScrollbar(false);
            m_phraseList.setForeground(m_containerForeground);
            m_phraseList.setBackground(m_containerBackground);

            // add the phrase list
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            constraints.gridheight = 0;

            if (m_phraseDisplay) {
                m_sendPanel.add(m_phraseList, constraints);
            }

            // finally, add the receive and send panels
            constraints.weightx = 1.0;
            // Weights of 5 to 1 give the receive panel five sixths of the extra height when the
            // send panel is shown.
            constraints.weighty = 5.0;
            constraints.gridheight = m_sendDisplay ? -1 : 0;

            m_chatPanel.add(m_recvPanel, constraints);

            constraints.weighty = 1.0;
            constraints.gridheight = 0;

            if (m_sendDisplay) {
                m_chatPanel.add(m_sendPanel, constraints);
            }
        }

        // add the chat panel to the display
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 0;

        // This part runs on every call and re-adds the chat panel after toggleDocking cleared the
        // display.
        m_display.setLayout(new GridBagLayout());
        m_display.setBackground(m_background);

        m_display.add(m_chatPanel, constraints);

        // restore components and validate this frame
        Utilities.restoreAll(components);

        // A rebuild during init does no layout here; after a docking change the applet validates
        // itself or reshows its frame at a new size.
        if (!rebuild) {
            if (m_frame == null) {
                validate();
            } else {
                displayFrame(true);
            }
        }
    }

    /**
     * ***********************************************************************
     * run - start the thread and fire it off If there is no connection yet, add
     * this instance as a socket listener and request the connection If there is
     * a connection, the phrase list is being loaded or saved by a user button
     * push
     */
    public void run() {
        // A connection means setup has already run, so the thread name selects the worker task; an
        // unrecognised name does nothing.
        if (m_connection != null) {
            String string = Thread.currentThread().getName();

            if (string.equals("history")) {
                // History files are named by the current time in milliseconds, such as
                // 1234567890123.txt, inside m_saveDir.
                saveChatText(FileUtilities.concat(m_saveDir, System.currentTimeMillis() + ".txt"));
            } else if (string.equals("save")) {
                savePhrase();
            } else if (string.equals("load")) {
                loadPhraseList();
            }
        } else {
            try {
                // find the connection or obtain one
                m_connection = (Connection) ClassRegistry.doCommand("ConnectionManager",
                                                                    119, null, true);
            } catch (Exception e) {
                // Any failure from the connection manager leaves the applet without a connection
                // and skips all the setup below.
                m_connection = null;
            }

            if (m_connection != null) {
                if (PrivilegeManager.netscapeBrowser()) {
                    netscape.security.PrivilegeManager.enablePrivilege("UniversalExecAccess");
                }

                // add messageListener to connection
                m_connection.addMessageListener(this, 1);

                // flag that we are listening to the connection
                ClassRegistry.addClass(NAME, this);

                // get the applet base path
                String appletPath = (String) ClassRegistry.doCommand("ConnectionManager",
                                                                     133, null,
                                                                     true);

                // get the chat history save path
                m_saveDir = AppletParameters.getString(this, "SaveDirectory", appletPath);

                // The button images and the icon are resolved against the applet path given by the
                // connection manager.
                m_saveButton.load(appletPath + "saveUp.gif",
                                  appletPath + "saveDn.gif");

                // set the applet icon if wanted
                m_icon = appletPath + AppletParameters.getString(this, "Icon",
                                                                 "chatapplet.gif");

                // get the path & file name of the file
                m_phraseFile = appletPath + AppletParameters.getString(this, "PhraseFile",
                                                                       "phrases.txt");

                // get the phrase source path and append the phrase file name
                m_phraseSource = (String) ClassRegistry.doCommand("ConnectionManager",
                                                                  129, null, true);

                // Only the bare file name is appended to the source location. For a phrase file
                // "dir/phrases.txt", index points at the slash and "phrases.txt" is used; with no
                // separator, index is -1 and the whole name is used.
                int index = m_phraseFile.lastIndexOf('/');

                if (index == -1) {
                    index = m_phraseFile.lastIndexOf('\\');
                }

                m_phraseSource = m_phraseSource.concat(m_phraseFile.substring(index + 1));

                // set the icon on the frame if there is one
                if (m_frame != null) {
                    FontUtilities.setIcon(m_frame, m_icon);
                }

                // pass the host flag
                m_host = ClassRegistry.doBooleanCommand("AppletManager",
                                                        108,
                                                        null,
                                                        false);

                // notify the connection manager if not standalone
                if (!xApplet.standAlone) {
                    ClassRegistry.doCommand("ConnectionManager",
                                            108,
                                            new Integer(1));
                }

                // parse the phrase list
                if (m_phraseDisplay) {
                    // The phrase list is loaded here only when it is shown; the setup thread does
                    // the loading itself instead of starting a "load" thread.
                    loadPhraseList();
                }

                // get the clipboard
                if (!PrivilegeManager.netscapeBrowser()) {
                    try {
                        m_clipBoard = m_tools.getSystemClipboard();
                    } catch (Exception e) {
                        Utilities.exceptionHandler(e);
                    }
                }
            }
        }

        // tell applet manager this applet has loaded
        if (!m_loaded) {
            // Reported once per instance, after the first run finishes, whether or not a
            // connection was obtained.
            m_loaded = true;

            ClassRegistry.doCommand("AppletManager",
                                    101, NAME);
        }

        // Clears the shared thread reference; any worker started later replaces it.
        m_thread = null;
    }

} // ChatApplet

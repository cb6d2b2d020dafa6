/*
 * Drives a recorder and player window that captures messages from connection controls into a
 * MessageArchive, and plays archives back to listeners, previews them, broadcasts them or exports
 * them. Buttons, menus, checkboxes and the scrollbar run on the AWT side. They change shared flags
 * such as m_recording, m_playing, m_paused and m_recordingActive, and they wake the worker through
 * the single AbortableEvent m_event. A worker thread named "record" or "play" opens the archive
 * and starts per-control ArchiveListeners through ClassRegistry into m_listener. It then either
 * waits while listeners feed messages back through record(Message) and write(), or runs the timed
 * playback loop in run(). stop() releases listeners, archive and timer and restores the window,
 * and every worker thread ends by calling it.
 */
package dorlatro;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.zip.Deflater;

import dorlatro.awt.BorderPanel;
import dorlatro.awt.CustomLabel;
import dorlatro.awt.FontUtilities;
import dorlatro.awt.ImageButton;
import dorlatro.connection.Connection;
import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.Message;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Parse;
import dorlatro.utilities.TimeThread;
import dorlatro.utilities.Utilities;
import dorlatro.viewer.LegacyProtocol;
import dorlatro.viewer.ViewerFrame;
import dorlatro.viewer.ViewerListener;
import dorlatro.viewer.ViewerPanel;

/**
 * Listens to its own widgets and window. The same instance is also the RecorderListener handed to
 * controls and the ViewerListener handed to the viewer panel and viewer frame.
 */
public class MessageRecorder implements Runnable, ActionListener, ItemListener,
    AdjustmentListener, WindowListener, MouseListener, RecorderListener,
    ViewerListener {

	private Connection 		m_connection;
	/**
	 * Selects the host behaviour: slot 4 rather than 3 becomes a possible listener,
	 * validateControl remaps control 3 to 4, and only a host creates a viewer or runs
	 * checkViewport.
	 */
	private boolean            m_host;
    private boolean            m_fullGui;
    private boolean            m_closeOnStop;
    /**
     * True while the options card is hidden. stop() then shrinks the frame to PART_HEIGHT and does
     * not reshow m_lastOptions.
     */
    private boolean            m_hideOptions = true;
    private String             m_path;
    private String             m_title;
    private String             m_tempDir;
    /**
     * Card name (RECORD_OPTIONS or PLAYBACK_OPTIONS) last chosen from the menu. stop() shows it
     * again, and enableMenus disables the menu item for it.
     */
    private String             m_lastOptions;
    private String             m_owner;
    private ConnectionInputStream m_is;
    private ViewerPanel        m_viewerPanel;
    private ViewerFrame        m_viewer;
    /**
     * Upper bound for the embedded viewer scale in processViewportUpdate. It is also the size of
     * the options area set by addTabs.
     */
    private Dimension          m_maxScale = new Dimension(290, 250);
    /**
     * Initial bounds of the embedded viewer panel in addViewer.
     */
    private Dimension          m_scale    = new Dimension(290, 250);
    /**
     * The four arrays below are indexed by control number, 0 to 16. m_listener holds the
     * ArchiveListener of each control currently in use, and null elsewhere.
     */
    private ArchiveListener    [] m_listener = new ArchiveListener[17];
    /**
     * Marks which slots startControls may fill. The constructor sets slots 1 and 2, slot 10 when
     * audio/video is available, and slot 3 or 4 depending on m_host.
     */
    private boolean            [] m_possibleListener = new boolean[17];
    /**
     * True when a control was already running when this recorder attached to it. stopControls then
     * leaves it running as long as AppletManager command 1 still reports it.
     */
    private boolean            [] m_controlStarted = new boolean[17];
    /**
     * Only slots 1, 2, 4 and, with audio/video, 10 are created. Other slots stay null, so every
     * reader checks for null first.
     */
    private Checkbox           [] m_controlCheck = new Checkbox[17];
    private MessageArchive     m_archive;
    private Thread             m_thread;
    /**
     * The one event the worker thread waits on. GUI handlers call set() to wake it, and stop()
     * calls abort(true) so that pending waits return ABORTED.
     */
    private AbortableEvent     m_event = new AbortableEvent();
    private Frame              m_frame;
    private Toolkit            m_tools;
    private CardLayout         m_layout;
    private Panel              m_tabs;
    private Panel              m_localPending;
    private Panel              m_remotePending;
    private BorderPanel        m_playbackOptions;
    private BorderPanel        m_recordOptions;
    private Scrollbar          m_hScroll;
    private TextField          m_descriptionText;
    private TextField          m_vGapText;
    private TextField          m_vLimitText;
    private TextArea           m_packetArea;
    private TextArea           m_accessArea;
    private MenuItem           [] m_menu = new MenuItem[MENUS];
    private Label              [] m_label = new Label[LABELS];
    private Button             [] m_button = new Button[BUTTONS];
    private Checkbox           [] m_checkbox = new Checkbox[CHECKBOXES];
    private CheckboxGroup      [] m_group = new CheckboxGroup[GROUPS];
    /**
     * Number of messages written to the archive so far. prepForAppend seeds it from the archive
     * summary.
     */
    private int                m_index;
    /**
     * Bytes written so far, summed from the archive's write results and shown in kilobytes by
     * setTotal.
     */
    private int                m_size;
    /**
     * Byte cap taken from m_localLimit or m_remoteLimit in openFile. Zero means no cap, and the
     * scrollbar then grows as needed.
     */
    private int                m_maxSize;
    private int                m_localLimit;
    private int                m_remoteLimit;
    private int                m_voiceLimit;
    private int                m_voiceGap;
    /**
     * Set through setStatus. After the first pass of an export, a non-zero value makes run()
     * export again from index 0.
     */
    private int                m_status;
    /**
     * Set by scrollbar adjustments during playback. The loop then takes the scrollbar value as the
     * next entry index.
     */
    private boolean            m_needSeek;
    /**
     * True while the scrollbar is held with the mouse during playback. Entries read while it is
     * set are played without waiting.
     */
    private boolean            m_scrollActive;
    /**
     * Ctrl was held when the scrollbar drag started. The playback loop then neither waits while
     * paused nor delays entries.
     */
    private boolean            m_scrollLock;
    private TimeThread         m_timer;
    private boolean            m_autoRecord;
    private boolean            m_paused;
    private boolean            m_recording;
    private boolean            m_playing;
    /**
     * Set by startControls for the mode being started and cleared by stopControls. isBroadcasting
     * reads these two flags to pick which options apply.
     */
    private boolean            m_recordingStarted;
    private boolean            m_playbackStarted;
    /**
     * True from the moment the record thread shows the pending card, or from auto-record commit,
     * until stop(). m_recording says whether messages are actually being written.
     */
    private boolean            m_recordingActive;
    private boolean            m_export;
    private boolean            m_useInternal;
    /**
     * The frame always has this width. Heights are PART_HEIGHT (controls only) or FULL_HEIGHT
     * (controls plus the options or pending card).
     */
    private static int         FRAME_WIDTH = 310;
    private static int         FULL_HEIGHT = 390;
    private static int         PART_HEIGHT = 130;
    /**
     * Correction added to every height in setSize. It is -10 without menus, and show(true) raises
     * it when the frame comes out shorter than requested.
     */
    private int                m_adjust;
    /**
     * Card names for m_tabs. BLANK hides the options, and the two pending cards are shown before a
     * recording is committed.
     */
    private static String      RECORD_OPTIONS = "RecordOptions";
    private static String      PLAYBACK_OPTIONS = "PlaybackOptions";
    private static String      LOCAL_PENDING = "LocalPending";
    private static String      REMOTE_PENDING = "RemotePending";
    private static String      BLANK = "Blank";
    /**
     * Indexes into m_menu. The Record and Play menu items reuse the RECORD and PLAY values from
     * the button indexes below.
     */
    private static int         EXPORT     = 2;
    private static int         HIDE       = 3;
    private static int         MENUS      = 4;
    private static int         PLAY       = 0;
    private static int         RECORD     = 1;
    private static int         PAUSE      = 2;
    private static int         STOP       = 3;
    private static int         CLEAR      = 4;
    private static int         BUTTONS    = 5;
    /**
     * Indexes into m_label. RECORD_PENDING and RECORD_START each use two slots, 3–4 and 5–6, one
     * label for the local pending card and one for the remote pending card.
     */
    private static int         TIME       = 0;
    private static int         INDEX      = 1;
    private static int         TOTAL      = 2;
    private static int         RECORD_PENDING = 3;
    private static int         RECORD_START= 5;
    private static int         RECORD_CONTROLS = 7;
    private static int         RECORD_STORAGE = 8;
    private static int         RECORD_DISPLAY = 9;
    private static int         PLAY_SCALED = 10;
    private static int         LABELS     = 11;
    /**
     * Indexes into m_checkbox. Slot RECORD_NEITHER is created only when audio/video is available,
     * so loops over this array check for null.
     */
    private static int         DISPLAY_PACKETS = 0;
    private static int         RECORD_SNAPSHOT = 1;
    private static int         RECORD_SAMPLE = 2;
    private static int         RECORD_OFFLINE = 3;
    private static int         RECORD_REMOTE = 4;
    private static int         RECORD_OVERWRITE = 5;
    private static int         RECORD_APPEND = 6;
    private static int         RECORD_ACCESS = 7;
    private static int         PLAYBACK_PREVIEW = 8;
    private static int         PLAYBACK_BROADCAST = 9;
    private static int         PLAYBACK_INTERACTIVE = 10;
    private static int         PLAYBACK_VIEWPORT = 11;
    private static int         PLAYBACK_LOOP = 12;
    private static int         PLAYBACK_LOCAL = 13;
    private static int         RECORD_NEITHER = 14;
    private static int         PLAYBACK_SCALE = 15;
    private static int         PLAYBACK_SMOOTH = 16;
    private static int         RECORD_PREVIEW = 17;
    private static int         RECORD_PROMPTS = 18;
    private static int         CHECKBOXES = 19;
    /**
     * PLAY_GROUP makes preview, broadcast and interactive playback mutually exclusive.
     * STORAGE_GROUP does the same for overwrite and append.
     */
    private static int         PLAY_GROUP = 0;
    private static int         RECORD_GROUP = 1;
    private static int         STORAGE_GROUP = 2;
    private static int         AV_GROUP = 3;
    private static int         GROUPS = 4;

    /**
     * Puts the card panel back at PART_HEIGHT, the same place the embedded viewer uses. addViewer
     * removes the panel and stop() restores it here; hiding it meanwhile avoids showing it half
     * placed.
     */
    private void addTabs() {
        m_tabs.setVisible(false);
        remTabs();
        m_frame.add(m_tabs);
        m_tabs.setBounds(10, PART_HEIGHT, m_maxScale.width, m_maxScale.height);
        m_tabs.setVisible(true);
    }

    /**
     * Keeps dependent checkboxes consistent after a user change. Each branch reacts only to its
     * own source checkbox.
     */
    @Override
	public void itemStateChanged(ItemEvent event) {
        // Control 10 and control 2 exclude each other: ticking one clears the other. Control 10's
        // checkbox may be null, which the second branch checks.
        if(event.getSource() == m_controlCheck[10]) {
            if(m_controlCheck[10].getState()) {
                m_controlCheck[2].setState(false);
            } 
        }else if(event.getSource() == m_controlCheck[2]) {
            if(m_controlCheck[2].getState() && m_controlCheck[10] != null) {
                m_controlCheck[10].setState(false);
            } 
        }else if(event.getSource() == m_checkbox[RECORD_SNAPSHOT]) {
            m_checkbox[RECORD_SAMPLE].setState(
                !m_checkbox[RECORD_SNAPSHOT].getState());
        }else if(event.getSource() == m_checkbox[PLAYBACK_SCALE]) {
            if(m_checkbox[PLAYBACK_SCALE].getState()) {
                m_checkbox[PLAYBACK_SMOOTH].setState(false);
            }else if(!m_checkbox[PLAYBACK_VIEWPORT].getState()) {
                m_checkbox[PLAYBACK_SCALE].setState(true);
            }
        }else if(event.getSource() == m_checkbox[PLAYBACK_SMOOTH]) {
            if(m_checkbox[PLAYBACK_SMOOTH].getState()) {
                m_checkbox[PLAYBACK_SCALE].setState(false);
            }else if(!m_checkbox[PLAYBACK_VIEWPORT].getState()) {
                m_checkbox[PLAYBACK_SMOOTH].setState(true);
            }
        }else if(event.getSource() == m_checkbox[PLAYBACK_VIEWPORT]) {
            m_checkbox[PLAYBACK_SCALE].setState(
                !m_checkbox[PLAYBACK_VIEWPORT].getState());
            if(m_checkbox[PLAYBACK_SCALE].getState()) {
                m_checkbox[PLAYBACK_SMOOTH].setState(false);
            }
        }else if(event.getSource() == m_checkbox[RECORD_ACCESS]) {
            m_accessArea.setEnabled(m_checkbox[RECORD_ACCESS].getState());
            if(m_accessArea.getText().equals(Strings.ACCESS_LIST_MSG)) {
                m_accessArea.setText("");
            }
        }else if(event.getSource() == m_checkbox[RECORD_REMOTE]) {
            m_checkbox[RECORD_OVERWRITE].setEnabled(
                !m_checkbox[RECORD_REMOTE].getState());
            m_checkbox[RECORD_APPEND].setEnabled(
                !m_checkbox[RECORD_REMOTE].getState());
            if(m_checkbox[RECORD_REMOTE].getState()) {
                m_checkbox[RECORD_OVERWRITE].setState(true);
            }
        }
    }

    /**
     * Ends a scrollbar drag. The worker is woken only when playback is not paused; after a press
     * that paused it, the loop waits until play resumes it.
     */
    @Override
	public void mouseReleased(MouseEvent event) {
        if(m_playing) {
            m_scrollActive = false;
            if(!m_paused) {
                m_event.set();
            }
        }
    }

    @Override
	public void processScaleChange(Dimension dimension) {
    }

    /**
     * Builds the recording settings for ConnectionManager command 135 as [0, remote flag,
     * settings]. Each option is "Active" or null. Control i's checkbox fills settings[7 + i], so
     * the 24 slots cover 7 fixed entries plus 17 controls; for example, a ticked control 4 sets
     * settings[11].
     */
    private void checkLocalStorage() {
        Object [] command = new Object[3];
        String [] settings = new String[24];
        command[0]        = new Integer(0);
        command[1]        = new Integer(m_checkbox[RECORD_REMOTE].getState() ? 1 : 0);
        command[2]        = settings;
        settings[0]        = m_checkbox[RECORD_ACCESS].getState() ? "Active" : null;
        settings[1]        = m_checkbox[RECORD_OVERWRITE].getState() ? "Active" : null;
        settings[2]        = m_checkbox[RECORD_OFFLINE].getState() ? null : "Active";
        settings[3]        = m_checkbox[RECORD_SNAPSHOT].getState() ? "Active" : null;
        // Only auto recording passes the owner. It also leaves the access list out at settings[6].
        settings[4]        = m_autoRecord ? m_owner : null;
        settings[5]        = m_descriptionText.getText();
        if(m_autoRecord) {
            settings[6] = null;
        }else {
            m_descriptionText.setCaretPosition(0);
            settings[6] = m_accessArea.getText();
            m_accessArea.setCaretPosition(0);
        }
        for(int i = 0; i < m_controlCheck.length; i++) {
            if(m_controlCheck[i] != null) {
                settings[7 + i] = 
                    m_controlCheck[i].getState() ? "Active" : null;
            }
        }
        ClassRegistry.doCommand("ConnectionManager", 135, command);
    }

    @Override
	public void windowOpened(WindowEvent event) {
    }

    @Override
	public void windowDeiconified(WindowEvent event) {
    }

    @Override
	public void windowActivated(WindowEvent event) {
    }

    @Override
	public void mouseExited(MouseEvent event) {
    }

    // On the host, control 3 is handled as control 4.
    private int validateControl(int control) {
        if(m_host && control == 3) {
            control = 4;
        }
        return control;
    }

    /**
     * Stores a status and wakes the worker. The export branch of run() reads m_status after its
     * wait.
     */
    public void setStatus(int status) {
        m_status = status;
        m_event.set();
    }

    private void pause() {
        pause(false);
    }

    /**
     * Does nothing when already paused. Otherwise it tells every listener to pause, passing the
     * internal flag on, and while recording it also pauses both the display timer and the
     * archive's timer.
     */
    private void pause(boolean internal) {
        if(!m_paused) {
            pauseControls(true, internal);
            if(m_recording) {
                if(m_timer != null) {
                    m_timer.Pause();
                }
                m_archive.pauseTimer();
            }
            updateGui();
        }
    }

    /**
     * Example: PART_HEIGHT 130 with m_adjust -10 (no menus) gives a 310 by 120 frame.
     */
    private void setSize(int height) {
        m_frame.setSize(FRAME_WIDTH, height + m_adjust);
    }

    /**
     * Creates the viewer once, on the host only. m_is is the 4096-byte stream through which
     * write() and the playback loop feed control 4 messages to the ViewerPanel. The card panel is
     * removed because an embedded viewer takes its place. A separate ViewerFrame scales when fast
     * or smooth scaling is ticked.
     */
    private void addViewer(boolean embedded) {
        if(m_host && m_viewerPanel == null) {
            remTabs();
            m_is = new ConnectionInputStream(4096);
            m_viewerPanel = new ViewerPanel(this, m_is);
            if(embedded) {
                m_frame.add(m_viewerPanel);
                m_viewerPanel.setBounds(10, PART_HEIGHT, m_scale.width, 
                    m_scale.height);
            } else {
                m_viewer = new ViewerFrame(this, m_viewerPanel, 
                    m_checkbox[PLAYBACK_SCALE].getState() || 
                    m_checkbox[PLAYBACK_SMOOTH].getState(), 
                    m_checkbox[PLAYBACK_SMOOTH].getState());
                m_viewer.setIcon(new StringBuffer().append(m_tempDir)
                    .append("viewerapplet.gif").toString());
                m_viewer.show();
            }
        }
    }

    /**
     * Used when playback resumes with refresh. While broadcasting with a viewer and a slot 4
     * listener, it fetches palette and buffer update messages from the viewer panel and passes
     * them to that listener through archivePlayback(message, false, true), skipping either one
     * when it is null.
     */
    private void updateViewer() {
        if(m_viewerPanel != null && m_listener[4] != 
            null && isBroadcasting()) {
            Message paletteUpdate = m_viewerPanel.getPaletteUpdate(128);
            if(paletteUpdate != null) {
                m_listener[4].archivePlayback(paletteUpdate, 
                    false, true);
            }
            Message bufferUpdate = m_viewerPanel.getBufferUpdate(128);
            if(bufferUpdate != null) {
                m_listener[4].archivePlayback(bufferUpdate, 
                    false, true);
            }
        }
    }

    @Override
	public void viewerRefresh() {
    }

    @Override
	public boolean recorderIsBroadcasting() {
        return isBroadcasting();
    }

    @Override
	public void viewerFrameClosing() {
    }

    /**
     * Record button state machine. A paused recording resumes, and ends there unless snapshot mode
     * wants a sample as well. With no worker, it pauses internally and starts a "record" thread,
     * which calls back here. Later presses take a sample while recording, show the pending card
     * the first time, and commit on the next press: blank card, storage settings, resume, optional
     * embedded preview, then record(true).
     */
    private void record() {
        if(m_paused && m_recording) {
            resume(false);
            if(!m_checkbox[RECORD_SNAPSHOT].getState()) {
                return;
            }
        }
        if(m_thread == null) {
            pause(true);
            m_thread = new Thread(this, "record");
            m_thread.start();
        }else {
            // While recording, another press only samples slot 4. updateGui enables the button in
            // this state only in snapshot mode with control 4 ticked.
            if(m_recording) {
                sampleControls();
            }else {
                if(!m_recordingActive) {
                    show(!m_checkbox[RECORD_PROMPTS].getState() ? BLANK : 
                        m_checkbox[RECORD_REMOTE].getState() ? REMOTE_PENDING : 
                        LOCAL_PENDING);
                    m_recordingActive = true;
                }else {
                    show(BLANK);
                    checkLocalStorage();
                    resume(false);
                    // The embedded preview needs the control 4 checkbox and the record preview
                    // option. Otherwise the frame shrinks to the controls only.
                    if(m_controlCheck[4].getState() && 
                        m_checkbox[RECORD_PREVIEW].getState()) {
                        addViewer(true);
                    }else {
                        setSize(PART_HEIGHT);
                    }
                    record(true);
                }
            }
            updateGui();
        }
    }

    /**
     * Sets m_recording and tells every listener through archiveRecord, via recordPlayback over all
     * slots.
     */
    private void record(boolean recording) {
        recordPlayback(true, recording, false, recording, 0);
    }

    /**
     * Decides the answer returned to a listener through recorderRecord, and writes the message
     * when appropriate. During playback, recorded messages pass only when broadcasting, and live
     * control 4 messages pass only while paused. During an active recording, a non-incremental
     * control 4 message in snapshot mode is neither written nor passed. A null message, or no
     * activity at all, gives true.
     */
    private boolean record(Message message) {
        boolean result = true;
        if(message != null) {
            int control = validateControl(message.getControl());
            boolean snapshotOnly;
            if(m_playing) {
                if(message.isRecorded()) {
                    result = isBroadcasting();
                }else if(control == 4) {
                    result = m_paused;
                }
            }else if(m_recordingActive) {
                snapshotOnly = control == 4 && 
                    m_checkbox[RECORD_SNAPSHOT].getState() && 
                    !message.isIncremental();
                if(m_recording && !m_paused && !snapshotOnly) {
                    write(message);
                }
                // Example: recording, not paused, snapshot off, offline ticked and remote storage
                // off. The message is written and the result is isBroadcasting(), which is false
                // here.
                result = m_paused ? true : snapshotOnly ? false : 
                    m_recording ? isBroadcasting() : true;
            }
        }
        return result;
    }

    /**
     * In a recording, broadcasting means offline is unticked, or messages are recorded to remote
     * storage. In playback, it means broadcast or interactive is chosen. With neither mode
     * started, it is false.
     */
    private boolean isBroadcasting() {
        boolean broadcasting = false;
        if(m_recordingStarted) {
            broadcasting = !m_checkbox[RECORD_OFFLINE].getState() || 
                m_recording && m_checkbox[RECORD_REMOTE].getState();
        }else if(m_playbackStarted) {
            broadcasting = m_checkbox[PLAYBACK_BROADCAST].getState() || 
                m_checkbox[PLAYBACK_INTERACTIVE].getState();
        }
        return broadcasting;
    }

    @Override
	public byte[] processPaletteUpdate(Dimension dimension, int depth, byte [] palette) {
        return null;
    }

    /**
     * Called by controls for each incoming message. Only messages whose (remapped) control
     * checkbox is ticked reach record(Message). The result is true in every case.
     */
    @Override
	public boolean recorderMessageReceived(Connection connection, Message message) {
        if(m_recording && connection != null && message != null && 
            m_controlCheck[validateControl(message.getControl())].getState()) {
            record(message);
        }
        return true;
    }

	public void mouseMoved(MouseEvent event) {
    }

    /**
     * The flags are copied first because playback(false, 0) clears m_playing, and the playback
     * case still decides below whether dispatchViewportState may handle control 4.
     */
    private void stopControls() {
        boolean playing = m_playing;
        boolean recordingActive = m_recordingActive;
        if(playing) {
            playback(false, 0);
        }
        if(recordingActive) {
            record(false);
        }
        // Every listener is released with command 11 and null. A control this recorder started, or
        // one AppletManager no longer reports, then gets command 3, unless playback was running
        // and dispatchViewportState handled it.
        for(int i = 0; i < m_listener.length; i++) {
            if(m_listener[i] != null) {
                m_listener[i] = null;
                boolean started = m_controlStarted[i];
                m_controlStarted[i] = false;
                ClassRegistry.doCommand(Statics.CONTROLS[i], 11, null);
                if(!started || !ClassRegistry.doBooleanCommand("AppletManager", 
					1, Statics.CONTROLS[i], false)) {
                    if(!playing || !dispatchViewportState(i, false)) {
                        ClassRegistry.doCommand(Statics.CONTROLS[i], 
                            3, null);
                    }
                }
            }
        }
        m_recordingStarted = false;
        m_playbackStarted = false;
    }

    /**
     * Control 0 means every slot from 0 to 16. Any other value means only that slot; for example,
     * control 2 loops over i = 2 only. Playback starts any possible slot, while recording needs
     * its checkbox ticked. The result is true when at least one listener exists afterwards.
     */
    private boolean startControls(boolean playback, int control, Object argument) {
        boolean started = false;
        if(playback) {
            m_playbackStarted = true;
        }else {
            m_recordingStarted = true;
        }
        int end = control == 0 ? m_listener.length : control + 
            1;
        for(int i = control; i < end; i++) {
            if(m_possibleListener[i] && (playback || m_controlCheck[i] != 
                null && m_controlCheck[i].getState())) {
                if(m_listener[i] != null) {
                    started = true;
                }else {
                    // On the host, slot 4 takes the listener from control 3's entry when
                    // AppletManager reports control 3. Such a listener counts as already started.
                    boolean useDesktop = i == 4 && 
                        m_host && 
                        ClassRegistry.doBooleanCommand("AppletManager", 1, 
                        Statics.CONTROLS[3], false);
                    // Command 11 with this registers the recorder and should return the listener.
                    // A result that is not an ArchiveListener leaves the slot empty.
                    Object listener = ClassRegistry.doCommand(Statics.CONTROLS[useDesktop ? 
                        3 : i], 
                        11, this);
                    if(listener instanceof ArchiveListener) {
                        started = true;
                        m_listener[i] = (ArchiveListener)listener;
                        m_controlStarted[i] = useDesktop ? true : 
                            ClassRegistry.doBooleanCommand("AppletManager", 
							1, 
                            Statics.CONTROLS[i], false);
                        // A control that was not already running is started with command 2 and the
                        // argument; during playback the argument is the message that triggered the
                        // start. In playback, dispatchViewportState may handle control 4 instead.
                        if(!m_controlStarted[i] && (!playback || !dispatchViewportState(i, 
							true))) {
                            ClassRegistry.doCommand(Statics.CONTROLS[i], 
                                2, argument);
                        }
                    }
                }
            }
        }
        // A full start with no listener clears both mode flags again, so isBroadcasting goes back
        // to false.
        if(!started && control == 0) {
            m_recordingStarted = false;
            m_playbackStarted = false;
        }
        return started;
    }

    /**
     * Snapshots sample slot 4 only.
     */
    private void sampleControls() {
        if(m_listener[4] != null) {
            m_listener[4].archiveSample();
        }
    }

    /**
     * Stops all activity, then hides a showing frame or disposes a hidden one.
     */
    public void destroy() {
        stop();
        if(m_frame != null) {
            if(isShowing()) {
                m_frame.setVisible(false);
            }else {
                m_frame.dispose();
            }
        }
    }

    /**
     * Reverse of pause(). With refresh, which play() uses, it also pushes viewer updates and wakes
     * the playback loop out of its paused wait.
     */
    private void resume(boolean refresh) {
        if(m_paused) {
            if(m_recording) {
                if(m_timer != null) {
                    m_timer.Resume();
                }
                m_archive.resumeTimer();
            }
            pauseControls(false);
            updateGui();
            if(refresh) {
                updateViewer();
                m_event.set();
            }
        }
    }

	/**
	 * Lets a control that starts on its own join an active recording when its slot is possible and
	 * ticked. It is marked as already started, so stopControls may leave it running. It receives
	 * this recorder, or null when it is not accepted.
	 */
	public RecorderListener controlStarting(int control, ArchiveListener listener) {
        MessageRecorder recorder = null;
        if(m_recordingActive && (m_possibleListener[control] && m_controlCheck[control] != 
            null && m_controlCheck[control].getState())) {
            m_controlStarted[control] = true;
            m_listener[control] = listener;
            recorder = this;
        }
        return recorder;
    }

    public boolean isShowing() {
        return m_frame.isShowing();
    }

	public void addWindowListener(WindowListener listener) {
        m_frame.addWindowListener(listener);
    }

    @Override
	public void windowClosed(WindowEvent event) {
    }

    @Override
	public boolean equalDispatchElements(Object [] first, Object [] second) {
        return false;
    }

    /**
     * Every worker thread runs this method, and its behaviour depends on the thread name. A thread
     * named "record" opens a file and records, "play" opens a file and plays it back, and "stop"
     * only runs stop() below. A "record" or "play" thread breaks out of the labelled block to
     * reach the shared cleanup when no control can be started, or when stop() aborts the auto
     * recording's wait.
     */
    @Override
	public void run() {
        String name = Thread.currentThread().getName();
        body:
        if(!name.equals("stop")) {
            // Menus are disabled and every button except Stop is greyed out while openFile may
            // show a file dialog.
            enableMenus(false);
            updateGui(true);
            if(openFile(name.equals("record"), m_path)) {
                if(name.equals("record")) {
                    // Before recording, the viewport commands run only when ViewerApplet command 1
                    // returns false.
                    checkViewport(false);
                    if(!startControls(false, 0, null)) {
                        break body;
                    }
                    if(m_autoRecord) {
                        // For auto recording, this polls ViewportApplet command 17 every 111 ms
                        // until it returns true, or goes to the cleanup when stop() aborts the
                        // event. Recording then commits without the pending card.
                        while(!ClassRegistry.doBooleanCommand("ViewportApplet", 
							17, null, true)) {
                            if(m_event.msWait(111) == AbortableEvent.ABORTED) {
                                break body;
                            }
                        }
                        m_recordingActive = true;
                        checkLocalStorage();
                        resume(false);
                        record(true);
                    }else {
                        record();
                    }
                }
                updateGui();
                if(m_fullGui) {
                    // After a recording commits, or with the viewport option off, the frame shows
                    // the full height. Playback with the viewport option on keeps only the
                    // controls.
                    setSize(!m_recordingActive && 
                        m_checkbox[PLAYBACK_VIEWPORT].getState() ? PART_HEIGHT : 
                        FULL_HEIGHT);
                }
                // Clears any set() issued before this point so the first wait below blocks. Any
                // pending seek is dropped.
                m_event.reset();
                m_needSeek = false;
                // Remote recordings have no local summary, so they skip the legacy check and go
                // straight to runRecord.
                Object [] summary = m_recordingActive && 
                    m_checkbox[RECORD_REMOTE].getState() ? null : 
                    m_archive.getSummary();
                // archives of another version are converted while playing
                boolean legacy = summary != null && 
                    !((String)summary[4]).equals("V1.0.1.0");
                if(m_recordingActive) {
                    // A recording into an archive whose summary string differs is refused with a
                    // beep, and the thread goes straight to cleanup.
                    if(legacy) {
                        m_tools.beep();
                    }else {
                        runRecord();
                    }
                }else {
                    // Playback forces the viewport commands and hides the options card.
                    checkViewport(true);
                    m_layout.show(m_tabs, BLANK);
                    if(summary != null) {
                        // Loop state: index is the next entry, lastTime the timestamp of the last
                        // played entry, and lastVoiceTime and voiceCount track runs of control 2
                        // entries. The Deflater and LegacyProtocol are created only for legacy
                        // archives.
                        int index = 0;
                        int voiceCount = 0;
                        boolean skipWait = false;
                        long lastTime = 0L;
                        long lastVoiceTime = 0L;
                        Deflater deflater = legacy ? new Deflater() : null;
                        // position[0] is the entry count, used as the scrollbar maximum.
                        // position[1] is the total duration in milliseconds, shown as the total
                        // and used for the end-of-archive wait.
                        int [] position = (int [])
							summary[1];
                        m_label[TOTAL].setText(FontUtilities.formatTime(position[1]));
                        m_hScroll.setMaximum(position[0]);
                        long startTime = System.currentTimeMillis();
                        // Sets m_playing before updateGui, which then enables Pause and the
                        // scrollbar. With control 8, only listener slot 8 is notified.
                        playback(true, 8);
                        updateGui();
                        boolean exported = false;
                        if(m_export) {
                            ClassRegistry.doCommand("ExportApplet", 
                                2, null);
                        }
                        LegacyProtocol protocol = legacy ? 
							new LegacyProtocol() : null;
                        // Playback timing works on the wall clock. Each entry's timestamp is
                        // compared with the time since startTime, and the loop runs until the
                        // archive is no longer active or a wait returns ABORTED.
                        while(m_archive.isActive()) {
                            // After a paused wait, startTime is moved so that elapsed resumes at
                            // lastTime. For example, with lastTime 5000 and the clock at T,
                            // startTime becomes T - 5000, so the paused span is not counted. The
                            // next entry then plays without delay.
                            if(m_paused && !m_needSeek && !m_scrollLock) {
                                if(m_event.doWait() == AbortableEvent.ABORTED) {
                                    break;
                                }
                                // While the scrollbar is still held, the loop goes back and may
                                // wait again.
                                if(m_scrollActive) {
                                    continue;
                                }
                                startTime = System.currentTimeMillis() - lastTime;
                                skipWait = true;
                            }
                            if(m_needSeek) {
                                index = m_hScroll.getValue();
                                m_needSeek = false;
                                skipWait = true;
                            }
                            // A null entry means the end of the archive.
                            Object [] entry = m_archive.read(index);
                            long elapsed = System.currentTimeMillis() - startTime;
                            int delay;
                            if(entry == null) {
                                if(!m_export) {
                                    // The loop breaks if the wait for the remaining duration
                                    // returns ABORTED, if the archive has no entries (index 0), or if
                                    // looping is off. For example, with a total of 60000 and 59000
                                    // elapsed, it first waits 1000 ms.
                                    if(position[1] > elapsed && 
                                        m_event.msWait((int)(position[1] - 
                                        elapsed)) == AbortableEvent.ABORTED || 
                                        (index <= 0 || 
                                        !m_checkbox[PLAYBACK_LOOP].getState())) {
                                        break;
                                    }
                                    lastVoiceTime = 0L;
                                    lastTime = 0L;
                                    startTime = System.currentTimeMillis();
                                    voiceCount = 0;
                                    index = 0;
                                    continue;
                                }
                                // Export end handling. At the first end, m_status is cleared and
                                // ExportApplet command 100 gets the duration; the frame hides and
                                // the thread waits. A non-zero status set meanwhile starts a
                                // second pass from index 0 with exported true. At the end of that
                                // second pass, command 100 gets the Boolean and the loop stops
                                // after one more wait.
                                if(exported) {
                                    if(!ClassRegistry.doBooleanCommand("ExportApplet", 
                                        100, new Boolean(exported), false)) {
                                        break;
                                    }
                                    m_event.doWait();
                                    break;
                                }
                                m_status = 0;
                                if(!ClassRegistry.doBooleanCommand("ExportApplet", 
                                    100, new Long(position[1]), 
                                    false)) {
                                    break;
                                }
                                m_frame.setVisible(false);
                                exported = true;
                                if(m_event.doWait() != AbortableEvent.ABORTED && 
                                    m_status != 0) {
                                    lastVoiceTime = 0L;
                                    lastTime = 0L;
                                    startTime = System.currentTimeMillis();
                                    voiceCount = 0;
                                    index = 0;
                                    continue;
                                }
                                break;
                            }
                            // Example: timestamp 3500 with 3000 elapsed gives a delay of 500. A
                            // timestamp already past gives 0.
                            long timestamp = ((Long)entry[0]).longValue();
                            if(timestamp < elapsed) {
                                delay = 0;
                            }else {
                                delay = (int)(timestamp - elapsed);
                            }
                            Message message = (Message)entry[2];
                            try {
                                int control = 
									validateControl(message.getControl());
                                // Export and scroll lock play every entry without delay. For
                                // control 2 entries with a positive m_voiceGap, up to m_voiceLimit
                                // in a row skip the wait when they are the first, go backwards in
                                // time, or follow the previous one within the gap. For example,
                                // with a gap of 100, entries at 1000 and 1050 play together, but
                                // 1200 waits.
                                if(!m_export && !m_scrollLock) {
                                    if(control != 2) {
                                        lastVoiceTime = 0L;
                                        voiceCount = 0;
                                    }else if(!skipWait && m_voiceGap > 0 && 
                                        voiceCount < m_voiceLimit) {
                                        // closely spaced voice packets are played without delay
                                        skipWait = lastVoiceTime == 0L ? true : 
                                            timestamp < lastVoiceTime ? true : 
                                            timestamp - lastVoiceTime < m_voiceGap;
                                        lastVoiceTime = timestamp;
                                        ++voiceCount;
                                    }
                                }else {
                                    skipWait = true;
                                }
                                // Waits under 2 ms are skipped. A wait that ends while paused
                                // loops back without playing the entry, so the same index is read
                                // again after resume.
                                if(m_scrollActive || skipWait || delay <= 1) {
                                    skipWait = false;
                                }else if(m_event.msWait(delay) == 
                                    69) {
                                    break;
                                }else {
                                    if(m_paused) {
                                        continue;
                                    }
                                    voiceCount = 0;
                                }
                                // Legacy archive messages are reformatted before use, with 128 and
                                // the shared Deflater passed as given.
                                if(legacy) {
                                    message = protocol.reformat(message, 
																						128, 
																						deflater);
                                }
                                skipWait = false;
                                m_scrollActive = false;
                                lastTime = timestamp;
                                // Shows the current index, then advances it. The time label
                                // follows the entry's timestamp.
                                setIndex(index++);
                                m_label[TIME].setText(FontUtilities.formatTime(lastTime));
                                // Export hands each entry to ExportApplet command 4 as [control,
                                // timestamp, message, exported] instead of playing it.
                                if(m_export) {
                                    Object [] packet = new Object[4];
                                    packet[0] = new Integer(control);
                                    packet[1] = new Long(timestamp);
                                    packet[2] = message;
                                    packet[3] = new Boolean(exported);
                                    ClassRegistry.doCommand("ExportApplet", 
                                        4, packet);
                                }else {
                                    // A slot's control starts on its first message, with that
                                    // message as the start argument. When it cannot start, the
                                    // message is skipped.
                                    if(m_listener[control] == null) {
                                        if(!startControls(true, control, message)) {
                                            continue;
                                        }
                                        playback(true, control);
                                        updateGui();
                                    }
                                    // In interactive mode, the live flag and the broadcast flag
                                    // follow the pause state. Only control 4 messages the listener
                                    // accepts go on to the viewer, which is created on first use
                                    // and embedded when the viewport option is off.
                                    if(!m_listener[control].archivePlayback(message,
                                        m_checkbox[PLAYBACK_INTERACTIVE].getState() ? 
                                        !m_paused : true, 
                                        m_checkbox[PLAYBACK_INTERACTIVE].getState() ? 
                                        !m_paused && isBroadcasting() : isBroadcasting()) || 
                                        control != 4) {
                                        continue;
                                    }
                                    if(m_is == null) {
                                        addViewer(!m_checkbox[PLAYBACK_VIEWPORT]
													.getState());
                                    }
                                    m_is.write(message);
                                }
                            }catch(Exception e) {
                                Utilities.exceptionHandler(e);
                            }
                        }
                    }
                }
            }
        }
        // A "stop" thread only runs stop(). A worker clears m_thread first, so its own stop() does
        // not abort the archive and event again. It then settles the event, re-enables menus and,
        // after an export, tells ExportApplet command 3 and shows the frame again.
        if(name.equals("stop")) {
            stop();
        }else {
            remViewer();
            m_thread = null;
            stop();
            m_event.aborted();
            enableMenus(true);
            if(m_export) {
                ClassRegistry.doCommand("ExportApplet", 
                    3, null);
                m_export = false;
                m_frame.setVisible(true);
            }
        }
    }

    @Override
	public void windowIconified(WindowEvent event) {
    }

    /**
     * True only for control 4 during broadcast playback while AppletManager reports that control.
     * recordPlayback then tells the listener not to do its final step on stop.
     */
    private boolean needViewportSample(int control) {
        return control == 4 && 
            m_checkbox[PLAYBACK_BROADCAST].getState() && 
            ClassRegistry.doBooleanCommand("AppletManager", 1, 
            Statics.CONTROLS[control], false);
    }

    /**
     * Runs only while m_event is not aborting. It pauses listeners, aborts a running worker's
     * archive read and wait, and releases the controls. The recording flag is saved first because
     * stopControls clears it. A summary is added only when the timer exists, that is after at
     * least one write or an append.
     */
    public void stop() {
        if(!m_event.isAborting()) {
            pause(true);
            if(m_thread != null) {
                m_archive.abort();
                m_event.abort(true);
            }
            boolean recording = m_recording;
            stopControls();
            if(recording && m_timer != null) {
                m_archive.addSummary(null);
            }
            m_archive.close();
            if(m_timer != null) {
                m_timer.abort();
                m_timer = null;
            }
            m_recordingActive = false;
            m_paused = false;
            m_scrollLock = false;
            m_path = null;
            m_title = null;
            // Resets the playback source to local and all displays to zero, so the next play()
            // starts from defaults unless the caller sets them again.
            m_checkbox[PLAYBACK_LOCAL].setState(true);
            m_frame.setTitle(Strings.RECORD_PLAYBACK);
            setIndex(0);
            m_label[TIME].setText("00:00");
            m_label[TOTAL].setText("00:00");
            if(m_fullGui) {
                setSize(m_hideOptions ? PART_HEIGHT : FULL_HEIGHT);
            }
            addTabs();
            if(!m_hideOptions && m_lastOptions != null) {
                show(m_lastOptions);
            }
            updateGui();
            if(m_closeOnStop) {
                m_closeOnStop = false;
                show(false);
            }
            // After a local recording, ConnectionManager command 135 is sent again, with 1 instead
            // of the settings array.
            if(recording && !m_checkbox[RECORD_REMOTE].getState()) {
                ClassRegistry.doCommand("ConnectionManager", 135, 
                    new Integer(1));
            }
        }
    }

    @Override
	public void processDispatchElement(Object [] element) {
    }

    /**
     * Continues counters from the archive summary when appending: position[0] entries, summary[3]
     * bytes and position[1] time. The timer is created with the negated duration but not started,
     * and write() starts it at the first written message because it is not alive yet.
     */
    private void prepForAppend() {
        Object [] summary = m_archive.getSummary();
        if(summary != null) {
            int [] position = (int [])summary[1];
            m_index = position[0];
            setIndex(m_index);
            m_size = (int)((Long)summary[3]).longValue();
            setTotal(m_size);
            int time = position[1];
            m_label[TIME].setText(FontUtilities.formatTime(time));
            m_timer = new TimeThread(m_label[TIME], -(long)time);
        }
    }

    /**
     * Host only. Unless force is set, it acts only when ViewerApplet command 1 returns false. It
     * then sends ViewerApplet 3, AppletManager 109 and ViewportApplet 0, in that order.
     */
    private void checkViewport(boolean force) {
        if(m_host && (force || 
            !ClassRegistry.doBooleanCommand("ViewerApplet",
            1, null, false))) {
            ClassRegistry.doCommand("ViewerApplet", 3, null);
            ClassRegistry.doCommand("AppletManager", 
                109, "ViewportApplet");
            ClassRegistry.doCommand("ViewportApplet", 
                0, null, true);
        }
    }

    @Override
	public boolean recorderRecord(Message message) {
        return record(message);
    }

    /**
     * Closing the window stops everything and only hides the frame. destroy() disposes it.
     */
    @Override
	public void windowClosing(WindowEvent event) {
        stop();
        m_frame.setVisible(false);
    }

    /**
     * Control 3 keeps running while a broadcasting playback is in progress. Every other case
     * answers yes.
     */
    @Override
	public boolean recorderShouldStop(int control) {
        if(control == 3 && m_playing && isBroadcasting()) {
            return false;
        }
        return true;
    }

    /**
     * Resumes a paused playback. Otherwise it starts a "play" thread only when no worker exists,
     * so it does nothing during a recording.
     */
    private void play() {
        if(m_paused && m_playing) {
            resume(true);
        }else if(m_thread == null) {
            m_thread = new Thread(this, "play");
            m_thread.start();
        }
    }

    /**
     * Ignored while a worker runs. The path's separators are normalised, and the local flag is
     * stored in the hidden PLAYBACK_LOCAL checkbox that openFile reads.
     */
    public void play(String title, String path, boolean local, boolean closeOnStop, 
        Rectangle bounds) {
        if(m_thread == null) {
            m_path = path == null ? null : Parse.validateFileSeparator(path);
            m_title = title;
            m_closeOnStop = closeOnStop;
            m_checkbox[PLAYBACK_LOCAL].setState(local);
            if(bounds != null) {
                m_frame.setLocation(bounds.x, bounds.y);
            }
            show(true);
            play();
        }
    }

    /**
     * A separate viewer frame resizes itself, and its new size is applied when it accepts the
     * dimension. The embedded panel is clamped to m_maxScale; for example, 800x600 becomes 290x250
     * and 200x300 becomes 200x250.
     */
    @Override
	public byte [] processViewportUpdate(Dimension dimension, int depth, int [] data) {
        if(m_viewer == null || !m_viewer.updateViewPortSize(dimension)) {
            if(m_viewer == null) {
                Dimension scale = new Dimension(dimension);
                if(scale.width > m_maxScale.width) {
                    scale.width = m_maxScale.width;
                }
                if(scale.height > m_maxScale.height) {
                    scale.height = m_maxScale.height;
                }
                m_viewerPanel.setScale(scale, m_checkbox[PLAYBACK_SMOOTH].getState());
                m_viewerPanel.invalidate();
                m_frame.validate();
            }
        }else {
            m_viewer.applyViewPortSize();
        }
        return null;
    }

    /**
     * Option menus act only when nothing is started. Stop runs through a new "stop" thread, which
     * run() sends straight to stop().
     */
    @Override
	public void actionPerformed(ActionEvent event) {
        if(event.getSource() == m_menu[EXPORT]) {
            m_export = true;
            play();
        }else if(event.getSource() == m_menu[RECORD]) {
            if(!m_recordingStarted && !m_playbackStarted) {
                m_lastOptions = RECORD_OPTIONS;
                show(m_lastOptions);
                m_hideOptions = false;
                enableMenus(true);
            }
        }else if(event.getSource() == m_menu[PLAY]) {
            if(!m_recordingStarted && !m_playbackStarted) {
                m_lastOptions = PLAYBACK_OPTIONS;
                show(m_lastOptions);
                m_hideOptions = false;
                enableMenus(true);
            }
        }else if(event.getSource() == m_menu[HIDE]) {
            if(!m_recordingStarted && !m_playbackStarted) {
                setSize(PART_HEIGHT);
                m_hideOptions = true;
                enableMenus(true);
            }
        }else if(event.getSource() == m_button[CLEAR]) {
            m_packetArea.setText("");
        }else if(event.getSource() == m_button[PAUSE]) {
            pause();
        }else if(event.getSource() == m_button[PLAY]) {
            play();
        }else if(event.getSource() == m_button[RECORD]) {
            record();
        }else if(event.getSource() == m_button[STOP]) {
            new Thread(this, "stop").start();
        }
    }

    @Override
	public void mouseEntered(MouseEvent event) {
    }

    private void write(Message message) {
        write(message, false);
    }

    /**
     * Synchronized because listeners and the recording paths may call it from different threads. A
     * result of 0 stops the recording and reports a full disk. A negative result is ignored. A
     * positive result starts the timer at the first message and updates the counters.
     */
    private synchronized void write(Message message, boolean force) {
        if((m_recording || force) && message != null) {
            int control = validateControl(message.getControl());
            // During a recording, control 4 messages are also copied into the viewer stream for
            // the preview.
            if(m_is != null && control == 4) {
                m_is.write(new Message(message));
            }
            int written = m_archive.write(message, null, control == 
                1);
            if(written <= 0) {
                if(written == 0) {
                    stop();
                    ClassRegistry.doCommand("AppletManager", 
						116, 
						Strings.DISK_FULL);
                }
            }else {
                if(!force) {
                    if(m_timer == null || !m_timer.isAlive()) {
                        if(m_timer == null) {
                            m_timer = new TimeThread(m_label[TIME]);
                        }
                        m_timer.start();
                    }
                }
                ++m_index;
                m_size += written;
                setIndex(m_index);
                setTotal(m_size);
                // With no cap, the scrollbar maximum grows by 10240 once the size in kilobytes
                // reaches it; for example, 10240 becomes 20480. With a cap, reaching it beeps and
                // stops.
                if(m_maxSize == 0) {
                    if(m_size / 1024 >= m_hScroll.getMaximum()) {
                        m_hScroll.setMaximum(m_hScroll.getMaximum() + 10240);
                    }
                }else if(m_size >= m_maxSize) {
                    m_tools.beep();
                    stop();
                }
            }
        }
    }

    /**
     * Handles control 4 only. It dispatches through ConnectionManager when AppletManager does not
     * report that control and playback is broadcasting. On stop it is handled only when it
     * dispatches (command 9). On start it always counts as handled, so control 4 does not receive
     * command 2 during playback.
     */
    private boolean dispatchViewportState(int control, boolean start) {
        boolean handled = false;
        if(control == 4) {
            handled = true;
            boolean dispatch = 
				!ClassRegistry.doBooleanCommand("AppletManager", 
                1, 
                Statics.CONTROLS[control], false) && isBroadcasting();
            if(!start) {
                if(dispatch) {
                    ClassRegistry.doCommand("ConnectionManager",
					9,
					new Integer(control));
                }else {
                    handled = false;
                }
            }else {
                if(dispatch) {
                    Object [] command = new Object[4];
                    command[3] = new Boolean(true);
                    command[2] = new Integer(control);
                    ClassRegistry.doCommand("ConnectionManager",
					 8, command);
                }
            }
        }
        return handled;
    }

    /**
     * External snapshot trigger. It acts like the Record button only while the frame is visible
     * and the button is enabled.
     */
    public void snapshot() {
        if(m_frame.isVisible() && m_button[RECORD].isEnabled()) {
            record();
        }
    }

    public void setBounds(Rectangle bounds) {
        m_frame.setLocation(bounds.x, bounds.y);
    }

    /**
     * The local and remote limits are byte caps compared with m_size. The voice limit and gap
     * drive the control 2 timing in the playback loop.
     */
    public void setBounds(int localLimit, int remoteLimit, int voiceLimit, int voiceGap) {
        m_localLimit = localLimit;
        m_remoteLimit = remoteLimit;
        m_voiceLimit = voiceLimit;
        m_voiceGap = voiceGap;
    }

    private void remTabs() {
        m_frame.remove(m_tabs);
    }

    /**
     * Resets the counters and chooses local or remote storage and the matching cap; for example,
     * recording with remote unticked uses m_localLimit. A local open without a path asks for a
     * file, or with prompts off generates a unique ".lrec" name. Cancelling invalidates the
     * archive. The result is the archive's validity, with a beep when it is invalid.
     */
    private boolean openFile(boolean record, String path) {
        m_archive.close();
        m_size = 0;
        m_index = 0;
        boolean local = !record && m_checkbox[PLAYBACK_LOCAL].getState() || record && 
            !m_checkbox[RECORD_REMOTE].getState();
        m_maxSize = local ? m_localLimit : m_remoteLimit;
        open:
        {
            if(path == null && local) {
                // The default directory is fetched from ConnectionManager command 133 only once,
                // then kept in the archive.
                if(m_archive.lastDir == null) {
                    m_archive.lastDir = (String)ClassRegistry.doCommand("ConnectionManager", 
                        133, null);
                }
                if(record && !m_checkbox[RECORD_PROMPTS].getState()) {
                    path = FileUtilities.uniqueFilename(m_archive.lastDir, ".lrec");
                }else {
                    path = MessageArchive.promptForFile(m_frame, record ? Strings.RECORD : 
                        Strings.PLAY, record && 
                        m_checkbox[RECORD_OVERWRITE].getState() ? 1 : 0, 
                        m_archive.lastDir, new StringBuffer().append("*")
                        .append(".lrec").toString());
                }
                if(path == null) {
                    m_archive.invalidate();
                    break open;
                }
            }
            // Appending happens only after a successful open for recording with overwrite off.
            if(m_archive.open(path, !record, 
                m_checkbox[RECORD_OVERWRITE].getState(), local) && record && 
                !m_checkbox[RECORD_OVERWRITE].getState()) {
                prepForAppend();
            }
            if(m_archive.isValid() && (m_title != null || 
                m_archive.lastFile != null)) {
                m_frame.setTitle(new StringBuffer()
								 .append(record ?
										 Strings.RECORDING : 
										 m_export ?
										 Strings.EXPORTING :
										 Strings.PLAYING)
								 .append(" ").append(m_title != null ? 
                    m_title : local ? 
                    m_archive.lastFile : "").toString());
            }
        }
        if(!m_archive.isValid()) {
            m_tools.beep();
        }
        return m_archive.isValid();
    }

    public void setDescription(String description) {
        m_descriptionText.setText(description);
    }

    /**
     * Seeks only during playback. While recording, the scrollbar shows kilobytes written.
     */
    @Override
	public void adjustmentValueChanged(AdjustmentEvent event) {
        if(m_playing) {
            m_needSeek = true;
            m_event.set();
        }
    }

    @Override
	public void mouseClicked(MouseEvent event) {
    }

    /**
     * Pressing the scrollbar pauses playback. Holding Ctrl sets scroll lock, which keeps the loop
     * reading entries without delay during the drag.
     */
    @Override
	public void mousePressed(MouseEvent event) {
        if(m_playing) {
            m_scrollActive = true;
            m_scrollLock = event.isControlDown();
            pause();
        }
    }

    public MessageRecorder(Connection connection, String tempDir, boolean host, boolean showMenus, boolean allowRecording, boolean restricted, boolean prompts, boolean autoRecord, String owner) {
		this.m_host = host;
		m_tempDir = tempDir;
		m_autoRecord = autoRecord;
		m_owner = owner;
		// Menus and the Record button exist only when both menus and recording are allowed.
		m_fullGui = showMenus && allowRecording;
		boolean exportAllowed = !restricted;
		// Audio/video counts as available when restricted, or when AppletManager command 102 with
		// 10 returns true.
		boolean audioVideo = restricted || 
			ClassRegistry.doBooleanCommand("AppletManager", 
										   102, new Integer(10), 
										   true);
		int offset = 0;
		m_frame = new Frame(Strings.RECORD_PLAYBACK);
		FontUtilities.setIcon(m_frame,
							  new StringBuffer().append(m_tempDir)
							  .append("recordplayback.gif").toString());
		m_tools = m_frame.getToolkit();
		if(!this.m_host) {
			m_possibleListener[3] = true;
		}else {
			m_possibleListener[4] = true;
		}
		if(m_fullGui) {
			MenuBar bar = new MenuBar();
			Menu menu = new Menu(Strings.RECORDER_OPTIONS);
			m_menu[RECORD] = new MenuItem(Strings.RECORD);
			m_menu[PLAY] = new MenuItem(Strings.PLAYBACK);
			m_menu[EXPORT] = new MenuItem(Strings.EXPORT);
			m_menu[HIDE] = new MenuItem(Strings.HIDE);
			menu.add(m_menu[RECORD]);
			menu.add(m_menu[PLAY]);
			if(exportAllowed) {
				menu.addSeparator();
				menu.add(m_menu[EXPORT]);
			}
			menu.addSeparator();
			menu.add(m_menu[HIDE]);
			bar.add(menu);
			m_frame.setMenuBar(bar);
			for(int i = 0; i < MENUS; i++) {
				m_menu[i].addActionListener(this);
			}
			// Widgets move down 15 pixels to clear the menu bar. Without menus, the frame is 10
			// pixels shorter.
			offset = 15;
		}else {
			this.m_adjust = -10;
		}
		m_possibleListener[2] = true;
		m_possibleListener[1] = true;
		// Slot 10 can start whenever audio/video is available.
		m_possibleListener[10] = restricted ? true : audioVideo;
		m_archive = new MessageArchive(connection, tempDir, null);
		m_archive.currentTime = false;
		// Horizontal scrollbar with value 0, visible amount 1 and range 0–100. run() and write()
		// later reset the maximum.
		m_hScroll = new Scrollbar(0, 0, 1, 0, 100);
		m_descriptionText = new TextField(255);
		m_accessArea = new TextArea("", 5, 40, 3);
		m_accessArea.setEnabled(false);
		m_accessArea.setText(Strings.ACCESS_LIST_MSG);
		m_button[PLAY] = new ImageButton(3, 15, 10, Strings.PLAY);
		m_button[STOP] = new ImageButton(1, 15, 10, Strings.STOP);
		m_button[PAUSE] = new ImageButton(2, 15, 10, Strings.PAUSE);
		m_button[RECORD] = new ImageButton(4, 10, 10, Strings.RECORD);
		m_label[INDEX] = new Label("#0", 1);
		m_label[TIME] = new Label("00:00", 1);
		m_label[TOTAL] = new Label("00:00", 1);
		m_label[RECORD_PENDING] = new Label(Strings.RECORD_PENDING, 1);
		m_label[RECORD_PENDING].setForeground(Color.red);
		m_label[RECORD_PENDING + 1] = new Label(Strings.RECORD_PENDING, 1);
		m_label[RECORD_PENDING + 1].setForeground(Color.red);
		m_label[RECORD_START] = new Label(Strings.RECORD_START, 1);
		m_label[RECORD_START].setForeground(Color.red);
		m_label[RECORD_START + 1] = new Label(Strings.RECORD_START, 1);
		m_label[RECORD_START + 1].setForeground(Color.red);
		for(int i = 0; i < GROUPS; i++) {
			m_group[i] = new CheckboxGroup();
		}
		
		m_controlCheck[4] = new Checkbox(Strings.VIEW_PORT, true);
		m_checkbox[RECORD_SNAPSHOT] = new Checkbox(Strings.RECORD_SNAPSHOT, false);
		m_checkbox[RECORD_SAMPLE] = new Checkbox(Strings.RECORD_SAMPLE, true);
		String audioLabel = Strings.AUDIO;
		// Control 10's checkbox exists only with audio/video. Auto recording then ticks control 10
		// instead of control 2.
		if(!audioVideo) {
			m_controlCheck[2] = new Checkbox(audioLabel, true);
		}else {
			m_controlCheck[2] = new Checkbox(audioLabel, !m_autoRecord);
			m_controlCheck[10] = 
				new Checkbox(Strings.AUDIO_VIDEO, m_autoRecord);
			m_checkbox[RECORD_NEITHER] = new Checkbox(Strings.NEITHER, false);
		}
		m_controlCheck[1] = new Checkbox(Strings.CHAT, !restricted);
		m_controlCheck[1].setEnabled(!restricted);
		m_checkbox[RECORD_OFFLINE] = new Checkbox(Strings.RECORD_OFFLINE, false);
		m_checkbox[RECORD_OFFLINE].setEnabled(!restricted);
		// Not placed in any panel. It only stores the local-playback flag for openFile.
		m_checkbox[PLAYBACK_LOCAL] = new Checkbox("hidden", true);
		m_checkbox[RECORD_REMOTE] = new Checkbox(Strings.RECORD_REMOTE, m_autoRecord);
		m_checkbox[RECORD_REMOTE].setEnabled(!restricted);
		m_checkbox[RECORD_OVERWRITE] = new Checkbox(Strings.OVERWRITE, 
													m_group[STORAGE_GROUP], true);
		m_checkbox[RECORD_OVERWRITE].setEnabled(!m_checkbox[RECORD_REMOTE].getState());
		m_checkbox[RECORD_APPEND] = new Checkbox(Strings.APPEND, 
												 m_group[STORAGE_GROUP], false);
		m_checkbox[RECORD_APPEND].setEnabled(!m_checkbox[RECORD_REMOTE].getState());
		m_checkbox[RECORD_PROMPTS] = new Checkbox(Strings.RECORD_PROMPTS, prompts);
		m_checkbox[PLAYBACK_PREVIEW] = new Checkbox(Strings.PLAYBACK_PREVIEW, 
													m_group[PLAY_GROUP], true);
		m_checkbox[PLAYBACK_BROADCAST] = new Checkbox(Strings.PLAYBACK_BROADCAST, 
													  m_group[PLAY_GROUP], false);
		m_checkbox[PLAYBACK_BROADCAST].setEnabled(!restricted);
		m_checkbox[PLAYBACK_INTERACTIVE] = new Checkbox(Strings.PLAYBACK_INTERACTIVE, 
														m_group[PLAY_GROUP], false);
		m_checkbox[PLAYBACK_INTERACTIVE].setEnabled(!restricted);
		m_checkbox[PLAYBACK_LOOP] = new Checkbox(Strings.PLAYBACK_LOOP, false);
		m_checkbox[PLAYBACK_VIEWPORT] = new Checkbox(Strings.PLAYBACK_VIEWPORT, true);
		m_checkbox[PLAYBACK_SCALE] = new Checkbox(Strings.SCALE_FAST, false);
		m_checkbox[PLAYBACK_SMOOTH] = new Checkbox(Strings.SCALE_SMOOTH, false);
		m_checkbox[RECORD_PREVIEW] = new Checkbox(Strings.RECORD_PREVIEW, false);
		m_checkbox[RECORD_ACCESS] = new Checkbox(Strings.LIMIT_ACCESS, m_autoRecord);
		m_button[CLEAR] = new Button(Strings.CLEAR);
		m_checkbox[DISPLAY_PACKETS] = new Checkbox(Strings.PACKET_DISPLAY, false);
		m_packetArea = new TextArea(10, 40);
		m_packetArea.setFont(new Font("Monospaced", 0, 12));
		for(int i = 0; i < BUTTONS; i++) {
			m_button[i].addActionListener(this);
			m_frame.add(m_button[i]);
		}
		
		// Only the index, time and total labels go straight on the frame. The pending labels and
		// option labels go into the cards.
		for(int i = 0; i <= TOTAL; i++) {
			m_frame.add(m_label[i]);
		}
		for(int i = 0; i < m_checkbox.length; i++) {
			if(m_checkbox[i] != null) {
				m_checkbox[i].addItemListener(this);
			}
		}
		for(int i = 0; i < m_controlCheck.length; i++) {
			if(m_controlCheck[i] != null) {
				m_controlCheck[i].addItemListener(this);
			}
		}
		m_hScroll.addAdjustmentListener(this);
		m_hScroll.addMouseListener(this);
		m_hScroll.setEnabled(false);
		m_frame.addWindowListener(this);
		m_label[TIME].setFont(new Font("Dialog", Font.BOLD, 20));
		m_frame.setBackground(Color.lightGray);
		setSize(PART_HEIGHT);
		m_frame.setVisible(false);
		m_frame.setResizable(false);
		// Null layout: every frame child is placed with absolute bounds below, offset under the
		// menu bar when present.
		m_frame.setLayout(null);
		m_frame.add(m_hScroll);
		m_hScroll.setBounds(10, offset + 30, 290, 15);
		m_button[PLAY].setBounds(10, offset + 55, 65, 25);
		m_button[STOP].setBounds(85, offset + 55, 65, 25);
		m_button[PAUSE].setBounds(160, offset + 55, 65, 25);
		m_button[RECORD].setBounds(235, offset + 55, 65, 25);
		m_label[INDEX].setBounds(10, offset + 80, 65, 30);
		m_label[TIME].setBounds(85, offset + 80, 140, 30);
		m_label[TOTAL].setBounds(235, offset + 80, 65, 30);
		m_label[RECORD_CONTROLS] = 
			new CustomLabel(Strings.CONTROLS, 8);
		m_label[RECORD_STORAGE] = 
			new CustomLabel(Strings.STORAGE, 8);
		m_label[RECORD_DISPLAY] = 
			new CustomLabel(Strings.DISPLAY, 8);
		m_label[PLAY_SCALED] = 
			new CustomLabel(new StringBuffer()
							.append(Strings.VIEWER_OPTIONS)
							.append(":").toString(), 8);
		GridBagConstraints constraints = new GridBagConstraints();
		// Standard GridBagConstraints values: anchor 18 is NORTHWEST and 10 is CENTER, fill 2 is
		// HORIZONTAL and 1 is BOTH, gridwidth 0 is REMAINDER (end of row) and -1 is RELATIVE.
		constraints.anchor = 18;
		constraints.fill = 2;
		constraints.weighty = 1.0D;
		constraints.weightx = 1.0D;
		m_recordOptions = new BorderPanel(Strings.RECORD_OPTIONS, 3, 5);
		constraints.gridheight = 1;
		constraints.gridwidth = -1;
		m_recordOptions.addComponent(m_label[RECORD_CONTROLS], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_OFFLINE], constraints);
		constraints.gridwidth = -1;
		m_recordOptions.addComponent(m_controlCheck[4], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_SNAPSHOT], constraints);
		if(audioVideo) {
			m_recordOptions.addComponent(m_controlCheck[10], constraints);
		}
		m_recordOptions.addComponent(m_controlCheck[2], constraints);
		m_recordOptions.addComponent(m_controlCheck[1], constraints);
		m_recordOptions.addComponent(new Label(""), constraints);
		constraints.gridwidth = -1;
		m_recordOptions.addComponent(m_label[RECORD_STORAGE], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_REMOTE], constraints);
		constraints.gridwidth = -1;
		m_recordOptions.addComponent(m_checkbox[RECORD_OVERWRITE], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_APPEND], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(new Label(""), constraints);
		constraints.gridheight = -1;
		constraints.gridwidth = -1;
		m_recordOptions.addComponent(m_label[RECORD_DISPLAY], constraints);
		constraints.gridwidth = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_PROMPTS], constraints);
		constraints.gridheight = 0;
		m_recordOptions.addComponent(m_checkbox[RECORD_PREVIEW], constraints);

		m_playbackOptions = new BorderPanel(Strings.PLAYBACK_OPTIONS, 3, 5);
		constraints.gridheight = 1;
		constraints.gridwidth = 0;
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_PREVIEW], constraints);
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_BROADCAST], constraints);
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_INTERACTIVE], constraints);
		m_playbackOptions.addComponent(new Label(""), constraints);
		constraints.gridwidth = -1;
		m_playbackOptions.addComponent(m_label[PLAY_SCALED], constraints);
		constraints.gridwidth = 0;
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_VIEWPORT], constraints);
		constraints.gridwidth = -1;
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_SCALE], constraints);
		constraints.gridwidth = 0;
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_SMOOTH], constraints);
		m_playbackOptions.addComponent(new Label(""), constraints);
		constraints.gridheight = -1;
		constraints.fill = 1;
		constraints.weighty = 1.0D;
		constraints.weightx = 1.0D;
		m_playbackOptions.addComponent(new Label(""), constraints);
		constraints.fill = 0;
		constraints.weighty = 0.0D;
		constraints.weightx = 0.0D;
		constraints.gridheight = 0;
		m_playbackOptions.addComponent(m_checkbox[PLAYBACK_LOOP], constraints);
		// Five cards share one area: the two option panels, a blank card and the local and remote
		// pending cards.
		m_layout = new CardLayout();
		m_tabs = new Panel(m_layout);
		m_tabs.add(m_recordOptions, RECORD_OPTIONS);
		m_tabs.add(m_playbackOptions, PLAYBACK_OPTIONS);
		m_tabs.add(new Label(""), BLANK);
		m_localPending = new Panel();
		m_localPending.add(m_label[RECORD_PENDING]);
		m_localPending.add(m_label[RECORD_START]);
		m_tabs.add(m_localPending, LOCAL_PENDING);
		m_remotePending = new Panel(new GridBagLayout());
		constraints.gridheight = 1;
		constraints.anchor = 10;
		constraints.gridwidth = 0;
		m_remotePending.add(m_label[RECORD_PENDING + 1], constraints);
		m_remotePending.add(m_label[RECORD_START + 1], constraints);
		constraints.anchor = 18;
		m_remotePending.add(new Label(Strings.DESCRIPTION), constraints);
		m_remotePending.add(m_descriptionText, constraints);
		m_remotePending.add(new Label(""), constraints);
		m_remotePending.add(m_checkbox[RECORD_ACCESS], constraints);
		constraints.gridheight = -1;
		m_remotePending.add(m_accessArea, constraints);
		constraints.gridheight = 0;
		constraints.fill = 1;
		constraints.weighty = 1.0D;
		constraints.weightx = 1.0D;
		m_remotePending.add(new Label(""), constraints);
		m_tabs.add(m_remotePending, REMOTE_PENDING);
		addTabs();
		updateGui();
		this.m_connection = connection;
	}

    @Override
	public void windowDeactivated(WindowEvent event) {
    }

    /**
     * With prompts off, record() is called a second time here, so the recording commits at once.
     * The thread then waits until the event returns ABORTED.
     */
    private void runRecord() {
        if(!m_checkbox[RECORD_PROMPTS].getState()) {
            record();
        }
        // The maximum is in kilobytes. For example, a cap of 5242880 bytes gives 5120, and no cap
        // starts at 10240.
        m_hScroll.setMaximum(m_maxSize > 0 ? m_maxSize / 1024 : 10240);
        while(m_event.doWait() != AbortableEvent.ABORTED) {
            ;
        }
    }

    /**
     * Hide is disabled while options are hidden. The menu item of the card currently shown is
     * disabled, and Export follows the given state.
     */
    private void enableMenus(boolean enabled) {
        if(m_fullGui) {
            m_menu[HIDE].setEnabled(m_hideOptions ? false : enabled);
            String options = !m_hideOptions && m_lastOptions != null ? 
                m_lastOptions : "NONE";
            m_menu[PLAY].setEnabled(options.equals(PLAYBACK_OPTIONS) ? false : 
                enabled);
            m_menu[RECORD].setEnabled(options.equals(RECORD_OPTIONS) ? false : 
                enabled);
            m_menu[EXPORT].setEnabled(enabled);
        }
    }

    private void playback(boolean playing, int control) {
        recordPlayback(false, playing, true, playing, control);
    }

    private void updateGui() {
        updateGui(false);
    }

    /**
     * Busy disables everything but Stop. Pause works during playback or an unpaused recording.
     * Play needs no active recording. Record needs the full GUI and no playback, and while
     * recording it works only for snapshot sampling.
     */
    private void updateGui(boolean busy) {
        m_hScroll.setEnabled(!busy && (m_recording || m_playing));
        m_button[STOP].setEnabled(busy || m_recordingActive || m_playing);
        m_button[PAUSE].setEnabled(busy ? false : m_paused ? false : 
            m_playing ? true : m_recording);
        m_button[PLAY].setEnabled(busy ? false : m_recordingActive ? false : 
            m_paused ? true : !m_playing);
        m_button[RECORD].setEnabled(busy ? false : !m_fullGui ? false : 
            m_playing ? false : m_paused ? true : 
            m_recording ? m_checkbox[RECORD_SNAPSHOT].getState() && 
            m_controlCheck[4].getState() : 
            m_recordingActive ? true : !m_recording);
    }

    @Override
	public boolean recorderIsRecording() {
        return m_recording;
    }

    private void pauseControls(boolean paused) {
        pauseControls(paused, false);
    }

    /**
     * The flag is set before the listeners are told, so a listener that calls back sees the new
     * state.
     */
    private void pauseControls(boolean paused, boolean internal) {
        m_paused = paused;
        for(int i = 0; i < m_listener.length; i++) {
            if(m_listener[i] != null) {
                m_listener[i].archivePause(paused, internal);
            }
        }
    }

    /**
     * During recording, the scrollbar shows kilobytes through setTotal, so only the label changes.
     */
    private void setIndex(int index) {
        if(!m_recording) {
            m_hScroll.setValue(index);
        }
        m_label[INDEX].setText(new StringBuffer().append("#")
							   .append(index).toString());
    }

    /**
     * Disposes a separate viewer frame, or removes the embedded panel, then shuts the panel down
     * and drops the stream so write() stops feeding it.
     */
    private void remViewer() {
        if(m_viewerPanel != null) {
            if(m_viewer == null) {
                m_frame.remove(m_viewerPanel);
            }else {
                m_viewer.dispose();
                m_viewer = null;
            }
            m_viewerPanel.shutdown();
            m_viewerPanel = null;
            m_is = null;
        }
    }

    /**
     * Any card needs the full height.
     */
    private void show(String card) {
        setSize(FULL_HEIGHT);
        m_layout.show(m_tabs, card);
    }

    protected void finalize() throws Throwable {
    }

    private void recordPlayback(boolean active) {
        recordPlayback(true, active, true, active, 0);
    }

    /**
     * Only one flag is updated, recording when both are requested. The listener range works as in
     * startControls. On stop, the second argument is true only for controls this recorder started;
     * in playback it also requires needViewportSample to be false.
     */
    private void recordPlayback(boolean setRecording, boolean recording, boolean setPlaying, 
        boolean playing, int control) {
        if(setRecording) {
            m_recording = recording;
        }else if(setPlaying) {
            m_playing = playing;
        }
        int end = control == 0 ? m_listener.length : control + 
            1;
        for(int i = control; i < end; i++) {
            if(m_listener[i] != null) {
                if(setPlaying) {
                    m_listener[i].archivePlayback(playing, playing ? false 
                        : m_controlStarted[i] ? false : !needViewportSample(i));
                }else if(setRecording) {
                    m_listener[i].archiveRecord(recording, 
                        recording ? false : !m_controlStarted[i]);
                }
            }
        }
    }

    /**
     * With auto recording, visibility instead starts a "record" thread or a "stop" thread, and the
     * frame is not shown here. Otherwise, showing checks the real height. For example, with
     * m_adjust 0 and a reported height of 110, m_adjust becomes 20 and the frame is set to 150.
     */
    public void show(boolean visible) {
        if(m_autoRecord) {
            if(!visible) {
                if(m_thread != null) {
                    new Thread(this, "stop").start();
                }
            }else if(m_thread == null) {
                pause(true);
                m_thread = new Thread(this, "record");
                m_thread.start();
            }
        }else if(!visible) {
            m_frame.setVisible(false);
        }else {
            enableMenus(true);
            m_frame.show();
            Dimension size = m_frame.getSize();
            if(size.height < PART_HEIGHT + m_adjust) {
                m_adjust += PART_HEIGHT - size.height;
                setSize(PART_HEIGHT);
            }
        }
    }

    @Override
	public void processBufferUpdate(Dimension dimension, int depth, 
        Rectangle area, long time) {
    }

    /**
     * Example: 20480 bytes gives 20, shown as "20k" and used as the scrollbar value.
     */
    private void setTotal(int size) {
        int kilobytes = size / 1024;
        m_hScroll.setValue(kilobytes);
        m_label[TOTAL].setText(new StringBuffer()
							   .append(kilobytes).append("k").toString());
    }

    /**
     * Controls start only while broadcasting, except control 3 during a broadcasting playback.
     */
    @Override
	public boolean recorderShouldStart(int control) {
        if(control == 3 && m_playing && isBroadcasting()) {
            return false;
        }
        return isBroadcasting();
    }
}

/*
 * Lets the user browse a FileSystem in two stacked lists: the upper one shows the drives and the
 * components of the current folder's path, and the lower one shows that folder's subfolders and
 * files. A context menu on the lower list offers properties, delete, rename, cut, copy, paste, new
 * folder, refresh and sort order. List activations, drive selections and menu picks go through
 * runThread, which stores an option code and an argument in fields and starts a single worker
 * thread; run dispatches on those fields, and a request made while m_thread is set is refused. The
 * clipboard is an Object[3] of source file system, cut flag and paths, shared with the parent
 * applet through getClipBoard, setClipBoard and clipBoardChanged, so a paste can copy between
 * local and remote file systems. Dragging the border between the lists resizes them, other mouse
 * events are forwarded to the parent, and an AbortableEvent lets callers wait for worker results.
 */
package dorlatro;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.InputStream;
import java.io.OutputStream;

import dorlatro.awt.CustomList;
import dorlatro.awt.IndexedCheckboxMenuItem;
import dorlatro.awt.IndexedMenuItem;
import dorlatro.awt.ListItem;
import dorlatro.awt.PromptDialog;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Utilities;

/**
 * The panel registers itself as the item listener on the drive list, the action listener on the
 * file list, and the mouse and motion listener on itself, so every event below arrives through
 * this object.
 */
public class FileChooser extends Panel implements ActionListener, ItemListener, MouseListener, MouseMotionListener, Runnable {
    /**
     * Set only when a parent is passed to the constructor; it is used for message listeners,
     * clipboard notifications and refreshing another chooser after a cut across file systems.
     */
    private DocMgrApplet m_parent;
    /**
     * Non-null while a worker runs. runThread tests it and run clears it as its last step;
     * actionPerformed also tests it before opening a folder on the event thread.
     */
    private Thread m_thread = null;
    private FileSystem m_fs;
    private CustomList m_drives;
    private CustomList m_files;
    /**
     * Canonical path of the displayed folder, taken from getDirectory's result[0]; it is the
     * target folder for paste, rename and new folder.
     */
    private String m_current;
    /**
     * Reset before work whose completion a caller waits for, and set at the end of run and by
     * refresh when it is given a specific folder; waiters give up after their timeout.
     */
    private AbortableEvent m_event = new AbortableEvent();
    /**
     * Indexes into m_image, m_imagePath and m_imageName; IMAGE_TOTAL is the count and must equal
     * m_imageName's 17 entries.
     */
    private static final int
        IMAGE_DRIVE        = 0,
        IMAGE_FOLDER       = 1,
        IMAGE_OPEN_FOLDER  = 2,
        IMAGE_PREVIOUS     = 3,
        IMAGE_YIELD        = 4,
        IMAGE_EXCLAMATION  = 5,
        IMAGE_INDEX        = 6,
        IMAGE_FILE         = 7,
        IMAGE_TEXT_FILE    = 8,
        IMAGE_SOUND_FILE   = 9,
        IMAGE_MOVIE_FILE   = 10,
        IMAGE_IMAGE_FILE   = 11,
        IMAGE_ZIP_FILE     = 12,
        IMAGE_EXEC_FILE    = 13,
        IMAGE_RECORD_FILE  = 14,
        IMAGE_POLL_FILE    = 15,
        IMAGE_VIDEO_FILE   = 16, 
        IMAGE_TOTAL        = 17;
    /**
     * Filled lazily on the first worker run, so getImage(path, true) yields null entries until a
     * worker has run once.
     */
    private Image[] m_image = new Image[IMAGE_TOTAL];
    /**
     * Each entry is the constructor's path argument followed by the matching m_imageName entry.
     */
    private String[] m_imagePath = new String[IMAGE_TOTAL];
    private static final String[] m_imageName = {
        "drive.gif",
        "folder.gif",
        "openfolder.gif",
        "dotdot.gif",
        "yield.gif",
        "exclamation.gif",
        "index.gif",
        "binaryfile.gif",
        "textfile.gif",
        "soundfile.gif",
        "moviefile.gif",
        "imagefile.gif",
        "zipfile.gif",
        "execfile.gif",
        "recordplayback.gif",
        "chatapplet.gif",
        "videoapplet.gif"
    };
    private static final String[] m_extensions = {  // order follows m_extImages
        "exe",
        "dll",
        "bat",
        "com",
        "txt",
        "doc",
        "zip",
        "cab",
        "jar",
        "jpg",
        "gif",
        "bmp",
        "ico",
        "tiff",
        "avi",
        "mpg",
        "wav",
        "au",
        "lrec",
        "poll"
    };
    /**
     * Parallel to m_extensions: entry k is the icon index for extension k, so both arrays must
     * keep the same length (20) and order. For example "bat" is entry 2 and maps to
     * IMAGE_EXEC_FILE.
     */
    private static final int[] m_extImages = {
        IMAGE_EXEC_FILE,
        IMAGE_EXEC_FILE,
        IMAGE_EXEC_FILE,
        IMAGE_EXEC_FILE,
        IMAGE_TEXT_FILE,
        IMAGE_TEXT_FILE,
        IMAGE_ZIP_FILE,
        IMAGE_ZIP_FILE,
        IMAGE_ZIP_FILE,
        IMAGE_IMAGE_FILE,
        IMAGE_IMAGE_FILE,
        IMAGE_IMAGE_FILE,
        IMAGE_IMAGE_FILE,
        IMAGE_IMAGE_FILE,
        IMAGE_VIDEO_FILE,
        IMAGE_MOVIE_FILE,
        IMAGE_VIDEO_FILE,
        IMAGE_VIDEO_FILE,
        IMAGE_RECORD_FILE,
        IMAGE_POLL_FILE
    };
    /**
     * Values 0 to 9 are both positions in m_fileMenu and option codes for run, with MENU_ITEMS
     * sizing that array; UNC is an option code for the drive-list menu only and lies outside the
     * array range. run also accepts -1, meaning show a folder.
     */
    private static final int 
        SORT_BY_NAME = 0,
        SORT_BY_TYPE = 1,
        PROPERTIES   = 2,
        DELETE       = 3,
        RENAME       = 4,
        CUT          = 5,
        COPY         = 6,
        PASTE        = 7,
        NEW_FOLDER   = 8,
        REFRESH      = 9,
        MENU_ITEMS   = 10,
        UNC          = 100;
    private MenuItem[] m_fileMenu = new MenuItem[MENU_ITEMS];
    /**
     * Holds the single drive-list menu entry, created only for a LocalFileSystem.
     */
    private MenuItem[] m_driveMenu = new MenuItem[1];
    private MouseMotionListener m_motionListener;  
    private MouseListener m_mouseListener;  
    /**
     * Null when there is nothing to paste; paste clears it after a cut or after any
     * remote-to-remote paste.
     */
    private Object[] m_clipBoard;  // fs, cut, filenames[]
    /**
     * m_runOption and m_runObject carry one request into run; they are written inside the
     * synchronized runThread before the thread starts.
     */
    private Object m_runObject;
    /**
     * m_start is the y position of the last drag event, with 0 meaning no drag is under way. A
     * m_maxFileSize of 0 turns off the size limit on local-to-remote pastes.
     */
    private int m_runOption, m_start, m_maxFileSize;
    /**
     * m_cursor holds the cursor saved when the pointer entered near the list border; while it is
     * non-null, drags resize the lists instead of being forwarded.
     */
    private Cursor m_resizeCursor, m_cursor;

    public void addMessageListener(MessageListener listener) {
        m_parent.addMessageListener(listener);
    }
    
    /**
     * Shows the first drive the file system reports, in the background; nothing happens when
     * getDrives returns null or a worker is busy.
     */
    public void getDrives() {
        String[] drives = m_fs.getDrives();
        if (drives != null) runThread(-1, drives[0]);
    }
    
    /**
     * The parent, when given, must be a DocMgrApplet that also implements MouseListener and
     * MouseMotionListener, since all three casts are applied to it. Images are not loaded here;
     * only their paths are built.
     */
    public FileChooser(
        FileSystem fs,
        Object parent,
        String title,
        String path,
        int maxFileSize)
    {
        m_fs = fs;
        m_maxFileSize = maxFileSize;
        setBackground(Color.lightGray);
        setLayout(new GridBagLayout());
        // Sort by name starts checked and sort by type unchecked; itemStateChanged keeps exactly
        // one of them checked.
        m_fileMenu[SORT_BY_NAME] = new IndexedCheckboxMenuItem(Strings.SORT_BY_NAME, true, SORT_BY_NAME);
        m_fileMenu[SORT_BY_TYPE] = new IndexedCheckboxMenuItem(Strings.SORT_BY_TYPE, false, SORT_BY_TYPE);
        m_fileMenu[PROPERTIES]   = new IndexedMenuItem(Strings.PROPERTIES, PROPERTIES, true);
        m_fileMenu[DELETE]       = new IndexedMenuItem(Strings.DELETE, DELETE, true);
        m_fileMenu[RENAME]       = new IndexedMenuItem(Strings.RENAME, RENAME, true);
        m_fileMenu[CUT]          = new IndexedMenuItem(Strings.CUT, CUT, true);
        m_fileMenu[COPY]         = new IndexedMenuItem(Strings.COPY, COPY, true);
        m_fileMenu[PASTE]        = new IndexedMenuItem(Strings.PASTE, PASTE, false);
        m_fileMenu[NEW_FOLDER]   = new IndexedMenuItem(Strings.FOLDER, NEW_FOLDER, false);
        m_fileMenu[REFRESH]      = new IndexedMenuItem(Strings.REFRESH, REFRESH, false);
        Menu arrangeMenu = new Menu(Strings.ARRANGE);
        arrangeMenu.add(m_fileMenu[SORT_BY_NAME]);
        arrangeMenu.add(m_fileMenu[SORT_BY_TYPE]);
        Menu newMenu = new Menu(Strings.NEW);
        newMenu.add(m_fileMenu[NEW_FOLDER]);
        // The context menu order: null entries become separators, and the Arrange and New submenus
        // close the list.
        int i = 0;
        MenuItem[] items = new MenuItem[12]; 
        items[i++] = m_fileMenu[PROPERTIES];
        items[i++] = null;  // separator
        items[i++] = m_fileMenu[CUT];
        items[i++] = m_fileMenu[COPY];
        items[i++] = m_fileMenu[PASTE];
        items[i++] = null;  
        items[i++] = m_fileMenu[DELETE];
        items[i++] = m_fileMenu[RENAME];
        items[i++] = null;  
        items[i++] = m_fileMenu[REFRESH];
        items[i++] = arrangeMenu;
        items[i++] = newMenu;
        // Only the file list receives the context menu; the drive list gets its single UNC entry
        // below, and only for a local file system.
        m_drives = new CustomList(null, 2, 1, null, false);
        m_drives.setMinimumSize(new Dimension(32, 32));
        m_files = new CustomList(null, 20, 1, items, true);
        m_files.setMinimumSize(new Dimension(32, 32));
        m_resizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
        m_drives.addItemListener(this);
        m_files.addActionListener(this);
        if (m_fs instanceof LocalFileSystem) {
            m_driveMenu[0] = new IndexedMenuItem(Strings.UNC_MENU, UNC, true);
            m_drives.setMenu(m_driveMenu);
        }
        if (parent != null) {
            m_parent = (DocMgrApplet)parent;
            m_mouseListener = (MouseListener)parent;
            m_motionListener = (MouseMotionListener)parent;
        }
        addMouseListener(this);
        addMouseMotionListener(this);
        // The title label takes one row, the drive list takes the RELATIVE height with weighty
        // still 0, and the file list takes the REMAINDER with weighty 1, so the file list absorbs
        // any extra vertical space.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(1, 5, 1, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.gridheight = 1;
        constraints.insets.bottom = 1;
        add(new Label(title), constraints);
        constraints.insets.bottom = 8;
        constraints.gridheight = GridBagConstraints.RELATIVE;
        add(m_drives, constraints);
        constraints.weighty = 1;
        constraints.weightx = 1;
        constraints.gridheight = GridBagConstraints.REMAINDER;
        add(m_files, constraints);
        for (int j = 0; j < m_imageName.length; j++) {
            m_imagePath[j] = path + m_imageName[j];
        }
    }

    /**
     * A folder activated in the file list opens directly on the event thread, and only while no
     * worker runs. A file is dispatched by extension to a registered command with the path and a
     * local flag; other files are launched with Runtime.exec on a local file system and ignored on
     * a remote one. A menu pick starts a worker with the item's index and the current selection.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == m_files) {  // folder or file activated
            String path = event.getActionCommand();
            // Activating the entry for the folder already shown does nothing.
            if (path != null && !path.equals(m_current)) {
                if (m_fs.isDirectory(path)) {
                    if (m_thread == null) addDirectory(path, false);
                } else {
                    Object[] args = new Object[2];
                    args[0] = path;
                    // args[1] tells the command handler whether the path is on the local file
                    // system.
                    args[1] = new Boolean(m_fs instanceof LocalFileSystem);
                    String lpath = path.toLowerCase();
                    // The extension test is on the lowercased path, so ".LREC" and ".lrec" both
                    // reach the recorder command.
                    if (lpath.endsWith(".lrec")) {
                        ClassRegistry.doCommand("RecorderApplet", 101, args);
                    } else if (lpath.endsWith(".poll")) {
                        ClassRegistry.doCommand("PollingApplet", 100, args);
                    } else if (lpath.endsWith(".avi") || lpath.endsWith(".au") || lpath.endsWith(".wav")) {
                        ClassRegistry.doCommand("VideoApplet", 100, args);
                    } else {
                        if (m_fs instanceof LocalFileSystem) {
                            try {
                                // The path is quoted first so one with spaces stays a single
                                // command token; if that exec throws, the path is printed, the
                                // exception is handled, and exec is retried with the bare path.
                                Runtime.getRuntime().exec("\"" + path + "\"");
                            } catch (Exception e) {
                                System.out.println(path);
                            	Utilities.exceptionHandler(e);
                                try {
                                    Runtime.getRuntime().exec(path);
                                } catch (Exception ee) {
                                    System.out.println(path);
                                	Utilities.exceptionHandler(ee);
                                }
                            }
                        }
                    }
                }
            }
        } else if (source instanceof MenuItem) {   
            // The menu item's index becomes the worker option. The UNC entry also arrives here,
            // and its case ignores the selected files passed along.
            runThread(IndexedMenuItem.getIndex(source), getSelectedFiles());
        }
    }

    public void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        // Any entry of the drive list, including the folder entries of the current path, can be
        // selected to navigate there on the worker.
        if (source == m_drives) {  // selected new path but not changing previous paths
            String path = m_drives.getSelectedItem();
            if (!path.equals(m_current)) runThread(-1, path);
        } else if (source instanceof MenuItem) { 
            int index = IndexedMenuItem.getIndex(source);
            switch (index) {
                // Clicking an already checked item unchecks it, so a false state means it was the
                // active sort and it is simply checked again. A true state means it was just
                // chosen: the other item is unchecked, the sort order is set, and the current
                // folder is redisplayed on the event thread.
                case SORT_BY_NAME:
                    if (!((CheckboxMenuItem)m_fileMenu[SORT_BY_NAME]).getState()) {
                        ((CheckboxMenuItem)m_fileMenu[SORT_BY_NAME]).setState(true);
                    } else {
                        ((CheckboxMenuItem)m_fileMenu[SORT_BY_TYPE]).setState(false);
                        m_fs.sortByExtension(false);
                        refresh(null, false);
                    }
                    break;
                case SORT_BY_TYPE:
                    if (!((CheckboxMenuItem)m_fileMenu[SORT_BY_TYPE]).getState()) {
                        ((CheckboxMenuItem)m_fileMenu[SORT_BY_TYPE]).setState(true);
                    } else {
                        ((CheckboxMenuItem)m_fileMenu[SORT_BY_NAME]).setState(false);
                        m_fs.sortByExtension(true);
                        refresh(null, false);
                    }
                    break;
            }
        }
    }
    
    public void mousePressed(MouseEvent event) {}
    public void mouseClicked(MouseEvent event) {}
    public void mouseMoved(MouseEvent event) {}
    
    /**
     * Outside resize mode the drag is forwarded to the parent. In resize mode the first event only
     * records y; each later one moves the border by the change in y, clamped so the shrinking list
     * stays at least 3 pixels tall.
     */
    public void mouseDragged(MouseEvent event) {
        if (m_cursor == null && m_mouseListener != null) m_motionListener.mouseDragged(event);
        if (m_cursor != null)  {
            if (m_start == 0) {
                m_start = event.getY();
            } else {
                int position = event.getY();
                if (m_start != position) {
                    int delta;
                    Rectangle drivesBounds = m_drives.getBounds();
                    Rectangle filesBounds = m_files.getBounds();
                    // Example: with a 50-pixel drive list, dragging up from y=100 to y=60 gives
                    // delta 40, so the drive list shrinks to 10 and the file list moves up 40 and
                    // grows by 40. Dragging up 60 instead gives 50 - 60 < 3, so delta is cut to 47
                    // and the drive list stays 3 pixels tall.
                    if (m_start > position) {
                        delta = m_start - position;
                        if (drivesBounds.height - delta < 3) delta = drivesBounds.height - 3;
                    } else {
                        delta = position - m_start;
                        if (filesBounds.height - delta < 3)  delta = filesBounds.height - 3;
                    }
                    if (m_start > position) {
                        m_files.setBounds(filesBounds.x, filesBounds.y - delta, filesBounds.width,  filesBounds.height + delta);
                        m_drives.setBounds(drivesBounds.x, drivesBounds.y, drivesBounds.width,  drivesBounds.height - delta);
                    } else {
                        m_drives.setBounds(drivesBounds.x, drivesBounds.y, drivesBounds.width,  drivesBounds.height + delta);
                        m_files.setBounds(filesBounds.x, filesBounds.y + delta, filesBounds.width,  filesBounds.height - delta);
                    }
                    // Moving the baseline makes each later delta incremental rather than measured
                    // from the drag start.
                    m_start = position;
                    m_files.validate();
                    m_drives.validate();
                    m_files.setPreferredSize();
                    m_drives.setPreferredSize();
                }
            }
        }
    }
    
    /**
     * Synchronized so that testing m_thread and starting the thread are atomic between callers; a
     * request made while busy is dropped and false is returned.
     */
    private synchronized boolean runThread(int option, Object arg) {
        if (m_thread != null) return false;
        m_runOption = option;
        m_runObject = arg;
        m_thread = new Thread(this);
        m_thread.start();
        return true;
    }

    /** filenames set to null below in enumeration order signify successful operation */
    private String[] paste() {
        // Pastes each clipboard path into m_current. The progress dialog counts bytes, or one unit
        // per file for remote-to-remote copies, which skip length lookups. The returned destNames
        // is parallel to the clipboard, with nulls where a file was not pasted.
        String[] clipped = (String[])m_clipBoard[2];     // files to copy or move
        FileSystem fs = (FileSystem)m_clipBoard[0];      // source file system
        long[] sizes = new long[clipped.length];
        String[] filenames = new String[clipped.length];
        String[] copied = new String[clipped.length];    // successfully pasted filenames of source files 
        String[] destNames = new String[clipped.length];
        boolean remote2remote = (m_fs instanceof RemoteFileSystem) && (fs instanceof RemoteFileSystem);
        // The size limit applies only to local-to-remote pastes with a nonzero m_maxFileSize. With
        // a limit of 1000, a 1500-byte file is counted as a failure and not sent.
        boolean checkSize = m_maxFileSize == 0 ? false : !remote2remote && (m_fs instanceof RemoteFileSystem) && (fs instanceof LocalFileSystem);
        boolean checkDups = true;
        long bytes = 0;
        for (int i = 0; i < clipped.length; i++) {
            filenames[i] = clipped[i];
            if (remote2remote) {
                ++bytes;
            } else {
                sizes[i] = fs.length(filenames[i]);
                bytes += sizes[i];
            }
        }

        Frame frame = Utilities.getParentFrame(this);
        Rectangle rectangle = frame.getBounds();
        PromptDialog progress = new PromptDialog(
            frame, 
            Strings.COPYING_PROMPT + "'" + filenames[0] + "'",
            (int)bytes,
            m_imagePath[IMAGE_INDEX]);
        progress.show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));

        // The 0xc000 (49152) byte buffer is used only by the stream copy branch; remote-to-remote
        // copies go through copyTo.
        byte[] buffer = new byte[remote2remote ? 16 : 0xc000];    
        int failures = 0;
        // Every file that is skipped or fails still advances the progress bar by its size, so the
        // bar reaches its total.
        for (int i = 0; i < filenames.length; i++) {
            progress.update(Strings.COPYING_PROMPT + "'" + FileUtilities.parseFileName(filenames[i]) + "'");
            String destination = FileUtilities.concat(m_current, FileUtilities.parseFileName(filenames[i]));
            boolean ok = false;
            if (checkSize && sizes[i] > m_maxFileSize) {
                progress.update((int)sizes[i]);
                ++failures;
            } else {
                // Once the user answers yes-to-all, checkDups turns off and later duplicates are
                // overwritten without asking.
                if (checkDups && m_fs.exists(destination)) {   
                    String prompt = Strings.EXISTS_PROMPT1 + "'" + FileUtilities.parseFileName(filenames[i]) + "'\n";
                    prompt += Strings.EXISTS_PROMPT2 + m_fs.properties(destination, false);
                    prompt += Strings.EXISTS_PROMPT3 + fs.properties(filenames[i], false);
                    PromptDialog options = new PromptDialog(
                        frame,
                        prompt,
                        m_imagePath[IMAGE_YIELD],
                        PromptDialog.PROMPT_LOOP);
                    Integer reply = (Integer)options.show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                    // A CANCELED reply ends the paste, and the remaining files stay unpasted. A reply of
                    // 0 skips this file, and RESPONSE_YES_ALL answers yes for this and every later
                    // duplicate.
                    if (reply.intValue() == PromptDialog.CANCELED) {
                        break;
                    } else if (reply.intValue() == 0) {
                        progress.update((int)sizes[i]);
                        continue;
                    } else if (reply.intValue() == PromptDialog.RESPONSE_YES_ALL) {
                        checkDups = false;  // ignore all other duplicates
                    }  
                }
                // A remote-to-remote copy is a single copyTo call. On success the source moves
                // from filenames into copied and the target into destNames.
                if (remote2remote) {
                    ok = m_fs.copyTo(filenames[i], destination);
                    if (ok) {
                        copied[i] = filenames[i];
                        destNames[i] = destination;
                        filenames[i] = null;
                    } else {
                        ++failures;
                    }
                    progress.update(1);
                    if (progress.isCanceled()) break;
                } else {
                    boolean canceled = false;
                    // Pasting a file onto itself is skipped without a failure. It is also not
                    // recorded in copied, so a cut-paste into the same folder never deletes the
                    // source.
                    if (fs == m_fs && filenames[i].equals(destination)) {
                        progress.update((int)sizes[i]);
                        continue;
                    }
                    // A null stream from either side counts as a failure; the read stream is
                    // closed if the write stream could not be opened.
                    InputStream in = fs.openRead(filenames[i]);
                    if (in == null) {
                        progress.update((int)sizes[i]);
                        ++failures;
                    } else {
                        OutputStream out = m_fs.openWrite(destination);
                        if (out == null) {
                            progress.update((int)sizes[i]);
                            fs.closeRead(in);
                            ++failures;
                        } else {
                            int total = 0;
                            try {
                                while (true) {
                                    int n = in.read(buffer);
                                    if (n == -1) break;
                                    canceled = progress.isCanceled();
                                    if (canceled) break;
                                    out.write(buffer, 0, n);
                                    total += n;
                                    progress.update(n);
                                }
                            } catch (Exception e) {
                            	Utilities.exceptionHandler(e);
                            }
                            // A canceled file is neither copied nor counted as a failure; its
                            // streams are closed and the outer loop then stops.
                            if (canceled) {
                                progress.update(Strings.CANCELED);
                            } else if (total != sizes[i]) {
                                progress.update((int)sizes[i] - total);
                                ++failures;
                            } else {
                                copied[i] = filenames[i];
                                destNames[i] = destination;
                                filenames[i] = null;  // signifies copied / moved successfully
                            }
                            fs.closeRead(in);
                            m_fs.closeWrite(out);
                            if (canceled) break;
                        }
                    }
                }
            }
        }
        m_fs.isDirty();
        // For a cut, only sources in copied are deleted, and copied is null at every index not
        // pasted. When the source is another file system, the parent refreshes that other view.
        if ((Boolean)m_clipBoard[1]) {   // delete originals 
            String[] errants =  fs.delete(copied);
            if (errants != null) fileError(Strings.DELETE_ERROR, errants);
            if (fs != m_fs) m_parent.refresh(this);
        }
        // A plain local or cross-system copy keeps the clipboard so it can be pasted again; after
        // a cut or any remote-to-remote paste it is cleared and the parent is told.
        if (remote2remote || (Boolean)m_clipBoard[1]) {
            m_clipBoard = null;
            m_parent.clipBoardChanged(this);
        }
        progress.close();
        // fileError lists every entry of filenames still non-null, so files skipped at a duplicate
        // prompt, skipped as self-copies or left by a cancel are named along with real failures.
        if (failures > 0) {
            fileError(Strings.COPY_ERROR, filenames);
        }
        return destNames;
    }
    
    /**
     * getDirectory yields the canonical path, the path's components, the subfolder paths and the
     * file paths. When it returns null the file list stays empty and the drive list is left as it
     * was; both lists are flushed either way.
     */
    private void addDirectory(String directoryName, boolean showErrors) {
        m_files.removeAllElements();
        Object[] result = m_fs.getDirectory(directoryName, showErrors);
        if (result != null) {
            m_current = (String)result[0];
            String[] paths = (String[])result[1];
            m_drives.removeAllElements();
            String[] list = m_fs.getDrives();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ListItem item = new ListItem(list[i]);
                    item.images.addElement(m_image[IMAGE_DRIVE]);
                    m_drives.add(-1, item, false);
                    // For a drive whose name prefixes the requested folder, the path components
                    // from index 1 on are inserted right after that drive and the last one is
                    // selected. With three components, the drive gets two entries below it, a
                    // folder icon on the first, an open-folder icon on the second, and the second
                    // is selected.
                    if (paths.length < 2 && directoryName.startsWith(list[i])) {
                        m_drives.select(m_drives.getItemCount() - 1);
                    }
                    if (paths.length >= 2 && directoryName.startsWith(list[i])) {
                        for (int j = 1; j < paths.length; j++) {
                            item = new ListItem(paths[j]);  
                            item.images.addElement(j < paths.length - 1 ? m_image[IMAGE_FOLDER] : m_image[IMAGE_OPEN_FOLDER]);
                            m_drives.add(-1, item, false);
                        }
                        m_drives.select(m_drives.getItemCount() - 1);
                    }
                }
                String[] directories = (String[])result[2];
                for (int i = 0; i < directories.length; i++) {
                    ListItem item = null;
                    // ".." is recognised only as the first subfolder entry. Its lookup is the
                    // parent path, so activating it navigates up through actionPerformed; it
                    // cannot be selected, so menu actions never receive it.
                    boolean upDir = i == 0 && directories[i].equals("..");
                    if (!upDir) {
                        item = new ListItem(directories[i]);
                    } else {
                        item = new ListItem(m_fs.getPreviousDirectory(m_current));
                        item.selectable = false;
                        item.clickCount = 1;
                    }
                    // Only the last name component is displayed, while the lookup keeps the full
                    // path that getSelectedFiles returns.
                    item.display[0] = upDir ? ".." : FileUtilities.parseFileName(directories[i]);
                    item.images.addElement(upDir ? m_image[IMAGE_PREVIOUS] : m_image[IMAGE_FOLDER]);
                    m_files.add(-1, item, false);
                }
                String[] files = (String[])result[3];
                for (int i = 0; i < files.length; i++) {
                    ListItem item = new ListItem(files[i]);
                    item.display[0] = FileUtilities.parseFileName(files[i]);
                    item.images.addElement(getImage(files[i], true));
                    m_files.add(-1, item, false);
                }
            }
        }
        m_drives.flush();
        m_files.flush();
    }

    /**
     * Resize mode starts only on entry, since mouseMoved is empty: it starts when y is within 5
     * pixels of the file list's top or the drive list's bottom. It saves the current cursor, shows
     * the resize cursor and tells both lists they are resizing; other entries are forwarded.
     */
    public void mouseEntered(MouseEvent event) {
        Rectangle drivesBounds = m_drives.getBounds();
        Rectangle filesBounds = m_files.getBounds();
        if ((event.getY() <= filesBounds.y + 5 && event.getY() >= filesBounds.y - 5) ||
            (event.getY() <= drivesBounds.y + drivesBounds.height + 5 && event.getY() >= drivesBounds.y + drivesBounds.height - 5))
        {
            if (m_cursor == null)  {
                Component component = (Component)event.getSource();
                m_cursor = component.getCursor();
                component.setCursor(m_resizeCursor);
                resizing(true);
            }
        } else if (m_mouseListener != null) {
            m_mouseListener.mouseEntered(event);
        }
    }

    /**
     * Leaving during a drag keeps resize mode; leaving without a drag ends it and restores the
     * cursor.
     */
    public void mouseExited(MouseEvent event) {
        if (m_cursor == null)   {
            if (m_mouseListener != null) m_mouseListener.mouseExited(event);
        } else if (m_start == 0) {  // not being dragged, restore
            restoreCursor(event);
        }
    }
    
    public void resizing(boolean resizing) {
        m_drives.resizing(resizing);
        m_files.resizing(resizing);
    }
    
    private void restoreCursor(MouseEvent event) {
        if (m_cursor != null)  {
            Component component = (Component)event.getSource();
            component.setCursor(m_cursor);
            m_cursor = null;
            resizing(false);
        }
    }

    /**
     * A release on the file list updates the context menu. Items that need a selection follow
     * whether there is one, rename needs exactly one selected entry, and paste needs a clipboard.
     * A release elsewhere ends any drag, is forwarded and leaves resize mode.
     */
    public void mouseReleased(MouseEvent event) {
        if (event.getSource() == m_files) {
            boolean selection = m_files.haveSelection();
            for (int i = 0; i < m_fileMenu.length; i++) {
                if (IndexedMenuItem.needsSelection(m_fileMenu[i])) m_fileMenu[i].setEnabled(selection);
            }
            m_fileMenu[RENAME].setEnabled(m_files.getSelections().length == 1);
            m_fileMenu[PASTE].setEnabled(m_clipBoard != null);
        } else {
            m_start = 0;
            if (m_mouseListener != null) m_mouseListener.mouseReleased(event);
            restoreCursor(event);
        }
    }

    /**
     * The array itself is handed out, so the parent can pass the same clipboard to another chooser
     * through setClipBoard.
     */
    public Object[] getClipBoard() {
        return m_clipBoard;
    }

    /**
     * Setting the clipboard does not notify the parent; the paste menu item picks up the change on
     * the next release in the file list.
     */
    public void setClipBoard(Object[] clipBoard) {
        m_clipBoard = clipBoard;
    }

    /**
     * Starts a COPY of the selection and blocks the caller for up to 555 ms until run sets
     * m_event, so the clipboard is usually filled on return. If a worker is already busy, no copy
     * starts and the call simply waits out the timeout.
     */
    public void copyFiles() {
        m_event.reset();
        runThread(COPY, getSelectedFiles());
        m_event.msWait(555);
    }

    /**
     * Folders get the folder icon. Otherwise the text after the last dot of the lowercased path is
     * matched against m_extensions, and the first match wins. "notes.Doc" gives "doc" and
     * IMAGE_TEXT_FILE, while a path with no dot, or whose only dot lies in a folder name, gets the
     * generic file icon. The flag picks the loaded Image or its path String.
     */
    private Object getImage(String path, boolean getImage) {
        int image;
        if (m_fs.isDirectory(path)) {
            image = IMAGE_FOLDER;
        } else {
            image = IMAGE_FILE;
            int index = path.lastIndexOf('.');
            if (index != -1) {
                String extension = new String(path.toLowerCase()).substring(index + 1);
                for (int k = 0; k < m_extensions.length; k++) {
                    if (extension.equals(m_extensions[k])) {
                        image = m_extImages[k];
                        break;
                    }
                }
            }
        }
        return getImage ? m_image[image] : (Object)m_imagePath[image];
    }

    /**
     * The PASTE case ignores the selection passed here, because paste reads everything from
     * m_clipBoard.
     */
    public void pasteFiles() {
        runThread(PASTE, getSelectedFiles());
    }

    /**
     * With a null obtain the current folder is redisplayed. With a path, that folder is shown and
     * m_event is set, releasing any worker waiting after a remote paste. The boolean is passed on
     * as addDirectory's showErrors.
     */
    public void refresh(String obtain, boolean wait) {
        addDirectory(obtain != null ? obtain : m_current, wait);
        if (obtain != null) {
            m_event.set();
        }
    }

    /**
     * Every request starts by loading the icons once, requesting file access first in a browser
     * that requires it. Frame and rectangle are looked up only for options that may open dialogs,
     * which are placed a quarter of the frame's size in from its top-left. Exceptions are handled
     * and logged, and the refresh, reselection, m_event.set and m_thread reset after the try still
     * run.
     */
    public void run() {
        boolean refresh = false;
        String[] selections = null;
        try {
            if (m_image[IMAGE_DRIVE] == null) {
                if (PrivilegeManager.netscapeBrowser()) {
                    netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
                }
                for (int i = 0; i < IMAGE_TOTAL; i++) {
                    m_image[i] = m_drives.getScaledImage(m_imagePath[i]);
                }
            }
            Frame frame = null;
            Rectangle rectangle = null;   
            if (m_runOption != -1) {
                frame = Utilities.getParentFrame(this);
                rectangle = frame.getBounds();
            }
            switch (m_runOption) {
                case -1:  // show a new directory
                    addDirectory((String)m_runObject, false);
                    break;
                case PROPERTIES:
                    String[] files = (String[])m_runObject;
                    for (int i = 0; i < files.length; i++) {
                        String properties = m_fs.properties(files[i], true);
                        if (properties != null) {
                            new PromptDialog(
                                frame,
                                properties,
                                (String)getImage(files[i], false)).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                            // Each further properties dialog is shifted 5 pixels right and down so
                            // a run of them stays visible.
                            rectangle.x += 5;  // staggering for successions of dialogs
                            rectangle.y += 5;
                        }
                    }
                    break;
                case DELETE:
                    files = (String[])m_runObject;
                    // A single file is named in the prompt; several files get one generic prompt.
                    String prompt = files.length > 1 ? 
                        Strings.DELETE_PROMPT2 : Strings.DELETE_PROMPT1 + "'" + FileUtilities.parseFileName(files[0]) + "'?";
                    Integer result = (Integer)new PromptDialog(
                        frame,
                        prompt,
                        m_imagePath[IMAGE_YIELD],
                        PromptDialog.PROMPT_YES_NO).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                    // Only a reply of 1 deletes; any other reply leaves the files and skips the
                    // refresh.
                    if (result.intValue() == 1) {
                        refresh = true;
                        String[] errants = m_fs.delete(files);
                        if (errants != null) fileError(Strings.DELETE_ERROR, errants);
                    }
                    break;
                case RENAME:
                    files = (String[])m_runObject;
                    // The rename dialog is prefilled with the first selected file's name, and any
                    // further selected files are ignored. The new name is joined to m_current, and
                    // after the refresh the renamed entry is selected.
                    String filename = (String)new PromptDialog(
                        frame,
                        Strings.RENAME_PROMPT,
                        m_imagePath[IMAGE_INDEX],
                        FileUtilities.parseFileName(files[0]),
                        32,
                        true).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                    if (filename == null) break;  // cancelled
                    if (!m_fs.renameTo(files[0], FileUtilities.concat(m_current, filename))) {
                        fileError(Strings.RENAME_ERROR, files);
                    } else {
                        refresh = true;
                        selections = new String[1];
                        selections[0] = FileUtilities.concat(m_current, filename);
                    }
                    break;
                case CUT:
                case COPY:
                    // The clipboard holds the paths selected when the menu item was chosen, not
                    // the file list at paste time.
                    m_clipBoard = new Object[3];
                    m_clipBoard[1] = new Boolean(m_runOption == CUT);
                    m_clipBoard[2] = m_runObject;
                    m_clipBoard[0] = m_fs;
                    m_parent.clipBoardChanged(this);
                    break;
                case PASTE:
                    selections = paste();  // selections also destination filenames of copied files
                    refresh = true;
                    break;
                case NEW_FOLDER:
                    filename = (String)new PromptDialog(
                        frame,
                        Strings.FOLDER_PROMPT,
                        m_imagePath[IMAGE_OPEN_FOLDER],
                        "new folder",
                        32, 
                        true).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                    if (filename == null) break;  // cancelled
                    // Names starting with ".", "\" or "/" are rejected before mkdir is tried; a
                    // created folder is selected after the refresh.
                    if (filename.startsWith(".") ||      // not a dir with "."
                        filename.startsWith("\\") ||   
                        filename.startsWith("/") || 
                        !m_fs.mkdir(FileUtilities.concat(m_current, filename)))
                    {
                        fileError(Strings.NEW_FOLDER_ERROR, filename);
                    } else {
                        refresh = true;
                        selections = new String[1];
                        selections[0] = FileUtilities.concat(m_current, filename);
                    }
                    break;
                case REFRESH:   
                    refresh = true;
                    break;
                case UNC:
                    // addUnc returns the folder to show, or null on failure; the failure message
                    // shows the typed path unparsed.
                    String uncPath = (String)new PromptDialog(
                        frame,
                        Strings.UNC_PROMPT,
                        m_imagePath[IMAGE_OPEN_FOLDER],
                        "\\\\",
                        32,
                        false).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
                    if (uncPath == null) break;  // cancelled
                    filename = m_fs.addUnc(uncPath);
                    if (filename == null)  {
                        fileError(Strings.UNC_ERROR, uncPath, false);
                    } else {
                        addDirectory(filename, false);
                    }
                    break;
            }
        } catch (Exception e)  {
        	Utilities.exceptionHandler(e);
        }
        // Errors are shown for local file systems, explicit refreshes and remote pastes with
        // results. refresh(null, ...) never sets m_event itself, so after a remote paste the
        // worker waits until some other caller refreshes with a path, or until 5555 ms have
        // passed.
        if (refresh) {
            boolean pasteWait = m_fs instanceof RemoteFileSystem && m_runOption == PASTE && selections != null;
            if (pasteWait) m_event.reset();
            refresh(null, m_fs instanceof LocalFileSystem || m_runOption == REFRESH || pasteWait);
            if (pasteWait) m_event.msWait(5555);
        }
        // Selections are applied only after the list is rebuilt; null entries, which are files not
        // pasted, are skipped.
        if (selections != null) {
            m_files.selectAll(false);
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] != null) m_files.setSelection(-1, selections[i]);
            }
        }
        // m_thread is cleared last, so no new request can start until all list updates are done.
        m_event.set();
        m_thread = null;
    }
    
    /**
     * Selected indexes are mapped to each item's lookup, the full path, rather than the name
     * shown.
     */
    private String[] getSelectedFiles() {
        int[] selections = m_files.getSelections(); 
        String[] filenames = new String[selections.length];
        for (int i = 0; i < selections.length; i++) {
            filenames[i] = m_files.getItemAt(selections[i], null).lookup;  // get back original file string
        }
        return filenames;
    }

    public void fileError(String error, String file) {
        fileError(error, file, true); 
    }
    
    public void fileError(String error, String file, boolean parseName) {
        String[] array = new String[1];
        array[0] = file;
        fileError(error, array, parseName);
    }

    public void fileError(String error, String[] files) {
        fileError(error, files, true); 
    }
    
    /**
     * Appends each non-null, non-empty name to the message, quoted and comma-separated; with
     * parseName each path is first reduced by FileUtilities.parseFileName. With parseName false
     * and files "a.txt", null, "b.txt", the message gains 'a.txt', 'b.txt'. The OK dialog uses the
     * exclamation icon.
     */
    public void fileError(String error, String[] files, boolean parseName) {
        Frame frame = Utilities.getParentFrame(this);
        Rectangle rectangle = frame.getBounds();
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null && files[i].length() > 0) {
                error = error.concat((count++ == 0 ? "'" : ", '") + (parseName ? FileUtilities.parseFileName(files[i]) : files[i]) + "'");
            }
        }
        new PromptDialog(
            frame,
            error,
            m_imagePath[IMAGE_EXCLAMATION],
            PromptDialog.PROMPT_OK).show(new Point(rectangle.x + rectangle.width / 4, rectangle.y + rectangle.height / 4));
    }
    
    public boolean haveSelection() {
        return m_files.haveSelection();
    }
}

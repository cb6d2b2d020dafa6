package dorlatro;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;
import dorlatro.viewer.ViewportProtocol;

/**
 * The MessageArchive class captures Dorlatro connection messages to a file,
 * and supports retrieval of saved messages.
 */
public class 
MessageArchive
    implements MessageListener {

    ////////////////////////////////////////////////////////////////////////
    // Public Variables
    ////////////////////////////////////////////////////////////////////////

    // Public Constants
    public static final int TIME         = 0;
    /**
     * TIME, INDEX and MESSAGE are slots of the array returned by read and get. IO_SIZE and VERSION
     * are summary slots, and LENGTH shares slot 3 with IO_SIZE.
     */
    public static final int INDEX        = 1;
    public static final int MESSAGE      = 2;
    public static final int IO_SIZE      = 3;
    public static final int LENGTH       = 3;
    public static final int VERSION      = 4;
    public static final int SUMMARY_SIZE = 5;
    public static final int TIME_SIZE    = 8;

    // Defaults
    public boolean currentTime = true;

    // Session Data.
    public String lastFile;
    public String lastDir;

    ////////////////////////////////////////////////////////////////////////
    // Private Variables
    ////////////////////////////////////////////////////////////////////////

    // Path to temporary directory.
    private String		m_tempDir;

    // The connection whose messages we will be archiving.
    private Connection		m_connection;

    // File and random access file handle.
    private File		m_file = null;
    private RandomAccessFile	m_io;

    // Message counter.
    private int			m_index = 0;

    // Current file configuration
    private boolean		m_append;
    private boolean		m_readOnly;
    private boolean		m_local;
    private boolean		m_viewportInitialized;
    private boolean		m_videoInitialized;

    // Simple message statistics.
    private int			m_packets[];

    // Hashtable of seek pointers.
    private Hashtable		m_seekCache = new Hashtable();

    // Cached file summary.
    private Object		m_summaryCache[]; // frequently accessed

    // Timer variables.
    private long		m_startTime;
    private long		m_pausedStart;
    private long		m_pausedTime;
    private long		m_adjustTime;

    // Remote timer commands.
    private Integer		m_remotePause = new Integer(2);
    private Integer		m_remoteResume = new Integer(3);

    // Debug flag.
    private boolean		m_debug = false;

    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    /** 
     * Nothing to release.
     */
    protected void 
    finalize()
	throws Throwable {
    } // finalize

    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Synchronize the archive playback timer to a set point in time.
     */
    public void
    startTimer() {

	m_startTime = System.currentTimeMillis() + m_adjustTime;
    } // startTimer

    /**
     * Opens the specified archive. It is assumed that no write operations are
     * required.
     *
     * @param path	Path to archive. If this parameter is NULL then the 
     *			attached file will be closed.
     *
     * @return		True if the archive is valid.
     */
    public boolean 
    open(String path) {

	return open(path, false, false, true);
    } // open

    /**
     * Opens the specified archive.
     *
     * @param path	Path to archive. If this parameter is NULL then the 
     *			attached file will be closed.
     *
     * @param readOnly	If true subsequent write attempts will be ignored.
     *
     * @param truncate	Truncate the previous contents, if any.
     * 
     * @param local	Do NOT register as message listener
     *
     * @return		True if the archive is valid.
     */
    public synchronized boolean 
    open(String path, boolean readOnly, boolean truncate, boolean local) {
	
	try {

	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Close any previous archive.
	    close();
	    flush();

	    // Create the file handle.
	    m_local = local;
	    m_file = (local ? 
		      new File(path) :
		      new xFile(m_tempDir, path));

	    // Register as message listener?
	    if (!local && m_connection != null) {
		// If the listener cannot be added, the exception lands in the catch below, which
		// invalidates the archive.
		if (!m_connection.addMessageListener(this, 
						     13, 0, false)) {
		    throw new Exception("Message.FILE_IO Busy!");
		} // if
	    } // if

	    // Collect session data.
	    int index = (path == null) ? -1 : path.lastIndexOf(File.separatorChar);
	    if (index != -1) {
		index += 1;
		this.lastFile = path.substring(index);
		this.lastDir = path.substring(0, index);
	    } // if

	    // Configure the archive.
	    m_append = !truncate;
	    m_readOnly = readOnly;
	    m_summaryCache = null;

	    // Open the file.
	    openFile();

	    // Check for validity.
	    if ((readOnly || !truncate) && length() > 0 && getSummary() == null) {
		invalidate();
	    } // if
	}
	catch (Exception e) {   
	    Utilities.exceptionHandler(e);
	    invalidate();
	}

	// Return true if archive is valid.
	return isValid();
    } // open
    
    /**
     * Create an invalid MessageArchive object.
     */
    public void 
    invalidate() {

	// Close maps and invalidate file.
	close();
	m_file = null;
    } // invalidate

    /**
     * Returns the indexed message with its timestamp and index.
     *
     * @param index	Message to be retrieved.
     *
     * @return		Object array containing the timestamp, the index, and 
     *			the message.
     */
    public synchronized Object [] 
    read(int index) {
	
	Object[] byIndex = null;

	try {

	    // Is anything still open?
	    if (m_io != null) {

		// Need to scroll the file?
		if (index != m_index) {
		    seek(index);
		} // if

		// Grab next message.
		byIndex = get(true);
		
		// Debug parity.
		if (byIndex != null && index != (m_index - 1)) {
		    System.out.println(index + " != " + (m_index - 1));
		} // if
	    } // if
	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    byIndex = null;
	} // try

	return byIndex;
    } // read
	
    /**
     * Returns the contents of the currently open archive.
     *
     * @return			A byte array of the archive contents.
     *
     */
    public synchronized byte[]
    read() {
	
	byte[] b = null;

	try {

	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Is there anything to do?
	    if (length() < 16) {
		b = null;
		
	    } else {
		
		FileInputStream fin;
		
		fin = new FileInputStream(m_file.getPath());
		b = new byte[fin.available()];
		fin.read(b);
		fin.close();
	    }
	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    b = null;
	} // try

	return b;
    } // read

    /** 
     * Check whether viewport or video message really should be archived based
     * on whether the appropriate initialization message has been sent or not.
     *
     * @param msg		The message to check.
     *
     * @return			True if it should be archived, else false.
     */
    public boolean
    checkInitialization(Message msg) {
	
	boolean ok = true;
	
	// Switch on control.
	switch (msg.getControl()) {
	    // Until a viewport message of type 11 is seen, control 3 messages are dropped. After that,
	    // all of them pass.
	    case 3:
		if (m_viewportInitialized) {
		    break;
		} 

		if (ViewportProtocol.isMessageType(msg, 11)) {
		    m_viewportInitialized = true;
		} else {
		    ok = false;
		} 
		break;
		
	    case 10:
		if (m_videoInitialized) {
		    break;
		} 

		// Before a first-byte value of 6 is seen, only control 10 messages with first byte 1 are
		// dropped; other values pass.
		if (Messages.getSignedDataInteger(msg, 0, 1) == 6) {
		    m_videoInitialized = true;
		} else {
		    if (Messages.getSignedDataInteger(msg, 0, 1) == 1) {
			ok = false;
		    } 
		} 
		break;
	}
	if (!ok){
	    msg.dump("!record:", 32);
	}    
	return ok;
    } // checkInitialization

    /**
     * Write next message to archive. The current timestamp is archived with 
     * the message.
     * @param msg		Message to write.
     * @return			Number of bytes written. 0 if error.
     */
    public int
    write(Message msg) {

	return write(msg, null, false);
    } // write

    /**
     * Process received message. Called back by the Connection object,
     * should not be explicitly called.
     */
    public void
    messageReceived(Connection c, Object o) {

	Message msg = (Message)o;

	if (m_debug) { 
	    msg.dump("MesageArchive:messageReceived:", 32);
	}    

	if (m_local || m_io == null) {
	    Utilities.println("MesageArchive:messageReceived:" + m_local +
			      ":" + m_io);
	} else {

	    int index = 0, length = msg.bufferLength;
	
	    // Shortcut for synchronization messages.
	    if (msg.bufferLength == 8) {
		index = BufferConversion.bytesToInt(msg.buffer, 0, 8);
		length = 0;
	    } // if

	    // Write the message to file.
	    try {
		m_io.write(msg.buffer, index, length);
	    }
	    catch (Exception e) {
		Utilities.exceptionHandler(e);
		// A failed write invalidates the archive, which also removes this listener through
		// close().
		invalidate();
	    } // try
	    
	}
    } // messageReceived

    /**
     * Write next message to archive. The current timestamp is archived with
     * the message.
     *
     * @param msg		Message to write.
     * @param force		Always write, regardless of checkInitialization.
     *
     * @return			Number of bytes written. 0 if error, -1 if
     *				invalid initialization detected.
     */
    public int
    write(Message msg, boolean force) {

	return write(msg, null, force);
    } // write


    /**
     * Write next message to archive.
     *
     * @param msg		Message to write.
     * @param time		Timestamp to archive with message.
     * @param force		Always write, regardless of checkInitialization.
     *
     * @return			Number of bytes written. 0 if error, -1 if
     *				invalid initialization detected.
     */
    public synchronized int
    write(Message msg, Long time, boolean force) {

	int      written = 0;
	
	long     t;
	byte     tb[];
	boolean  recorded;

        try {	    
	    
	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if
	    if (m_io == null) {
	    } else if (!checkInitialization(msg)) {
		written = -1;
	    } else {
	    
		// Leave room for the timestamp.
		tb = new byte[TIME_SIZE]; 
		// Each record is an 8-byte timestamp followed by the message. A null time uses
		// timeStamp(); the header passes 0 explicitly.
		t = (time == null) ? timeStamp() : time.longValue();
		m_io.write(BufferConversion.longToBytes(t, tb, 0, TIME_SIZE));
		written += TIME_SIZE;
		
		// Always archive with route 0.
		if (msg.getRoute() != 0) {
		    msg.setRoute(0);
		} // if
		
		// Allow message to be written.
		recorded = msg.isRecorded();
		if (!recorded) {
		    msg.setFlags(msg.getFlags() + 128);
		}
		msg.write(m_io, force);
		if (!recorded) {
		    msg.setFlags(msg.getFlags() - 128);
		}
		
		// Update statistics.
		written += 16 + msg.bufferLength;
		// Controls must lie in 0..16 to fit the statistics array. A larger value throws after the
		// record is already in the file, and the method returns only the bytes counted so far.
		m_packets[msg.getControl()]++;
		m_index++;
		
		// Adjust timer to first packet.
		if (m_startTime == 0 && m_index > 1) {
		    startTimer();
		} // if
	    }

	}
	catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try

	return written;
    } // write

    /**
     * Returns the pathname of the archive.
     *
     * @return			The pathname of the archive.
     */
    public String 
    getPath() {
    
	if (m_file != null) {
	    return (m_file.getPath());
	} // if

	return null;
    } // getPath


    /**
     * Displays a file selection dialog.
     *
     * @param frame		Java frame used as parent.
     * @param title		Title of dialog.
     * @param mode		One of LOAD or SAVE.
     *
     * @return			Path to archive.
     */
    static public String
    promptForFile(Frame frame, String title, int mode) {

	return promptForFile(frame, title, mode, null, null, false);
    } // promptForFile


    /**
     * Displays a file selection dialog.
     *
     * @param frame		Java frame used as parent.
     * @param title		Title of dialog.
     * @param mode		One of LOAD or SAVE.
     * @param dir		Default directory.
     * @param file		Default file.
     *
     * @return			Path to archive.
     */
    static public String
    promptForFile(Frame frame, String title, int mode, String dir, String file) {

	return promptForFile(frame, title, mode, dir, file, false);
    } // promptForFile


    /**
     * Displays a file selection dialog.
     *
     * @param frame		Java frame used as parent.
     * @param title		Title of dialog.
     * @param mode		One of LOAD or SAVE.
     * @param dir		Default directory.
     * @param file		Default file.
     * @param insist		Insist that file be saved with correct extension.
     *
     * @return			Path to archive.
     */
    static public String
    promptForFile(Frame frame, String title,
		  int mode, String dir, String file, 
		  boolean insist) {

	String path = null, d, f; 
	FileDialog fd;
	Point p;
	Dimension dd;
	Dimension ds;

	try {
	    
	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Create file handler.
	    fd = new FileDialog(frame, title, mode);
	    fd.setDirectory((dir != null) ?
			    dir : ("" + File.separatorChar));
	    fd.setFile((file != null) ? file : "");
	    
	    // Fix location of dialog on screen.
	    p = frame.getLocation();
	    p.x += 20;
	    p.y += 20;
	    dd = new Dimension(426, 264);
	    ds = Toolkit.getDefaultToolkit().getScreenSize();
	    if (p.x + dd.width > ds.width) {
		p.x = ds.width - dd.width;
	    }
	    if (p.y + dd.height > ds.height) {
		p.y = ds.height - dd.height;
	    }
	    fd.setLocation(p);
	    
	    // Pop up file selection dialog.
	    fd.show();
	    
	    d = fd.getDirectory();
	    f = fd.getFile();
	    if (d != null && f != null) {
		path = new String(d + f);
	    } // if
	    
	    // User always want to save with type extention?
	    if (path != null && (insist || mode == FileDialog.SAVE) && file != null) {
		// An extension is added only for defaults like "*.lnk". Only the path is lowercased before
		// the comparison.
		if (file.startsWith("*")) {
		    f = file.substring(1);
		    if (!path.toLowerCase().endsWith(f)) {
			path += f;
		    } // if
		}
	    }

	} catch (Exception e) {
	    Utilities.exceptionHandler(e); 
	    path = null;
	} // try
	
	return path;
    } // promptForFile

    /**
     * Continue to update timer after a seek.
     */
    public void
    resumeTimer() {

	if (m_local) {
	    // This must follow pauseTimer, which is the only place m_pausedStart is set.
	    m_pausedTime += (System.currentTimeMillis() - m_pausedStart);
	} else {
	    ClassRegistry.doCommand("ConnectionManager",
				    135, m_remoteResume);
	}
    } // resumeTimer

    /**
     * Return current time for archiving messages, less any paused time.
     *
     * @return		The current time minus the paused time.
     */
    public long
    currentTimeMillis() {
	
	return System.currentTimeMillis() - m_pausedTime;
    } // currentTimeMillis

    /**
     * Resets the seek pointer cache.
     */
    public void 
    flush() {

	m_seekCache.clear();
    } // flush

    /**
     * Returns length of file in bytes.
     *
     * @return			File length in bytes, or 0 if none.
     */
    public long 
    length() {

	// This takes the larger of the on-disk and open-handle lengths, and returns 0 when neither
	// exists.
	long len0 = (m_file != null) ? m_file.length() : 0;
	long len1 = 0;

	try {
	    len1 = (m_io != null) ? m_io.length() : 0;
	}
	catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try

	return len1 > len0 ? len1 : len0;
    } // length

    /**
     * Create a working directory from the specified directory names.
     *
     * @param category		Category name.
     * @param session		Session name.
     * @param file		File name.
     *
     * @return			Path to working directory.
     */
    public static String 
    createWorkingDirectory(String category, String session, 
						       String file) {

	return createWorkingDirectory(category, session, file, false);
    } // createWorkingDirectory

    /**
     * Create a working directory from the specified directory names.
     *
     * @param category		Category name.
     * @param session		Session name.
     * @param file		File name.
     * @param exists		Don't create anything. All names should exist.
     *
     * @return			Path to working directory.
     */
    public static String 
    createWorkingDirectory(String category, String session, 
 			   String file, boolean exists) {

	String path = null;
	File pathFile;

	try {
	    
	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Create folders if they don't exist.
	    String dir = System.getProperty("user.dir");
	    String fs = System.getProperty("file.separator");
	    File dirsFile = new File(dir + fs + category + fs + session);
	    // With exists set, nothing is created and a missing path yields null.
	    if (!exists) {
		if (!dirsFile.exists()) {
		    dirsFile.mkdirs();
		} // if
	    } // if
		
	    // Create the temporary filename if requested.
	    if (file != null) {
		path = dirsFile.getPath() + fs + file;
	    } else {
		path = dirsFile.getPath();
	    } // if

	    // Not here?
	    if (exists) {
		pathFile = new File(path);
		if (!pathFile.exists()) {
		    path = null;
		} // if
	    } // if

	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    path = null;
	} // try

	return path;
    } // createWorkingDirectory

    /**
     * Returns standard archive parameters.
     *
     * @return			An array containing at index TIME the time,
     *				at INDEX the archive summary array, at
     *				IO_SIZE the file length and at VERSION
     *				the version string.
     */
    public synchronized Object [] 
    getSummary() {

	Object summary[] = null, archiveSummary[];
	Object[] byIndex = null;

	try {

	    // Active?
	    if (m_io != null) {

		// Reuse previous summary data if it exists.
		if (m_summaryCache != null) {
		    summary = m_summaryCache;
		    
		// Else retrieve from the open file.
		} else {
		    // Goto the first record and unmarshall the summary.
		    seek(0);
		    byIndex = get(true);
		    if (byIndex != null) {

			// Create new summary array.
			summary = new Object[SUMMARY_SIZE];
			summary[TIME] = byIndex[TIME];

			// Add file length.
			summary[IO_SIZE] = new Long(length());
		    
			// Unmarshall from string array to summary array.
			archiveSummary = unmarshallSummary((Message)byIndex[MESSAGE]);
			// The INDEX slot holds an int array of {count, time}, not an Integer.
			summary[INDEX] = archiveSummary[0]; //  Number of packets.
			summary[VERSION] = archiveSummary[1]; // Version String.

			// Create cache.
			m_summaryCache = summary;
		    } // if
		} // if
	    } // if
	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    summary = null;
	} // try

	return summary;
    } // getSummary


    /**
     * Open the existing archive or create a new one.
     */
    private void 
    openFile() 
	throws IOException {

	// Netscape only?
	if (PrivilegeManager.netscapeBrowser()) {
	    netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	} // if

	// Close any active files.
	if (m_io != null) {
	    close();
	}

	// Truncation requested.
	if (!m_readOnly && !m_append) {
	    m_file.delete();
	}

	// Open the file.
	m_io = (m_local ? 
		new RandomAccessFile(m_file, (m_readOnly ? "r" : "rw")) :
		new xRandomAccessFile(m_tempDir, m_file, (m_readOnly ? "r" : "rw")));
	m_io.seek(0);

	// Initialize indices.
	m_index = 0;

	// Initialize initialization checks.
	m_viewportInitialized = false;

	// Clear statistics.
	m_packets = new int[17];

	// Clear the timer.
	m_adjustTime = m_pausedTime = m_startTime = 0;

	// Write file header if not a readonly file.
	if (!m_readOnly) {
	    // A new or emptied writable file always gets a summary record first, with counts 0 and
	    // timestamp 0. getSummary and the validity check in open rely on that first record.
	    if (length() == 0) {

		// Okay, first file summary. Force the timestamp to zero.
		write(marshallSummary(0, 0, 
				      "Dorlatro", null), 
		      new Long(0), false);

	    } else if (m_append) {

		// Adjust timer to match following packet.
		int archiveSummary[] = (int[])getSummary()[INDEX];
		// The negated archived end time makes startTimer continue from where the archive stopped.
		// For example, an end time of 5000 gives m_adjustTime -5000, so elapsed time starts at
		// about 5000 ms.
		m_adjustTime = -archiveSummary[1];
		// m_index resumes at the stored count, which already includes the header record, and
		// writes continue at end of file.
		m_index = archiveSummary[0];
		m_io.seek(length());
	    } // if
	} // if
    } // openFile

    /**
     * Return current time for MessageArchive based on the state of
     * currentTime flag.
     * @return 			current time or elapsed time in milliseconds,
     *				according to the value of currentTime flag.
     */
    public long
    timeStamp() {

	if(currentTime) {
	    return(currentTimeMillis());
	} 
	else {
	    return(elapsedTimeMillis());
	} // if

    } // timeStamp


    /**
     * Closes all files and releases any system resources associated with the 
     * MessageArchive. 
     */
    public void 
    close() {
	close(false, true);
    }

    /**
     * Closes all files and releases any system resources associated with the 
     * MessageArchive. 
     */
    public synchronized void 
    close(boolean delete, boolean remove) {

	try {

	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Close any active files.
	    if (m_io != null) {
		m_io.close();
		m_io = null;
	    } // if
	    
	    // Delete the file.
	    if (m_file != null && delete) {
		m_file.delete();
	    } // if

	    if (remove && !m_local && m_connection != null) {
		m_connection.removeMessageListener(this, 13);
	    } // if

	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try
    } // close

    /**
     * Returns the next message with its timestamp and index.
     *
     * @return			Object array containing the timestamp, the index, 
     *			and the message.
     */
    private Object []
    get(boolean seek) {

	Object msgIndex[] = null;
	long filePointer = 0;
	byte[] tb = new byte[TIME_SIZE]; 

	try {

	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		    netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Is anything still open?
	    if (m_io != null) {
		filePointer = m_io.getFilePointer();

		// Rewind at end of file.
		if (filePointer == length()) {
		    seek(0);
	      
		} else {
		    msgIndex = new Object[MESSAGE+1];

		    // Read message index.
		    msgIndex[INDEX] = new Integer(m_index);

		    // Read timestamp.
		    m_io.read(tb);
		    msgIndex[TIME] = 
			new Long(BufferConversion.bytesToLong(tb, 0, 8));
		    
		    // Read message from archive file. 
		    msgIndex[MESSAGE] = new Message(m_io);

		    // Update message count.
		    m_index++;
		    
		    // Cache seek pointer (filePointer before timestamp read).
		    if (seek) {
			// The offset is taken before the timestamp is read, so seeking to it starts a whole
			// record.
			m_seekCache.put(msgIndex[INDEX], new Long(filePointer));
		    } // if
		} // if
	    } // if
	}
	catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    msgIndex = null;
	} // try

	return msgIndex;
    } // get

    /**
     * Returns state of MessageArchive.
     *
     * @return			True if MessageArchive is valid, else false.
     */
    public boolean 
    isValid() {
	// Validity depends only on m_file. isActive tests the open handle instead.
	if (m_file != null) {
	    return(true);
	} // if

	return(false);
    } // isValid

    /**
     * Open specified archive as a reader.
     *
     * @param c			The parent connection object.
     * @param tempDir		Path to temporary directory.
     * @param path		Path to archive. If this parameter is NULL then the
     *				attached file will be closed.
     */
    public
    MessageArchive(Connection c, String tempDir, String path) {
	
	this(c, tempDir, path, true);
    } // MessageArchive

    /**
     * Open specified archive as a reader. If a local archive is created 
     * it cannot be filled from the connection object.
     *
     * @param c			The parent connection object.
     * @param tempDir		Path to temporary directory.
     * @param path		Path to archive. If this parameter is NULL then the 
     *				attached file will be closed.
     * @param local		True for a local archive; otherwise the archive
     *				is filled from the connection.
     */
    public
    MessageArchive(Connection c, String tempDir, String path, boolean local) {
	m_connection = c;
	m_tempDir = tempDir;
	if (path != null) {
	    // A connection-filled archive is opened read-only with truncate set, so an existing file
	    // is kept and checked.
	    open(path, !local, !local, local);
	} // if
    } // MessageArchive

    /**
     * Destroy the archive.
     */
    public void
    destroy() {

	flush();
	close();
    } // destroy

    /**
     * Convert messages to vector of chat messages. 
     *
     * @param msg		Message to unmarshall.
     *
     * @return			Vector of chat messages, possibly empty.
     */
    static public Vector
    unmarshallChatArchive(Message msg) {

	int c, i, length;
	byte[] bm = null;
	ByteArrayInputStream ba = null;
	Message m;
	Vector v = new Vector();

	try {

	    // Netscape only?
	    if (PrivilegeManager.netscapeBrowser()) {
		netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    } // if

	    // Read message type features if we have them.
	    length = i = 0;
	    if (msg.buffer!=null) {
	      ba = new ByteArrayInputStream(msg.buffer);
	      length = msg.bufferLength - 8;
	      bm = new byte[8];
	    } // if

	    // Loop through all of the messages in the buffer.
	    while(i < length) {
		if ((c = ba.read(bm)) < 8) {
		    break;
		}
		else {
		    i += c;
		    m = new Message(ba);
		    i += m.bufferLength;
		    if (m.getControl() == 1) {
			v.addElement(Messages.unmarshallChatMessage(m));
		    } // if
		} // if
	    } // while

	}
	catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try

	return(v);
    } // unmarshallChatArchive

    /**
     * Return elapsed time for archiving messages. This is number of
     * milliseconds since the clock was active.
     * @return 			Elapsed time in milliseconds.
     */
    public long
    elapsedTimeMillis() {

	if (m_startTime > 0) {
   	    return System.currentTimeMillis() - m_startTime - m_pausedTime;
	} else { 
	    // Before the timer starts, this reports the archived end time for an appended file and 0
	    // for a new one.
	    return( (m_adjustTime < 0) ? -m_adjustTime : m_adjustTime);
	} // if

    } // elapsedTimeMillis

    ////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Seek to the specified position in the archive filling the seek cache
     * if it wasn't filled beforehand.
     *
     * @param index		Index to scroll to.
     *
     * @return			Index scrolled to.
     */
    private int 
    seek(int index) {

	Long filePointer;

	try {
    
	    // Is anything still open?
	    if (m_io != null) {

		// Netscape only?
		if (PrivilegeManager.netscapeBrowser()) {
		    netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
		} // if

		if (index != -1) {
		    
		    // Get the hashtable entry if it exists.
		    filePointer = (Long)m_seekCache.get(new Integer(index));
		    // On a cache hit the pointer lands at the start of record index without reading it, so
		    // the next get returns that record.
		    if (filePointer != null) {
			
			// Set file pointer at recorded reference.
			m_io.seek(filePointer);
			m_index = index;
			return (index);
			
		    } else if (index < m_index) {
			
			// Seek to beginning of file for sequential scrolls.
			m_io.seek(0);
			m_index = 0;
		    } // if
		} // if
		
		// Seek to the index if it isn't there already.
		while ((index == -1 || m_index < index) && 
		       get(true) != null) {
		}
		
		// Update index to be correct.
		if (m_index > 0) {
		    index = m_index - 1;
		} else {
		    index = m_index;
		} // if
	    } // if
	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	    invalidate();
	} // try

	// Return index scrolled to.
	return index;
    } // seek

    /** 
     * Unmarshall archive summary.
     *
     * @param msg		Message summary is in.
     *
     * @return			Array holding the index and time as an int
     *				array, and the version string.
     */
    private Object[]
    unmarshallSummary(Message msg) {

	int si[] = new int[2];
	Object so[] = new Object[2];
	String a[] = Messages.unmarshallArchiveSummary(msg);

	// A malformed number throws here, and getSummary then returns null.
	si[1] = Integer.parseInt(a[1]); // time
	si[0] = Integer.parseInt(a[0]); // index

	so[0] = si;
	so[1] = a[9];

	return so;
    } // unmarshallSummary


    /**
     * Add final summary to file.
     *
     * @param millis		Synchronize end statistics to this value.
     */
    public synchronized void
    addSummary(Long millis) {

	int seconds;
	try {

	    // Rewrite the header.
	    if (m_io != null) {
		long filePointer = m_io.getFilePointer();
		m_io.seek(0);
		// A millisecond value is narrowed to int, so values above Integer.MAX_VALUE wrap.
		seconds = (millis != null) ? 
		    millis.intValue() : 
		    (int)timeStamp();
		// This overwrites the first record in place and then restores the pointer. At this point
		// m_index counts the header record as well as the messages.
		write(marshallSummary(m_index, seconds,
				      "Dorlatro", null), new Long(0), false);
		// This undoes the increment made by write, since rewriting the header adds no record.
		m_index--;
		m_io.seek(filePointer);
	    }
	} catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try
    
    } // addSummary

    public void
    messageError(Connection c, String error) {
	invalidate();
    } // messageError
    
    ////////////////////////////////////////////////////////////////////////
    // TESTING
    ////////////////////////////////////////////////////////////////////////

    /**
     * Truncation method for dynamic archive.
     */
    public void
    abort() {

	try {

	    // Move the file pointer back to a fixed offset.
	    if (m_io != null) {
		// Seeking does not truncate, so later writes overwrite from byte 69 onward.
		m_io.seek(69L);
	    } // if
	}
	catch (Exception e) {
	    Utilities.exceptionHandler(e);
	} // try
    } // abort

    /**
     * Pause timer during seek operations.
     */
    public void
    pauseTimer() {

	if (m_local) {
	    m_pausedStart = System.currentTimeMillis();
	    
	} else {
	    ClassRegistry.doCommand("ConnectionManager",
				    135, m_remotePause);
	}
    } // pauseTimer

    /**
     * Create a summary of the archive.
     *
     * @param index		Last archive index.
     * @param time		Final time in archive.
     * @param session		Session ID.
     * @param str		Description string.
     *
     * @return			Summary message.
     */
    private Message
    marshallSummary(int index, int time, String session, String str) {
	String string[] = new String[10];
	string[9] = "V1.0.1.0";
	string[0] = Integer.toString(index);
	string[1] = Integer.toString(time);
	string[2] = session;
	string[3] = str;

	// Packet counts for controls 3, 2, 1 and 10 go in slots 5 to 8 only when index is above 0.
	// Slot 4 is always left null.
	if (index > 0 && m_packets != null) {
	    string[5] = Integer.toString(m_packets[3]);
	    string[6] = Integer.toString(m_packets[2]);
	    string[7] = Integer.toString(m_packets[1]);
	    string[8] = Integer.toString(m_packets[10]);
	} // if

	return Messages.marshallArchiveSummary(string);
    } // marshallSummary

    /**
     * Returns state of MessageArchive.
     *
     * @return			True if MessageArchive is active, else false.
     */
    public boolean 
    isActive() {
      if (m_io == null) {
        return false;
      }
      return true;
    }
} // MessageArchive

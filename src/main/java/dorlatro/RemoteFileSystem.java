/*
 * Presents a remote directory tree through the FileSystem interface by caching DirectoryObject
 * nodes, rooted at m_top and built from server replies, with m_dir marking the directory last
 * listed. Most operations first change the cached tree and then send a numbered file request
 * through m_parent. Replies arrive later in messageReceived, which feeds read data into m_cis,
 * rebuilds a directory from a code 6 reply, flags cached directories dirty, releases copyTo's wait
 * and reports failures. Methods that call m_dir.getFile need a directory listed through
 * getDirectory(DirectoryObject) first. One read stream and one write stream are tracked at a time.
 */
package dorlatro;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import dorlatro.connection.Connection;
import dorlatro.connection.ConnectionInputStream;
import dorlatro.connection.ConnectionOutputStream;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.FileUtilities;
import dorlatro.utilities.Parse;

/**
 * Each operation sends a request code that messageReceived also switches on: openRead sends 0,
 * openWrite 1, closeRead and closeWrite 2, delete 3, renameTo 4, mkdir 5, getDirectory 6, copyTo 7
 * and isDirty 8.
 */
public class RemoteFileSystem implements FileSystem, MessageListener {

    /**
     * Applet that carries every request sent here and receives the error and refresh callbacks.
     */
    private DocMgrApplet m_parent;

    /**
     * m_top is the cached root, null until the first directory reply arrives or after a fresh
     * listing of the root drops it; m_dir is the directory last passed to
     * getDirectory(DirectoryObject).
     */
    private DirectoryObject m_top, m_dir;

    /**
     * Buffer for the one open read; replaced by each openRead and cleared by closeRead, and data
     * messages arriving while it is null are dropped.
     */
    private ConnectionInputStream m_cis;

    /**
     * Stream for the open write, set by openWrite and cleared by closeWrite.
     */
    private ConnectionOutputStream m_cos;

    /**
     * Takes effect only when the next listing is built by getDirectory(DirectoryObject).
     */
    private boolean m_sortByExtension;

    /**
     * Set by a code 7 reply to end the wait in copyTo.
     */
    private AbortableEvent m_event = new AbortableEvent();

    /**
     * The remote side is offered as one drive with a fixed name, which also appears in
     * Statics.CONTROLS.
     */
    public String[] getDrives() {

        String[] r = new String[1];

        r[0] = "ConnectionPoint";

        return (r);
    }

    /**
     * Looks the file up in the cached tree only, so a file in a directory never listed reports
     * false without asking the server.
     */
    public boolean exists(String file) {

        FileObject f = null;

        DirectoryObject d = findFileDirectory(file);

        if (d != null) {

            f = d.getFile(file);
        }

        if (f == null) {

            return (false);
        }

        return (f.exists());
    }

    /**
     * The name is changed in m_dir before the server is told, and only when the source is
     * writeable and the new name is unused; a server failure is reported later by the reply
     * handler.
     */
    public boolean renameTo(String oldName, String newName) {

        boolean success = false;

        FileObject ob = m_dir.getFile(oldName);

        if (ob != null && ob.canWrite() && m_dir.getFile(newName) == null) {

            success = m_dir.renameTo(oldName, newName);

            if (success) {

                String[] a = { oldName, newName };

                m_parent.send(Messages.marshallFileMessage(4, 0, a, true, true));
            }
        }

        return (success);
    }

    /**
     * Returns at once; the stream fills as data messages reach messageReceived and ends when the
     * code 0 reply calls eof.
     */
    public InputStream openRead(String file) {

        //

        //  Don't try reading a directory

        //

        if (isDirectory(file)) {

            return (null);
        }

        // The buffer must exist before the request goes out, or early data messages would be
        // dropped.
        m_cis = new ConnectionInputStream(4096);

        String[] a = { file };

        m_parent.send(Messages.marshallFileMessage(0, 0, a, true, true));

        return m_cis.getDataInputStream();
    }

    /**
     * file must be an entry of m_dir.
     */
    public String getParent(String file) {

        FileObject ob = m_dir.getFile(file);

        return (ob.getParent());
    }

    /**
     * With fresh true, or when the directory is uncached or dirty, the cached node is dropped,
     * null is returned and a listing request is sent; the reply rebuilds the node in
     * unmarshallDirectory, clears its dirty flag and calls m_parent.refresh, so a later call with
     * fresh false returns the cached listing.
     */
    public Object[] getDirectory(String dir, boolean fresh) {

        Object[] r = null;

        DirectoryObject d = findDirectory(dir);

        if (d == null || d.dirty) {

            fresh = true;
        }

        if (d != null) {

            if (fresh) {

                //

                //  Reset this to force a directory map to be built

                //

                DirectoryObject parent = (DirectoryObject) d.getParentObject();

                // Detaching the node makes findDirectory miss it, so unmarshallDirectory creates a
                // new node instead of adding entries to the stale one.
                if (parent != null) {

                    parent.delete(dir);

                } else {

                    // A root with no parent object is dropped by clearing m_top.
                    m_top = null;
                }

            } else {

                r = getDirectory(d);
            }
        }

        if (fresh) {

            String[] a = { dir };

            m_parent.send(Messages.marshallFileMessage(6, 0, a, true, true));
        }

        return (r);
    }

    /**
     * Makes d the current directory and returns {path, ancestor paths, subdirectory paths, file
     * paths}. For a directory two levels below the root, index 1 holds the root's path, its
     * parent's path, then its own; it is empty when d has no parent object.
     */
    public Object[] getDirectory(DirectoryObject d) {

        Object[] r = null;

        if (d != null) {

            m_dir = d;

            String path = d.getAbsolutePath();

            Vector<String> v = new Vector<String>();

            FileObject ob = d.getParentObject();

            if (ob != null) {

                v.addElement(path);

                while (ob != null) {

                    v.insertElementAt(ob.getAbsolutePath(), 0);

                    ob = ob.getParentObject();
                }
            }

            String[] a;

            a = new String[v.size()];

            v.copyInto(a);

            v.removeAllElements();

            // Names are sorted once; subdirectories are pulled out in that order and nulled so the
            // file pass skips them.
            String[] b = m_dir.list();

            b = FileUtilities.sortByName(b);

            for (int i = 0; i < b.length; i++) {

                // list() yields bare names, while getFile is looked up by full path.
                ob = m_dir.getFile(path + File.separator + b[i]);

                if (ob != null && ob.isDirectory()) {

                    b[i] = null;

                    v.addElement(ob.getAbsolutePath());
                }
            }

            if (d.getParent() != null) {

                // ".." leads the subdirectory list whenever d has a parent path.
                v.insertElementAt("..", 0);
            }

            String[] c;

            c = new String[v.size()];

            v.copyInto(c);

            v.removeAllElements();

            if (m_sortByExtension) {

                b = FileUtilities.sortByExtension(b);
            }

            // Files keep name order unless extension sorting is on.
            for (int i = 0; i < b.length; i++) {

                if (b[i] != null) {

                    ob = m_dir.getFile(path + File.separator + b[i]);

                    if (ob != null && !ob.isDirectory()) {

                        v.addElement(ob.getAbsolutePath());
                    }
                }
            }

            String[] f;

            f = new String[v.size()];

            v.copyInto(f);

            v.removeAllElements();

            r = new Object[4];

            r[0] = path;

            r[1] = a;

            r[2] = c;

            r[3] = f;
        }

        return (r);
    }

    /**
     * Walks from m_top one separator-delimited prefix at a time. For "/a/b" with separator "/":
     * index starts at 1, the next separator is at 2 so "/a" is looked up in the root, then none
     * follows 3 so "/a/b" is looked up in "/a". A path with no separator returns m_top unchanged;
     * any missing or non-directory step gives null.
     */
    private DirectoryObject findDirectory(String path) {

        DirectoryObject d = null;

        if (path == null) {

            return (d);
        }

        int index = 0;

        d = m_top;

        for (index = path.indexOf(File.separator) + 1; d != null && index > 0; index++) {

            index = path.indexOf(File.separator, index);

            if (index == -1) {

                FileObject ob = d.getFile(path);

                d = (ob != null && ob instanceof DirectoryObject) ? (DirectoryObject) ob : null;

                break;
            }

            FileObject ob = d.getFile(path.substring(0, index));

            d = (ob != null && ob instanceof DirectoryObject) ? (DirectoryObject) ob : null;

            if (d == null) {

                break;
            }
        }

        return (d);
    }

    /**
     * Registering here lets replies reach messageReceived.
     */
    public RemoteFileSystem(DocMgrApplet parent) {

        m_parent = parent;

        m_parent.addMessageListener(this);
    }

    public void sortByExtension(boolean b) {

        m_sortByExtension = b;
    }

    /**
     * Asks the server about m_dir; since the reply's path equals m_dir's, messageReceived
     * refreshes it at once.
     */
    public void isDirty() {

        isDirty(m_dir.getAbsolutePath());
    }

    private void isDirty(String path) {

        String[] a = { path };

        m_parent.send(Messages.marshallFileMessage(8, 0, a, false, true));
    }

    /**
     * Needs plain files on both sides and an updatable target directory. A placeholder entry for
     * the target is added to m_dir so it lists before the server confirms.
     */
    public boolean copyTo(String from, String to) {

        boolean success = false;

        if (!isDirectory(from) && !isDirectory(to) && canUpdate(to)) {

            if (m_dir.getFile(to) == null) {

                m_dir.addFile(m_dir, FileUtilities.parseFileName(to), false, true, true, true, true, 0,
                        System.currentTimeMillis());
            }

            // Reset before sending so a reply that arrives before msWait starts is not missed.
            m_event.reset();

            String[] a = { from, to };

            m_parent.send(Messages.marshallFileMessage(7, 0, a, true, true));

            // Blocks the caller until the code 7 reply sets the event or the wait runs out.
            m_event.msWait(9999);

            success = true;
        }

        return (success);
    }

    public String addUnc(String dir) {

        return (null);
    }

    /**
     * Sends a close request with no file names; the same code closes reads.
     */
    public void closeWrite(OutputStream out) {

        m_cos = null;

        m_parent.send(Messages.marshallFileMessage(2, 0, null, true, true));
    }

    /**
     * Messages whose getRequest is 0 are read data; all others carry a file request code from
     * getInt(0, 2) and, in most cases, a status from getInt(2, 2) where nonzero means the
     * operation failed.
     */
    public void messageReceived(Connection c, Object o) {

        Message msg = (Message) o;

        if (msg.getRequest() == 0) {

            if (m_cis != null) {

                m_cis.write(msg);
            }

            return;
        }

        int req = msg.getInt(0, 2);

        switch (req) {

        case 0:

            if (m_cis != null) {

                // Ends the read stream so the reader sees end of data.
                m_cis.eof();
            }

            if (msg.getInt(2, 2) != 0) {
            }

            break;

        case 1:

            if (msg.getInt(2, 2) != 0) {

                m_parent.fileError(Strings.NEW_FOLDER_ERROR,
                        ((String[]) Messages.unmarshallFileRequest(msg)[2])[0]);
            }

            break;

        case 7:

            m_event.set();

            //  Fall through to report any copy error

        case 3:
        case 4:
        case 5: {

            // Delete, rename and new folder replies re-query m_dir; a copy reply does not.
            if (req != 7) {

                isDirty();
            }

            // Delete failures pass the whole name array to fileError; the others pass only its
            // first name.
            if (msg.getInt(2, 2) != 0) {

                Object[] a = Messages.unmarshallFileRequest(msg);

                if (req == 3) {

                    m_parent.fileError(Strings.DELETE_ERROR, (String[]) a[2]);

                } else {

                    m_parent.fileError(req == 4 ? Strings.RENAME_ERROR : Strings.NEW_FOLDER_ERROR,

                                       ((String[]) a[2])[0]);
                }

                m_parent.refresh(m_dir.getAbsolutePath(), true);
            }

            break;
        }

        case 6:

            // The four bytes at offset 2 give the entry count; zero leaves the cache as it is.
            if (BufferConversion.bytesToInt(msg.buffer, 2, 4) != 0) {

                DirectoryObject d = unmarshallDirectory(msg.buffer);

                if (d != null) {

                    m_parent.refresh(d.getAbsolutePath(), false);
                }
            }

            break;

        case 8: {

            String path;

            Object[] a = Messages.unmarshallFileRequest(msg);

            path = ((String[]) a[2])[0];

            path = Parse.validateFileSeparator(path);

            // The current directory is refreshed at once; any other cached directory is only
            // flagged, so its next getDirectory call fetches it again.
            if (m_dir.getAbsolutePath().equals(path)) {

                m_parent.refresh(path, true);

            } else {

                DirectoryObject d = findDirectory(path);

                if (d != null) {

                    d.dirty = true;
                }
            }

            break;
        }

        default:

            break;
        }
    }

    /**
     * Checks m_dir first, then falls back to the cached tree, so an uncached path outside m_dir
     * reads as not a directory.
     */
    public boolean isDirectory(String file) {

        boolean is = false;

        FileObject f = m_dir.getFile(file);

        if (f != null) {

            is = f.isDirectory();

        } else {

            if (findDirectory(file) != null) {

                is = true;
            }
        }

        return (is);
    }

    /**
     * Finds the cached directory holding file: m_dir when it already lists it, else the cached
     * node for the path's previous directory.
     */
    private DirectoryObject findFileDirectory(String file) {

        DirectoryObject d = null;

        if (file == null) {

            return (d);
        }

        if (m_dir != null && m_dir.getFile(file) != null) {

            return (m_dir);
        }

        return (findDirectory(FileUtilities.parsePreviousDir(file)));
    }

    public void messageError(Connection c, String message) {
    }

    /**
     * The local entry differs from those made by copyTo and openWrite only in its third argument,
     * true here. The folder lists at once; a server failure is reported later by messageReceived.
     */
    public boolean mkdir(String dir) {

        boolean r = false;

        if (m_dir.getFile(dir) == null && canUpdate(dir)) {

            m_dir.addFile(m_dir, FileUtilities.parseFileName(dir), true, true, true, true, true, 0,
                    System.currentTimeMillis());

            String[] a = { dir };

            m_parent.send(Messages.marshallFileMessage(5, 0, a, true, true));

            r = true;
        }

        return (r);
    }

    /**
     * Builds display text; full adds the name, location, description and attribute lines, while
     * the short form prefixes lines with Strings.PAD. Size counts items for a directory and bytes
     * otherwise. Returns null for anything not cached or not existing.
     */
    public String properties(String p, boolean full) {

        DirectoryObject d = null;

        FileObject f = null;

        String result = null;

        if ((d = findFileDirectory(p)) != null && (f = d.getFile(p)) != null && f.exists()) {

            String s = full == false ? Strings.PAD : f.getName() + "\n\n" + Strings.LOCATION + f.getParent() + "\n";

            if (full == true) {

                String info = f.getInfo(0);

                if (info.length() > 0) {

                    s += Strings.DESCRIPTION + " " + info + "\n";
                }
            }

            s += Strings.SIZE + (f.length() + " ") + (f.isDirectory() ? Strings.ITEMS : Strings.BYTES) + "\n"
                    + (full == false ? Strings.PAD : "") + Strings.MODIFIED
                    + new Date(f.lastModified()).toString() + "\n";

            if (full == true) {

                String attr = "";

                if (f.canRead()) {

                    attr += Strings.READABLE;
                }

                if (f.canWrite()) {

                    attr += Strings.WRITEABLE;
                }

                if (f.isFile()) {

                    attr += Strings.NORMAL;
                }

                s += Strings.ATTRIBUTES + attr + "\n";
            }

            result = s;
        }

        return (result);
    }

    /**
     * Returns null when the target directory is not cached or not updatable.
     */
    public OutputStream openWrite(String file) {

        OutputStream out = null;

        if (canUpdate(file)) {

            if (m_dir.getFile(file) == null) {

                m_dir.addFile(m_dir, FileUtilities.parseFileName(file), false, true, true, true, true, 0,
                        System.currentTimeMillis());
            }

            // The output stream is set up on the parent's connection before the open request is
            // sent.
            m_cos = new ConnectionOutputStream(m_parent.getConnection(), 6, true);

            out = m_cos.getStream();

            String[] a = { file };

            m_parent.send(Messages.marshallFileMessage(1, 0, a, true, true));
        }

        return (out);
    }

    /**
     * Purges any buffered data before dropping the buffer; m_cis must still be set.
     */
    public void closeRead(InputStream in) {

        m_cis.purge();

        m_cis = null;

        m_parent.send(Messages.marshallFileMessage(2, 0, null, true, true));
    }

    /**
     * The argument is ignored; the answer is always m_dir's parent.
     */
    public String getPreviousDirectory(String dir) {

        return (m_dir.getParent());
    }

    /**
     * All names are treated as living in the directory of file[0]. Returns null when every
     * non-null name was deleted from the cache, otherwise an array with the failed names at their
     * own indexes. If that directory is not cached, the input array itself is returned and nothing
     * is sent.
     */
    public String[] delete(String[] file) {

        String[] err = file;

        DirectoryObject d = findFileDirectory(file[0]);

        if (d != null) {

            err = null;

            for (int i = 0; i < file.length; i++) {

                FileObject ob;

                if (file[i] == null) {

                    continue;
                }

                ob = d.getFile(file[i]);

                if (ob != null && ob.canWrite() && d.delete(file[i])) {

                } else {

                    s: {

                        if (err == null) {

                            err = new String[file.length];
                        }

                        err[i] = file[i];
                    }

                    // Failed names are nulled in the caller's array so the delete request lists
                    // only names removed locally.
                    file[i] = null;
                }
            }

            m_parent.send(Messages.marshallFileMessage(3, 0, file, true, true));

            // The reply re-queries only m_dir, so another directory gets its own dirty check,
            // which flags its cached copy.
            if (d != m_dir) {

                isDirty(d.getAbsolutePath());
            }
        }

        return (err);
    }

    /**
     * Permission comes from the directory holding the path, not the path itself; false when that
     * directory is uncached.
     */
    private boolean canUpdate(String dir) {

        boolean is = false;

        FileObject f = findFileDirectory(dir);

        if (f != null) {

            is = f.canUpdate();
        }

        return (is);
    }

    /**
     * file must be an entry of m_dir.
     */
    public long length(String file) {
        
        return m_dir.getFile(file).length();
    
    }

    /**
     * Parses a directory reply into the cache; the directory path starts at offset 6. Entry 0
     * describes the directory itself: it is kept if already cached, else added under its cached
     * parent or made the new root. Later entries are added to it as children, and the node is
     * marked clean.
     */
    public DirectoryObject unmarshallDirectory(byte[] buf) {

        String path = BufferConversion.bytesToString(buf, 6);

        path = Parse.validateFileSeparator(path);

        DirectoryObject d = findDirectory(path);

        DirectoryObject parent = null;

        String parentPath = FileUtilities.parsePreviousDir(path);

        if (parentPath != null) {

            parent = findDirectory(parentPath);
        }

        int index = 6;

        int size = BufferConversion.bytesToInt(buf, 2, 4);

        for (int i = 0; i < size && index < buf.length; i++) {

            String[] a;

            // Each string takes its length plus one byte. For path "/a" and fields "x", "y", "z",
            // index goes 6, 9, 11, 13, 15; the fixed block fills 15 to 38 and the next entry
            // starts at 39.
            String f = i > 0 ? BufferConversion.bytesToString(buf, index) : path;

            index += (f.length() + 1);

            a = new String[3];

            for (int j = 0; j < a.length && index < buf.length; j++) {

                a[j] = BufferConversion.bytesToString(buf, index);

                index += (a[j].length() + 1);
            }

            // Stops at a truncated entry instead of reading past the buffer.
            if (index < 0 || index + 24 > buf.length) {

                break;
            }

            // The fixed block holds flag characters at offsets 0 to 3 and two 8-byte values at 8
            // and 16; offsets 4 to 7 are not read.
            boolean[] b = new boolean[5];

            b[0] = true;

            b[1] = buf[index] == 'D';

            b[2] = buf[index + 1] == 'R';

            b[3] = buf[index + 2] == 'W';

            b[4] = buf[index + 3] == 'U';

            long[] c = new long[5];

            c[0] = BufferConversion.bytesToLong(buf, index + 8, 8);

            c[1] = BufferConversion.bytesToLong(buf, index + 16, 8);

            if (i > 0) {

                d.addFile(d, f, a, b, c);

            } else if (d == null) {

                if (parent != null) {

                    d = (DirectoryObject) parent.addFile(parent, FileUtilities.parseFileName(f), a, b, c);

                } else {

                    m_top = d = new DirectoryObject(parent, FileUtilities.parseFileName(f), a, b, c);
                }
            }

            index += 24;
        }

        if (d != null) {

            d.dirty = false;
        }

        return (d);
    }
}

/*
 * Keeps every file and directory under a root in one flat table keyed by absolute path; the root
 * puts itself in that table too. Built from a real File, it walks the tree recursively, and each
 * nested directory's entries are added to this root's table, not to the nested DirectoryObject's
 * own table. Lookup, rename, delete and list all work on that table, and addFile and delete store
 * its size in m_props[0].
 */
package dorlatro;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class DirectoryObject extends FileObject {
public	boolean dirty = true;
/**
 * Maps path strings to FileObject or DirectoryObject entries; list() reads names from it in
 * Hashtable order.
 */
private Hashtable m_files = new Hashtable();


/**
 * src must be the exact table key; the entry is re-keyed under dst as given, and a renamed
 * directory is marked dirty.
 */
public boolean renameTo (String src, String dst) {
FileObject f = (FileObject)m_files.get(src);
	if (f != null) {
		f.renameTo(dst);
		m_files.remove(src);
		m_files.put(dst, f);
		if (f instanceof DirectoryObject)
			((DirectoryObject)f).dirty = true;
		return (true);
		}
	else
		return (false);
	}

public DirectoryObject (FileObject parent, String name, String[] nickNames, boolean[] attribs, long[] info) {
	super(parent, name, nickNames, attribs, info);
	}

public DirectoryObject (File file) {
	m_name = m_path = file.getAbsolutePath();
	m_attribs[1] = file.isDirectory();
	m_files.put(m_path, this);
	if (m_attribs[1])
		buildDirectories(this);
	}


/**
 * Packs the flags into attribs as 0 exists, 1 directory, 2 read, 3 write, 4 execute, and puts size
 * in info[0] and lastModified in info[1]; info[2..4] stay 0.
 */
public FileObject addFile (FileObject parent, String name, boolean isDir, boolean exists, boolean canRead, boolean canWrite, boolean canExecute, long size, long lastModified) {
boolean[] attribs = new boolean[5];
	attribs[1] = isDir;
	attribs[0] = exists;
	attribs[2] = canRead;
	attribs[3] = canWrite;
	attribs[4] = canExecute;
	long[] info = new long[5];
	info[0] = size;
	info[1] = lastModified;
	return (addFile (parent, name, null, attribs, info));
	}

public FileObject addFile (FileObject parent, String name, String[] nickNames, boolean[] attribs, long[] info) {
FileObject f = null;
	// A directory keeps a null parent, but a plain file with a null parent gets this root as its
	// parent.
	if (attribs[1])
		f = new DirectoryObject(parent, name, nickNames, attribs, info);
	else
		f = new FileObject(parent == null ? this : parent, name, nickNames, attribs, info);

	m_files.put(f.getAbsolutePath(), f);
	m_props[0] = m_files.size();
	return (f);
	}

public String[] list() {
String[] strs = new String[m_files.size()];
Enumeration e = m_files.elements();
int i = 0;
	while (e.hasMoreElements())
		strs[i++] = ((FileObject)e.nextElement()).getName();
	return (strs);
	}

private void buildDirectories(FileObject parent) {
File f;
String root = parent.getAbsolutePath();
String[] files = new File(root).list();
	// File.list() returns null for unreadable or non-directory paths, so such a branch is skipped
	// rather than failing.
	if (files == null)
		return;
	for (int i = 0; i < files.length; i++) {
		f = new File(root + File.separator + files[i]);
		if (f.isDirectory()) {
			buildDirectories(
				addFile(parent, files[i], true, f.exists(), f.canRead(), f.canWrite(), true, f.length(), f.lastModified())
				);
			}
		else {
			addFile(parent, files[i], false, f.exists(), f.canRead(), f.canWrite(), true, f.length(), f.lastModified());
			}
		}
	}

public boolean delete (String fileName) {
FileObject file = (FileObject)m_files.get(fileName);
	if (file == null)
		return (false);

	file.delete();
	m_files.remove(fileName);
	m_props[0] = m_files.size();
	return (true);
	}

public FileObject getFile (String f) {
	return ((FileObject)m_files.get(f));
	}

}

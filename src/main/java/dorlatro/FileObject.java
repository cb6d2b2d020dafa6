package dorlatro;

import dorlatro.utilities.FileUtilities;

/**
* Summary information about a file or directory.
*/
public class FileObject {

	/**
	 * These index m_attribs and m_props; ATTRIBS_SIZE and PROPS_SIZE are the array lengths, and
	 * only LENGTH and DATE of the five property slots are named.
	 */
	public static final int EXISTS = 0, DIRECTORY = 1, READABLE = 2, WRITEABLE = 3, UPDATEABLE = 4, ATTRIBS_SIZE = 5;
	public static final int LENGTH = 0, DATE = 1, PROPS_SIZE = 5;

	protected FileObject m_parent;
	protected String m_name;
	protected String m_path;
	protected String[] m_info;
	protected long[] m_props;
	protected boolean[] m_attribs;

	/**
	* Question existence of the item.
	* @return the existence status.
	*/
	public boolean exists() { return m_attribs[EXISTS]; }

	/**
	* get parent FileObject.
	* @return the parent object.
	*/
	public FileObject getParentObject() { return m_parent; }

	/**
	* Rename.
	* @param newPath the new path.
	*/
	public boolean renameTo(String newPath) {
		// This changes only the in-memory name and path and always returns true. newPath is cut to
		// its leaf name and then joined to the parent path.
		m_name = m_path = FileUtilities.parseFileName(newPath);
		if (m_parent != null)
			m_path = FileUtilities.concat(m_parent.getAbsolutePath(), m_name);
		//
		return true;
	}

	/** get readable representation.
	*/
	public String getAbsolutePath() { return m_path; }

	/**
	* Get write-ability.
	* @return true if writeable.
	*/
	public boolean canWrite() { return m_attribs[WRITEABLE]; }

	/**
	* Get parent string.
	* @returns the parent
	*/
	public String getParent() {
		String result = null;
		if (m_parent != null)
			result = m_parent.getAbsolutePath();
		//
		return result;
	}

	/**
	* Default constructor
	*/
	public FileObject() {
		// Name, path, parent and info stay null with this constructor.
		m_props = new long[PROPS_SIZE];
		m_attribs = new boolean[ATTRIBS_SIZE];
	}

	/**
	* Constructor with attributes and properties, and no info array.
	*/
	public FileObject(FileObject parent, String name, boolean directory
			, boolean exists, boolean reading
			, boolean writing, boolean updating, long length, long date) {

		// Passing a null info array makes getInfo return "" for every index.
		this(parent, name, null, null, null);
		boolean[] attribs = new boolean[ATTRIBS_SIZE];
		attribs[DIRECTORY] = directory;
		attribs[EXISTS] = exists;
		attribs[READABLE] = reading;
		attribs[WRITEABLE] = writing;
		attribs[UPDATEABLE] = updating;

		long[] props = new long[PROPS_SIZE];
		props[LENGTH] = length;
		props[DATE] = date;
		//
		setProperties(null, attribs, props);
	}

	/**
	* Constructor.
	* @param parent the parent object.
	* @param name the leaf name of the object.
	* @param info an array of readable information, or null.
	* @param attribs an array of attributes, or null.
	* @param properties an array of properties, or null.
	*/
	public FileObject(FileObject parent, String name
			, String[] info, boolean[] attribs, long[] properties) {
		super();

		// These arrays must exist before setProperties, which copies into them. Input arrays
		// longer than 5 throw ArrayIndexOutOfBoundsException, and shorter ones leave the rest
		// false or zero.
		m_props = new long[PROPS_SIZE];
		m_attribs = new boolean[ATTRIBS_SIZE];

		m_parent = parent;
		m_name = name;
		m_path = name;
		setProperties(info, attribs, properties);

		// With a parent the path is the parent path joined with the name; without one it is just
		// the name.
		if (m_parent != null)
			m_path = FileUtilities.concat(m_parent.getAbsolutePath(), m_name);
	}

	/**
	* NOP. instances are leaf objects.
	* @return an empty array.
	*/
	public String[] list() { return new String[0]; }

	/** get readable flag */
	public boolean canRead() { return m_attribs[READABLE]; }

	/** get date */
	public long lastModified() { return m_props[DATE]; }

	/**
	* Compare.
	* @param param the object to compare with this instance.
	*/
	public boolean equals(Object param) {
		// This matches against param.toString(), so a null param throws NullPointerException.
		return m_path.equals(param.toString());
	}

	/**
	* Get the path as text.
	* @return the path.
	*/
	public String toString() { return m_path; }

	/**
	* Get directoryness.
	* @return the directory flag.
	*/
	public boolean isDirectory() { return m_attribs[DIRECTORY]; }

	/**
	* Get info.
	* @param idx the index of the value to fetch.
	* @return the item, or a zero-length value.
	*/
	public String getInfo(int idx) {
		String result = "";
		// An idx beyond the info array throws ArrayIndexOutOfBoundsException; a null entry or a
		// missing array gives "".
		if (m_info != null && m_info[idx] != null)
			result = m_info[idx];
		//
		return result;
	}

	/**
	* Set size, timestamp, existence.
	* @param info array of readable info.
	* @param attribs array of attributes.
	* @param props array of properties.
	*/
	public void setProperties(String[] info, boolean[] attribs, long[] props) {
		int loop;

		if (attribs != null) {
			for (loop = 0; loop < attribs.length; loop++)
				m_attribs[loop] = attribs[loop];
		}
		if (props != null) {
			for (loop = 0; loop < props.length; loop++)
				m_props[loop] = props[loop];
		}
		if (info != null) {
			// info is copied into a new array, while attribs and props are copied element by
			// element into the existing arrays.
			m_info = new String[info.length];
			for (loop = 0; loop < info.length; loop++)
				m_info[loop] = info[loop];
		}
	}

	public String getName() { return m_name; }

	/**
	* Get updateability.
	* @return true if updateable.
	*/
	public boolean canUpdate() { return m_attribs[UPDATEABLE]; }

	/**
	* Delete.
	*/
	public boolean delete() {
		// This only clears the EXISTS flag and always returns true.
		m_attribs[EXISTS] = false;
		return true;
	}

	/**
	* Get length.
	* @return the length.
	*/
	public long length() { return m_props[LENGTH]; }

	/**
	* Is file.
	* @return true if the object is a file.
	*/
	public boolean isFile() { return !m_attribs[DIRECTORY]; }

}

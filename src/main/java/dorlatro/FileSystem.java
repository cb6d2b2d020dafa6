package dorlatro;

import java.io.InputStream;
import java.io.OutputStream;

/**
* Interface for direct file system access.
*/
public interface FileSystem {
	/**
	 * PATH to FILES are indexes 0 to 3, and SIZE is their count, 4.
	 */
	public static final int PATH = 0, TRAIL = 1
								, DIRECTORIES = 2, FILES = 3
								, SIZE = 4;
	//
	public static final int CLIP_CUT = 1, CLIP_SOURCE = 0, CLIP_FILES = 2, CLIP_SIZE = 3;
	//
	public static final String UNC_PREFIX = "\\\\"
							, UNC_SEPARATOR = "\\", PREVIOUS_DIR = ".."
							, CONNECTION_POINT = "ConnectionPoint";
	//
	public static final int ATTRIB_DIR_OFF = 0;
	/**
	 * Each offset pairs with the letter expected there when the attribute is set: offsets 0 to 3
	 * hold 'D', 'R', 'W' and 'U'.
	 */
	public static final byte ATTRIB_DIR = (byte)'D';
	public static final int ATTRIB_READ_OFF = 1;
	public static final byte ATTRIB_READ = (byte)'R';
	public static final int ATTRIB_WRITE_OFF = 2;
	public static final byte ATTRIB_WRITE = (byte)'W';
	public static final int ATTRIB_UPDATE_OFF = 3;
	public static final byte ATTRIB_UPDATE = (byte)'U';

	/**
	* Get the drives.
	* @return an array of drive names.
	*/
	public String[] getDrives();

	/**
	* Query existence.
	* @param path the item's path.
	* @return true if the item exists.
	*/
	public boolean exists(String path);

	/**
	* Rename an item.
	* @return true if operation was successful.
	*/
	public boolean renameTo(String source, String target);

	/**
	* Open an item for reading.
	* @param path the item's path.
	* @return a stream.
	*/
	public InputStream openRead(String path);

	/**
	* Query the parent path.
	* @param path the query item's path.
	* @return the parent path.
	*/
	public String getParent(String path);

	/**
	* Query a directory.
	* @param path the query item's path.
	* @param p_mixedCase create mixed case directory filename.
	* @return an array of file info.
	*/
	public Object[] getDirectory(String path, boolean p_mixedCase);

	/**
	* Resort the directory by extension, or by name/extension
	* @param p_extFlag true for extension, false for name sort.
	*/
	public void sortByExtension(boolean p_extFlag);

	/**
	* Notification that a directory/file has changed.
	*/
	public void isDirty();

	/**
	* Copy a file.
	*/
	public boolean copyTo(String source, String target);

	/**
	* Add UNC prefix.
	* @param item the item to add UNC prefix.
	* @return the prefixed item.
	*/
	public String addUnc(String item);

	/**
	* Close an output stream.
	* @param out the stream to close.
	*/
	public void closeWrite(OutputStream out);

	/**
	* Does item represent a directory?
	* @param path partial path.
	* @return true if item is a directory.
	*/
	public boolean isDirectory(String path);

	/**
	* Make a directory.
	* @param path or name of new directory.
	* @return true if operation was successful.
	*/
	public boolean mkdir(String path);

	/**
	* Answer information about a file or directory.
	* @param path full path of file or directory.
	* @param details if true, include directory information.
	* @return a description of the properties.
	*/
	public String properties(String path, boolean details);

	/**
	* Open an item for writing.
	* @param path the item's path.
	* @return a stream.
	*/
	public OutputStream openWrite(String path);

	/**
	* Close a stream.
	* @param in the opened stream.
	*/
	public void closeRead(InputStream in);

	/**
	* Delete an array of files.
	* @param path the files' paths.
	* @return an array of items which were not deleted.
	*/
	public String[] delete(String[] path);

	/**
	* Get length of a file.
	* @param item path to item.
	* @return the size of the file, or zero for directory.
	*/
	public long length(String item);

	/**
	* Get previous directory, given a parent directory.
	* @param parent the current directory.
	* @return the previous directory, or the argument.
	*/
	public String getPreviousDirectory(String parent);
}

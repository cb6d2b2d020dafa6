package dorlatro.utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Path and directory helpers. A path is split at its last '/' or '\'.
 */
public class FileUtilities
{
	private static final Comparator BY_NAME = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			return a == null ? (b == null ? 0 : 1) : (b == null ? -1 : ((String)a).compareToIgnoreCase((String)b));
		}
	};

	private static final Comparator BY_EXTENSION = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			int rc = BY_NAME.compare(extension((String)a), extension((String)b));

			return rc != 0 ? rc : BY_NAME.compare(a, b);
		}
	};

	/**
	 * The name after the last separator; path itself when it has none.
	 */
	public static String parseFileName(String path)
	{
		return path.substring(lastSeparator(path) + 1);
	}

	/**
	 * The path before the last separator ("/" for "/x"); null when path has no separator.
	 */
	public static String parsePreviousDir(String path)
	{
		int i = lastSeparator(path);

		return i < 0 ? null : path.substring(0, i == 0 ? 1 : i);
	}

	/**
	 * dir and name joined by one separator.
	 */
	public static String concat(String dir, String name)
	{
		return dir.endsWith("/") || dir.endsWith("\\") ? dir + name : dir + File.separator + name;
	}

	public static String getParent(String path)
	{
		return new File(path).getParent();
	}

	/**
	 * A path in dir, ending in extension, of a file that does not exist yet.
	 */
	public static synchronized String uniqueFilename(String dir, String extension)
	{
		long stem = System.currentTimeMillis();
		String path;

		while(new File(path = concat(dir, stem + extension)).exists())
			stem++;
		return path;
	}

	public static String[] sortByName(String[] names)
	{
		return sort(names, BY_NAME);
	}

	/**
	 * Sorted by extension, then by name; null entries go last.
	 */
	public static String[] sortByExtension(String[] names)
	{
		return sort(names, BY_EXTENSION);
	}

	/**
	 * { dir as an absolute path, its ancestors root first ending with dir (empty for a root),
	 * subdirectory paths with ".." first when dir has a parent, file paths }, each list sorted by name,
	 * files by extension when byExtension; null when dir cannot be listed.
	 */
	public static Object[] getDirectory(String dir, boolean mixedCase, boolean byExtension)
	{
		File directory = new File(dir).toPath().toAbsolutePath().normalize().toFile();
		String[] names = directory.list();

		if(names == null)
			return null;

		Vector ancestors = new Vector();
		Vector directories = new Vector();
		Vector files = new Vector();

		for(File f = directory; (f != null) && (directory.getParentFile() != null); f = f.getParentFile())
			ancestors.insertElementAt(f.getPath(), 0);
		names = sortByName(names);
		for(int i = 0; i < names.length; i++)
		{
			File f = new File(directory, names[i]);

			if(f.isDirectory())
				directories.addElement(f.getPath());
			else
				files.addElement(f.getPath());
		}
		if(directory.getParentFile() != null)
			directories.insertElementAt("..", 0);

		String[] list = new String[files.size()];

		files.copyInto(list);
		return new Object[] {directory.getPath(), toArray(ancestors), toArray(directories), byExtension ? sortByExtension(list) : list};
	}

	/**
	 * Adds to found the paths under dir whose names end with pattern: directories when directories
	 * is set, else files; looks in subdirectories too when recurse is set (links are not followed).
	 */
	public static void list(String dir, String pattern, boolean directories, boolean recurse, Vector found)
	{
		File[] entries = new File(dir).listFiles();

		for(int i = 0; entries != null && i < entries.length; i++)
		{
			File f = entries[i];
			String name = f.getName();

			if(name.regionMatches(true, name.length() - pattern.length(), pattern, 0, pattern.length()) && (f.isDirectory() == directories))
				found.addElement(f.getPath());
			if(recurse && f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
				list(f.getPath(), pattern, directories, recurse, found);
		}
	}

	/**
	 * The first of candidates that is a writable directory; null when none is.
	 */
	public static String getTemporaryDirectory(String[] candidates)
	{
		for(int i = 0; candidates != null && i < candidates.length; i++)
		{
			File f = new File(candidates[i]);

			if(f.isDirectory() && f.canWrite())
				return candidates[i];
		}
		return null;
	}

	private static int lastSeparator(String path)
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	private static String extension(String name)
	{
		if(name == null)
			return null;

		int i = name.lastIndexOf('.');

		return i > lastSeparator(name) ? name.substring(i + 1) : "";
	}

	private static String[] sort(String[] names, Comparator comparator)
	{
		String[] rc = (String[])names.clone();

		Arrays.sort(rc, comparator);
		return rc;
	}

	private static String[] toArray(Vector v)
	{
		String[] rc = new String[v.size()];

		v.copyInto(rc);
		return rc;
	}
}

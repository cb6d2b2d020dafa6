package dorlatro.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilitiesTest
{
	@Test
	public void pathRules()
	{
		String s = File.separator;

		// remote listings are keyed by parent + separator + name
		assertEquals("ConnectionPoint" + s + "a.txt", FileUtilities.concat("ConnectionPoint", "a.txt"));
		assertEquals("/tmp/a.txt", FileUtilities.concat("/tmp/", "a.txt"));
		assertEquals("C:\\a.txt", FileUtilities.concat("C:\\", "a.txt"));
		assertEquals("a.txt", FileUtilities.parseFileName("ConnectionPoint/dir\\a.txt"));
		assertEquals("ConnectionPoint", FileUtilities.parseFileName("ConnectionPoint"));
		assertEquals("ConnectionPoint/dir", FileUtilities.parsePreviousDir("ConnectionPoint/dir/a.txt"));
		assertNull(FileUtilities.parsePreviousDir("ConnectionPoint"));
		assertEquals("/", FileUtilities.parsePreviousDir("/chat.txt"));
		assertArrayEquals(new String[] {"b.doc", "a.txt", "c.txt", null},
			FileUtilities.sortByExtension(new String[] {"c.txt", null, "a.txt", "b.doc"}));
	}

	@Test
	public void directoryListingAndUniqueName() throws Exception
	{
		File dir = Files.createTempDirectory("files").toFile();
		File sub = new File(dir, "sub");

		sub.mkdir();
		new File(dir, "b.txt").createNewFile();
		new File(dir, "a.zip").createNewFile();
		new File(dir, "c.doc").createNewFile();

		Object[] listing = FileUtilities.getDirectory(dir.getPath(), true, true);
		String[] ancestors = (String[])listing[1];

		assertEquals(dir.getAbsolutePath(), listing[0]);
		assertEquals(dir.getAbsolutePath(), ancestors[ancestors.length - 1]);
		assertEquals(dir.getParent(), ancestors[ancestors.length - 2]);
		assertArrayEquals(new String[] {"..", sub.getPath()}, (String[])listing[2]);
		assertArrayEquals(new String[] {new File(dir, "c.doc").getPath(), new File(dir, "b.txt").getPath(),
			new File(dir, "a.zip").getPath()}, (String[])listing[3]);
		assertEquals(0, ((String[])FileUtilities.getDirectory("/", true, false)[1]).length);
		assertNull(FileUtilities.getDirectory(new File(dir, "none").getPath(), true, false));

		String unique = FileUtilities.uniqueFilename(dir.getPath() + File.separator, ".lrec");
		assertTrue(unique.startsWith(dir.getPath() + File.separator) && unique.endsWith(".lrec"));
		assertFalse(new File(unique).exists());
	}
}

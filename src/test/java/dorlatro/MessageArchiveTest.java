package dorlatro;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import dorlatro.connection.Message;

public class MessageArchiveTest
{
	// as the recorder writes a chat: elapsed times, the summary rewritten in place at the stop
	@Test
	public void recordingReadsBackWithItsSummary() throws Exception
	{
		File file = File.createTempFile("chat", ".lrec");
		MessageArchive archive = new MessageArchive(null, null, null);
		try
		{
			assertTrue(archive.open(file.getPath(), false, true, true));
			archive.write(Messages.marshallChatMessage(true, "A", "1", "hello"), 1000L, true);
			archive.write(Messages.marshallChatMessage(true, "B", "2", "bye"), 2500L, true);
			archive.addSummary(2500L);
			archive.close();

			assertTrue(archive.open(file.getPath(), true, false, true));
			assertArrayEquals(new int[] {3, 2500}, (int[])archive.getSummary()[MessageArchive.INDEX]);
			Object[] record = archive.read(2);
			assertEquals(2500L, record[MessageArchive.TIME]);
			assertEquals("bye", Messages.unmarshallChatMessage((Message)record[MessageArchive.MESSAGE])[3]);
			assertNull(archive.read(3));
		}
		finally
		{
			archive.close();
			file.delete();
		}
	}
}

// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dorlatro.FileSystem;
import dorlatro.MessageArchive;
import dorlatro.Messages;
import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.FileUtilities;

/**
 * The meeting server's recordings, for the relay. Recorder requests (4017) start (0), stop (1),
 * pause (2) and resume (3) a recording of the sender's session on the server (a start of mode 1;
 * a client that records to its own file only says start and stop). The recording keeps the
 * session's data of the controls the start names (its strings 7 + control are "Active"; for the
 * viewport only the source's data) in a new file of the documents folder, written in the
 * client's archive format by the program's own MessageArchive. Without "Active" in string 2 the
 * recorder's own data is kept but not passed on.
 * File requests (4016) open a file of the documents folder for reading (0; its path, with or
 * without the document store's root "ConnectionPoint"), stop reading (2) and delete the file
 * opened (3). The file goes out on control 13: its 8-byte length first, then one message per
 * record, so every chunk starts on a record boundary; a missing file has length 0.
 */
class Recordings
{
	private static final int BROADCAST = 2;
	private static final int CONTROLS = 7;

	private static class Recording
	{
		Node m_node;
		String[] m_settings;
		MessageArchive m_archive;
		boolean m_paused;
	}

	private final File m_folder;
	private final Map<Session, Recording> m_recordings = new HashMap<>();
	private final Map<Node, File> m_reading = new HashMap<>();

	Recordings(Relay relay)
	{
		m_folder = relay.m_documents;
		relay.requests.put(4017, this::recorderRequest);
		relay.requests.put(4016, this::fileRequest);
	}

	private void recorderRequest(Node from, Message message)
	{
		Object[] request = Messages.unmarshallRecorderRequest(message);
		int command = (Integer)request[0];
		Recording recording = (from.m_session != null ? m_recordings.get(from.m_session) : null);

		if (command == 0 && (Integer)request[1] == 1 && from.m_session != null)
			start(from, (String[])request[2]);
		else
		if (recording == null || recording.m_node != from)
			return;
		else
		if (command == 1)
			stop(from.m_session);
		else
		if (command == 2 && !recording.m_paused)
		{
			recording.m_paused = true;
			recording.m_archive.pauseTimer();
		}
		else
		if (command == 3 && recording.m_paused)
		{
			recording.m_paused = false;
			recording.m_archive.resumeTimer();
		}
	}

	private void start(Node from, String[] settings)
	{
		stop(from.m_session);
		m_folder.mkdirs();

		Recording recording = new Recording();
		String path = FileUtilities.uniqueFilename(m_folder.getPath(), ".lrec");

		recording.m_node = from;
		recording.m_settings = settings;
		recording.m_archive = new MessageArchive(null, null, null);
		recording.m_archive.currentTime = false;

		if (!recording.m_archive.open(path, false, true, true))
		{
			from.send(Messages.marshallRecorderRequest(1, 0, null));	// the client stops
			return;
		}
		m_recordings.put(from.m_session, recording);
		System.out.println("relay: recording session " + from.m_session.m_id + " to " + path);
	}

	private void stop(Session session)
	{
		Recording recording = m_recordings.remove(session);

		if (recording != null)
		{
			recording.m_archive.addSummary(null);
			recording.m_archive.close();
			System.out.println("relay: recording of session " + session.m_id + " ended");
		}
	}

	/**
	 * Keeps the message when the sender's session records its control; content is false for the
	 * data that only goes to the viewport source. False: the message is not to be passed on.
	 */
	boolean record(Node from, Message message, boolean content)
	{
		Recording recording = m_recordings.get(from.m_session);

		if (recording == null)
			return true;

		int control = (message.getControl() == Message.VIEWPORT ? Message.REMOTE_CONTROL : message.getControl());

		if (content && !recording.m_paused && CONTROLS + control < recording.m_settings.length
			&& recording.m_settings[CONTROLS + control] != null)
			recording.m_archive.write(message, null, false);

		return from != recording.m_node || recording.m_settings[BROADCAST] != null;
	}

	// the node leaves its session: a recording it made ends, a file it reads is closed
	void left(Node node)
	{
		Recording recording = (node.m_session != null ? m_recordings.get(node.m_session) : null);

		if (recording != null && recording.m_node == node)
			stop(node.m_session);

		m_reading.remove(node);
	}

	private void fileRequest(Node from, Message message) throws Exception
	{
		Object[] request = Messages.unmarshallRecorderRequest(message);
		int command = (Integer)request[0];

		if (command == 0)
			send(from, file(((String[])request[2])[0]));
		else
		if (command == 2)
			m_reading.remove(from);
		else
		if (command == 3 && m_reading.containsKey(from))
			Files.deleteIfExists(m_reading.remove(from).toPath());
	}

	private void send(Node to, File file) throws Exception
	{
		byte[] b = (file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);

		if (file != null)
			m_reading.put(to, file);
		to.send(new Message(Message.FILE_IO, 0, BufferConversion.longToBytes(b.length, new byte[8], 0, 8)));

		// a record: 8-byte time, 16-byte header whose bytes 2 to 4 hold the body length + 11, body
		for (int at = 0, end; at + MessageArchive.TIME_SIZE + Message.HEADER_SIZE <= b.length; at = end)
		{
			end = Math.min(b.length, at + MessageArchive.TIME_SIZE + Message.HEADER_SIZE
								+ BufferConversion.bytesToInt(b, at + MessageArchive.TIME_SIZE + 2, 3) - 11);
			to.send(new Message(Message.FILE_IO, 0, Arrays.copyOfRange(b, at, end)));
		}
	}

	// the recording a path names, with or without the drive name; null outside the documents folder
	private File file(String path)
	{
		try
		{
			return DocumentStore.file(m_folder, path.split("[/\\\\]", 2)[0].equals(FileSystem.CONNECTION_POINT)
												? path : FileSystem.CONNECTION_POINT + File.separator + path);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}

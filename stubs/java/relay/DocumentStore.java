// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import dorlatro.FileSystem;
import dorlatro.Messages;
import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;

/**
 * Part of the relay (the meeting server's stand-in): the document store that the document
 * managers show as the drive "ConnectionPoint", here the relay's documents folder, served on
 * control 16 (Message.FILE_SYSTEM). A request is [code:2][status:2][paths] with the codes 0 read,
 * 1 write (its bytes follow on control 6, one message a piece), 2 close, 3 delete, 4 rename,
 * 5 mkdir, 6 list, 7 copy and 8 changed, which goes on to the other document managers of the
 * session. The answer has the same layout with status 0 for done, but for a read, whose bytes come
 * as request-0 messages ended by [0][status], and a listing, laid out as
 * RemoteFileSystem.unmarshallDirectory reads it. Paths start with "ConnectionPoint" and stay in the
 * folder.
 */
class DocumentStore
{
	private final File m_folder;
	private final Map<Node, OutputStream> m_writes = new WeakHashMap<>();
	private final Set<Node> m_users = Collections.newSetFromMap(new WeakHashMap<>());	// the nodes that listed

	DocumentStore(Relay relay, File folder)
	{
		m_folder = folder;
		folder.mkdirs();
		relay.controls.put(Message.FILE_SYSTEM, this::request);
		relay.requests.put(Message.DATA, this::data);
	}

	private void request(Node from, Message message) throws IOException
	{
		Object[] request = Messages.unmarshallFileRequest(message);
		int code = (Integer)request[0];
		String[] names = (String[])request[2];
		boolean done = true;

		switch (code)
		{
			case 0:
				read(from, names[0]);
				return;
			case 2:
				close(from);
				return;
			case 6:
				m_users.add(from);
				from.send(list(names[0]));
				return;
			case 8:
				for (Node node : (from.m_session != null ? from.m_session.m_members : Collections.<Node>emptyList()))
					if (node != from && m_users.contains(node))
						node.send(message);
				return;
			case 3:
				// the answer names only the paths that could not be deleted
				for (int i = 0; i < names.length; i++)
					if (names[i] == null || change(from, code, names[i], null))
						names[i] = null;
					else
						done = false;
				break;
			default:
				done = change(from, code, names[0], (names.length > 1 ? names[1] : null));
		}
		from.send(Messages.marshallFileMessage(code, (done ? 0 : 1), names, true, true));
	}

	private boolean change(Node from, int code, String path, String to)
	{
		try
		{
			File file = file(path);

			switch (code)
			{
				case 1:
					close(from);
					m_writes.put(from, new FileOutputStream(file));
					return true;
				case 3:
					return file.delete();
				case 4:
					return !file(to).exists() && file.renameTo(file(to));
				case 5:
					return file.mkdir();
				case 7:
					Files.copy(file.toPath(), file(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
					return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}

	private void read(Node from, String path)
	{
		int status = 0;

		try (InputStream in = new FileInputStream(file(path)))
		{
			byte[] buf = new byte[0xC000];

			for (int n; (n = in.read(buf)) > 0; )
				from.send(new Message(Message.FILE_SYSTEM, 0, buf, n, 0, true));
		}
		catch (IOException e)
		{
			status = 1;
		}
		from.send(Messages.marshallFileMessage(0, status, new String[] {path}, true, true));
	}

	// the bytes of the file the node writes
	private void data(Node from, Message message) throws IOException
	{
		OutputStream out = m_writes.get(from);

		if (out != null)
			out.write(message.read());
	}

	private void close(Node from) throws IOException
	{
		OutputStream out = m_writes.remove(from);

		if (out != null)
			out.close();
	}

	/**
	 * [6:2][entries:4], then the folder's own entry under the path asked for and one for each of its
	 * files and folders under its name; no entries when it cannot be listed.
	 */
	private Message list(String path) throws IOException
	{
		File folder = file(path);
		File[] files = folder.listFiles();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[6];

		BufferConversion.intToBytes(6, head, 0, 2);
		BufferConversion.intToBytes((files != null ? files.length + 1 : 0), head, 2, 4);
		out.writeBytes(head);

		if (files != null)
		{
			entry(out, path, folder);

			for (File file : files)
				entry(out, file.getName(), file);
		}
		return new Message(Message.FILE_SYSTEM, Message.INIT, out.toByteArray());
	}

	/**
	 * The name, three empty info strings, then 24 bytes: 'D' for a folder, 'R' readable, 'W'
	 * writable, 'U' a folder that takes files, 4 unused, the length (a folder's item count) and the
	 * last change (8 bytes each).
	 */
	private static void entry(ByteArrayOutputStream out, String name, File file)
	{
		byte[] block = new byte[3 + 24];
		boolean folder = file.isDirectory();
		String[] items = file.list();

		out.writeBytes((name + "\0").getBytes(StandardCharsets.ISO_8859_1));
		block[3] = (byte)(folder ? 'D' : 0);
		block[4] = (byte)(file.canRead() ? 'R' : 0);
		block[5] = (byte)(file.canWrite() ? 'W' : 0);
		block[6] = (byte)(folder && file.canWrite() ? 'U' : 0);
		BufferConversion.longToBytes((items != null ? items.length : file.length()), block, 11, 8);
		BufferConversion.longToBytes(file.lastModified(), block, 19, 8);
		out.writeBytes(block);
	}

	// "ConnectionPoint" and the names below it, with either separator; no step leaves the folder
	private File file(String path) throws IOException
	{
		return file(m_folder, path);
	}

	// a path under ConnectionPoint, step by step inside the folder
	static File file(File folder, String path) throws IOException
	{
		String[] steps = path.split("[/\\\\]");
		File file = folder;

		if (!steps[0].equals(FileSystem.CONNECTION_POINT))
			throw new IOException("not in the document store: " + path);

		for (int i = 1; i < steps.length; i++)
		{
			if (steps[i].isEmpty() || steps[i].equals(".") || steps[i].equals(".."))
				throw new IOException("not in the document store: " + path);

			file = new File(file, steps[i]);
		}
		return file;
	}
}

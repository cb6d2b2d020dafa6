package relay;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dorlatro.MessageArchive;
import dorlatro.Messages;
import dorlatro.Statistics;
import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;

// The relay on an ephemeral loopback port, with plain Connections as the participants.
public class RelayTest
{
	private Relay relay;

	private class Peer implements DataListener
	{
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
		final Connection connection;
		String[] props;

		Peer(String session, boolean host, boolean cipher) throws Exception
		{
			connection = new Connection(this, "127.0.0.1", relay.getPort(), 18432, 0, null);
			assertTrue(connection.waitForRoute(5000) >= 0x8000);
			connection.send(Messages.marshallJoinGroupRequest(session, "Group", "u", host, new Dimension(800, 600), cipher));
			props = Messages.unmarshallNodeUpdate(next(4004));
			assertEquals(Integer.toString(connection.getRoute()), props[0]);
			// as the client does on 4004
			connection.setCipherKey(props[29]);
			connection.enableCipher(Messages.cipherEnabled(props));
		}

		Message next(int request) throws InterruptedException
		{
			Message m = received.poll(5, TimeUnit.SECONDS);
			assertNotNull("waiting for " + request, m);
			assertEquals(request, m.getRequest());
			return m;
		}

		void nothing() throws InterruptedException
		{
			assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		}

		// file data goes on to the connection's listeners, such as an archive read from the relay
		public boolean dataReceived(Connection c, Message m) {return m.getControl() != Message.FILE_IO && received.add(m);}
		public void dataSent(Connection c, Message m) {}
		public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
		public void dispatchMessage(Connection c, Message m) {}
		public void dataError(Connection c, String s) {}
	}

	@Before
	public void start() throws Exception
	{
		relay = new Relay(0, null);
	}

	@After
	public void stop() throws Exception
	{
		relay.close();
	}

	private static String node(Message m)
	{
		return Messages.unmarshallNodeUpdate(m)[0];
	}

	@Test
	public void joinAndLeave() throws Exception
	{
		Peer a = new Peer("s", true, false);
		Peer b = new Peer("s", false, false);
		assertEquals(a.props[0], node(b.next(3000)));
		assertEquals(b.props[0], node(a.next(3000)));

		Peer c = new Peer("other", false, false);
		c.nothing();

		// a transfer's new role reaches the others and the node itself, which may list itself
		a.connection.send(Messages.marshallCommandMessage(new String[] {"TransferControl", "User", b.props[0]}));
		assertFalse(Messages.isHost(Messages.unmarshallNodeUpdate(b.next(3001))));
		assertFalse(Messages.isHost(Messages.unmarshallNodeUpdate(a.next(3001))));

		b.connection.send(Messages.marshallLeaveGroupRequest());
		assertEquals(b.props[0], node(a.next(3004)));

		Peer d = new Peer("s", false, false);
		a.next(3000);
		Connection.disconnect("127.0.0.1", relay.getPort(), d.connection.getRoute());
		assertEquals(d.props[0], node(a.next(3004)));

		// the cipher the host turns on is on for who joins later too
		a.connection.send(Messages.marshallCommandMessage(new String[] {"Cipher", "Enable"}));
		a.next(4014);
		assertTrue(Messages.cipherEnabled(new Peer("s", false, false).props));
	}

	@Test
	public void routing() throws Exception
	{
		Peer a = new Peer("s", true, true);
		Peer b = new Peer("s", false, false);
		a.next(3000);
		b.next(3000);
		Peer c = new Peer("s", false, false);
		c.next(3000); c.next(3000); a.next(3000); b.next(3000);

		// control data reaches the others, not the sender; a's is ciphered on its way in
		a.connection.send(Messages.marshallChatMessage(true, "A", a.props[0], "hello"));
		assertEquals("hello", Messages.unmarshallChatMessage(b.next(Message.TEXT))[3]);
		assertEquals("hello", Messages.unmarshallChatMessage(c.next(Message.TEXT))[3]);
		a.nothing();
		c.connection.send(Messages.marshallChatMessage(true, "C", c.props[0], "back"));
		assertEquals("back", Messages.unmarshallChatMessage(a.next(Message.TEXT))[3]);
		b.next(Message.TEXT);
		// the broadcast chat comes back as the history on an init request for chat
		c.connection.send(Messages.marshallInitControlRequest(Message.CHAT));
		Vector<?> history = MessageArchive.unmarshallChatArchive(c.next(Message.INIT));
		assertEquals("back", ((String[])history.get(1))[3]);

		// a distribute request reaches only its listed node
		a.connection.send(Messages.marshallDistributeRequest(new String[] {c.props[0]}, Messages.marshallSignalRequest(a.props[0], "Hand")));
		assertEquals("Hand", Messages.unmarshallSignalRequest(c.next(3007))[1]);

		// a user's answer to a control start stays at the relay
		a.connection.send(Messages.marshallControlUpdateRequest(14, null, true, true));
		assertEquals(14, ((Integer)Messages.unmarshallControlUpdate(b.next(2001))[0]).intValue());
		c.next(2001);
		b.connection.send(Messages.marshallControlUpdateRequest(14, null, true, false));
		a.nothing();
		b.nothing();

		// statistics count what the relay sent b
		a.connection.send(Messages.marshallStatisticsRequest(new String[] {b.props[0]}));
		Object[] statistics = Messages.unmarshallStatisticsResponse(a.next(4009));
		assertArrayEquals(new String[] {b.props[0]}, (String[])statistics[0]);
		assertEquals(7, ((int[][])statistics[1])[0][Statistics.HITS]);	// route, 4004, 2 x 3000, 2 chats, 2001
	}

	@Test
	public void viewportClipboardRefreshAndRestart() throws Exception
	{
		Peer a = new Peer("s", true, false);
		Peer b = new Peer("s", false, false);
		Peer c = new Peer("s", false, false);
		a.next(3000); a.next(3000); b.next(3000); b.next(3000); c.next(3000); c.next(3000);
		// no viewport: the clipboard goes nowhere
		b.connection.send(Messages.marshallClipboard("lost"));
		a.nothing();
		a.connection.send(Messages.marshallControlUpdateRequest(Message.VIEWPORT, null, true, true));
		b.next(2001);
		c.next(2001);

		// a viewer's clipboard reaches only the source, the source's every viewer
		b.connection.send(Messages.marshallClipboard("from b"));
		assertEquals("from b", Messages.unmarshallClipboard(a.next(3013)));
		c.nothing();
		a.connection.send(Messages.marshallClipboard("from a"));
		assertEquals("from a", Messages.unmarshallClipboard(b.next(3013)));
		assertEquals("from a", Messages.unmarshallClipboard(c.next(3013)));

		// a flushed viewer has the source refresh
		c.connection.send(Messages.marshallFlushedMessage(Message.VIEWPORT));
		a.next(4010);
		Message refresh = a.next(0);
		assertEquals(Message.VIEWPORT, refresh.getControl());
		assertArrayEquals(new byte[] {3}, java.util.Arrays.copyOf(refresh.buffer, refresh.bufferLength));

		// a viewer that pauses and resumes itself stops and starts again
		String[] self = {b.props[0]};
		b.connection.send(Messages.marshallPauseRequest(self, Message.VIEWPORT));
		b.connection.send(Messages.marshallResumeRequest(self, Message.VIEWPORT));
		b.next(2002);
		b.next(2001);
		a.nothing();
	}

	@Test
	public void echoAndPing() throws Exception
	{
		Peer a = new Peer("s", false, false);
		a.connection.send(Messages.marshallEchoRequest("echo text", 3));
		for (int i = 0; i < 3; i++)
			assertEquals("echo text", new String(a.next(4023).buffer));

		Message ping = Messages.marshallPingRequest();
		long sent = ((long[][])Messages.unmarshallPingMessage(ping)[1])[0][0];
		a.connection.send(ping);
		long[] times = ((long[][])Messages.unmarshallPingMessage(a.next(3006))[1])[0];
		assertEquals(sent, times[0]);
		assertNotEquals(0, times[2]);
		// the answer echoed back by the client does not come back again
		a.connection.send(Messages.marshallPingResponse(Messages.marshallPingRequest()));
		a.nothing();
	}

	@Test
	public void serverRecordingPlaysBack() throws Exception
	{
		File documents = Files.createTempDirectory("documents").toFile();
		relay.close();
		relay = new Relay(0, documents);
		Peer a = new Peer("s", true, false);
		Peer b = new Peer("s", false, false);
		a.next(3000);
		b.next(3000);
		// the connection manager's requests 135 and 136, as ConnectionApplet sends them
		ClassConnection manager = (command, p) -> {
			Object[] o = (p instanceof Object[] ? (Object[])p : new Object[] {p, 0, null});
			a.connection.send(command == 135 ? Messages.marshallRecorderRequest((Integer)o[0], (Integer)o[1], (String[])o[2])
											 : Messages.marshallFileRequest((Integer)o[0], (Integer)o[1], (String[])o[2]));
			return null;
		};
		ClassRegistry.addClass("ConnectionManager", manager);
		try
		{
			// a records the chat on the server, as the recorder does with "Save on server"
			MessageArchive archive = new MessageArchive(a.connection, documents.getPath() + File.separator, null);
			assertTrue(archive.open(null, false, true, false));
			String[] settings = new String[24];
			settings[2] = settings[7 + Message.CHAT] = "Active";
			ClassRegistry.doCommand("ConnectionManager", 135, new Object[] {0, 1, settings});
			a.connection.send(Messages.marshallEchoRequest("started", 1));
			a.next(4023);
			b.connection.send(Messages.marshallChatMessage(true, "B", b.props[0], "kept"));
			a.next(Message.TEXT);
			archive.close();	// the stop

			String[] names = documents.list((dir, name) -> name.endsWith(".lrec"));
			assertEquals(1, names.length);
			assertTrue(archive.open("ConnectionPoint/" + names[0], true, true, false));
			assertEquals(2, ((int[])archive.getSummary()[MessageArchive.INDEX])[0]);
			assertEquals("kept", Messages.unmarshallChatMessage((Message)archive.read(1)[MessageArchive.MESSAGE])[3]);
			archive.close();
		}
		finally
		{
			ClassRegistry.remClass("ConnectionManager", manager);
			for (File file : documents.listFiles())
				file.delete();
			documents.delete();
		}
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.ChatApplet;
import dorlatro.Messages;
import dorlatro.Statics;
import dorlatro.awt.MenuedTextArea;
import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The program as a user starts it: its own process, in a copy of the run folder the build lays.
public class LinkJvmTest
{
	private static final Path RUN = Paths.get(System.getProperty("run.dir")).toAbsolutePath();

	private static Process start(Path dir, String... args) throws Exception
	{
		return start(dir, LinkJvm.class, args);
	}

	// the program, or a class of the tests that starts it
	private static Process start(Path dir, Class<?> main, String... args) throws Exception
	{
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = RUN.resolveSibling("classes") + File.pathSeparator + RUN.resolveSibling("test-classes");
		command[3] = main.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	// the settings are copied, since the program writes them; the libraries stay one each
	private static Path copyRun() throws Exception
	{
		Path dir = Files.createTempDirectory("run");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(RUN))
		{
			for (Path file : files)
				if (file.toString().endsWith(".properties") || file.toString().endsWith(".hash"))
					Files.copy(file, dir.resolve(file.getFileName()));
				else
					Files.createSymbolicLink(dir.resolve(file.getFileName()), file);
		}
		return dir;
	}

	private static String readUntil(BufferedReader out, String text) throws Exception
	{
		String log = "";
		for (String line; !log.contains(text); log += line + "\n")
			assertTrue(log, (line = out.readLine()) != null);
		return log;
	}

	@Test(timeout = 120000)
	public void firstStartTestsTheConnectionThenJoinsTheSession() throws Exception
	{
		Path dir = copyRun();
		Relay relay = new Relay(0, dir.resolve("documents").toFile());
		Process program = start(dir, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "S1", "alice", "Host", "en");
		try
		{
			String log = readUntil(new BufferedReader(new InputStreamReader(program.getInputStream())), "HostNav");
			// the connection test, then the join, then the host's meeting window
			assertTrue(log, log.matches("(?s).*testing complete!.*Session joined successfully.*HostNav.asp, UserInterface.*"));
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve("config.hash").toFile())))
			{
				assertEquals("TCP", ((Hashtable<?, ?>) in.readObject()).get("Connection"));
			}
		}
		finally
		{
			program.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	// a participant as a plain connection; the agent is on queue 1 in its own session A1, sending
	// what ExtensionApplet and LinkJvm send
	private static class Agent implements DataListener
	{
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
		final Connection connection;

		Agent(int port) throws Exception
		{
			this(port, "A1", "WebInteractive", "alice", true);
			connection.send(Messages.marshallMonitorMessage(false, true, "1"));
		}

		Agent(int port, String session, String type, String user, boolean host) throws Exception
		{
			connection = new Connection(this, "127.0.0.1", port, 18432, 0, null);
			connection.waitForRoute(5000);
			connection.send(Messages.marshallJoinGroupRequest(session, type, user, host, new Dimension(800, 600), false));
			next(4004);
		}

		// the next message of that request; the others are skipped
		String[] next(int request) throws Exception
		{
			for (Message m; (m = received.poll(60, TimeUnit.SECONDS)) != null; )
				if (m.getRequest() == request)
					return Messages.unmarshallStrings(m);
			throw new AssertionError("no " + request);
		}

		String[] ask(int request) throws Exception
		{
			connection.send(new Message(Message.CONNECTION_POINT, request, null));
			return next(request);
		}

		public boolean dataReceived(Connection c, Message m) {received.add(m); return true;}
		public void dataSent(Connection c, Message m) {}
		public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
		public void dispatchMessage(Connection c, Message m) {}
		public void dataError(Connection c, String s) {}
	}

	@Test(timeout = 120000)
	public void waitingUserIsListedAtTheDeskThenTakenIntoTheAgentsSession() throws Exception
	{
		Path dir = copyRun();
		Relay relay = new Relay(0, null);
		Agent agent = new Agent(relay.getPort());
		Process user = start(dir, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "1", "bob", "wiUser:bob", "en");
		try
		{
			String[] queues = agent.ask(4024);
			assertEquals(0, queues.length % 12);

			// the user, locating a representative, waits in queue 1: the agent is told and lists it
			agent.next(4020);
			String[] waiting = agent.ask(4025);
			assertEquals(15, waiting.length);
			assertEquals("bob", waiting[5]);
			assertEquals("1", waiting[10]);
			assertTrue(Long.parseLong(waiting[14]) >= 0);
			assertArrayEquals(new String[] {"A1"}, agent.ask(4015));

			// the agent takes the user into its session and accepts it (3002): the user's chat shows
			agent.connection.send(Messages.marshallCommandMessage(new String[] {"TransferSession", waiting[13], "1", "A1"}));
			assertEquals(waiting[13], agent.next(3000)[0]);
			assertEquals(0, agent.ask(4025).length);
			agent.connection.send(Messages.marshallDistributeRequest(new String[] {waiting[13]}, Messages.marshallPeerResponse(true)));
			String log = readUntil(new BufferedReader(new InputStreamReader(user.getInputStream())), "UserNav");
			assertTrue(log, log.matches("(?s).*user_polling.*UserNav.asp\\?SID=A1, UserInterface.*"));
		}
		finally
		{
			user.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test(timeout = 120000)
	public void agentsGuestJoinsWithinSeconds() throws Exception
	{
		Path dir = copyRun();
		Relay relay = new Relay(0, null);
		Agent agent = new Agent(relay.getPort());
		long started = System.currentTimeMillis();
		Process guest = start(dir, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "A1", "carol", "wxUser", "en");
		try
		{
			// the guest's chat view waits on the reader thread that holds the join reply
			String log = readUntil(new BufferedReader(new InputStreamReader(guest.getInputStream())), "preload done!");
			assertTrue(log, System.currentTimeMillis() - started < 30000 && !log.contains("Exception"));
			assertTrue(log, log.matches("(?s).*Session joined successfully.*UserNav.asp, UserInterface.*"));
			assertEquals("carol", agent.next(3000)[Statics.USER_DISPLAY_NAME]);
		}
		finally
		{
			guest.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test(timeout = 120000)
	public void hiddenParticipantLeavesOnExitFromAnotherProgram() throws Exception
	{
		Path dir = copyRun();
		Relay relay = new Relay(0, null);
		Agent agent = new Agent(relay.getPort());
		Process program = start(dir, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "A1", "dave", "Hide", "en");
		try
		{
			// the IPC stand-in reads one message a line; it is read once the session is joined
			program.getOutputStream().write("EXIT\n".getBytes());
			program.getOutputStream().flush();
			String node = agent.next(3000)[0];
			assertEquals(node, agent.next(3004)[0]);
			String log = new String(program.getInputStream().readAllBytes());
			assertEquals(log, 0, program.waitFor());
			assertTrue(log, log.contains("ipc: EXIT"));
		}
		finally
		{
			program.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test
	public void browserCommandKeepsTheAddressOneArgument()
	{
		assertArrayEquals(new String[] {"browser", "-new", "http://h/a%20b%22c%09d\u00e9?UID=u&SID=s"},
			LinkJvm.buildCommand(" browser\t-new ", "http://h/a b\"c\td\u00e9?UID=u&SID=s"));
		assertArrayEquals(new String[] {"http://h/%0A"}, LinkJvm.buildCommand(null, "http://h/\n"));
	}

	/**
	 * The program, started as LinkJvm.main starts it, used as a user uses its chat: an empty line
	 * and then "hello bob" are typed into the send area, each sent with Enter; the received area
	 * is printed, one line with "|" for each newline, whenever it changes. (Standard input is the
	 * native stand-in's.)
	 */
	public static class ChatUser
	{
		private static void find(Component component, Class<?> type, List<Component> found)
		{
			if (type.isInstance(component))
				found.add(component);
			else
			if (component instanceof Container)
				for (Component child : ((Container) component).getComponents())
					find(child, type, found);
		}

		public static void main(String[] args) throws Exception
		{
			LinkJvm.main(args);
			ClassRegistry.doCommand(ChatApplet.NAME, 0, null, true);	// registered once it has the connection

			List<Component> chat = new ArrayList<>();
			List<Component> areas = new ArrayList<>();
			while (chat.isEmpty() || !chat.get(0).isShowing())	// until the meeting window shows it
			{
				Thread.sleep(100);
				chat.clear();
				for (Frame frame : Frame.getFrames())
					find(frame, ChatApplet.class, chat);
			}
			find(chat.get(0), MenuedTextArea.class, areas);
			MenuedTextArea send = (MenuedTextArea) areas.get(((MenuedTextArea) areas.get(0)).isEditable() ? 0 : 1);
			MenuedTextArea received = (MenuedTextArea) areas.get(areas.get(0) == send ? 1 : 0);
			new Thread(() -> {
				for (String shown = ""; ; )
				{
					String text = received.getText(true);
					if (!text.equals(shown))
						System.out.println("received: " + (shown = text).replace('\n', '|'));
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}).start();

			for (String text : new String[] {"", "hello bob"})
				EventQueue.invokeAndWait(() -> {
					send.setText(text);
					send.dispatchEvent(new KeyEvent(send, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
				});
		}
	}

	@Test(timeout = 120000)
	public void aChatLineReachesTheOtherParticipantAndAnEmptyOneIsNotSent() throws Exception
	{
		Path dir = copyRun();
		Relay relay = new Relay(0, null);
		Agent bob = new Agent(relay.getPort(), "S1", "User", "bob", false);
		Process program = start(dir, ChatUser.class, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "S1", "alice", "User", "en");
		try
		{
			// the empty line is not sent: the first chat line bob gets is alice's, with her name
			String[] chat = bob.next(Message.TEXT);
			assertEquals("alice", chat[1]);
			assertEquals("hello bob", chat[3]);

			// bob's line shows with his name, alice's own once
			bob.connection.send(Messages.marshallChatMessage(true, "bob", Integer.toString(bob.connection.getRoute()), "hi alice"));
			String log = readUntil(new BufferedReader(new InputStreamReader(program.getInputStream())), "<bob>");
			assertTrue(log, log.endsWith("received: <alice> hello bob||<bob> hi alice||\n"));
		}
		finally
		{
			program.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test(timeout = 60000)
	public void fewerThanSevenArgumentsExitWith87() throws Exception
	{
		assertEquals(87, start(RUN, "127.0.0.1", "127.0.0.1", "1").waitFor());
	}
}

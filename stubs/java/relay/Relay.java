package relay;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dorlatro.Messages;
import dorlatro.Statics;
import dorlatro.Statistics;
import dorlatro.connection.Cipher;
import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;

/**
 * Stand-in for the meeting server, which is not part of this code: a small relay on this machine
 * (127.0.0.1 only) that gives each connection a route, keeps sessions of nodes, routes the
 * controls' data between the members of a session and answers the requests the clients send.
 * Start: java -cp target/classes relay.Relay <port> [documents folder] [TLS port]
 * The plain port takes messages as they are or each wrapped in HTTP; the TLS port, see TlsPort.
 *
 * One dispatch point: requests on controls 0, 6 and 8 go to the handler registered for their
 * request number, other controls to the handler registered for the control, else they are routed
 * to the other members of the sender's session. A later feature plugs in with its own Handler.
 */
public class Relay implements Runnable
{
	public interface Handler
	{
		void handle(Node from, Message message) throws Exception;
	}

	public final Map<Integer, Handler> requests = new HashMap<>();
	public final Map<Integer, Handler> controls = new HashMap<>();

	final File m_documents;		// the document store's folder, for the features that keep files
	private final Recordings m_recordings;

	private static final int PROPERTIES = 50;
	private static final int COLOUR = 34;
	private static final int CAPABILITIES = 49;
	private static final int[] COLOURS = {0x000080, 0x008000, 0x800000, 0x008080, 0x800080, 0x808000};

	private final ServerSocket m_server;
	final Map<String, Node> m_nodes = new HashMap<>();	// by node id, the route as text
	final Map<String, Session> m_sessions = new HashMap<>();
	private final Desk m_desk;
	private final SecureRandom m_random = new SecureRandom();
	private int m_nextRoute = 0x8000;
	private int m_joins;

	public Relay(int port, File documents) throws IOException
	{
		m_documents = documents;
		m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));

		requests.put(Message.DISCONNECT, (from, m) -> drop(m_nodes.get(Integer.toString(m.getRoute()))));
		requests.put(4004, this::join);
		requests.put(3001, this::nodeUpdate);
		requests.put(3004, (from, m) -> leave(from));
		requests.put(3005, this::terminate);
		requests.put(4002, this::distribute);
		requests.put(Message.CONTROL_START, this::controlUpdate);
		requests.put(Message.CONTROL_STOP, this::controlUpdate);
		requests.put(3006, this::ping);
		requests.put(4023, this::echo);
		requests.put(4014, this::command);
		requests.put(4009, this::statistics);
		requests.put(4006, this::setFilters);
		requests.put(4007, this::getFilters);
		requests.put(4012, this::pause);
		requests.put(4013, this::pause);
		requests.put(4010, this::flushed);
		requests.put(4001, (from, m) -> {});	// heart beat
		requests.put(4000, (from, m) -> {});	// nop
		controls.put(Message.CHAT, this::chat);
		new Viewport(this);
		m_desk = new Desk(this);
		m_recordings = new Recordings(this);

		if (documents != null)
			new DocumentStore(this, documents);

		new Thread(this, "Relay").start();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: java -cp target/classes relay.Relay <port> [documents folder] [TLS port]");
			System.exit(2);
		}
		Relay relay = new Relay(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "documents"));
		System.out.println("relay listening on 127.0.0.1:" + relay.getPort());

		if (args.length > 2)
			System.out.println("relay listening for TLS on 127.0.0.1:" + new TlsPort(relay, Integer.parseInt(args[2])).getPort());
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	public void run()
	{
		accept(m_server);
	}

	// a node for each connection to the port, until the port closes
	void accept(ServerSocket server)
	{
		try
		{
			while (true)
				new Node(this, server.accept());
		}
		catch (IOException e)
		{
		}
	}

	public synchronized void close() throws IOException
	{
		m_server.close();

		for (Node node : new ArrayList<>(m_nodes.values()))
			drop(node);
	}

	// ----- connections -------------------------------------------------------------------------

	synchronized void open(Node node)
	{
		while (m_nodes.containsKey(Integer.toString(m_nextRoute)))
			m_nextRoute = (m_nextRoute < 0xFFFB ? m_nextRoute + 1 : 0x8000);

		node.m_route = m_nextRoute;
		m_nextRoute = (m_nextRoute < 0xFFFB ? m_nextRoute + 1 : 0x8000);
		m_nodes.put(node.id(), node);
		node.send(new Message(Message.CONNECTION_POINT, Message.ROUTE, null));
	}

	synchronized void drop(Node node)
	{
		if (node == null)
			return;

		if (m_nodes.get(node.id()) == node)
			m_nodes.remove(node.id());

		leave(node);
		node.close();
	}

	synchronized void dispatch(Node from, Message message)
	{
		message.decrypt(from.m_cipher);

		int control = message.getControl();
		boolean manager = (control == Message.MANAGER || control == Message.CONNECTION_POINT || control == Message.SUPERVISOR);
		Handler handler = (manager ? requests.get(message.getRequest()) : controls.get(control));

		try
		{
			if (handler != null)
				handler.handle(from, message);
			else
			if (!manager)
				route(from, message);
			else
				System.out.println("relay: no handler for request " + message.getRequest() + " on control " + control);
		}
		catch (Exception e)
		{
			System.out.println("relay: request " + message.getRequest() + " on control " + control + ": " + e);
		}
	}

	// ----- sessions ----------------------------------------------------------------------------

	private static Message nodeMessage(int request, Node node)
	{
		return new Message(Message.SUPERVISOR, request, Messages.marshallStrings(node.m_props));
	}

	/**
	 * The joiner gets its own properties (4004) and one 3000 for each member; the members get a
	 * 3000 about the joiner.
	 */
	private void join(Node from, Message message)
	{
		String[] p = Arrays.copyOf(Messages.unmarshallNodeUpdate(message), PROPERTIES);

		for (int i = 0; i < p.length; i++)
			if (p[i] == null)
				p[i] = "";

		Session session = m_sessions.get(p[Statics.USER_SESSION_ID]);

		// a locked session takes no new member; the node gets no answer
		if (session != null && session.m_locked && from.m_session != session)
		{
			System.out.println("relay: node " + from.id() + " refused: session " + session.m_id + " is locked");
			return;
		}
		leave(from);
		session = m_sessions.computeIfAbsent(p[Statics.USER_SESSION_ID], Session::new);

		p[Statics.USER_NODE] = from.id();
		p[Statics.USER_DISPLAY_NAME] = (p[Statics.USER_ID].length() > 0 ? p[Statics.USER_ID] : "User " + from.id());
		p[Statics.USER_SESSION_KEY] = new BigInteger(128, m_random).toString(36);
		p[COLOUR] = Integer.toString(COLOURS[m_joins++ % COLOURS.length]);
		p[CAPABILITIES] = "11111111111111111";

		if (p[Statics.USER_SESSION_NAME].length() == 0)
			p[Statics.USER_SESSION_NAME] = session.m_id;

		if (session.m_cipher)
			p[Statics.USER_SESSION_CIPHER] = "1";
		from.m_props = p;
		from.m_cipher = new Cipher(p[Statics.USER_SESSION_KEY]);
		from.send(nodeMessage(4004, from));
		from.m_cipherOn = Messages.cipherEnabled(p);

		for (Node node : session.m_members)
		{
			from.send(nodeMessage(3000, node));
			node.send(nodeMessage(3000, from));
		}
		session.m_members.add(from);
		from.m_session = session;
		from.m_joined = System.currentTimeMillis();
		m_desk.changed(session);
		System.out.println("relay: node " + from.id() + " joined session " + session.m_id);
	}

	// the node has initialized: the others get its properties again
	private void nodeUpdate(Node from, Message message)
	{
		if (from.m_session == null)
			return;

		from.m_props[Statics.USER_INITIALIZED] = "1";
		from.m_session.sendOthers(from, nodeMessage(3001, from));
	}

	/**
	 * The others get 3004; the controls the node started stop at them.
	 */
	private void leave(Node node)
	{
		Session session = node.m_session;

		m_recordings.left(node);

		if (session == null)
			return;

		session.m_members.remove(node);
		node.m_session = null;

		for (Integer control : new ArrayList<>(session.m_starters.keySet()))
			if (session.m_starters.get(control) == node)
			{
				session.m_starters.remove(control);
				session.sendOthers(node, Messages.marshallControlUpdateRequest(control, null, false, false));
			}

		session.sendOthers(node, nodeMessage(3004, node));
		m_desk.changed(session);

		if (session.m_members.isEmpty())
			m_sessions.remove(session.m_id);

		System.out.println("relay: node " + node.id() + " left session " + session.m_id);
	}

	private void terminate(Node from, Message message)
	{
		for (String id : Messages.unmarshallStrings(message))
		{
			Node node = m_nodes.get(id);

			if (node != null && node.m_session != null)
			{
				node.send(message);
				leave(node);
			}
		}
	}

	// ----- routing -----------------------------------------------------------------------------

	/**
	 * Control data goes to the other members of the sender's session. The viewport source's data
	 * (controls 3 and 4) goes to everyone, the others' only to the source; the session host's poll
	 * goes to everyone, the others' answers only to the host.
	 */
	private void route(Node from, Message message)
	{
		Session session = from.m_session;

		if (session == null)
			return;

		int control = message.getControl();
		Node only = null;

		if (control == Message.VIEWPORT || control == Message.REMOTE_CONTROL)
			only = session.m_starters.get(Message.VIEWPORT);
		else
		if (control == Message.POLLING)
			only = session.host();

		if (only == from)
			only = null;

		if (!m_recordings.record(from, message, only == null))
			return;

		for (Node node : session.m_members)
			if (node != from && (only == null || node == only) && node.accepts(control))
				node.send(message);
	}

	private void distribute(Node from, Message message)
	{
		Object[] distribute = Messages.unmarshallSignedMessage(message);
		Message inner = (Message)distribute[1];

		for (String id : (String[])distribute[0])
		{
			Node node = m_nodes.get(id);

			if (node != null)
				node.send(inner);
		}
	}

	/**
	 * The member that starts a control first is its starter (for control 3 the viewport source):
	 * its start reaches the others as 2001. A stop while the control runs, the starter's or another
	 * member's (its module closed), ends it and reaches the others as 2002. The others' modules
	 * answer a 2001 with a start of their own and a 2002 with a stop; those stay here, or every
	 * start would loop.
	 */
	private void controlUpdate(Node from, Message message)
	{
		Session session = from.m_session;

		if (session == null)
			return;

		Integer control = (Integer)Messages.unmarshallControlUpdate(message)[0];
		Node starter = session.m_starters.get(control);

		if (message.getRequest() == Message.CONTROL_START)
		{
			if (starter != null && starter != from)
				return;

			session.m_starters.put(control, from);
		}
		else
		{
			if (starter == null)
				return;

			session.m_starters.remove(control);
		}
		session.sendOthers(from, message);
	}

	private void chat(Node from, Message message)
	{
		Session session = from.m_session;

		if (message.getRequest() == Message.INIT)
		{
			from.send(new Message(Message.CHAT, Message.INIT, (session != null ? session.m_chat.toByteArray() : null)));
			return;
		}

		if (session != null && message.isArchive())
		{
			byte[] time = BufferConversion.longToBytes(System.currentTimeMillis(), new byte[8], 0, 8);

			session.m_chat.write(time, 0, time.length);
			session.m_chat.write(message.header, 0, Message.HEADER_SIZE);

			if (message.bufferLength > 0)
				session.m_chat.write(message.buffer, 0, message.bufferLength);
		}
		route(from, message);
	}

	// ----- requests the relay answers ----------------------------------------------------------

	/**
	 * A ping for a node goes to it, its answer back to the node that asked; the relay answers a
	 * ping for no other node itself, and an answer for no other node ends here.
	 */
	private void ping(Node from, Message message)
	{
		Object[] ping = Messages.unmarshallPingMessage(message);
		String[] nodes = (String[])ping[0];
		boolean answered = ((long[][])ping[1])[0][2] != 0;
		Node to = m_nodes.get(answered ? nodes[1] : nodes[0]);

		if (to != null && to != from)
			to.send(message);
		else
		if (!answered)
			from.send(Messages.marshallPingResponse(message));
	}

	private void echo(Node from, Message message)
	{
		String[] echo = Messages.unmarshallStrings(message);
		byte[] text = echo[0].getBytes();

		for (int i = Integer.parseInt(echo[1]); i > 0; i--)
			from.send(new Message(Message.SUPERVISOR, 4023, text));
	}

	private void command(Node from, Message message)
	{
		String[] command = Messages.unmarshallCommandMessage(message);
		Session session = from.m_session;

		if (session == null)
			return;

		if (command[0].equals("Cipher"))
			for (Node node : session.m_members)
			{
				node.send(message);
				node.m_cipherOn = session.m_cipher = Messages.cipherEnabled(command[1]);
			}
		else
		if (command[0].equals("LockSession"))
			session.m_locked = command[1].equals("Lock");
		else
		if (command[0].equals("ClearChatHistory"))
			session.m_chat.reset();
		else
		if (command[0].equals("TransferControl"))
		{
			from.m_props[Statics.USER_HOST] = ("Host".equals(command[1]) ? "1" : "0");
			session.sendOthers(null, nodeMessage(3001, from));	// to the node too, which may list itself
		}
	}

	// the counts of what the relay sent each node, as "v,v,..." after the lookups
	private void statistics(Node from, Message message)
	{
		String[] lookups = Messages.unmarshallStrings(message);
		String[] answer = Arrays.copyOf(lookups, 2 * lookups.length);

		for (int i = 0; i < lookups.length; i++)
		{
			Node node = m_nodes.get(lookups[i]);
			int[] values = (node != null ? node.statistics() : new int[Statistics.SIZE]);

			answer[lookups.length + i] = Arrays.toString(values).replaceAll("[\\[\\] ]", "");
		}
		from.send(new Message(Message.SUPERVISOR, 4009, Messages.marshallStrings(answer)));
	}

	// a filter byte of 120 leaves that control as it was
	private void setFilters(Node from, Message message)
	{
		Object[] filters = Messages.unmarshallGetFiltersResponse(message);
		String[] nodes = (String[])filters[0];
		byte[][] bytes = (byte[][])filters[1];

		for (int i = 0; i < nodes.length; i++)
		{
			Node node = m_nodes.get(nodes[i]);

			for (int c = 0; node != null && c < Math.min(bytes[i].length, node.m_filter.length); c++)
				if (bytes[i][c] != 120)
					node.m_filter[c] = bytes[i][c];
		}
	}

	private void getFilters(Node from, Message message)
	{
		String[] nodes = Messages.unmarshallStrings(message);
		byte[][] bytes = new byte[nodes.length][];

		for (int i = 0; i < nodes.length; i++)
		{
			Node node = m_nodes.get(nodes[i]);

			bytes[i] = (node != null ? node.m_filter.clone() : new byte[68]);
		}

		Message answer = Messages.marshallSetFiltersRequest(nodes, bytes);

		answer.setRequest(4007);
		from.send(answer);
	}

	/**
	 * Pauses (4012) or resumes (4013) the delivery of a control to the listed nodes, which learn
	 * from a notice of the same request which node did it.
	 */
	private void pause(Node from, Message message)
	{
		Object[] pause = Messages.unmarshallPauseRequest(message);
		int control = (Integer)pause[1];
		boolean paused = (message.getRequest() == 4012);
		String[] sender = {from.id()};

		for (String id : (String[])pause[0])
		{
			Node node = m_nodes.get(id);

			if (node == null)
				continue;

			if (paused)
				node.m_paused.add(control);
			else
				node.m_paused.remove(control);

			if (node != from)
				node.send(paused ? Messages.marshallPauseRequest(sender, control) : Messages.marshallResumeRequest(sender, control));
		}
	}

	// the session host learns which node flushed which control
	private void flushed(Node from, Message message)
	{
		String[] flushed = Messages.unmarshallFlushedMessage(message);
		Node host = (from.m_session != null ? from.m_session.host() : null);

		flushed[0] = from.id();

		if (host != null && host != from)
			host.send(new Message(Message.SUPERVISOR, 4010, Messages.marshallStrings(flushed)));
	}
}

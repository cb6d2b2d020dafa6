// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorlatro.Messages;
import dorlatro.Statics;
import dorlatro.connection.Message;

/**
 * The WebInteractive support desk at the relay. The queues come from queues.txt beside this class;
 * the users waiting in a queue are the members of the queue's session (its SID) that are not hosts.
 * Answers the queue list (4024), the waiting users (4025: for each, the fifteen LEADS_* fields with
 * the node id at 13 and the wait in ms at 14), the live sessions (4015: those with a host) and the
 * TransferSession command (4014); sends a queue-change notice (4020) to the nodes that asked for
 * one with the monitor message {queue ids or null for all, "Enable"/"Disable", flag}.
 */
class Desk
{
	private static final int ID = 0;
	private static final int SID = 9;
	private static final int LID = 39;

	private final Relay m_relay;
	private final List<String[]> m_queues = new ArrayList<>();
	private final Map<Node, List<String>> m_monitors = new HashMap<>();	// the queue ids, null for all

	Desk(Relay relay) throws IOException
	{
		m_relay = relay;

		try (BufferedReader in = new BufferedReader(new InputStreamReader(Desk.class.getResourceAsStream("queues.txt"), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null; )
				if (!line.startsWith("#") && line.trim().length() > 0)
					m_queues.add(line.split("\\|", -1));
		}

		Relay.Handler command = relay.requests.get(4014);

		relay.requests.put(4024, this::queues);
		relay.requests.put(4025, this::waiting);
		relay.requests.put(4020, this::monitor);
		relay.requests.put(4015, this::sessions);
		relay.requests.put(4014, (from, m) -> { if (!transfer(from, m)) command.handle(from, m); });
	}

	private static Message strings(int request, List<String> values)
	{
		return new Message(Message.SUPERVISOR, request, Messages.marshallStrings(values.toArray(new String[0])));
	}

	private String[] queue(String sid)
	{
		for (String[] queue : m_queues)
			if (queue[SID].equals(sid))
				return queue;
		return null;
	}

	private static boolean covers(List<String> ids, String[] queue)
	{
		return ids == null || ids.contains(queue[ID]);
	}

	private void queues(Node from, Message message)
	{
		List<String> values = new ArrayList<>();

		for (String[] queue : m_queues)
			values.addAll(Arrays.asList(queue));
		from.send(strings(4024, values));
	}

	// the users waiting in the queues the node monitors, or in all queues
	private void waiting(Node from, Message message)
	{
		List<String> values = new ArrayList<>();
		long now = System.currentTimeMillis();

		for (String[] queue : m_queues)
		{
			Session session = m_relay.m_sessions.get(queue[SID]);

			if (session != null && covers(m_monitors.get(from), queue))
				for (Node node : session.m_members)
				{
					String[] p = node.m_props;

					if (!Messages.isHost(p))
						values.addAll(Arrays.asList(p[LID], Long.toString(node.m_joined), "", "", "", p[Statics.USER_DISPLAY_NAME],
							p[Statics.USER_EMAIL], p[Statics.USER_PHONE], "", p[Statics.USER_ID], queue[SID], "",
							p[Statics.USER_COMPANY_NAME], node.id(), Long.toString(now - node.m_joined)));
				}
		}
		from.send(strings(4025, values));
	}

	private void monitor(Node from, Message message)
	{
		String[] monitor = Messages.unmarshallStrings(message);

		if ("Enable".equals(monitor[1]))
			m_monitors.put(from, (monitor[0] != null ? Arrays.asList(monitor[0].trim().split("\\s*,\\s*")) : null));
		else
			m_monitors.remove(from);
	}

	// a node joined or left the session: the monitors of its queue learn of it
	void changed(Session session)
	{
		String[] queue = queue(session.m_id);

		for (Iterator<Map.Entry<Node, List<String>>> i = m_monitors.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry<Node, List<String>> monitor = i.next();
			Node node = monitor.getKey();

			if (m_relay.m_nodes.get(node.id()) != node)
				i.remove();
			else
			if (queue != null && covers(monitor.getValue(), queue))
				node.send(strings(4020, Arrays.asList(queue[ID])));
		}
	}

	private void sessions(Node from, Message message)
	{
		List<String> ids = new ArrayList<>();

		for (Session session : m_relay.m_sessions.values())
			if (session.host() != null && queue(session.m_id) == null)
				ids.add(session.m_id);
		from.send(strings(4015, ids));
	}

	/**
	 * {"TransferSession", node, from session, to session}: the node, if still in the from session,
	 * gets {"TransferSession", to session} and moves there itself.
	 */
	private boolean transfer(Node from, Message message)
	{
		String[] command = Messages.unmarshallCommandMessage(message);

		if (!"TransferSession".equals(command[0]))
			return false;

		Node node = m_relay.m_nodes.get(command[1]);

		if (node != null && node.m_session != null && node.m_session.m_id.equals(command[2]))
			node.send(Messages.marshallCommandMessage(new String[] {command[0], command[3]}));
		return true;
	}
}

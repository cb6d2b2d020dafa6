// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorlatro.Messages;
import dorlatro.connection.Message;

/**
 * The members of one session (by session id) in the order they joined, the member that started
 * each running control, and the session's chat history: for each broadcast chat message its
 * 8-byte time and the whole message, the layout MessageArchive.unmarshallChatArchive reads.
 */
class Session
{
	final String m_id;
	final List<Node> m_members = new ArrayList<>();
	final Map<Integer, Node> m_starters = new HashMap<>();
	final ByteArrayOutputStream m_chat = new ByteArrayOutputStream();
	boolean m_cipher;	// turned on for the whole session: who joins later gets it too
	boolean m_locked;	// LockSession: no new member joins

	Session(String id)
	{
		m_id = id;
	}

	// the session host: the first member, in the order they joined, that is a host now
	Node host()
	{
		for (Node node : m_members)
			if (Messages.isHost(node.m_props))
				return node;
		return null;
	}

	void sendOthers(Node from, Message message)
	{
		for (Node node : m_members)
			if (node != from)
				node.send(message);
	}
}

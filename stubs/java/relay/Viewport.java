// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import dorlatro.Messages;
import dorlatro.connection.Message;

/**
 * The relay's part in desktop sharing, beside the routing of controls 3 and 4: the clipboard
 * (3013) follows that routing, the viewport source's to everyone, the others' only to the source;
 * a viewer that flushed its backlog has the source refresh (UPDATE_REQUEST 3); a viewer paused
 * on control 3 stops (2002) and, resumed, starts again (2001), which makes it ask for a refresh.
 */
class Viewport
{
	Viewport(Relay relay)
	{
		Relay.Handler flushed = relay.requests.get(4010);
		Relay.Handler pause = relay.requests.get(4012);
		Relay.Handler resume = relay.requests.get(4013);

		relay.requests.put(3013, this::clipboard);
		relay.requests.put(4010, (from, m) -> { flushed.handle(from, m); refresh(from, m); });
		relay.requests.put(4012, (from, m) -> { pause.handle(from, m); restart(from, m); });
		relay.requests.put(4013, (from, m) -> { resume.handle(from, m); restart(from, m); });
	}

	private static Node source(Node from)
	{
		return (from.m_session != null ? from.m_session.m_starters.get(Message.VIEWPORT) : null);
	}

	private void clipboard(Node from, Message message)
	{
		Node source = source(from);

		if (source == null)
			return;

		for (Node node : from.m_session.m_members)
			if (node != from && (from == source || node == source))
				node.send(message);
	}

	private void refresh(Node from, Message message)
	{
		Node source = source(from);

		if (source != null && source != from && Messages.unmarshallFlushedMessage(message)[2].equals("3"))
			source.send(new Message(Message.VIEWPORT, 0, new byte[] {3}));
	}

	private void restart(Node from, Message message)
	{
		Object[] pause = Messages.unmarshallPauseRequest(message);
		Node source = source(from);
		boolean start = (message.getRequest() == 4013);

		if (source == null || (Integer)pause[1] != Message.VIEWPORT)
			return;

		for (String id : (String[])pause[0])
			for (Node node : from.m_session.m_members)
				if (node != source && node.id().equals(id))
					node.send(Messages.marshallControlUpdateRequest(Message.VIEWPORT, null, start, false));
	}
}

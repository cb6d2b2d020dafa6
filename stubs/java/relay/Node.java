// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import dorlatro.Statistics;
import dorlatro.connection.Cipher;
import dorlatro.connection.Message;

/**
 * One client of the relay: its socket with a reader and a writer thread, its node properties once
 * joined, its cipher, what it lets through (filters, paused controls) and the counts of what the
 * relay sent it. Everything but the threads' own work runs under the Relay's lock.
 */
class Node
{
	private static final byte[] END = new byte[0];

	private final Relay m_relay;
	private final Socket m_socket;
	private final LinkedBlockingQueue<byte[]> m_queue = new LinkedBlockingQueue<>();
	private final int[] m_statistics = new int[Statistics.SIZE];

	int m_route;
	boolean m_http;				// each message comes as an HTTP request and goes as an HTTP response
	String[] m_props;			// null until the node joins a session
	Session m_session;
	long m_joined;				// when it joined its session
	Cipher m_cipher;
	boolean m_cipherOn;
	final byte[] m_filter = new byte[68];	// per control: 0 filtered out
	final Set<Integer> m_paused = new HashSet<>();

	Node(Relay relay, Socket socket)
	{
		m_relay = relay;
		m_socket = socket;
		Arrays.fill(m_filter, 0, 17, (byte)1);
		new Thread(this::read, "Relay reader").start();
		new Thread(this::write, "Relay writer").start();
	}

	String id()
	{
		return Integer.toString(m_route);
	}

	// reads the opening request, then every message until the socket closes
	private void read()
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));

			in.mark(1);
			m_http = (in.read() != 16);	// not a message's header: an HTTP request
			in.reset();

			Message message = new Message(in, true, m_http);

			if (message.getRequest() == Message.ROUTE)
			{
				m_relay.open(this);

				while (true)
					m_relay.dispatch(this, new Message(in, true, m_http));
			}

			m_relay.dispatch(this, message);	// a disconnect on a socket of its own
		}
		catch (Exception e)
		{
		}
		m_relay.drop(this);
	}

	private void write()
	{
		try
		{
			OutputStream out = m_socket.getOutputStream();
			byte[] bytes;

			while ((bytes = m_queue.take()) != END)
				out.write(bytes);
		}
		catch (Exception e)
		{
		}
		close();
	}

	/**
	 * Queues the message for this node, in this node's cipher, and counts it.
	 */
	void send(Message message)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Message.HEADER_SIZE + message.bufferLength + 32);

		try
		{
			message.setRoute(m_route);	// also drops the message's cached bytes of another node
			message.write(out, true, (m_cipherOn ? m_cipher : null), m_http);
		}
		catch (Exception e)
		{
			return;
		}
		m_statistics[Statistics.HITS]++;
		m_statistics[Statistics.BYTES] += message.bufferLength;

		if (message.isCompressed())
		{
			m_statistics[Statistics.HITS_COMPRESSED]++;
			m_statistics[Statistics.INFLATED] += message.getInflatedSize();
		}
		else
			m_statistics[Statistics.UNCOMPRESSED] += message.bufferLength;

		m_queue.add(out.toByteArray());
		m_statistics[Statistics.QUEUE_MAX] = Math.max(m_statistics[Statistics.QUEUE_MAX], m_queue.size());
	}

	// control data the node has not filtered out or paused
	boolean accepts(int control)
	{
		return control >= m_filter.length || (m_filter[control] != 0 && !m_paused.contains(control));
	}

	int[] statistics()
	{
		int[] values = m_statistics.clone();

		values[Statistics.QUEUE_SIZE] = m_queue.size();
		return values;
	}

	void close()
	{
		try { m_socket.close(); } catch (Exception e) {}
		m_queue.add(END);
	}
}

package dorlatro.connection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.Utilities;

/**
 * A client's link to the meeting server: one socket, one reader thread, messages framed by Message.
 * Opening exchange: the client sends Message(CONNECTION_POINT, ROUTE) with the affinity string as
 * its body (none when null); the server answers with a ROUTE request whose header route field holds
 * this client's route, which every later message carries. Message(CONNECTION_POINT, DISCONNECT)
 * asks the server to drop the route in its header.
 * Received messages go to the DataListeners (true consumes them), then to the MessageListeners of
 * their control, else to the default listeners.
 **/
public class Connection implements Runnable
{
	public static final String [] TYPE = {"TCP", "Proxy", "HTTP", "SSL"};

	private final Vector<DataListener> m_dataListeners = new Vector<>();
	private final Vector<MessageListener> m_defaultListeners = new Vector<>();
	private final Hashtable<Integer, Vector<MessageListener>> m_listeners = new Hashtable<>();

	private Socket m_socket;
	private DataInputStream m_in;
	private OutputStream m_out;
	private Thread m_reader;
	private String m_address;
	private int m_port;
	private int m_type;
	private volatile int m_route;
	private volatile boolean m_closed;
	private volatile Cipher m_cipher;
	private volatile boolean m_cipherEnabled;
	private String m_http;		// HTTP: the request header up to the length of each message
	private boolean m_tunnel;	// through the proxy's CONNECT tunnel

	// offline: no socket, sends go nowhere, and a route of 1 so that the caller keeps it
	public Connection()
	{
		m_route = 1;
	}

	public Connection(DataListener l, String address, int port, int bufferSize, int type, String affinity) throws Exception
	{
		this(l, address, port, bufferSize, type, address, Integer.toString(port), null, null, false, affinity);
	}

	/**
	 * Types: 0 plain TCP, 1 through the HTTP proxy at proxyHost:proxyPort, 2 HTTP (each message a
	 * POST, each answer an HTTP response, both ways on the one socket), 3 TLS. Through the proxy
	 * only a CONNECT tunnel (tryConnect) to the server, with the credentials when given; a proxy that
	 * asks for credentials (407) gives the route ROUTE (0xFFFE), on which the caller asks the user.
	 */
	public Connection(DataListener l, String proxyHost, int proxyPort, int bufferSize, int type, String serverAddress, String serverPort,
					  String user, String password, boolean tryConnect, String affinity) throws Exception
	{
		String server = serverAddress + ":" + serverPort;

		if (type == 1 && !tryConnect)
			throw new Exception("Proxy: only a CONNECT tunnel");

		m_address = serverAddress;
		m_port = Integer.parseInt(serverPort);
		m_type = type;
		m_dataListeners.addElement(l);
		m_socket = (type == 3 ? SSLSocketFactory.getDefault().createSocket(proxyHost, proxyPort) : new Socket(proxyHost, proxyPort));

		if (type == 3)
		{
			SSLParameters params = ((SSLSocket)m_socket).getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket)m_socket).setSSLParameters(params);
		}
		m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream(), bufferSize));
		m_out = m_socket.getOutputStream();

		if (type == 2)
			m_http = "POST / HTTP/1.1\r\nHost: " + server + "\r\nContent-Type: application/octet-stream\r\nContent-Length: ";
		else
		if (type == 1)
		{
			m_out.write(("CONNECT " + server + " HTTP/1.1\r\nHost: " + server + "\r\n" + (user == null ? ""
				: "Proxy-Authorization: Basic " + BufferConversion.stringToBase64(user + ":" + password) + "\r\n") + "\r\n").getBytes());

			String status = m_in.readLine();

			for (String line = status; line != null && line.length() > 0; line = m_in.readLine());

			if (status == null || !Message.httpOk(status))
			{
				disconnect();

				if (status == null || !Message.httpAuthorization(status))
					throw new Exception("Proxy: " + status);

				m_route = Message.ROUTE;
				return;
			}
			m_tunnel = true;
		}

		send(new Message(Message.CONNECTION_POINT, Message.ROUTE, affinity == null ? null : affinity.getBytes()));
		m_reader = new Thread(this, "Connection " + server);
		m_reader.start();
	}

	public void run()
	{
		String reason;

		try
		{
			while (true)
				received(new Message(m_in, true, m_http != null));
		}
		catch (Exception e)
		{
			reason = e.toString();
		}

		boolean report;

		synchronized (this)
		{
			report = !m_closed;
			m_closed = true;
			notifyAll();
		}

		try { m_socket.close(); } catch (Exception e) {}

		if (report)
			error(reason);
	}

	private void received(Message message)
	{
		synchronized (this)
		{
			if (m_route == 0 && message.getRequest() == Message.ROUTE)
			{
				m_route = message.getRoute();
				notifyAll();
				return;
			}
		}

		message.decrypt(m_cipher);

		if (message.getControl() == Message.CHAIN)
			for (Object m : Message.unchain(message, null, m_cipher))
				dispatch((Message)m);
		else
			dispatch(message);
	}

	private void dispatch(Message message)
	{
		try
		{
			for (DataListener l : new Vector<>(m_dataListeners))
				if (l.dataReceived(this, message))
					return;

			Vector<MessageListener> listeners = m_listeners.get(message.getControl());

			if (listeners == null || listeners.isEmpty())
				listeners = m_defaultListeners;

			for (MessageListener l : new Vector<>(listeners))
				l.messageReceived(this, message);
		}
		catch (Exception e)
		{
			Utilities.exceptionHandler(e);
		}
	}

	private void error(String reason)
	{
		for (DataListener l : new Vector<>(m_dataListeners))
			l.dataError(this, reason);

		Vector<MessageListener> all = new Vector<>(m_defaultListeners);

		synchronized (m_listeners)
		{
			for (Vector<MessageListener> listeners : m_listeners.values())
				for (MessageListener l : listeners)
					if (!all.contains(l))
						all.addElement(l);
		}

		for (MessageListener l : all)
			l.messageError(this, reason);
	}

	public void send(Message message)
	{
		if (m_out == null || m_closed)
			return;

		try
		{
			synchronized (m_out)
			{
				message.setRoute(m_route);
				message.write(m_out, true, true, m_cipherEnabled ? m_cipher : null, m_http);
			}
		}
		catch (Exception e)
		{
			// the reader then fails on the closed socket and reports the error
			try { m_socket.close(); } catch (Exception x) {}
			return;
		}

		for (DataListener l : new Vector<>(m_dataListeners))
			l.dataSent(this, message);
	}

	public void send(int control, byte [] data)
	{
		send(new Message(control, 0, data));
	}

	public synchronized int waitForRoute(int timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		long left;

		while (m_route == 0 && !m_closed && (left = end - System.currentTimeMillis()) > 0)
			try { wait(left); } catch (InterruptedException e) { break; }

		// the caller drops a connection that got no route
		if (m_route == 0)
			disconnect();

		return m_route;
	}

	// closes the connection; an orderly stop (abort false) also waits for the reader, unless it is the caller
	public void waitForThreads(boolean abort)
	{
		disconnect();

		if (!abort && m_reader != null && Thread.currentThread() != m_reader)
			try { m_reader.join(5000); } catch (InterruptedException e) {}
	}

	// closes the connection without reporting an error
	public void disconnect()
	{
		synchronized (this)
		{
			m_closed = true;
			notifyAll();
		}

		try { if (m_socket != null) m_socket.close(); } catch (Exception e) {}
	}

	public static void disconnect(String address, int port, int route)
	{
		Socket socket = null;

		try
		{
			socket = new Socket(address, port);

			Message message = new Message(Message.CONNECTION_POINT, Message.DISCONNECT, null);
			message.setRoute(route);
			message.write(socket.getOutputStream(), true, null, false);
		}
		catch (Exception e)
		{
			Utilities.exceptionHandler(e);
		}
		finally
		{
			try { if (socket != null) socket.close(); } catch (Exception e) {}
		}
	}

	public void addMessageListener(MessageListener l, int control)
	{
		addMessageListener(l, control, Integer.MAX_VALUE, true);
	}

	// index: the listener's place among those of the control; one that does not share is refused
	// while the control has a listener
	public boolean addMessageListener(MessageListener l, int control, int index, boolean shared)
	{
		synchronized (m_listeners)
		{
			Vector<MessageListener> listeners = m_listeners.get(control);

			if (listeners == null)
				m_listeners.put(control, listeners = new Vector<>());

			if (!shared && !listeners.isEmpty())
				return false;

			if (!listeners.contains(l))
				listeners.insertElementAt(l, Math.min(index, listeners.size()));

			return true;
		}
	}

	public void removeMessageListener(MessageListener l, int control)
	{
		Vector<MessageListener> listeners = m_listeners.get(control);

		if (listeners != null)
			listeners.removeElement(l);
	}

	public void addDefaultListener(MessageListener l)		{m_defaultListeners.addElement(l);}
	public void removeDefaultListener(MessageListener l)	{m_defaultListeners.removeElement(l);}
	public void addExtraListener(DataListener l)			{m_dataListeners.addElement(l);}
	public void removeExtraListener(DataListener l)			{m_dataListeners.removeElement(l);}
	public void removeDataListener(DataListener l)			{m_dataListeners.removeElement(l);}

	public int		getRoute()				{return m_route;}
	public String	getServerAddress()		{return m_address;}
	public int		getServerPort()			{return m_port;}
	public String	getHost()				{return m_address;}
	public int		getPort()				{return m_port;}
	public String	getConnectionType()		{return TYPE[m_type];}
	public boolean	isTunnel()				{return m_tunnel;}

	public void setCipherKey(String key)
	{
		m_cipher = (key == null || key.length() == 0) ? null : new Cipher(key);
	}

	public void enableCipher(boolean on)
	{
		m_cipherEnabled = on;
	}

	// check: could the cipher be on (a key is set); otherwise: is it on
	public boolean cipherEnabled(boolean check)
	{
		return m_cipher != null && (check || m_cipherEnabled);
	}
}

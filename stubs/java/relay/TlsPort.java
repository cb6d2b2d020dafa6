// Part of the relay, the small working stand-in for the meeting server (not part of this code);
// see Relay.java.
package relay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The relay's TLS port on 127.0.0.1: its clients are nodes as on the plain port, over TLS. The key
 * is the one that the JDK's key store properties name (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword); the build makes it in target/relay.ssl, and the run folder's
 * trust store dorlatro.ssl trusts it.
 */
public class TlsPort implements Runnable
{
	private final Relay m_relay;
	private final ServerSocket m_server;

	public TlsPort(Relay relay, int port) throws IOException
	{
		m_relay = relay;
		m_server = SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "Relay TLS").start();
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	public void run()
	{
		m_relay.accept(m_server);
	}

	public void close() throws IOException
	{
		m_server.close();
	}
}

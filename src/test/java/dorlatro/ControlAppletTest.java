package dorlatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The host's cobrowse control, started and stopped as its button does through the AppletManager,
// against the relay; a plain Connection in the session is the peer.
public class ControlAppletTest implements DataListener
{
	private final LinkedBlockingQueue<Message> m_received = new LinkedBlockingQueue<Message>();

	public boolean dataReceived(Connection c, Message m) {m_received.add(m); return true;}
	public void dataSent(Connection c, Message m) {}
	public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
	public void dispatchMessage(Connection c, Message m) {}
	public void dataError(Connection c, String s) {}

	// the next message the peer got for control 5: a control update (2001/2002) or its data
	private Message next(int request) throws InterruptedException
	{
		for (Message m; (m = m_received.poll(10, TimeUnit.SECONDS)) != null; )
			if ((m.getRequest() == request && request != 0 && (Integer)Messages.unmarshallControlUpdate(m)[0] == 5)
					|| (request == 0 && m.getControl() == Message.COBROWSE))
				return m;
		throw new AssertionError("no " + request + " for control 5");
	}

	@Test(timeout = 60000)
	public void cobrowseStartsCarriesItsOutputStopsAndStartsAgainAtThePeer() throws Exception
	{
		System.load(StandAlone.RUN.resolve("cobrowse.dll").toString());
		Relay relay = new Relay(0, null);
		CountDownLatch joined = StandAlone.start(relay, "alice", "Host", "CobrowseAppletPreloadApplet");

		PeersStubApplet manager = new PeersStubApplet();
		ConnectionApplet connection = new ConnectionApplet();
		ControlApplet cobrowse = new ControlApplet(5, true);
		Connection peer = null;
		try
		{
			manager.init();
			connection.init();
			assertTrue("joined", joined.await(20, TimeUnit.SECONDS));
			peer = StandAlone.peer(relay, this, "bob");
			cobrowse.init();
			while (ClassRegistry.doCommand("CobrowseApplet", 0, null) == null)
				Thread.sleep(50);

			for (int i = 0; i < 3; i++)
			{
				// the Cobrowse button
				ClassRegistry.doCommand("AppletManager", 109, new Integer(5));
				next(Message.CONTROL_START);
				// the module's output: its name and the code folder it was given
				Message data = next(0);
				assertEquals("CobrowseAppletDll http://127.0.0.1/dorlatro/", new String(data.getBytes(0, data.bufferLength)));
				if (i == 0)
				{
					// stop all controls
					ClassRegistry.doCommand("AppletManager", 110, null);
					next(Message.CONTROL_STOP);
				}
				else
				if (i == 1)
				{
					// the peer's module closes: the host's stops, then exits (15 waits for it)
					peer.send(Messages.marshallControlUpdateRequest(5, null, false, false));
					for (int wait = 0; ClassRegistry.doBooleanCommand("CobrowseApplet", 1, null, true); wait++)
					{
						assertTrue("stopped by the peer", wait < 200);
						Thread.sleep(50);
					}
					ClassRegistry.doCommand("CobrowseApplet", 15, null);
				}
			}
		}
		finally
		{
			cobrowse.destroy();
			manager.destroy();
			connection.destroy();
			if (peer != null)
				peer.disconnect();
			relay.close();
			StandAlone.stop();
		}
	}
}

package dorlatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The host's peer list, as the AppletManager and the ConnectionManager join it, against the relay;
// plain Connections in the session are the users that join and leave.
public class PeersAppletTest implements DataListener
{
	public boolean dataReceived(Connection c, Message m) {return true;}
	public void dataSent(Connection c, Message m) {}
	public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
	public void dispatchMessage(Connection c, Message m) {}
	public void dataError(Connection c, String s) {}

	// the display names the list holds, once they are the expected ones or after 15 s
	private static String list(String expected) throws InterruptedException
	{
		String names = null;
		for (long end = System.currentTimeMillis() + 15000; !expected.equals(names) && System.currentTimeMillis() < end; Thread.sleep(100))
		{
			names = "";
			// none until the list registers
			Vector<?> peers = (Vector<?>)ClassRegistry.doCommand(PeersApplet.NAME, 106, null);
			for (Object peer : (peers != null ? peers : new Vector<>()))
				names += (names.isEmpty() ? "" : " ") + ((String[])peer)[Statics.USER_DISPLAY_NAME];
		}
		return names;
	}

	@Test(timeout = 60000)
	public void theHostListsWhoJoinsAndDropsWhoLeaves() throws Exception
	{
		Relay relay = new Relay(0, null);
		CountDownLatch joined = StandAlone.start(relay, "alice", "Host");
		PeersStubApplet manager = new PeersStubApplet();
		ConnectionApplet connection = new ConnectionApplet();
		PeersApplet peers = new PeersApplet();
		try
		{
			manager.init();
			connection.init();
			assertTrue("joined", joined.await(20, TimeUnit.SECONDS));
			peers.init();
			// the settings list the host too
			assertEquals("alice", list("alice"));
			Connection bob = StandAlone.peer(relay, this, "bob");
			StandAlone.peer(relay, this, "carol");
			assertEquals("alice bob carol", list("alice bob carol"));
			bob.disconnect();
			assertEquals("alice carol", list("alice carol"));
		}
		finally
		{
			peers.destroy();
			manager.destroy();
			connection.destroy();
			relay.close();
			StandAlone.stop();
		}
	}
}

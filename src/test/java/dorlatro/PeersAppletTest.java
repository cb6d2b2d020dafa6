package dorlatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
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

	@Test(timeout = 60000)
	public void aHandOverWithPreloadOffLoadsNoControl() throws Exception
	{
		Relay relay = new Relay(0, null);
		CountDownLatch joined = StandAlone.start(relay, "alice", "Host");
		xApplet settings = new xApplet();
		settings.setParameter("Preload", "false");
		// the run folder, as LinkJvm reads its settings from it
		settings.setParameter(xApplet.PARAM_TEMP_DIR, StandAlone.RUN + "/");
		// the frames that the manager loads pages into
		Vector<String> frames = new Vector<>();
		AppletContext context = xApplet.context;
		xApplet.context = (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class},
				(proxy, method, args) -> {
					if (method.getName().equals("showDocument"))
						frames.add((String)args[1]);
					return method.invoke(context, args);
				});
		PeersStubApplet manager = new PeersStubApplet();
		ConnectionApplet connection = new ConnectionApplet();
		try
		{
			manager.init();
			connection.init();
			assertTrue("joined", joined.await(20, TimeUnit.SECONDS));
			// the host hands the session over and becomes a user, as the peer list does it; only its
			// navigation loads
			ClassRegistry.doCommand("ConnectionManager", 117, new String[] {"User", null, "32768", "S1", "alice", null});
			Thread.sleep(2000);
			for (String frame : frames)
				assertEquals(PeersStubApplet.GUI_FRAME, frame);
		}
		finally
		{
			settings.setParameter("Preload", xApplet.PARAM_NULL);
			settings.setParameter(xApplet.PARAM_TEMP_DIR, xApplet.PARAM_NULL);
			manager.destroy();
			connection.destroy();
			relay.close();
			StandAlone.stop();
		}
	}
}

package dorlatro;

import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// What LinkJvm sets up before its applets join, for tests that run them in this JVM: the run
// folder's settings and its arguments, itself as the context and as the named preload applets.
class StandAlone
{
	static final Path RUN = Paths.get(System.getProperty("run.dir")).toAbsolutePath();

	// the latch opens when the applets report the join
	static CountDownLatch start(Relay relay, String user, String type, String... preloads) throws Exception
	{
		return start(relay.getPort(), user, type, preloads);
	}

	// by port, for applets in a class loader of their own, where Relay is another class
	static CountDownLatch start(int port, String user, String type, String... preloads) throws Exception
	{
		CountDownLatch joined = new CountDownLatch(1);
		xApplet.standAlone = true;
		xApplet.context = (AppletContext)Proxy.newProxyInstance(StandAlone.class.getClassLoader(), new Class<?>[] {AppletContext.class},
				(proxy, method, args) -> {
					if (method.getName().equals("showStatus") && Strings.JOINED_SESSION.equals(args[0]))
						joined.countDown();
					return null;
				});
		xApplet settings = new xApplet();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(RUN.resolve("config.hash").toFile())))
		{
			((Hashtable<?, ?>)in.readObject()).forEach((key, value) -> settings.setParameter((String)key, (String)value));
		}
		String[][] arguments = {{"Product", "WebDemo"}, {"Address", "127.0.0.1"}, {"Port", Integer.toString(port)},
				{"SessionId", "S1"}, {"UserId", user}, {"Type", type}, {"Connection", "TCP"}};
		for (String[] argument : arguments)
			settings.setParameter(argument[0], argument[1]);
		ClassConnection preload = (command, param) -> Boolean.TRUE;
		ClassRegistry.addClass("ProductDownloadPreloadApplet", preload);
		for (String name : preloads)
			ClassRegistry.addClass(name, preload);
		return joined;
	}

	// a plain Connection that joins the session as a user
	static Connection peer(Relay relay, DataListener listener, String user) throws Exception
	{
		Connection peer = new Connection(listener, "127.0.0.1", relay.getPort(), 18432, 0, null);
		assertTrue(peer.waitForRoute(5000) >= 0x8000);
		peer.send(Messages.marshallJoinGroupRequest("S1", "WebDemo", user, false, new Dimension(800, 600), false));
		return peer;
	}

	static void stop()
	{
		ClassRegistry.flush();
		xApplet.standAlone = false;
		xApplet.context = null;
	}
}

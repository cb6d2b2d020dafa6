package dorlatro;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.utilities.ClassRegistry;
import dorlatro.viewer.ViewerPanel;
import relay.Relay;

// The host's ViewportApplet shares through the native stand-in; the relay carries its stream to a
// user's ViewerApplet, whose panel then holds the decoded frame. Plain Connections in the session
// are the two applets' connections.
public class ViewerAppletTest implements DataListener
{
	private final CountDownLatch started = new CountDownLatch(1);
	private Connection current;

	// as the peers stub does with the relay's start of the viewport
	public boolean dataReceived(Connection c, Message m) {if (m.getRequest() == Message.CONTROL_START) started.countDown(); return false;}
	public void dataSent(Connection c, Message m) {}
	public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
	public void dispatchMessage(Connection c, Message m) {}
	public void dataError(Connection c, String s) {}

	private static ViewerPanel panel(Container container)
	{
		for (Component c : container.getComponents())
			if (c instanceof ViewerPanel)
				return (ViewerPanel)c;
			else if (c instanceof Container && panel((Container)c) != null)
				return panel((Container)c);
		return null;
	}

	@Test(timeout = 60000)
	public void hostStreamReachesTheViewerAsAFrame() throws Exception
	{
		System.load(StandAlone.RUN.resolve("lkhost.dll").toString());
		Relay relay = new Relay(0, null);
		StandAlone.start(relay, "alice", "Host", "ViewportAppletPreloadApplet");
		Connection host = StandAlone.peer(relay, this, "alice"), user = StandAlone.peer(relay, this, "bob");
		// the connection manager: each applet's connection, and the start and stop of its control
		ClassRegistry.addClass("ConnectionManager", (command, param) -> {
			if (command == 8)
				host.send(Messages.marshallControlUpdateRequest(3, null, true, true));
			else if (command == 9)
				host.send(Messages.marshallControlUpdateRequest(3, null, false, false));
			return command == 119 ? current : command == 133 ? "" : null;
		});
		ViewerApplet viewer = new ViewerApplet();
		ViewportApplet viewport = new ViewportApplet();
		Set<Thread> protocols = new HashSet<>();
		try
		{
			current = user;
			viewer.init();
			ClassRegistry.doCommand(ViewerApplet.NAME, 0, null, true);
			current = host;
			// a 64x48 screen that is scanned once, on the viewer's refresh request
			viewport.setParameter("FrameW", "64", ViewportApplet.NAME);
			viewport.setParameter("FrameH", "48", ViewportApplet.NAME);
			viewport.setParameter("ScanRate", "600000", ViewportApplet.NAME);
			viewport.init();
			ClassRegistry.doCommand(ViewportApplet.NAME, 0, null, true);

			viewport.doCommand(8, Integer.valueOf(1));
			assertTrue(started.await(10, TimeUnit.SECONDS));
			viewer.doCommand(8, null);
			ViewerPanel panel = panel(viewer.m_frame);
			panel.waitForInitialization(10000);
			assertEquals(new Dimension(64, 48), panel.getViewport());

			// the stand-in's first frame: B,G,R bytes x, y, (x+y)/4, shown as 0xRRGGBB
			BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			panel.print(image.getGraphics());
			for (int[] p : new int[][] {{0, 0}, {63, 0}, {10, 20}, {63, 47}})
				assertEquals(((p[0] + p[1]) / 4 << 16) | (p[1] << 8) | p[0], image.getRGB(p[0], p[1]) & 0xffffff);

			// the viewer's write queue and the viewport's protocol thread
			Thread.getAllStackTraces().forEach((thread, stack) -> {
				for (StackTraceElement frame : stack)
					if (frame.getMethodName().equals("run") && frame.getClassName().matches("dorlatro\\.viewer\\.(ViewportProtocol|ProtocolThread)"))
						protocols.add(thread);
			});
			assertEquals(2, protocols.size());
		}
		finally
		{
			viewer.destroy();
			viewport.destroy();
			host.disconnect();
			user.disconnect();
			relay.close();
			StandAlone.stop();
		}
		// both end with their applets
		for (Thread thread : protocols)
		{
			thread.join(5000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}
}

package dorlatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;

import dorlatro.awt.Chart;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The host's and a user's PollingApplet, each joined as LinkJvm joins it (with its AppletManager and
// ConnectionManager), run a poll through the relay. The user's classes come from a class loader of
// their own, since the program keeps its registry and settings in statics, one set per process.
public class PollingAppletTest
{
	// joins as LinkJvm joins: its settings and arguments, its AppletManager, ConnectionManager and PollingApplet
	public static Applet[] join(int port, String user, String type) throws Exception
	{
		CountDownLatch joined = StandAlone.start(port, user, type);
		Applet[] applets = {new PeersStubApplet(), new ConnectionApplet(), new PollingApplet()};
		applets[0].init();
		applets[1].init();
		if (!joined.await(20, TimeUnit.SECONDS))
			throw new AssertionError(user + " joined no session");
		applets[2].init();
		while (ClassRegistry.doCommand(PollingApplet.NAME, 0, null) == null)
			Thread.sleep(50);
		return applets;
	}

	private static void until(String what, Supplier<Boolean> condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 15000; !condition.get(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> which)
	{
		for (Component component : container.getComponents())
		{
			if (!component.isShowing())
				continue;
			if (type.isInstance(component) && which.test((T)component))
				return (T)component;
			T found = (component instanceof Container ? find((Container)component, type, which) : null);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Frame frame(Applet polling) throws Exception
	{
		Field frame = polling.getClass().getDeclaredField("m_frame");
		frame.setAccessible(true);
		return (Frame)frame.get(polling);
	}

	private static void click(Frame frame, String label, boolean wait) throws Exception
	{
		Button button = find(frame, Button.class, b -> b.getLabel().equals(label) && b.isEnabled());
		Runnable click = () -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
		if (wait)
			EventQueue.invokeAndWait(click);
		else
			EventQueue.invokeLater(click);
	}

	private static boolean shows(Frame frame, String question)
	{
		return frame.isShowing() && find(frame, Label.class, l -> l.getText().equals(question)) != null;
	}

	// the counts of the host's results chart, one per choice and then the responses
	private static int[] counts(Frame frame) throws Exception
	{
		Field items = Chart.class.getDeclaredField("m_Items");
		items.setAccessible(true);
		Method value = Class.forName("dorlatro.awt.BarData").getDeclaredMethod("getValue");
		value.setAccessible(true);
		Vector<?> bars = (Vector<?>)items.get(find(frame, Chart.class, c -> true));
		int[] counts = new int[bars.size()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = (Integer)value.invoke(bars.get(i));
		return counts;
	}

	// the host writes a multiple choice poll of one selection and previews it
	private static void write(Frame host, String poll) throws Exception
	{
		until("the build tab", () -> find(host, TextArea.class, t -> true) != null);
		find(host, TextArea.class, t -> true).setText(poll);
		click(host, Strings.POLL_NEXT, true);
	}

	private static URL location(Class<?> type)
	{
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	@Test(timeout = 90000)
	public void theHostsPollReachesTheUserWhoseAnswerTheHostCountsAndASavedPollLoadsAgain() throws Exception
	{
		Path dir = Files.createTempDirectory("poll");
		Relay relay = new Relay(0, dir.toFile());
		Applet[] alice = null, bob = null;
		try
		{
			alice = join(relay.getPort(), "alice", "Host");
			Class<?> user = new URLClassLoader(new URL[] {location(PollingAppletTest.class), location(PollingApplet.class)},
					ClassLoader.getPlatformClassLoader()).loadClass(PollingAppletTest.class.getName());
			bob = (Applet[])user.getMethod("join", int.class, String.class, String.class).invoke(null, relay.getPort(), "bob", "User");
			Frame host = frame(alice[2]), users = frame(bob[2]);

			// the Polling button; a poll of the second kind of choice
			ClassRegistry.doCommand("AppletManager", 109, new Integer(14));
			until("the start tab", () -> host.isShowing() && find(host, List.class, l -> true) != null);
			find(host, List.class, l -> true).select(2);
			click(host, Strings.POLL_NEXT, true);
			write(host, "Which letter?\n\nA\nB");
			until("the preview", () -> shows(host, "Which letter?"));

			// saved in a file the user names, in the folder of the relay's documents
			click(host, Strings.POLL_SAVE, false);
			FileDialog[] dialog = {null};
			until("the file dialog", () -> {
				for (Window window : Window.getWindows())
					if (window instanceof FileDialog && window.isShowing())
						dialog[0] = (FileDialog)window;
				return dialog[0] != null;
			});
			dialog[0].setDirectory(dir + File.separator);
			dialog[0].setFile("letters.poll");
			dialog[0].setVisible(false);
			until("the saved poll", () -> dir.resolve("letters.poll").toFile().length() > 0);

			// sent, and hidden by the host; then another poll, which the user answers
			click(host, Strings.POLL_NEXT, true);
			until("the poll at the user", () -> shows(users, "Which letter?"));
			click(host, Strings.POLL_BACK, true);
			until("the poll hidden at the user", () -> !users.isShowing());
			click(host, Strings.POLL_BACK, true);
			write(host, "Which colour?\n\nRed\nBlue");
			click(host, Strings.POLL_NEXT, true);
			until("the other poll at the user", () -> shows(users, "Which colour?"));
			EventQueue.invokeAndWait(() -> find(users, Checkbox.class, c -> c.getLabel().equals("Red")).setState(true));
			click(users, Strings.POLL_SUBMIT, true);
			assertTrue(!users.isShowing());
			until("the count", () -> {
				try {return counts(host)[2] == 1;} catch (Exception e) {return false;}
			});
			assertArrayEquals(new int[] {1, 0, 1}, counts(host));

			// closed, then the saved poll opened from the relay's documents as the document manager opens it
			click(host, Strings.POLL_CANCEL, true);
			until("the poll closed", () -> !host.isShowing());
			ClassRegistry.doCommand(PollingApplet.NAME, PollingApplet.START, new Object[] {"ConnectionPoint" + File.separator + "letters.poll", Boolean.FALSE});
			until("the saved poll opened", () -> shows(host, "Which letter?"));
			assertTrue(find(host, Checkbox.class, c -> c.getLabel().equals("A")) != null);
			assertTrue(find(host, Checkbox.class, c -> c.getLabel().equals("B")) != null);
		}
		finally
		{
			for (Applet[] applets : new Applet[][] {bob, alice})
				for (int i = (applets != null ? applets.length - 1 : -1); i >= 0; i--)
					applets[i].destroy();
			relay.close();
			StandAlone.stop();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}
}

package dorlatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.connection.Connection;
import dorlatro.connection.DataListener;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The document manager joined to a connection as the program joins it, with the relay's document store.
public class RemoteFileSystemTest
{
	@Test(timeout = 60000)
	public void uploadListAndDownloadThroughTheRelay() throws Exception
	{
		Path dir = Files.createTempDirectory("docs");
		Relay relay = new Relay(0, dir.resolve("documents").toFile());
		Connection connection = new Connection(new DataListener()
		{
			public boolean dataReceived(Connection c, Message m) {return false;}
			public void dataSent(Connection c, Message m) {}
			public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
			public void dispatchMessage(Connection c, Message m) {}
			public void dataError(Connection c, String s) {}
		}, "127.0.0.1", relay.getPort(), 18432, 0, null);
		assertTrue(connection.waitForRoute(5000) > 0);
		ClassConnection manager = (command, param) -> (command == 119 ? connection : command == 133 ? dir + File.separator : null);
		LinkedBlockingQueue<String> refreshed = new LinkedBlockingQueue<>();
		RemoteFileSystem[] remote = new RemoteFileSystem[1];
		DocMgrApplet docs = new DocMgrApplet()
		{
			public void addMessageListener(MessageListener listener) {super.addMessageListener(listener); remote[0] = (RemoteFileSystem)listener;}
			public void refresh(String path, boolean wait) {super.refresh(path, wait); refreshed.add(path);}
			public String getParameter(String name) {return null;}
		};
		ClassRegistry.addClass("ConnectionManager", manager);
		try
		{
			docs.run();
			String root = "ConnectionPoint", file = root + File.separator + "up.bin";
			assertEquals(root, refreshed.poll(10, TimeUnit.SECONDS));

			byte[] bytes = new byte[100000];
			new Random(1).nextBytes(bytes);
			OutputStream out = remote[0].openWrite(file);
			out.write(bytes, 0, 60000);
			out.write(bytes, 60000, 40000);
			remote[0].closeWrite(out);

			assertNull(remote[0].getDirectory(root, true));
			assertEquals(root, refreshed.poll(10, TimeUnit.SECONDS));
			assertArrayEquals(new String[] {file}, (String[])remote[0].getDirectory(root, false)[3]);
			assertEquals(bytes.length, remote[0].length(file));

			InputStream in = remote[0].openRead(file);
			byte[] back = new byte[bytes.length];
			new DataInputStream(in).readFully(back);
			assertEquals(-1, in.read());
			remote[0].closeRead(in);
			assertArrayEquals(bytes, back);
			assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("documents").resolve("up.bin")));
		}
		finally
		{
			docs.destroy();
			ClassRegistry.remClass("ConnectionManager", manager);
			connection.disconnect();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}

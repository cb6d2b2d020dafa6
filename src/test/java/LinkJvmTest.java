import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Hashtable;

import org.junit.Test;

import relay.Relay;

// The program as a user starts it: its own process, in a copy of the run folder the build lays.
public class LinkJvmTest
{
	private static final Path RUN = Paths.get(System.getProperty("run.dir")).toAbsolutePath();

	private static Process start(Path dir, String... args) throws Exception
	{
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = RUN.resolveSibling("classes").toString();
		command[3] = "LinkJvm";
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	@Test(timeout = 120000)
	public void firstStartTestsTheConnectionThenJoinsTheSession() throws Exception
	{
		// the settings are copied, since the program writes them; the libraries stay one each
		Path dir = Files.createTempDirectory("run");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(RUN))
		{
			for (Path file : files)
				if (file.toString().endsWith(".properties") || file.toString().endsWith(".hash"))
					Files.copy(file, dir.resolve(file.getFileName()));
				else
					Files.createSymbolicLink(dir.resolve(file.getFileName()), file);
		}
		Relay relay = new Relay(0, dir.resolve("documents").toFile());
		Process program = start(dir, "127.0.0.1", "127.0.0.1", Integer.toString(relay.getPort()), "S1", "alice", "Host", "en");
		try
		{
			BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
			String log = "";
			for (String line; !log.contains("HostNav"); log += line + "\n")
				assertTrue(log, (line = out.readLine()) != null);
			// the connection test, then the join, then the host's meeting window
			assertTrue(log, log.matches("(?s).*testing complete!.*Session joined successfully.*HostNav.asp, UserInterface.*"));
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve("config.hash").toFile())))
			{
				assertEquals("TCP", ((Hashtable<?, ?>) in.readObject()).get("Connection"));
			}
		}
		finally
		{
			program.destroy();
			relay.close();
			Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test(timeout = 60000)
	public void fewerThanSevenArgumentsExitWith87() throws Exception
	{
		assertEquals(87, start(RUN, "127.0.0.1", "127.0.0.1", "1").waitFor());
	}
}

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// PreloadApplet on a page beside its connection manager, in the example host: it downloads the
// archive from a web server on loopback into its destination, extracts the download entries and
// reports itself valid (100); a second start with the same version downloads nothing.
public class PreloadAppletTest
{
	private static void entry(ZipOutputStream zip, String name, String text) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test(timeout = 60000)
	public void downloadsExtractsAndIsValidOncePerVersion() throws Exception
	{
		Path destination = Files.createTempDirectory("preload");
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(archive))
		{
			entry(zip, "version", "1");
			entry(zip, "dllorder", "NativeSupport.dll\n");
			entry(zip, "download/NativeSupport.dll", "library");
		}
		AtomicInteger downloads = new AtomicInteger();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/native.jar", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, archive.size());
			exchange.getResponseBody().write(archive.toByteArray());
			exchange.close();
		});
		web.start();
		Relay relay = new Relay(0, null);
		String source = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		String[] page = {"dorlatro.ConnectionApplet", "Port=" + relay.getPort(), "codebase=" + source,
			"dorlatro.PreloadApplet", "Name=Native", "Source=" + source, "Destination=" + destination + "/",
			"ArchiveFile=native", "Version=1", "LoadDlls=false"};
		try
		{
			for (int start = 0; start < 2; start++)
			{
				PageHost host = new PageHost(page);
				assertEquals(Boolean.TRUE, ClassRegistry.doCommand("NativePreloadApplet", 100, null, true));
				assertEquals("library", Files.readString(destination.resolve("NativeSupport.dll")));
				host.close();
			}
			assertEquals(1, downloads.get());
		}
		finally
		{
			relay.close();
			web.stop(0);
		}
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dorlatro.utilities.ClassRegistry;
import relay.Relay;

// The connection manager on a page, in the example host, with a port that is not a number and a
// page address that ends in a short script extension: it starts and answers for its connection.
public class ConnectionAppletTest
{
	@Test(timeout = 60000)
	public void answersForItsConnectionWhateverThePortsAndPage() throws Exception
	{
		Relay relay = new Relay(0, null);
		String port = "Port=" + relay.getPort();
		try
		{
			// a proxy port that is not a number counts as no proxy, and the relay is reached directly
			PageHost proxied = new PageHost(new String[] {"dorlatro.ConnectionApplet", port, "Connection=Proxy", "ProxyHost=127.0.0.1", "ProxyPort=abc"});
			assertNotNull(ClassRegistry.doCommand("ConnectionManager", 119, null, true));
			proxied.close();
			ClassRegistry.flush();
			// a server port that is not a number gives no address to try: no connection, and the
			// page goes on to the error page
			LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<>();
			PageHost down = new PageHost(new String[] {"dorlatro.ConnectionApplet", "Port=abc"})
			{
				public void showDocument(URL url, String target) {shown.add(url.toString());}
			};
			assertEquals("http://127.0.0.1/Error.asp?type=-3", shown.poll(20, TimeUnit.SECONDS));
			down.close();
			ClassRegistry.flush();
			PageHost host = new PageHost(new String[] {"dorlatro.ConnectionApplet", port, "codebase=http://127.0.0.1/gui/",
				"documentbase=http://127.0.0.1/page?gui/ConnectionApplet.asp", "CGIArgs=v=", "Version=1"});
			assertEquals(".asp", ClassRegistry.doCommand("ConnectionManager", 132, null, true));
			host.close();
		}
		finally
		{
			relay.close();
			ClassRegistry.flush();
		}
	}
}

/*
 * Socket subclass that always ends construction in an IOException; startHandshake does nothing.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SSLSocket extends Socket
{
  public void startHandshake()
  {
  }

  public SSLSocket(String ipaddr, int port) throws IOException,
						UnknownHostException
  {
    // The plain connection is opened first, so a connect failure is thrown before the SSL message.
    super(ipaddr,port);
    throw new IOException("SSL NOT supported!");
  }
}

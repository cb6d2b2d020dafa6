/*
 * Client socket factory whose createSocket always throws an IOException saying SSL is unsupported.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class SSLSocketFactory extends SocketFactory
{
  /* statics */
  public static SocketFactory getDefault()
  {
    // Returns a new factory on each call.
    return new SSLSocketFactory();
  }

  /* methods */
  public Socket createSocket(String ipaddr ,int port) throws IOException,
							     UnknownHostException
  {
    throw new IOException("SSL NOT supported!");
  }
}

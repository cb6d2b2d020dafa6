/*
 * Server socket factory whose createServerSocket always throws an IOException, so any attempt to
 * open an SSL server fails at creation.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class SSLServerSocketFactory extends ServerSocketFactory
{
  public static ServerSocketFactory getDefault()
  {
    // Each call returns a new instance; nothing is cached.
    return new SSLServerSocketFactory();
  }
  
  public ServerSocket createServerSocket(int port,int backlog, InetAddress addr) throws IOException
  {
    throw new IOException("SSL NOT supported!");
  }
}

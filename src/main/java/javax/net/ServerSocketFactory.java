/*
 * Empty base class that SSLServerSocketFactory extends; it declares no members.
 */
package javax.net;

public class ServerSocketFactory
{
}

/*
 * Empty base class that SSLSocketFactory extends; it declares no members.
 */
package javax.net;

public class SocketFactory
{
}

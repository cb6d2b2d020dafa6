/*
 * Callbacks receiving a decoded message object or an error text for a Connection.
 */
package dorlatro.connection;

public interface MessageListener 
{
	public void messageReceived(Connection conn, Object oMessage);
	public void messageError(Connection conn, String sWhat);
} // MessageListener

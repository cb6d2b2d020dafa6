/*
 * Callbacks for a Connection's sent, received, dispatched and failed messages, and for taking over
 * a socket with its stream and profile.
 */
package dorlatro.connection;

import java.io.DataInputStream;
import java.net.Socket;

public interface DataListener {
    void dataSent (Connection c, Message message);
    void manageSocket (Socket s, DataInputStream is, byte profile[]);
    void dispatchMessage (Connection c,	Message message);
    boolean dataReceived(Connection c,	Message message);
    void dataError (Connection c, String s);
} // DataListener

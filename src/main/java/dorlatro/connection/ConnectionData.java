/*
 * Groups a socket, a data input stream and a header byte array in package-visible fields.
 */
package dorlatro.connection;

import java.io.DataInputStream;
import java.net.Socket;

class ConnectionData {
    Socket sock;
    DataInputStream is;
    byte header[];

    public ConnectionData(Socket sock, DataInputStream is, byte header[]) {
        this.sock = sock;
        this.is = is;
        this.header = header;
    }
}

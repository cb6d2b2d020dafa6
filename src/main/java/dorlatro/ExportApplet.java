/*
 * Writes exported data through the native control m_control. The EOF command sends a 10-byte
 * marker carrying a status byte and an 8-byte position. Command 4 packs a message's users, type,
 * timestamp and payload into a control header and a data buffer. Other commands go to
 * ControlApplet. SendMsg forwards the first byte of each outgoing buffer to the registered
 * RecorderApplet. init sets the applet's name, message number and native class before super.init()
 * and starts m_thread last.
 */
package dorlatro;

import dorlatro.connection.Message;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

/**
* This class writes message data and end-of-file markers through the native control,
* and forwards local messages to the recorder.
*/
public class ExportApplet extends ControlApplet implements ClassConnection {
	public static final String NAME = "ExportApplet";

	public static final int EOF = 100, CONTINUE = 101;

	/**
	 * Returns a Boolean for EOF (false when the applet is inactive, true once the marker is
	 * written), null for command 4, and the superclass result for any other command.
	 */
	public Object doCommand(int command, Object param) {
		Object result = null;

		if (m_verbose) System.out.println(m_name + ":" + command + ":" + param);

		switch(command) {
			case EOF: {
				result = new Boolean(false);
				if (!isActive())
					break;
				//
				int error = 2;
				long position = 0L;

				// Without a Long position the status byte becomes 3 and the position written stays
				// 0.
				if (param instanceof Long)
					position = ((Long)param).longValue();
				else
					error = 3;
				byte[] msg = new byte[10];
				msg[0] = (byte)error;
				BufferConversion.longToBytes(position, msg, 2, 8);
				m_control.write(msg, msg, 1);
				result = new Boolean(true);
				break;
			}

			case 4:
				if (!isActive())
					break;
				// param must be an Object[] holding an Integer type, a Long timestamp, a Message
				// and a Boolean unmarshall flag, in that order, or a ClassCastException is thrown.
				Object[] args = (Object[])param;

				int message = ((Integer)args[0]).intValue();

				// Any other message type is ignored, and nothing is written.
				if (message == 4 || message == 3 || message == 2 || message == 10 || message == 1) {

					long timeStamp = ((Long)args[1]).longValue();
					Message msg = (Message)args[2];
					boolean unmarshall = ((Boolean)args[3]).booleanValue();
					String[] users = null;

					// Types 1, 3 and 4 get one null user slot, and 4 is reported as 3; types 2 and
					// 10 take users and inner message from the signed message.
					if (message == 1)
						users = new String[1];
					else if (message == 4 || message == 3) {
						users = new String[1];
						message = 3;
					}
					else {
						// signed messages carry their own user list
						Object[] messageUser = Messages.unmarshallSignedMessage(msg);
						users = (String[])messageUser[0];
						msg = (Message)messageUser[1];
					}
					//
					byte[] data = null;

					// Chat messages contribute only fields 1 and 3 of the unmarshalled chat; every
					// other type sends the message's decompressed read or its raw buffer.
					if (message == 1) {
						String[] chatMessage = Messages.unmarshallChatMessage(msg);
						String str[] = new String[2];
						str[0] = chatMessage[1];
						str[1] = chatMessage[3];
						data = BufferConversion.getBytes(str, 0, true, false);
					}
					else {
						if (msg.isCompressed())
							data = msg.read();
						else
							data = msg.buffer;
					}
					//create control
					byte[] control = BufferConversion.getBytes(users, 10, true);
					// The header fills offsets 0 to 9: byte 0 is 1 or 0 for unmarshall, byte 1 is
					// the type, and bytes 2 to 9 hold the timestamp.
					BufferConversion.intToBytes((unmarshall)?1:0, control, 0, 1);
					BufferConversion.intToBytes(message, control, 1, 1);
					BufferConversion.longToBytes(timeStamp, control, 2, 8);
					//
					if (m_debug) {
						Utilities.DumpBuffer(control, "control");
						Utilities.DumpBuffer(data, 64, "buffer:" + data.length, null, true);
					}
					m_control.write(control, data, data.length);
				}
				break;

			default:
				result = super.doCommand(command, param);
		}
		return result;
	}

	/**
	* Forward the message type to the recorder.
	*/
	public void SendMsg(byte[] msg, int ofs, int len) {
		// Only msg[0] reaches the recorder, wrapped in an Integer under command 103.
		ClassRegistry.doCommand("RecorderApplet", 103, new Integer(msg[0]));
	}

	public void init() {
		m_name = NAME;
		m_message = 6;
		m_dllClass = "dorlatro.nativecontrols.ExportAppletDll";

		super.init();

		m_receiveNode = true;
		m_sendNode = true;

		m_xParams = new byte[1];
		//
		m_thread.start();
	}
}

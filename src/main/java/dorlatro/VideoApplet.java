package dorlatro;

import dorlatro.connection.Message;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.BufferConversion;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;

/**
 * Applet peer that controls the sending and receiving of video.
 */
public class VideoApplet extends ControlApplet implements ClassConnection {

public static final String	NAME	 	= "VideoApplet";

public static final int		START		= 100;

private Object				m_mics;
private boolean				m_newThrottle;
/**
 * Byte 0 carries the host flag (1 or 0); no shown code writes byte 1.
 */
private byte[]				m_params	= new byte[2];
/****************************************************************
 *	Peer Communication
 ****************************************************************/
/**
 * @param control
 * @param peer
 * @param on
 */
synchronized void toggleControl(int control,
								Object peer,
								boolean on)
{
	super.toggleControl(control, peer, on);

	// Send the user control grant status if host toggling our control status.
	//
	if (m_host && isActive() && (m_userInit&(2 | 4)) > 0)
	{
		Object[] param	= new Object[3];
		param[0]	= new Integer(m_message);
		param[1]	= new Boolean((m_userInit&2) == 2);
		param[2]	= new Boolean((m_userInit&4) == 4);
		ClassRegistry.doCommand("PeersApplet", 107, param);
	}
}

public void SendExit() {
	super.SendExit();
	// Restores m_xParams after START may have replaced it with the start buffer.
	m_xParams = m_params;
}
/****************************************************************/
public void archiveRecord(boolean recording, boolean userClick) {
	super.archiveRecord(recording, userClick);
	lockVideo(m_record, true);
	byte[] command = new byte[1];
	command[0] = 10;
	// Applied locally first; it is forwarded to peers only when recording and not started by a
	// user click.
	messageReceived(null, Messages.marshallSignedMessage(m_node, new Message(10, 0, command)));
	if (m_record && !userClick) {
		super.send(Messages.marshallSignedMessage(m_node, new Message(10, 0, command)));
	}
}
private void lockVideo(boolean doRec, boolean doPla) {
	if (m_control != null) {
		byte[] parms = new byte[2];
		// Byte 0 is 0 while recording, otherwise 1; byte 1 is 1 for a playback lock.
		BufferConversion.intToBytes(doRec ? 0 : 1, parms, 0, 1);
		BufferConversion.intToBytes(doPla ? 1 : 0, parms, 1, 1);
		m_control.control(9, parms, parms.length);
	}
}
/**
 * Pass on commands to the respective methods.
 *
 * @param command	Command number.
 * @param arg	 	Passthru argument.
 * @return Object
 */
public Object doCommand(int command,
						Object arg) {
	Object ret;
	Object[] params;
	byte[] parms;
	int p1;

	ret = null;

	if (m_verbose)
		System.out.println(NAME + ":" + command + ":" + arg);

	switch (command)
	{
	default:
		ret = super.doCommand(command, arg);
		break;

	case 5:
		ret = super.doCommand(command, arg);
		// The host flag is refreshed after the superclass has handled the command.
		m_params[0] = m_host ? (byte)1 : (byte)0;
		super.toggleControl(0, null, false);
		break;

	case 7:
	case 9:
		// Ignored for the host, and also for users whose bit 1 of m_userInit is set.
		if (!m_host && (m_userInit&1) == 0)
			ret = super.doCommand(command, arg);
		break;

	case 10:
		if (m_control == null)
			break;
		p1 = 0;
		// true maps to 5 and false to 4; Integer 1 maps to 3 and any other Integer to 2; any other
		// argument sends nothing.
		if (arg instanceof Boolean)
			p1 = ((Boolean)arg).booleanValue() ? 5 : 4;
		else if (arg instanceof Integer)
			p1 = ((Integer)arg).intValue() == 1 ? 3 : 2;
		else
			break;
		m_control.control(p1, null, 0);
		break;

	case START:

		 // Direct start on the local client; continues as command 2.
		 //
		 if (m_host && !isActive() && arg instanceof Object[])
		 {	 Object[] param = (Object[])arg;
			 if (param[0] instanceof String && param[1] instanceof Boolean && ((Boolean)param[1]).booleanValue())
			 {	 m_xParams = BufferConversion.getBytes((String)param[0], 1, 2+((String)param[0]).length());
				 // After the conversion, byte 0 is set to 1 as the start flag.
				 m_xParams[0] = 1;
				 // Continues as command 2, so the superclass receives 2 and not START.
				 command = 2;
			 }
			 else
				break;
		 }
		 else
			break;
		 // fall through

	case 2:

		// Save the microphone states when the voice applet is present.
		//
		if (m_host && ClassRegistry.doBooleanCommand("AppletManager", 1, "VoiceApplet", false))
		{
			// The saved states are restored and cleared in SendMsg on the next send.
			m_mics = ClassRegistry.doCommand("PeersApplet", 108, null);
		}
		// fall through

	case 8:
		ClassRegistry.doCommand("VoiceApplet", 15, null);

		if (!(arg instanceof Message))
			ret = super.doCommand(command, arg);
		else {
			params = Messages.unmarshallControlUpdate((Message)arg);
			if (params[2] != null) {
				parms = (byte[])params[2];
				// Byte 0 sets the throttle flag, and byte 1 sets or clears bit 0x10 of m_userInit
				// before the superclass handles the update.
				m_newThrottle = parms[0] == 1;
				if (parms[1] == 1)
					m_userInit |= 0x10;
				else
					m_userInit &= ~0x10;
			}
			ret = super.doCommand(command, arg);
		}
		break;
	}

	return ret;
}
/***********************************************************/
/**
 * Forwards messages other than type 13, then restores any
 * saved microphone states.
 *
 * @param data
 * @param length
 * @param destId
 */
public void SendMsg(byte[] data,
					int length,
					int destId)
{
	 // Type 13 messages are not forwarded, but the saved microphone states are still restored.
	 if (data[0] != 13)
		super.SendMsg(data, length, destId);

	 // Restore the saved microphone states.
	 //
	 if (m_mics != null) {
		 ClassRegistry.doCommand("PeersApplet", 109, m_mics);
		 m_mics = null;
	 }
}
/**
 * Play/Pause the presentation.
 *
 * @param playback	Play state.
 * @param userClick		Whether user (or default) initiated.
 */
public void archivePlayback(boolean playback, boolean userClick) {
	super.archivePlayback(playback, userClick);
	lockVideo(m_playback, false);
	// A message is sent only when pausing.
	if (!m_playback) {
		byte[] command = new byte[1];
		command[0] = 15;
		messageReceived(null, Messages.marshallSignedMessage(m_node, new Message(10, 0, command)));
		if (!userClick) {
			super.send(Messages.marshallSignedMessage(m_node, new Message(10, 0, command)));
		}
	}
}
public void init() {
	m_name = NAME;
	m_message = 10;
	m_dllClass		=  "dorlatro.nativecontrols.LkVideoAppletDll";
	super.init();
	// The default 16 sets only bit 0x10.
	m_userInit = AppletParameters.getInteger(this, "UserInit", 16);
	m_hostInit = AppletParameters.getInteger(this, "HostInit", 23);
	m_receiveNode = true;
	m_sendNode = true;
	m_userList = true;
	// Evaluated after super.init(), using the value m_host has at that point.
	m_params[0] = m_host ? (byte)1 : (byte)0;
	m_xParams = m_params;
	// Started last, once every field above has been set.
	m_thread.start();
}
/***********************************************************/
}

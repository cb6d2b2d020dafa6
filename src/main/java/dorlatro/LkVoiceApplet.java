/*
 * Configures a ControlApplet for voice and coordinates with PeersApplet and VideoApplet through
 * ClassRegistry. The object PeersApplet returns during command 2 is kept in m_mics, handed back on
 * the next SendMsg, then cleared.
 */
package dorlatro;

import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;

public class LkVoiceApplet extends ControlApplet implements ClassConnection {
	public static final String NAME = "VoiceApplet";

	private Object m_mics;

	synchronized void toggleControl(int toggle, Object param, boolean force) {
		super.toggleControl(toggle, param, force);

		// Only an active host whose m_userInit has bit 2 set sends this applet's message number to
		// PeersApplet 107.
		if (m_host && isActive() && (m_userInit & 2) == 2)
			ClassRegistry.doCommand("PeersApplet", 107, new Integer(m_message));
	}

	public Object doCommand(int command, Object param) {
		Object result = null;

		if (m_verbose) System.out.println(NAME + ":" + command + ":" + param);

		// Cases 2 and 8 fall through: 2 may fetch m_mics, both then send VideoApplet 15, and every
		// case except 10 ends in the superclass.
		switch(command) {
			case 2:
				if (m_host && ClassRegistry.doBooleanCommand("AppletManager"
					, 1, "VideoApplet", false)) {
						//
						m_mics = ClassRegistry.doCommand("PeersApplet", 108, null);
						//
				}
			case 8:
				ClassRegistry.doCommand("VideoApplet", 15, null);
			default:
				result = super.doCommand(command, param);
				break;

			case 10:
				if (m_control != null)
					m_control.control(((Boolean)param).booleanValue()?1:0, null, 0);
				break;
		}
		return result;
	}

	public void SendMsg(byte[] buffer, int length, int destId) {
		super.SendMsg(buffer, length, destId);
		//
		if (m_mics != null) {
			ClassRegistry.doCommand("PeersApplet", 109, m_mics);
			//
			m_mics = null;
		}
	}

	public void init() {
		m_name = NAME;
		m_message = 2;
		m_dllClass = "dorlatro.nativecontrols.LkVoiceAppletDll";

		super.init();

		m_userInit = AppletParameters.getInteger(this, "UserInit", 3);
		m_hostInit = AppletParameters.getInteger(this, "HostInit", 3);

		m_receiveNode = true;
		m_sendNode = true;

		m_thread.start();
	}
}

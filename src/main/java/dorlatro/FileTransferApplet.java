/*
 * Configures a ControlApplet whose native class name comes from the Type parameter, and keeps
 * m_userList equal to m_host after init and after each command 5.
 */
package dorlatro;

import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;

public class FileTransferApplet extends ControlApplet implements ClassConnection {
	public static final String NAME = "FileTransferApplet";

	public Object doCommand(int command, Object param) {
		Object result = null;

		if (m_verbose) System.out.println(NAME + ":" + command + ":" + param);

		switch(command) {
			case 5:
				result = super.doCommand(command, param);
				// The superclass handles command 5 first, and m_userList is then copied from
				// m_host.
				m_userList = m_host;
				break;

			default:
				result = super.doCommand(command, param);
		}
		return result;
	}

	public void init() {
		m_name = NAME;
		m_message = 7;
		// With the default "Type" this gives "dorlatro.nativecontrols.FTUserAppletDll".
		m_dllClass = new String("dorlatro.nativecontrols.FT"
			+ AppletParameters.getString(this, "Type", "User") + "AppletDll");

		super.init();

		// User and host init both take the Init parameter, which defaults to 1.
		m_userInit = m_hostInit = AppletParameters.getInteger(this, "Init", 1);

		m_receiveNode = true;
		m_sendNode = true;

		m_userList = m_host;
		m_thread.start();
	}
}

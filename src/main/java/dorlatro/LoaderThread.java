/*
 * Packs a control name, show and start flags and an optional init value into a six-slot array. On
 * its own thread it sends that array to AppletManager as command 109; a non-numeric init string
 * makes new Integer throw.
 */
package dorlatro;

import dorlatro.utilities.ClassRegistry;

class LoaderThread extends Thread {
	private String m_control;
	private String m_init;
	private boolean m_show;
	private boolean m_start;

	public LoaderThread(String control, String param, boolean show, boolean start) {
		super();
		m_control = control;
		m_init = param;
		m_show = show;
		m_start = start;
	}

	public void run() {
		Object[] args = new Object[6];
		args[0] = m_control;
		args[1] = new Boolean(m_show);
		args[2] = new Boolean(m_start);
		args[3] = new Boolean(false);
		args[4] = (m_init == null)?null:new Integer(m_init);

		ClassRegistry.doCommand("AppletManager", 109, args);
	}
}

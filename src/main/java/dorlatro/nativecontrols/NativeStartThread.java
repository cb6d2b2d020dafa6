/*
 * Runs the native Start call on its own thread so the message-queue thread is not held while Start
 * runs; NativeControl starts it on the START message after raising its thread count by two.
 */
package dorlatro.nativecontrols;

import dorlatro.PrivilegeManager;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// The NativeStartThread calls the native applet's Start function				 //
// on its own thread.															 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

class NativeStartThread extends Thread
{
	private NativeControl m_control = null;
	private boolean m_verbose = false;

	NativeStartThread(NativeControl control)
	{
		m_control = control;
	}

	public void run()
	{
		if (m_verbose)
			System.out.println("NativeControl:startThread:start");
		// A fresh instance from dllInstance, not the control's stored one.
		NativeDll dll = m_control.dllInstance();
		if (PrivilegeManager.netscapeBrowser())
			netscape.security.PrivilegeManager.enablePrivilege("UniversalLinkAccess");
		dll.Start();
		// Balances one of the two counts added on START; the decrement that reaches zero stops the
		// queue and calls SendExit.
		m_control.threadCount(-1);
		if (m_verbose)
			System.out.println("NativeControl:startThread:exit");
	}
}

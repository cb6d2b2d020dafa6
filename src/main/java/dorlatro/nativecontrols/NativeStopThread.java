/*
 * Runs the native Stop or Shutdown call on its own thread; NativeControl starts it once, on a STOP
 * or SHUTDOWN message, after raising its thread count by one, and the exit path depends on that
 * count returning to zero.
 */
package dorlatro.nativecontrols;

import dorlatro.PrivilegeManager;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// The NativeStopThread calls the native applet's Stop or Shutdown function		 //
// on its own thread.															 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

class NativeStopThread extends Thread {
    /**
     * NativeControl sets this to true before calling start for a SHUTDOWN message, choosing
     * Shutdown over Stop.
     */
    boolean shutdown = false;
    private NativeControl m_control = null;
    private boolean m_verbose = false;

    NativeStopThread(NativeControl control) {
        m_control = control;
    }

    public void run() {
        if (m_verbose)
            System.out.println("NativeControl:stopThread:start");
        NativeDll dll = m_control.dllInstance();
        if (PrivilegeManager.netscapeBrowser())
            netscape.security.PrivilegeManager.enablePrivilege("UniversalLinkAccess");
        if (shutdown)
            dll.Shutdown();
        else
            dll.Stop();
        // Balances the count added for STOP or SHUTDOWN; when the total reaches zero NativeControl
        // stops its queue and calls SendExit.
        m_control.threadCount(-1);
        if (m_verbose)
            System.out.println("NativeControl:stopThread:exit");
    }
}

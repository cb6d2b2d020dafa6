/*
 * Redeclares both Init and Initialize, ReceiveMsg, and the SendMsgProc, Start and Stop calls, but
 * no node-message or DispatchMsg entry points.
 */
package dorlatro.nativecontrols;

public class RIUserAppletDll extends NativeDll
{
	public native void Initialize(int appModule, int type, int subType, byte[] coder);
	public native void ReceiveMsg(byte[] message, int len);
	public native void Stop();
	public native void Init(int appModule, int type, int subType);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

/*
 * Redeclares Init, node-message delivery, SendMsgProc polling and the Start and Stop calls that
 * NativeControl's threads make.
 */
package dorlatro.nativecontrols;

public class FTUserAppletDll extends NativeDll
{
	public native void Stop();
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);
	public native void Init(int appModule, int type, int subType);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

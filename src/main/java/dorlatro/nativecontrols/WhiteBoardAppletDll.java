/*
 * Redeclares Init, ReceiveMsg and DispatchMsg but not ReceiveNodeMsg, with the SendMsgProc, Start
 * and Stop calls NativeControl uses.
 */
package dorlatro.nativecontrols;

public class WhiteBoardAppletDll extends NativeDll
{
	public native void ReceiveMsg(byte[] message, int len);
	public native void Stop();
	public native void DispatchMsg(int type, byte[] message, int len);
	public native void Init(int appModule, int type, int subType);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

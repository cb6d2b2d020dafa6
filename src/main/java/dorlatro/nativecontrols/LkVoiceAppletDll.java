/*
 * Redeclares Init, ReceiveNodeMsg and DispatchMsg with the SendMsgProc, Start and Stop calls used
 * by NativeControl and its threads.
 */
package dorlatro.nativecontrols;

public class LkVoiceAppletDll extends NativeDll
{
	public native void Stop();
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);
	public native void DispatchMsg(int type, byte[] message, int len);
	public native void Init(int appModule, int type, int subType);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

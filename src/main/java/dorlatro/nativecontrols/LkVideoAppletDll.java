/*
 * Redeclares both Init and Initialize, so either setup message NativeControl queues, with or
 * without a coder, binds here, along with node messages and DispatchMsg.
 */
package dorlatro.nativecontrols;

public class LkVideoAppletDll extends NativeDll
{
	public native void Initialize(int appModule, int type, int subType, byte[] coder);
	public native void Stop();
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);
	public native void DispatchMsg(int type, byte[] message, int len);
	public native void Init(int appModule, int type, int subType);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

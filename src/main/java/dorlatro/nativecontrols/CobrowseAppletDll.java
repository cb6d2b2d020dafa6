/*
 * Redeclares the native methods NativeControl calls through a NativeDll reference, so this class's
 * bindings handle coder-based Initialize, message delivery and SendMsgProc polling.
 */
package dorlatro.nativecontrols;

public class CobrowseAppletDll extends NativeDll
{
	public native void Initialize(int appModule, int type, int subType, byte[] coder);
	public native void ReceiveMsg(byte[] message, int len);
	public native void Stop();
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

/*
 * NativeControl loads this class by name and holds it as a NativeDll; the redeclared native
 * methods override the base ones, so CONTROL messages reach this DispatchMsg and coder setup
 * reaches Initialize.
 */
package dorlatro.nativecontrols;

public class ExportAppletDll extends NativeDll
{
	public native void Initialize(int appModule, int type, int subType, byte[] coder);
	public native void ReceiveMsg(byte[] message, int len);
	public native void Stop();
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);
	public native void DispatchMsg(int type, byte[] message, int len);
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

/*
 * Base type NativeControl and its threads call; subclasses created by class name redeclare the
 * subset they support.
 */
package dorlatro.nativecontrols;

public class NativeDll
{
	public native void Shutdown();
	public native void Initialize(int appModule, int type, int subType, byte[] coder);
	public native void ReceiveMsg(byte[] message, int len);
	public native void Stop();
	public native void TalkEnable(int enabled);
	public native void ReceiveNodeMsg(byte[] from, byte[] message, int len);

	protected void finalize() throws Throwable
	{
	}

	public native void DispatchMsg(int type, byte[] message, int len);
	public native void Init(int appModule, int type, int subType);
	/**
	 * Returns 0 when stopped, or a size above buffer.length to ask for a larger buffer; size[0]
	 * receives the flavor.
	 */
	public native int SendMsgProc(byte[] buffer, int[] size);
	public native void Start();
}

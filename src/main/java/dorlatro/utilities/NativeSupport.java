package dorlatro.utilities;

/**
 * The Java binding of NativeSupport.dll, which LinkJvm loads with System.load before these are called.
 */
public class NativeSupport
{
	/**
	 * Waits for a message on channel; 0 leaves it in buffer with its length in length[0], any other
	 * result ends the channel. length[0] holds the buffer size on entry.
	 */
	public native int DispatchIpc(int channel, byte[] buffer, int[] length);

	public native int RebootToUrl(String url);

	/**
	 * Reads a registry value of root (1 = HKEY_CURRENT_USER) into value, zero-terminated; 0 on success.
	 */
	public native int RegQueryValue(int root, String key, String name, byte[] value);

	public native int CheckMfc42Dll();

	public native int PostMessage(String window, int message, int wParam, int lParam, String text);
}

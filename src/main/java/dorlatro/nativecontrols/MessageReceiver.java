package dorlatro.nativecontrols;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// This interface defines a class that can receive messages and data. It			 //
// should be passed to a MessageQueue before any thread processing starts.		 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

public interface MessageReceiver
{
	/**
	 * Implementations are called on the MessageQueue thread. These codes differ from the flavor
	 * values NativeControl dispatches on.
	 */
	final static int MSG_START = 0, MSG_CONTROL = 1, MSG_STOP = 2;

	// receive a message
	public void ReceiveMessage(Object message, int flavor);

	// receive data, signed by sender
	public void ReceiveData(byte[] signature, byte[] data, int flavor);

	// receive data
	public void ReceiveData(byte[] data, int flavor);
}

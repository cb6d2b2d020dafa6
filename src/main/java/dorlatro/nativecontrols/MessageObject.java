/*
 * Holds one MessageQueue entry: type picks which MessageReceiver callback the queue's run loop
 * calls, data is the payload, and flavor is passed through unchanged.
 */
package dorlatro.nativecontrols;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// Objects of this type get added to the MessageQueue.							 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

class MessageObject
{
	/**
	 * DATA and SIGNED_DATA entries carry byte arrays, while MESSAGE carries any object.
	 */
	static final int DATA = 0, MESSAGE = 1, SIGNED_DATA = 2;

	int type;
	/**
	 * Set only by the four-argument constructor, which MessageQueue uses for SIGNED_DATA entries.
	 */
	Object signature = null;
	Object data = null;
	int flavor;

	// constructor
	public MessageObject(int type, Object data, int flavor)
	{
		this.type = type;
		this.data = data;
		this.flavor = flavor;
	}

	// constructor
	public MessageObject(int type, Object signature, Object data, int flavor)
	{
		this.type = type;
		this.signature = signature;
		this.data = data;
		this.flavor = flavor;
	}
}

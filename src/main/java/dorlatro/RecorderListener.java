/*
 * Callbacks through which a recorder queries its owner: whether it is recording or broadcasting,
 * whether an event type should start or stop it, and which messages to record or handle.
 */
package dorlatro;

import dorlatro.connection.Connection;
import dorlatro.connection.Message;

///////////////////////////////////////////////////////////////////////////
//
//		interface for use by the Recorder so it can get wakeups
//
///////////////////////////////////////////////////////////////////////////

public interface RecorderListener
{
	boolean recorderMessageReceived(Connection connection, Message message);

	boolean recorderRecord(Message message);

	boolean recorderShouldStop(int eventType);

	boolean recorderIsRecording();
	
	boolean recorderIsBroadcasting();

	boolean recorderShouldStart(int eventType);
}

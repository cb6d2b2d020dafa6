package dorlatro.nativecontrols;

///////////////////////////////////////////////////////////////////////////////////
//																				 //
// The implementer of this interface can send messages or data.					 //
//																				 //
///////////////////////////////////////////////////////////////////////////////////

public interface MessageSender {
    // send data expecting immediate receipt...
    public void SendMsg(byte[] msg, int nBufferSize, int flavor);

    //  ...or immediate dissolution
    public void SendExit();
}

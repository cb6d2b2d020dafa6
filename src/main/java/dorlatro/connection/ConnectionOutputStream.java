/*
 * Sends whatever is written as messages on a Connection, each tagged with the control code given
 * at construction. When compression is on, array writes are deflated through
 * Messages.marshallData, reusing one Deflater across calls. Single-byte writes always go out
 * uncompressed.
 */
package dorlatro.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import dorlatro.Messages;
import dorlatro.utilities.BufferConversion;

public class ConnectionOutputStream 
    extends OutputStream 
{
	private Connection m_parent;
	private Deflater m_zip;
	private int m_ctrl;
	
	public ConnectionOutputStream(Connection parent, int ctrl, boolean compress)
	{
		m_parent = parent;
		m_ctrl = ctrl;
		if (compress)
			m_zip = new Deflater();
	} // ConnectionOutputStream


	public OutputStream getStream()
	{
		return this;
	} // getStream

    public void write(int value) throws IOException
    {
    	byte bfrData[] = new byte[1];
    	BufferConversion.intToBytes(value, bfrData, 0, 1);
    	// Each single-byte write becomes its own message.
    	m_parent.send(m_ctrl, bfrData);
    } // write

    public void 	write(byte[] bfr) throws IOException
    {
    	if (m_zip != null)
    		m_parent.send(Messages.marshallData(m_zip, m_ctrl, bfr, 0, bfr.length, 0));
    	else
       		m_parent.send(m_ctrl, bfr);
    } // write


   public void write(byte[] source, int offset, int len)
   throws IOException
   {
    	if (m_zip != null)
    		m_parent.send(Messages.marshallData(m_zip, m_ctrl, source, offset, len, 0));
    	else
    		m_parent.send(m_ctrl, BufferConversion.getBytes(source, offset, 0, len));
   } // write
   
	protected void finalize() throws Throwable {} 
	
} // ConnectionOutputStream

/*
 * Builds an ordered list of address and port pairs, read by index through address(), port() and
 * verboseAddress(). The constructor splits both input lists with Parse.substrings and keeps
 * address pieces that carry their own port as they are. It pairs each remaining bare address with
 * every port piece and moves an optional preferred pair to the front. It then parses the ports and
 * resolves the names. Port parse errors collect in status, and a failed lookup is kept in
 * exception.
 */
package dorlatro.connection;

import java.net.InetAddress;
import java.util.Vector;

import dorlatro.utilities.Parse;

public class ipAddress {
    public Exception exception;
    public String status = new String("");
    private int m_port[];
    private String m_address[];
    private String m_verbose[];
    private String m_string = new String("");

    public ipAddress(String addrList, String portList, String prefer) 
    {
        int ii, jj;

        Vector connectVector = new Vector();
    
        String portParts[] = Parse.substrings(portList);
        String ipParts[] = Parse.substrings(addrList);

        // find all IP:PORT pairs first
        if (addrList.indexOf(':') != -1) // optimization
          {
	      for (ii = 0; ii < ipParts.length; ii++) 
		  {
		      String item[] = parseAddress(ipParts[ii], false);
		      if (item != null) 
			  {
			      m_string += item[0] + ":" + item[1] + ", ";
			      connectVector.addElement(item);
			      ipParts[ii] = null;
			  }
		  }
          }

        //
        // Assign ports to non IP:PORT pairs.
        // If ipParts[ii] is not null, then just an IP address was specified.
        // Assign all ports to the IP address.
        //
        for (ii = 0; ii < ipParts.length; ii++) 
	  {
	      if (ipParts[ii] != null) 
		  {
		      for (jj = 0; jj < portParts.length; jj++) 
			  {
			      // Port pieces are parsed with portOnly, and any host they carry is replaced by
			      // the bare address. Example: bare address b with ports 81 and 82 yields b:81 and
			      // b:82.
			      String item[] = parseAddress(portParts[jj], true);
			      if (item != null) {
				  item[0] = ipParts[ii];
				  m_string += item[0] + ":" + item[1] + ", ";
				  connectVector.addElement(item);
			      }                
			  }
		  }
	  }

        if (m_string.length() >= 2)
          m_string = m_string.substring(0, m_string.length()-2);

        //
        // See if prefer is in connect vector.  if so, move to top
        //
        if ((prefer != null) && (connectVector.size() > 1)) 
	  {
	      String preferPieces[] = parseAddress(prefer, true);

	      if (preferPieces != null) 
		  {
		      for (ii = 0; ii < connectVector.size(); ii++) 
			  {
			      String item[] = (String[]) connectVector.elementAt(ii);
			      // The first entry with the same host and port moves to the front. Every entry
			      // has a host, so a prefer given as a port alone never matches.
			      if ((item[0] == null || item[0].equals(preferPieces[0])) && 
				  (item[1].equals(preferPieces[1])))
			       {
				   connectVector.removeElementAt(ii);
				   connectVector.insertElementAt(item, 0);
				   break;
			       }
			  }
		  }
	  }

        m_port = new int[connectVector.size()];
        m_address = new String[connectVector.size()];
        m_verbose = new String[connectVector.size()];
        
        for (ii = 0; ii < connectVector.size(); ii++) 
	  {
	      String item[] = (String[]) connectVector.elementAt(ii);
	      m_address[ii] = item[0];
	      m_port[ii] = Integer.parseInt(item[1]);
	      if (!m_address[ii].equals("*")) 
		  {
		      try 
			  {
			      m_verbose[ii] = InetAddress.getByName(m_address[ii]).toString();
			  }
		      catch (Exception e) 
			  {
			      // Returning here leaves later entries unfilled, with null address and verbose
			      // strings and port 0.
			      exception = e;
			      return;
			  }
		  }
	  }
    } // ipAddress
  
  
    public String toString()
    {
	return m_string;
    } // toString


    //
    // Append the ":port" part of the second address string, if any, to the first
    //
    public static String combine(String first, String second) 
    {
        String hostPart = first;

        // Example: combine("host", "x:8080") gives host:8080; without a colon in second, first is
        // returned unchanged.
        int firstColonIndex = second.indexOf(':');
        if (firstColonIndex != -1)
	  hostPart += second.substring(firstColonIndex);

        return hostPart;
     }


    public int port(int index) 
    {
        return m_port[index];
    } // port


    public int length() 
    {
        return m_port.length;
    } // length


    public int portIndex(int port) 
    {
        // The result is the first index with that port; an unknown port also gives 0.
        int retVal = 0;
        for (int ii = 0; ii < m_port.length; ii++) 
	  {
	      if (m_port[ii] == port) 
		  {
		      retVal = ii;
		      break;
		  }
	  }
        return retVal;
    } // portIndex

  public String address(int index) {
    return m_address[index];
  } // address


  public String verboseAddress(int index) {
    return m_verbose[index];
  } // verboseAddress


    private String[] parseAddress(String str, boolean portOnly)
    {
        String retVal[] = new String[2];

        int colonIndex = str.indexOf(':');
        if (colonIndex != -1) {
            retVal[0] = str.substring(0, colonIndex);
            retVal[1] = str.substring(colonIndex + 1);
        }
        else if (portOnly) {
            retVal[1] = str;
        }
        else {
            retVal = null;
        }

        if (retVal != null) 
	  {
	      try 
		  {
		      Integer.parseInt(retVal[1]);
		  }
	      catch (Exception e)
		  {
		      status += "Port: " + e.toString() + "\n";
		      retVal = null;
		  }
	  }

        return retVal;
    } // parseAddress

} // ipAddress

package dorlatro;

import java.awt.Color;
import java.awt.Image;
import java.util.Vector;

import dorlatro.awt.CustomList;
import dorlatro.awt.ListItem;
import dorlatro.utilities.AbortableEvent;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Utilities;

/** Background tasks for the peers list */
/*package*/ class WorkerThread extends Thread {
    /**
     * The four values pick the loop that run() executes; statistics() also compares m_type against
     * RESPONSE_TIME to choose its display style.
     */
    static final int PEER_UPDATE = 0;
    static final int STATISTICS = 1;
    static final int DATA_RECEIVED = 2;
    static final int RESPONSE_TIME = 3;
    
    /** worker thread type */
    private int m_dispatch;
    
    /**
     * Display style for statistics(), set by the constructor or later by setType().
     */
    private int m_type;
    private CustomList m_list;
    private AbortableEvent m_event = new AbortableEvent();
    private String m_node;
    private boolean m_terminate;
    private boolean m_host;
    /**
     * Written by setResponseData on the caller's thread and read after the wait; each request
     * resets it to null first, so a timed-out request never shows the previous reply.
     */
    private Object[] m_result;
    /**
     * Queue of Object[5] entries: lookup, Integer address, image (null for logoff), Integer
     * display interval in ms, and the cached ListItem (null until resolved). Only the
     * incoming-data constructor creates it, so the image setResponseData overloads apply only to
     * that kind of thread.
     */
    private Vector m_data;
    
    /** flash peer list item */
    private void peerUpdate() {
    	// A terminating peer is shown red for 5 s and then removed; otherwise the flash color is
    	// kept for 10 s.
    	if (m_terminate) {
            m_list.setColorAt(-1, m_node, Color.red);
            m_event.msWait(5000);
            m_list.remove(-1, m_node);
    	} else {
            m_event.msWait(10000);
            try {
                // The item can leave the list during the wait; any failure here goes to the
                // exception handler instead of ending the thread abnormally.
                PeerData data = (PeerData)m_list.getItemAt(-1, m_node).data;  // peer data
                if (m_host && !data.initialized) {
                    // don't flash list item unless host is initialized
                } else {
                    // return list item to its normal color
                    m_list.setColorAt(-1, m_node, data.color);
                }
            } catch (Exception e) {
                Utilities.exceptionHandler(e);
            }
    	}
    }
    
    /** response time worker thread */
    public WorkerThread(CustomList list, String node) {
        m_dispatch = RESPONSE_TIME;
    	m_list = list;
    	m_node = node;
    }
    
    /** statistics worker thread */
    public WorkerThread(CustomList list, int type) {
        m_dispatch = STATISTICS;
    	m_list = list;
    	m_type = type;
    }
    
    /** flash worker thread */
    public WorkerThread(boolean host, CustomList list, String node, boolean terminate) {
        m_dispatch = PEER_UPDATE;
    	m_host = host;
    	m_list = list;
    	m_node = node;
    	m_terminate = terminate;
    }
    
    /** incoming data worker thread */
    public WorkerThread(CustomList list) {
        m_dispatch = DATA_RECEIVED;
    	m_data = new Vector();
    	m_list = list;
    }
    
    /** remove expired peer images from list (note: lookup and address cannot be null) */
    private boolean purgeList(ListItem search, int address) {
        // Removes every queued image with this address whose item is search, or any item when
        // search is null. Logoff entries with null images are skipped. Each removal posts command
        // 113 to PeersApplet and resets the peer's start to 0. Returns true when the display needs
        // a flush.
        boolean flush = false;
        for (int n=0; n<m_data.size(); n++) {
            Object[] array = (Object[])m_data.elementAt(n);
            if (array[2] == null) {
                continue;  // incoming null data
            }
            int arrayAddress = ((Integer)array[1]).intValue();
            ListItem arrayItem = (array[4] != null) ? (ListItem)array[4] : m_list.getItemAt(-1, (String)array[0]);
            array[4] = arrayItem;  // cache list item
            if (arrayItem != null && arrayAddress == address && (search == null || arrayItem == search)) {
                // flag element as no longer in use
                PeerData data = (PeerData)arrayItem.data;
                Object[] data1 = new Object[2];
                data1[0] = arrayItem;
                data1[1] = new Integer(arrayAddress);
                ClassRegistry.doCommand("PeersApplet", 113,  data1);
                // Decrementing n keeps the index on the element that moved into the removed slot.
                m_data.removeElementAt(n--);
                data.start = 0;  // peer data is not currently being displayed
                flush = true;
            }
        }  // for elements
        return flush;
    }
    
    /** supports multiple statistics display styles (peers applet) */
    private void statistics() {
        String lookup[];
        int length = 0;
        Statistics statArray[] = null;
    	boolean start = true;
    	long theTime = System.currentTimeMillis();
        
        while (!(m_event.isAborting())) {
            
            // A change in list size rebuilds the counters and treats the next reply as a first
            // sample again.
            if (start || (length != m_list.getItemCount())) {
                start = true;
                length = m_list.getItemCount();
                statArray = new Statistics[length];
                for (int n=0; n<(length); n++) {
                    statArray[n] = new Statistics();
                }  // for entries
            }   
            
        	lookup = new String[length];
            for (int n=0; n<(m_list.getItemCount()); n++) {
                lookup[n] = m_list.getItemAt(n, null).lookup;  // get all peer lookups
            }  // for entries
            if (m_event.isAborting()) {
                break;
            }
            m_result = null;
    		// An empty list sends no request, so m_result stays null and the loop only sleeps.
    		if (lookup.length > 0) {
    			ClassRegistry.doCommand("ConnectionManager", 102,  lookup);
        		// The reply arrives through setResponseData, which sets the event. An aborted wait
        		// ends the loop.
        		if (m_event.msWait(9999) == AbortableEvent.ABORTED) {
    				break;
        		}
    		}
    		if (m_result != null) {
    			// elapsed time in seconds
    			float thePast = (System.currentTimeMillis() - theTime) / 1000.0F;
    			theTime = System.currentTimeMillis();
    			String lookups[] = (String[])m_result[0];
    			int values[][] = (int[][])m_result[1];
                for (int n=0; n<lookups.length; n++) {
                    if (m_event.isAborting()) {
                        break;
                    }
    				statArray[n].updateValues(values[n], (m_type != RESPONSE_TIME) && !start, 5);
	    			ListItem item = m_list.getItemAt(-1, lookups[n]);
	    			if (item != null) {
	    				String text;
	    				if (m_type == RESPONSE_TIME) {
        					text = new String(item.name + "  (" + statArray[n].getQueueSize() + ", " + statArray[n].getCacheSize() + " )");
                		} else {
                            float bps = (float)statArray[n].bps / thePast;
        					text = new String(item.name +  "  (" + (int)bps + " bps)");
                		}
	    				// suppress incorrect first set of return values
	    				if (m_type == RESPONSE_TIME || !start) {
                            m_list.setDisplayAt(-1, lookups[n], text);
	    				}
	    			}  // if item found
                }  // for list of entries
    		}  // if response data not null
            if (m_event.isAborting()) {
                break;
            }
            // The first pass waits 500 ms so a real reading follows quickly; later passes wait
            // 2000 ms.
    		m_event.msWait(start ? 500 : 2000);
    		start = false;
        }  // while not aborting
    }
    
    /** abort worker thread (peer list continues to operate) */
    public void abort() {
    	m_event.abort();
    }
    
    /** performs response time measurement for host or peers (peers applet panel) */
    private void responseTime() {
        // nodes[0] stays fixed; nodes[1] takes each list item's lookup in turn.
        String nodes[] = new String[2];
        nodes[0] = m_node;
        ListItem item;
        
        // outer loop continuously measures response times
        while (!(m_event.isAborting())) {
            
            // The item count is read on every pass, so items removed during a wait shorten the
            // loop.
            for (int n=0; !(m_event.isAborting()) && n<(m_list.getItemCount()); n++) {
                item = m_list.getItemAt(n, null);
                nodes[1] = item.lookup;
                m_result = null;
                ClassRegistry.doCommand("ConnectionManager", 103, nodes);
                if (m_event.msWait(9999) == AbortableEvent.ABORTED) {
                    break;
                }
                ListItem theItem;
                if (m_result == null) {
                    theItem = m_list.getItemAt(-1, item.lookup);  // no response data
                } else {
                    // The list may change during the wait, so the item is found again by the
                    // lookup named in the reply. A null result means it has left the list and
                    // nothing is updated.
                    theItem = m_list.getItemAt(-1, ((String[])m_result[0])[0]);
                }
                if (theItem != null) {
                    String text;
                    if (m_result == null) {
                        text = new String("  (" + Strings.NO_RESPONSE + ")");
                    } else {
                        long arrays[][] = (long[][])m_result[1];
                        // Slot 4 is stamped by setResponseData on arrival. For example,
                        // [0][0]=1000 and [0][4]=1250 give 250; [0][1]=500 and [0][3]=580 give 80;
                        // the display reads "170+80 ms".
                        long connTime = arrays[0][4] - arrays[0][0];
                        long peerTime = arrays[0][3] - arrays[0][1];
                        long diffTime = connTime - peerTime;
                        // Clamped so the display never shows a negative value.
                        if (diffTime < 0) {
                            diffTime = 0;
                        }
                        text = new String("  (" + diffTime + "+" + peerTime + " ms)");
                    }
                    // update list item - if it still exists 
                    m_list.setDisplayAt(-1, theItem.lookup, theItem.name + text);
                }
            }  // for list of nodes
            // One second passes between full rounds over the list.
            if (m_event.isAborting() || m_event.msWait(1000) == AbortableEvent.ABORTED) {
                return;
            }
        }  // outer loop
    }
    
    /** connection manager sets response data (peer applet panel) */
    public void setResponseData(Object result[], boolean time) {
    	m_result = result;
        // The arrival time is stamped before the event wakes responseTime(), so its computation
        // sees it.
        if (time) {
            long arrays[][] = (long[][])m_result[1];
            arrays[0][4] = System.currentTimeMillis();
        }
    	m_event.set();
    }

    public void setType(int type) {
    	m_type = type;  // convenience function (allow constructor reuse)
    }
    
    /** loads incoming peer data vector (peers applet panel) */
    public void setResponseData(String lookup, int address, Image image) {
        // Default display interval is 3333 ms.
        setResponseData(lookup, address, image, 3333);
    }

    /** loads incoming peer data vector (peers applet panel) */
    public void setResponseData(String lookup, int address, Image image, int delay) {
        // Slot order must match the index names used in dataReceived(); slot 4 is filled in later
        // as a cache.
        Object[] data = {
            lookup, 
            new Integer(address), 
            image, 
            new Integer(delay),
            null
        };
        m_data.addElement(data);
    	// Wakes dataReceived() so the new entry is handled without waiting out the current
    	// interval.
    	m_event.set();
    }
    
    /** worker thread dispatcher */
    public void run() {
        switch (m_dispatch) {
            case PEER_UPDATE:  // flash peer list item
    			peerUpdate();
    			break;
    		case STATISTICS:  // peer statistics
    			statistics();
    			break;
            case DATA_RECEIVED:  // incoming peer data
                dataReceived();
                break;
    		case RESPONSE_TIME:  // response time measurement
    			responseTime();
    			break;
            default:  // unknown dispatch type
                System.out.println("WorkerThread:UNKNOWN:" + m_dispatch);
                break;
        }
    }
    
    /**
     * Processes incoming peer images. Each image is displayed for at least 
     *  its display interval after reception; null images are peer logoff 
     *  notifications that purge the peer's pending images.
     */
    private void dataReceived() {
        boolean flush;
        int wait = 0;
        Object[] data = null;
        boolean found = false;
        int NODE_LOOK = 0;
        int ADDRESS = 1;
        int IMAGE_DATA = 2;
        int START_TIME = 3;
        int CACHED_ITEM = 4;
        ListItem item = null;
        long now = 0;
        
        // outer loop processes image data
        while (m_event.msWait(wait) != AbortableEvent.ABORTED) {
            
            wait = 0;
            flush = false;
            // One timestamp per pass, so every entry is timed against the same moment.
            now = System.currentTimeMillis();
            
            // inner loop processes vector
            for (int n=0; n<(m_data.size()); n++) {
                found = false;
                data = (Object[])m_data.elementAt(n);
                
                int address = ((Integer)data[ADDRESS]).intValue();
                
                // null images are peer logoff notifications

                if (data[IMAGE_DATA] == null) {

                    m_data.removeElementAt(n--);

                    // connection lost and never established have no logoff notification
                    
                    item = (data[NODE_LOOK] == null) ? null : m_list.getItemAt(-1, (String)data[NODE_LOOK]);
                    if (data[NODE_LOOK] != null && item == null) {
                        // ignore list items no longer in list
                    } else {
                        // there may be many prior images to discard
                        flush = purgeList(item, address);
                        n = 0;  // start over
                    }
                    continue;
                }
                
                if (data[CACHED_ITEM] != null) {
                    item = (ListItem)data[CACHED_ITEM];  // possibly null (list modified)
                } else {
                    item = m_list.getItemAt(-1, (String)data[NODE_LOOK]);  // possibly null (list modified)
                }
                if (item == null) {
                    // ignore list items no longer in list
                    m_data.removeElementAt(n--);
                    continue;
                } else {
                    data[CACHED_ITEM] = item;  // some operations do not require a new lookup
                }

                PeerData pData = (PeerData)item.data;
                // Despite the index name, slot 3 holds the display interval in ms.
                int expire = ((Integer)data[START_TIME]).intValue();
                
                // new images are displayed for an expiration time after reception
                
                if (pData.start == 0) {
                    pData.start = now;
                    item.images.setElementAt(data[IMAGE_DATA], address);
                    flush = true;
                    if (wait == 0) {
                        wait = expire;
                    }
                } else {
                    // Remaining display time; for example, an interval of 3333 ms started 1000 ms
                    // ago leaves 2333 ms.
                    long theTime = expire - (now - pData.start);

                    // Once expired, later queued images for the same item are dropped; found
                    // records whether one of them had this address.
                    if (theTime <= 0) {
                        // transient delays force longer expiration times
                        for (int m=n+1; m<(m_data.size()); m++) {
                            Object[] theData = (Object[])m_data.elementAt(m);
                            ListItem theItem = (theData[CACHED_ITEM] != null) 
                                    ? (ListItem)theData[CACHED_ITEM] 
                                    : m_list.getItemAt(-1, (String)theData[NODE_LOOK]);
                            if (theItem != null && item == theItem) {
                                m_data.removeElementAt(m--);
                                if (address == ((Integer)theData[ADDRESS]).intValue()) {
                                    found = true;
                                }
                            }
                        }
                    }
                        
                    // No newer image was queued for this address: the animation is resumed and the
                    // entry leaves the queue.
                    if (theTime <= 0 && !found) {
                        // resume animation
                        Object[] data1 = new Object[2];
                        data1[0] = item;
                        data1[1] = new Integer(address);
                        ClassRegistry.doCommand("PeersApplet", 113,  data1);
                        m_data.removeElementAt(n--);
                        pData.start = 0;  // peer data is not currently being displayed
                        flush = true;
                    } else if (theTime <= 0) {
                        // The entry stays queued and its display restarts from now for another
                        // full interval.
                        pData.start = now;
                        if (wait == 0 || wait > expire) {
                            wait = expire;
                        }
                    } else {
                        if (wait == 0 || theTime < wait) {
                            wait = (int)theTime;
                        }
                    }
                }  // else start time not zero
            }  // inner loop processes vector
            
            // The display is flushed at most once per pass, after all changes.
            if (flush) {
                m_list.flush();  // update the display
            }
            
        }  // outer loop processes image data
    }
} //** WORKER THREAD CLASS **

/*
 * Holds the state kept for one peer, built from that peer's properties array: its flags, colour,
 * per-control permission arrays, a key/value table and a worker thread. The constructor calls
 * init, which calls the properties update and then works out the group flag and the controls
 * array; only after that is the WorkerThread created from properties[0]. Later property updates
 * recompute the colour, the flags and the capable array but leave group and controls as init set
 * them. The table is filled from message arrays by the two-argument update.
 */
package dorlatro;

import java.awt.Color;
import java.util.Hashtable;

import dorlatro.awt.CustomList;
import dorlatro.awt.TextFrame;

//////////
//  CLASS//
/////////


class PeerData
{
    //////////
    //  PROPERTIES
    /////////

    boolean talk;
    boolean camera;
    boolean viewportHost;
    boolean filter;
    boolean host;
    boolean initialized;
    boolean replied;
    boolean flagged;
    boolean certificate;
    boolean group;
    /**
     * Both arrays hold 17 entries, one per character of properties[49]. controls is set once by
     * init; capable is recomputed on every properties update and also requires the peer to be
     * initialized.
     */
    boolean[] controls = new boolean[17];
    boolean[] capable = new boolean[17];
    long start;
    Color color;
    /**
     * Created on the first call to update(String[], boolean); it is null until then.
     */
    Hashtable hash;
    WorkerThread worker = null;
    String[] properties = null;
    TextFrame propsFrame;
    TextFrame filtersFrame;

    //////////
    //  defaultString()
    /////////

    public String defaultString(boolean nameInitialized)
    {
        // Group peers show properties[38] in parentheses. Other peers show properties[40] and [41]
        // joined by " x " when the name is initialized, and an empty string when it is not; for
        // example "a" and "b" give "  (a x b)".
        String answer = "  (";

        if (group)
        {
            answer += (properties[38] + ")");
        }
        else if (nameInitialized)
        {
            answer += (properties[40] + " x " + 
                       properties[41] + ")");
        }
        else
        {
            answer = "";
        }

        return answer;
    }

    //////////
    //  PeerData() -- constructor
    /////////

    public PeerData (boolean nameInitialized, CustomList list, String[] props, 
                     boolean[] controlsRef, Color selected)
    {
        // init has to run first, because it stores the properties array that the worker reads
        // index 0 from.
        init(nameInitialized, props, controlsRef, selected);
        worker = new WorkerThread(nameInitialized, list, 
                                  properties[0], false);
    }

    //////////
    //  update() -- hash table
    /////////

    public void update(String[] message, boolean stringProperties)
    {
        if (hash == null)
        {
            hash = new Hashtable();
        }

        if (stringProperties)
        {
            // Pairs start at index 1, with keys at odd indices and their values right after; for
            // example {t,"k1","v1","k2","v2"} stores k1->v1 and k2->v2. Null keys are skipped.
            for (int i = 1; i < message.length; i += 2)
            {
                if (message[i] != null)
                {
                    hash.put(message[i], message[i + 1]);
                }
            }
        }
        else
        {
            // Fixed layout: message[1] is the action, message[4] the key and message[2] the value.
            // "Disable" removes the key, and any other action stores the value.
            if (message[1].equals("Disable"))
            {
                hash.remove(message[4]);
            }
            else
            {
                hash.put(message[4], message[2]);
            }
        }
    }

    //////////
    //  update() -- peer count
    /////////

    public void update(String message)
    {
        // The count message is handed to Messages together with this peer's properties array.
        Messages.setCount(properties, message);
    }

    //////////
    //  update() -- peer properties
    /////////

    public void update(boolean hasProperties, String[] props, 
                       boolean[] controlsRef, Color selected)
    {
        properties = props;
        // properties[34] is parsed as a decimal integer whose low 24 bits give the RGB colour; a
        // non-numeric value throws NumberFormatException.
        color = new Color(Integer.parseInt(properties[34]));

        host = Messages.isHost(properties);

        // Non-host peers take the selected colour, unless that colour is black, which counts as no
        // override.
        if ((!host) && (!selected.equals(Color.black)))
        {
            color = selected;
        }

        // With properties present, the peer counts as initialized only when properties[24] is
        // non-empty; without them it is assumed initialized.
        initialized = (hasProperties) ? 
            (properties[24].length() > 0) : true;

        certificate =  Messages.hasCertificate(properties) 
            && Messages.isWindowsOS(properties) 
                && Messages.isx86(properties);

        // Each character of properties[49] enables one control unless it is '0'; for "1101..."
        // index 2 is off. If fewer than 17 characters are present, capable keeps its previous
        // values.
        byte[] controlsOk = properties[49].getBytes();

        if (controlsOk.length >= 17)
        {
            for (int i = 0; i < 17; i++)
            {
                capable[i] = initialized && controlsRef[i] && 
                             (controlsOk[i] != '0');
            }
        }
    }

    //////////
    //  init() -- peer properties
    /////////

    public void init(boolean nameInitialized, String[] props, 
                     boolean[] controlsRef, Color selected)
    {
        update(nameInitialized, props, controlsRef, selected);

        // Set only here, so later property updates do not change it.
        group = Messages.isNodeType(props, "Group");

        byte[] controlsOk = props[49].getBytes();

        if (controlsOk.length >= 17)
        {
            for (int i = 0; i < 17; i++)
            {
                // Unlike capable, controls ignores the initialized flag.
                controls[i] = controlsRef[i] && (controlsOk[i] != '0');
            }
        }

        // these two controls are always switched off

        controls[4] = false;

        controls[15] = false;
    }
}

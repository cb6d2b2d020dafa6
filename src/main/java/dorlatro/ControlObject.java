package dorlatro;

import java.util.Vector;

import dorlatro.utilities.ClassRegistry;

class ControlObject {
    int index = -1;
    int type = 0;
    String name;
    String frame;
    String url = null;
    long startLoad;
    long loadTime;
    boolean loaded;
    boolean loading;
    boolean showLoading;
    boolean startControl;
    boolean enabled = true;
    Object initializer;
    Vector msgQueue = new Vector();

public ControlObject (String name) {
	this.name = name;
	}

/**
 * Disabled or type 0 never loads. Type 1 loads only for a host and type 2 only for a user. Type 3
 * loads unless preload is set and index 3 is for a host or index 4 is for a user. Any other type
 * returns false.
 */
public boolean shouldLoad (boolean host, boolean preload) {
boolean ret = false;
	if (!enabled)
		ret = false;
	else
	if (type == 0) {
		ret = false;
		}
	else
	if (type == 1 && host) {
		ret = true;
		}
	else
	if (type == 2 && !host) {
		ret = true;
		}
	else
	if (type == 3) {
		if (!preload)
			ret = true;
		else
		if (index == 3 && host)
			ret = false;
		else
		if (index == 4 && !host)
			ret = false;
		else
			ret = true;

		// subgroup controls ask the peers applet whether to load
		if (ret && index == 4) {
			Object[] obj = new Object[2];
			obj[0] = new Integer(index);
			obj[1] = initializer;
			// For index 4 a Boolean reply from "PeersApplet" overrides the result. Any other reply
			// leaves it true.
			Object o = ClassRegistry.doCommand("PeersApplet", 100, obj);
			if (o instanceof Boolean)
				ret = ((Boolean)o).booleanValue();
			}
		}

	return (ret);
	}

/**
 * The copy shares the same msgQueue Vector. startLoad and loadTime are not copied.
 */
public ControlObject(ControlObject co, boolean showLoading, boolean startControl) {
	index = co.index;
	type = co.type;
	name = co.name;
	frame = co.frame;
	url = co.url;
	loaded = co.loaded;
	loading = co.loading;
	enabled = co.enabled;
	initializer = co.initializer;
	msgQueue = co.msgQueue;
	this.showLoading = showLoading;
	this.startControl = startControl;
	}


public ControlObject (int i, String name, int type, String frame, String url, boolean load, boolean enabled) {
	index = i;
	this.name = name;
	this.type = type;
	this.frame = frame;
	this.url = url;
	startControl = load;
	this.enabled = enabled;
	// Type 0 starts out loaded, which matches shouldLoad never loading it.
	if (this.type == 0)
		loaded = true;
	}

public boolean equals (Object o) {
	// Any object whose toString() equals the name matches, including a plain String.
	return (name.equals(o.toString()));
	}

public String toString() {
	return (name);
	}

public void dump (String s) {
	s += (" index:" + index + " type:" + type + " name:" + name + " frame:" + frame + " url:" + url + " enabled:" + enabled);
	s += (" loading:" + loading + " loaded:" + loaded + " show:" + showLoading + " start:" + startControl + " init:" + initializer + " queue:" + msgQueue.size());
	System.out.println(s);
	}
}

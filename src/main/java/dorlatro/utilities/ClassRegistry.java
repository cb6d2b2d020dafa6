package dorlatro.utilities;

import java.util.Vector;

/**
 * The named ClassConnections of the running applets. A name holds its latest registration; a call
 * to a name nobody registered returns null, and the target is always called outside the lock.
 */
public class ClassRegistry
{
	private static final Vector m_classes = new Vector();

	public static void addClass(String name, ClassConnection conn)
	{
		ClassData data = new ClassData();

		data.name = name;
		data.conn = conn;
		synchronized(m_classes)
		{
			remove(name, null);
			m_classes.addElement(data);
			m_classes.notifyAll();
		}
	}

	/**
	 * Removes name only while conn is the object registered under it.
	 */
	public static void remClass(String name, ClassConnection conn)
	{
		synchronized(m_classes)
		{
			remove(name, conn);
		}
	}

	public static void flush()
	{
		synchronized(m_classes)
		{
			m_classes.removeAllElements();
			m_classes.notifyAll();
		}
	}

	public static Object doCommand(String name, int command, Object param)
	{
		return doCommand(name, command, param, false);
	}

	/**
	 * With wait true, waits until name is registered, then calls it.
	 */
	public static Object doCommand(String name, int command, Object param, boolean wait)
	{
		ClassConnection conn;

		synchronized(m_classes)
		{
			while(((conn = find(name)) == null) && wait)
			{
				try
				{
					m_classes.wait();
				}
				catch(InterruptedException e)
				{
					return null;
				}
			}
		}
		return conn == null ? null : conn.doCommand(command, param);
	}

	/**
	 * The Boolean answer of name, or fail when name is not registered or answers no Boolean.
	 */
	public static boolean doBooleanCommand(String name, int command, Object param, boolean fail)
	{
		Object rc = doCommand(name, command, param);

		return rc instanceof Boolean ? ((Boolean)rc).booleanValue() : fail;
	}

	private static ClassConnection find(String name)
	{
		for(int i = 0; i < m_classes.size(); i++)
		{
			ClassData data = (ClassData)m_classes.elementAt(i);

			if(data.name.equals(name))
				return data.conn;
		}
		return null;
	}

	private static void remove(String name, ClassConnection conn)
	{
		for(int i = m_classes.size() - 1; i >= 0; i--)
		{
			ClassData data = (ClassData)m_classes.elementAt(i);

			if(data.name.equals(name) && ((conn == null) || (data.conn == conn)))
				m_classes.removeElementAt(i);
		}
	}
}

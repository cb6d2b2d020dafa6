package dorlatro.utilities;

public class ReferenceCount
{
	private int m_count,m_maximum;

	public synchronized boolean test(int value)
	{
		if(m_count == value)
			return true;
		else
			return false;
	}
	
	public synchronized void set(int value)
	{
		m_count = value;
	}

	public synchronized int get()
	{
		return m_count;
	}

	/* ---------- Constructors ---------- */
	public ReferenceCount()
	{
		m_count = 0;
		m_maximum = 0;
	}
	
	public ReferenceCount(int count)
	{
		m_count = count;
	}
	
	public ReferenceCount(int count, int maximum)
	{
		m_count = count;
		m_maximum = maximum;
	}

	public synchronized boolean isMaximum()
	{
		if(m_count == m_maximum)
			return true;
		else
			return false;
	}

	/*
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
	}

	/*
	 * Adds amount to the count, except when a positive amount would pass a set maximum
	 * or a negative amount is applied to a zero count.
	 */
	public synchronized int adjust(int amount)
	{
		// Positive amounts are refused only when the count already equals a positive maximum, so a
		// large step can pass it. Negatives are refused only at zero, so 1 adjusted by -3 gives
		// -2.
		if(!(((m_maximum) > 0) && (amount > 0) && isMaximum())
		   && ((amount != 0) && ((m_count != 0) || (amount >= 0))))
				m_count += amount;
			return m_count;
	}
}

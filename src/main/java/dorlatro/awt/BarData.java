/*
 * Holds a caption, a bar color and an integer value; the value can be replaced, shifted by a
 * signed adjustment, or read either raw or capped at a caller-supplied maximum.
 */
package dorlatro.awt;

import java.awt.Color;

class BarData
{
/*****************************************************************************************************************
	PRIVATE ATTRIBUTES
*****************************************************************************************************************/
	private Color				 m_colorBar = null;
	private String				 m_strCaption = null;
	private int					 m_currentValue = 0;

/*****************************************************************************************************************
	PUBLIC METHODS
*****************************************************************************************************************/
	/**
	 * Returns the text marker.
	 */
	public String getCaption()
	{
		return m_strCaption;
	}

	/**
	 * Returns the value.
	 */
	public int getValue(int Maximum)
	{
		// Only the upper side is capped: a value of 120 with a maximum of 100 returns 100, while
		// values at or below the maximum, negatives included, come back unchanged.
		return (m_currentValue > Maximum)? Maximum : m_currentValue;
	}

	public int getValue()
	{
		return m_currentValue;
	}

	/**
	 * Creates the data objects.
	 */
	public BarData(String strCaption, int Value, Color colorBar)
	{
		// Copying the caption means a null caption throws NullPointerException here.
		m_strCaption = new String(strCaption);
		m_currentValue = Value;
		m_colorBar = colorBar;
	}

	/**
	 * Returns the color of the bar.
	 */
	public Color getColor()
	{
		return m_colorBar;
	}

	public void adjustValue(int adjustment)
	{
		// The sum is not clamped; only getValue(int) caps it on read.
		m_currentValue += adjustment;
	}

	public void updateValue(int valueNew)
	{
		 m_currentValue = valueNew;
	}
}

/*
 * Keeps a connection's raw counters and derives per-update rates, ratios and per-hit averages from
 * them. Each updateValues call saves the current counters into m_lastValues, stores the new ones
 * and may call computeValues. computeValues takes differences against that saved snapshot, so the
 * rates cover one update interval. Data of SIZE*2 entries marks the second half as present, and
 * getCacheMax and getCacheSize then read from that half instead of the first.
 */
package dorlatro;

/**
 * Holds the statistics values of a connection and the rates and
 * averages derived from them.
 */
public class Statistics {

	 // Value groups.
	 //
	 public static final int COMPRESSED		=	0;
	 public static final int NORMAL			=	1;
	 public static final int QUEUE			=	2;
	 public static final int CACHE			=	3;
	 public static final int RATIO			=	4;
	 public static final int TEXT			=	5;
	 public static final int CONTROLS		=	6;
	 public static final int TYPES			=	7;

	 public static final int QUEUE_MAX		=	0;
	 public static final int HITS			=	1;
	 public static final int HITS_COMPRESSED=	2;
	 public static final int BYTES			=	3;
	 public static final int UNCOMPRESSED	=	4;
	 public static final int INFLATED		=	5;
	 public static final int MISSES			=	6;
	 public static final int MISSES_COMPRESSED=	7;
	 public static final int MISSES_BYTES	=	8;
	 public static final int MISSES_UNCOMPRESSED=9;
	 public static final int MISSES_INFLATED=   10;
	 public static final int QUEUE_SIZE		=  11;
	 public static final int SIZE			=  12;

	 /**
	  * The first SIZE entries are indexed by QUEUE_MAX through QUEUE_SIZE; the second half, when
	  * supplied, uses the same offsets plus SIZE.
	  */
	 public int[] 			values			= new int[SIZE*2];

	 public int				uncompressedHits= 0;
	 public int				deflatedBytes	= 0;
	 public int				compRatio		= 0;
	 public int				compRatioAvg	= 0;
	 public int				compRatioMax	= 0;

	 public int				bps				= 0;
	 public int				uBps			= 0;
	 public int				cBps			= 0;
	 public int				iBps			= 0;
	 public int				bpsMax			= 0;
	 public int				uBpsMax			= 0;
	 public int				cBpsMax			= 0;
	 public int				iBpsMax			= 0;

	 public int				byteAvg			= 0;
	 public int				uByteAvg		= 0;
	 public int				cByteAvg		= 0;
	 public int				iByteAvg		= 0;

	 private boolean		m_full			= false;
	 private int[]			m_lastValues	= new int[SIZE*2];
	 private int			m_lastDeflatedBytes = 0;

/***********************************************************/
/**
 * @param mode	byteMode
 */
public void computeValues(int mode)
{
	 uncompressedHits= values[HITS]-values[HITS_COMPRESSED];
	 deflatedBytes	= values[BYTES]-values[UNCOMPRESSED];
	 // On the first call m_lastDeflatedBytes is 0, so the current value stands in for the previous
	 // one and cBps comes out as 0.
	 cBps			= deflatedBytes-(m_lastDeflatedBytes == 0 ? deflatedBytes : m_lastDeflatedBytes);
	 iBps			= values[INFLATED]-m_lastValues[INFLATED];
	 // Integer division, e.g. 3000 inflated and 1000 deflated bytes in one interval give 3; with
	 // no deflated bytes the ratio reports 1.
	 compRatio		= cBps == 0 ? 1 : iBps/cBps;
	 compRatioAvg	= deflatedBytes == 0 ? 1 : values[INFLATED]/deflatedBytes;
	 if (compRatio > compRatioMax)
		 compRatioMax= compRatio;
	 m_lastDeflatedBytes = deflatedBytes;

	 // Rates and averages are not computed in byte mode (mode 4).
	 //
	 if (mode != 4)
	 {
		 bps			= values[BYTES]-m_lastValues[BYTES];
		 uBps			= values[UNCOMPRESSED]-m_lastValues[UNCOMPRESSED];
		 if (bps > bpsMax)
		 	 bpsMax		= bps;
		 if (uBps > uBpsMax)
		 	 uBpsMax	= uBps;
		 if (cBps > cBpsMax)
		 	 cBpsMax	= cBps;
		 if (iBps > iBpsMax)
		 	 iBpsMax	= iBps;

		 // Each average is guarded against division by zero and keeps its old value while its
		 // divisor is zero.
		 if (values[HITS] > 0)
		 	 byteAvg		= values[BYTES]/values[HITS];
		 if (uncompressedHits > 0)
		 	 uByteAvg	= values[UNCOMPRESSED]/uncompressedHits;
		 if (values[HITS_COMPRESSED] > 0)
		 {
		 	 cByteAvg	= deflatedBytes/values[HITS_COMPRESSED];
		 	 iByteAvg	= values[INFLATED]/values[HITS_COMPRESSED];
		 }
	 }
}
/***********************************************************/
/**
 * @return int
 */
public int getCacheMax() {
	// After a full update, index SIZE is the QUEUE_MAX slot of the second half.
	return values[m_full?SIZE:QUEUE_MAX];
}
/***********************************************************/
/**
 * @return int
 */
public int getQueueMax() {
	return values[QUEUE_MAX];
}
/***********************************************************/
/**
 * Returns non-size values only.
 *
 * @return int[]
 */
public int[] getValues() {
	int[] ret = new int[SIZE];
	System.arraycopy(values, 0, ret, 0, ret.length);
	return ret;
}
/***********************************************************/
/**
 * @throws Throwable
 */
protected void finalize() throws Throwable
{
}
/***********************************************************/
/**
 * @return int
 */
public int getCacheSize() {
	// SIZE+QUEUE_SIZE is 23, the QUEUE_SIZE slot of the second half.
	return values[m_full ? SIZE+QUEUE_SIZE : QUEUE_SIZE];
}
/***********************************************************/
/**
 * @return int
 */
public int getQueueSize() {
	return values[QUEUE_SIZE];
}
/***********************************************************/
/**
 * @param data	values
 * @param compute
 * @param mode	byteMode
 */
public void updateValues(int[] data,
						 boolean compute,
						 int mode)
{
	 // The old values must be saved before the new data overwrites them, because computeValues
	 // takes its differences against m_lastValues.
	 System.arraycopy(values, 0, m_lastValues, 0, data.length);
	 System.arraycopy(data, 0, values, 0, data.length);

	 if (compute)
	 	 computeValues(mode);

	 // Set after computing, so getCacheMax and getCacheSize follow the length of the most recent
	 // data.
	 m_full = (data.length == SIZE*2);
}
}

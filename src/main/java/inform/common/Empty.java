/*
 * Shared zero-length arrays and an empty string, plus notNull, which maps a null string to the
 * empty string and returns any other argument unchanged.
 */
package inform.common;

public class Empty {
	public static final byte[]   byteArray   = new byte  [0];
	public static final int[]    intArray    = new int   [0];
	public static final long[]   longArray   = new long  [0];
	public static final double[] doubleArray = new double[0];
	public static final String[] stringArray = new String[0];
	public static final String string        = "";

	public static final String notNull(String value){
		return value != null ? value : "";
	}
}

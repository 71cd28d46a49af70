/*
 * Reports a protocol error with an integer severity, by convention FATAL, ERROR or WARNING, which
 * getLevel returns; the parsing code in this package throws it with ERROR.
 */
package lme.SCP;

public class SCPException extends Exception {

	private static final long serialVersionUID = 1L;

	/////////////////////////////////////////////////////////////////////////

	public static final int FATAL	= -1;
	public static final int ERROR	= -2;
	public static final int WARNING	= -3;

	/////////////////////////////////////////////////////////////////////////

	private int mLevel;

	/////////////////////////////////////////////////////////////////////////

	public SCPException(int level, String msg) {
		super(msg);

		mLevel = level;
	}

	public int getLevel() {
		return mLevel;
	}
}

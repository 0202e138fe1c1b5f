package Experience.Lib.Util;

import Experience.Data.ExpDate;

/**
 * Log del progetto: ogni riga e' preceduta dall'istante in cui e' scritta.
 */
public class O
{
	/**
	 * Both methods lock the class, so a stack trace is never interleaved with another line written
	 * through O.
	 */
	public static synchronized void log(String sMessage)
	{
		System.out.println(ExpDate.Now() + " " + sMessage);
	}

	public static synchronized void log(Throwable oError)
	{
		log(oError.toString());
		oError.printStackTrace(System.out);
	}
}

package Experience.Lib.API;

import Experience.Data.ExpDate;
import Experience.Lib.Util.O;

/**
 * Eventi di qualita' dei prodotti: sono registrati nel log.
 */
public class CQuality
{
	public enum Severity { Normale }

	/**
	 * Only writes a log line; oDate is shown in the readable form of ExpDate.toString.
	 */
	public static void DoQualityEvent(String sSource, String sMessage, Severity eSeverity, String sType, ExpDate oDate)
	{
		O.log("EVENTO QUALITA' [" + eSeverity + "] " + sSource + ": " + sMessage + " - " + sType + " del " + oDate);
	}
}

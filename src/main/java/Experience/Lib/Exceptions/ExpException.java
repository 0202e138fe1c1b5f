package Experience.Lib.Exceptions;

/**
 * Eccezione generica dei servizi Experience.
 */
public class ExpException extends Exception
{
	/**
	 * A checked exception that carries only a message, with no cause.
	 */
	public ExpException(String sMessage)
	{
		super(sMessage);
	}
}

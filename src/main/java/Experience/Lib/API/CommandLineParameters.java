package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

import java.util.Arrays;
import java.util.List;

/**
 * Parametri della riga di comando nella forma "-qualificatore valore"; gli altri argomenti
 * (quelli dell'ORB) sono lasciati stare.
 */
public class CommandLineParameters
{
	private List<String> m_asArgs;

	public CommandLineParameters(String[] asArgs)
	{
		// A fixed-size view backed by asArgs, not a copy.
		m_asArgs = Arrays.asList(asArgs);
	}

	public boolean Contains(String sQualifier)
	{
		return m_asArgs.contains(sQualifier);
	}

	public String GetParameterAsString(String sQualifier) throws ExpException
	{
		// Only the first occurrence counts. A qualifier given as the last argument has no value
		// and is an error, although Contains finds it.
		int iIdx = m_asArgs.indexOf(sQualifier);
		if (iIdx < 0 || iIdx + 1 >= m_asArgs.size())
			throw new ExpException("Valore mancante per il parametro " + sQualifier);
		return m_asArgs.get(iIdx + 1);
	}
}

/*
 * Checks that a qualifier's value is the next argument, and that unrelated arguments such as the
 * ORB port are left in place.
 */
package Experience.Lib.API;

import static org.junit.Assert.*;

import Experience.Lib.Exceptions.ExpException;

import org.junit.Test;

public class CommandLineParametersTest
{
	@Test
	public void valueFollowsItsQualifierAndAMissingOneIsAnError() throws Exception
	{
		CommandLineParameters oPars = new CommandLineParameters(new String[] { "-ORBInitialPort", "1050", "-dir", "/dati", "-maxDim" });
		assertEquals("/dati", oPars.GetParameterAsString("-dir"));
		assertTrue(oPars.Contains("-maxDim"));
		assertFalse(oPars.Contains("-settings"));
		try
		{
			// -maxDim is the last argument, so index + 1 equals the size and the value counts as
			// missing.
			oPars.GetParameterAsString("-maxDim");
			fail();
		}
		catch (ExpException e)
		{
			assertTrue(e.getMessage().contains("-maxDim"));
		}
	}
}

/*
 * Checks that seconds round-trip through the UTC stamp and readable forms, and that text after the
 * stamp is ignored.
 */
package Experience.Data;

import static org.junit.Assert.*;

import Experience.Lib.Exceptions.ExpException;

import org.junit.Test;

public class ExpDateTest
{
	@Test
	public void stringFormIsUtcAndParsingIgnoresTheSuffix() throws Exception
	{
		ExpDate oDate = new ExpDate(1262692805);
		assertEquals("20100105120005", oDate.GetString());
		assertEquals(1262692805, new ExpDate("20100105120005.bz2").GetTime());
		assertEquals("2010-01-05 12:00:05", oDate.toString());
	}

	@Test(expected = ExpException.class)
	public void aStringThatIsNoDateIsRefused() throws Exception
	{
		// Only 12 characters, so substring(0, 14) fails and the constructor throws ExpException.
		new ExpDate("20100105.tif");
	}
}

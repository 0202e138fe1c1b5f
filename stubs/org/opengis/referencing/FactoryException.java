package org.opengis.referencing;

/**
 * Stand-in for GeoAPI 2's org.opengis.referencing.FactoryException, which GeoTools' CRS methods
 * throw; GeoAPI 3 (brought by Apache SIS) has it as org.opengis.util.FactoryException.
 */
public class FactoryException extends Exception
{
	public FactoryException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
	}
}

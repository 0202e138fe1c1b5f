package org.geotools.referencing;

import org.apache.sis.referencing.IdentifiedObjects;
import org.apache.sis.referencing.factory.IdentifiedObjectFinder;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for GeoTools' CRS utilities, over Apache SIS: only the EPSG code lookup.
 */
public class CRS
{
	/**
	 * The EPSG code of the system, or null if none is found. With bFullScan the EPSG systems are
	 * also searched ignoring the axis order, so that a longitude-first WGS 84 answers 4326.
	 */
	public static Integer lookupEpsgCode(CoordinateReferenceSystem oCrs, boolean bFullScan) throws FactoryException
	{
		try
		{
			Integer oCode = IdentifiedObjects.lookupEPSG(oCrs);
			if (oCode == null && bFullScan)
			{
				IdentifiedObjectFinder oFinder = IdentifiedObjects.newFinder("EPSG");
				oFinder.setIgnoringAxes(true);
				IdentifiedObject oFound = oFinder.findSingleton(oCrs);
				if (oFound != null)
					oCode = IdentifiedObjects.lookupEPSG(oFound);
			}
			return oCode;
		}
		catch (org.opengis.util.FactoryException e)
		{
			throw new FactoryException(e.getMessage(), e);
		}
	}
}

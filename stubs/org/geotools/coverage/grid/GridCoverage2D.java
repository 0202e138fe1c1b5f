package org.geotools.coverage.grid;

import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for GeoTools' GridCoverage2D: a two-dimensional coverage as read by GeoTiffReader,
 * with its coordinate reference system and its envelope in that system.
 */
public class GridCoverage2D
{
	private final CoordinateReferenceSystem m_oCrs;
	private final Envelope m_oEnvelope;

	public GridCoverage2D(CoordinateReferenceSystem oCrs, Envelope oEnvelope)
	{
		m_oCrs = oCrs;
		m_oEnvelope = oEnvelope;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem2D()
	{
		return m_oCrs;
	}

	public Envelope getEnvelope()
	{
		return m_oEnvelope;
	}
}

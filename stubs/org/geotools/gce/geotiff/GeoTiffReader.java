package org.geotools.gce.geotiff;

import java.io.File;
import java.io.IOException;

import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.geometry.Envelopes;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.apache.sis.storage.Aggregate;
import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.GridCoverageResource;
import org.apache.sis.storage.StorageConnector;
import org.apache.sis.storage.geotiff.GeoTiffStoreProvider;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataSourceException;
import org.geotools.factory.Hints;
import org.opengis.geometry.Envelope;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * Stand-in for GeoTools' GeoTiffReader, over Apache SIS: reads the first image of a GeoTIFF file
 * as a coverage (coordinate reference system and envelope). With the hint
 * FORCE_LONGITUDE_FIRST_AXIS_ORDER set to TRUE the system and the envelope are given with
 * longitude (east) first.
 */
public class GeoTiffReader
{
	private final DataStore m_oStore;
	private final boolean m_bLongitudeFirst;

	public GeoTiffReader(File oFile, Hints oHints) throws DataSourceException
	{
		try
		{
			m_oStore = new GeoTiffStoreProvider().open(new StorageConnector(oFile));
		}
		catch (DataStoreException e)
		{
			throw new DataSourceException("GeoTIFF non leggibile: " + oFile, e);
		}
		m_bLongitudeFirst = oHints != null && Boolean.TRUE.equals(oHints.get(Hints.FORCE_LONGITUDE_FIRST_AXIS_ORDER));
	}

	/**
	 * Legge la copertura e chiude il file.
	 */
	public GridCoverage2D read(GeneralParameterValue[] aoParams) throws IOException
	{
		try
		{
			GridCoverageResource oResource = (GridCoverageResource) ((Aggregate) m_oStore).components().iterator().next();
			// aoParams is ignored and the whole first image is always read, whereas GeoTools uses
			// such parameters, for example a requested grid geometry, to choose the region and
			// resolution.
			GridCoverage oCoverage = oResource.read(null);
			CoordinateReferenceSystem oCrs = oCoverage.getCoordinateReferenceSystem();
			Envelope oEnvelope = oCoverage.getGridGeometry().getEnvelope();
			if (m_bLongitudeFirst)
			{
				oCrs = AbstractCRS.castOrCopy(oCrs).forConvention(AxesConvention.RIGHT_HANDED);
				oEnvelope = Envelopes.transform(oEnvelope, oCrs);
			}
			return new GridCoverage2D(oCrs, oEnvelope);
		}
		catch (DataStoreException | TransformException e)
		{
			throw new DataSourceException("GeoTIFF non leggibile: " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				// The store is closed as soon as this read ends, whereas GeoTools' reader keeps
				// its input open until dispose() is called.
				m_oStore.close();
			}
			catch (DataStoreException e)
			{
				throw new DataSourceException("GeoTIFF non chiuso: " + e.getMessage(), e);
			}
		}
	}
}

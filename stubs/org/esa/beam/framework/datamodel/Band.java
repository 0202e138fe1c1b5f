package org.esa.beam.framework.datamodel;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.StorageConnector;
import org.apache.sis.storage.geotiff.GeoTiffStoreProvider;
import org.esa.beam.dataio.geotiff.GeoTiffProductReader;

/**
 * Stand-in for BEAM's Band: one sample dimension of a GeoTIFF file, whose samples are read on
 * request from the file through Apache SIS.
 */
public class Band
{
    private String m_sName;
    private int m_iDataType;
    private int m_iWidth;
    private int m_iHeight;
    private Number m_oNoDataValue;
    private File m_oFile;
    private int m_iIndex;

    /**
     * @param oNoDataValue null if the file gives none
     * @param iIndex index of the sample dimension in the file
     */
    public Band(String sName, int iDataType, int iWidth, int iHeight, Number oNoDataValue, File oFile, int iIndex)
    {
        m_sName = sName;
        m_iDataType = iDataType;
        m_iWidth = iWidth;
        m_iHeight = iHeight;
        m_oNoDataValue = oNoDataValue;
        m_oFile = oFile;
        m_iIndex = iIndex;
    }

    public String getName()
    {
        return m_sName;
    }

    public int getRasterWidth()
    {
        return m_iWidth;
    }

    public int getRasterHeight()
    {
        return m_iHeight;
    }

    public int getDataType()
    {
        return m_iDataType;
    }

    public boolean isNoDataValueSet()
    {
        return m_oNoDataValue != null;
    }

    /**
     * Set and used are the same test in this stub; BEAM keeps the used flag apart from the value
     * and switches it on its own.
     */
    public boolean isNoDataValueUsed()
    {
        return m_oNoDataValue != null;
    }

    public double getNoDataValue()
    {
        return m_oNoDataValue == null ? 0 : m_oNoDataValue.doubleValue();
    }

    /**
     * Fills oData row by row with the samples of the window (iX, iY, iWidth, iHeight).
     */
    public void readRasterData(int iX, int iY, int iWidth, int iHeight, ProductData oData) throws IOException
    {
        try (DataStore oStore = new GeoTiffStoreProvider().open(new StorageConnector(m_oFile)))
        {
            double[] adSamples = GeoTiffProductReader.ReadCoverage(oStore).render(null)
                    .getData(new Rectangle(iX, iY, iWidth, iHeight))
                    .getSamples(iX, iY, iWidth, iHeight, m_iIndex, (double[])null);
            // SIS legge come NaN i pixel senza dato dei file in virgola mobile: si rimette il valore del file
            for (int i = 0; i < adSamples.length; i++)
                oData.setElemDoubleAt(i, Double.isNaN(adSamples[i]) && isNoDataValueSet() ? getNoDataValue() : adSamples[i]);
        }
        catch (DataStoreException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}

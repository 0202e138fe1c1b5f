package org.esa.beam.framework.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BEAM's Product: the bands, geocoding and metadata of a product, as filled by a
 * reader.
 */
public class Product
{
    private List<Band> m_voBands = new ArrayList<Band>();
    private GeoCoding m_oGeoCoding = null;
    private MetadataElement m_oMetadataRoot = new MetadataElement("metadata");

    /**
     * A duplicate name is kept here, and getBand finds the first band of that name; BEAM's Product
     * throws on it.
     */
    public void addBand(Band oBand)
    {
        m_voBands.add(oBand);
    }

    /** @return the band of that name, or null */
    public Band getBand(String sName)
    {
        for (Band oBand : m_voBands)
            if (oBand.getName().equals(sName))
                return oBand;
        return null;
    }

    public String[] getBandNames()
    {
        String[] asNames = new String[m_voBands.size()];
        for (int i = 0; i < asNames.length; i++)
            asNames[i] = m_voBands.get(i).getName();
        return asNames;
    }

    public GeoCoding getGeoCoding()
    {
        return m_oGeoCoding;
    }

    public void setGeoCoding(GeoCoding oGeoCoding)
    {
        m_oGeoCoding = oGeoCoding;
    }

    public MetadataElement getMetadataRoot()
    {
        return m_oMetadataRoot;
    }
}

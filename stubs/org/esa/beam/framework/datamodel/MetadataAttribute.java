package org.esa.beam.framework.datamodel;

/**
 * Stand-in for BEAM's MetadataAttribute: a named value of the product's metadata, kept as text.
 */
public class MetadataAttribute
{
    private String m_sName;
    private String m_sData;

    public MetadataAttribute(String sName, String sData)
    {
        m_sName = sName;
        m_sData = sData;
    }

    public String getName()
    {
        return m_sName;
    }

    /**
     * Text in this stub; in BEAM, getData gives a ProductData.
     */
    public String getData()
    {
        return m_sData;
    }
}

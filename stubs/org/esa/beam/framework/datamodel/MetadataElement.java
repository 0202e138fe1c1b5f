package org.esa.beam.framework.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BEAM's MetadataElement: a named node of the product's metadata tree, holding
 * attributes and sub-elements.
 */
public class MetadataElement
{
    private String m_sName;
    private List<MetadataAttribute> m_voAttributes = new ArrayList<MetadataAttribute>();
    private List<MetadataElement> m_voElements = new ArrayList<MetadataElement>();

    public MetadataElement(String sName)
    {
        m_sName = sName;
    }

    public String getName()
    {
        return m_sName;
    }

    public void addAttribute(MetadataAttribute oAttribute)
    {
        m_voAttributes.add(oAttribute);
    }

    public void addElement(MetadataElement oElement)
    {
        m_voElements.add(oElement);
    }

    public MetadataAttribute[] getAttributes()
    {
        return m_voAttributes.toArray(new MetadataAttribute[m_voAttributes.size()]);
    }

    public MetadataElement[] getElements()
    {
        return m_voElements.toArray(new MetadataElement[m_voElements.size()]);
    }
}

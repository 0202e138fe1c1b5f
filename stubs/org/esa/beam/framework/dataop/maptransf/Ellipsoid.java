package org.esa.beam.framework.dataop.maptransf;

/**
 * Stand-in for BEAM's Ellipsoid: name and semi-axes in metres.
 */
public class Ellipsoid
{
    private String m_sName;
    private double m_dSemiMajor;
    private double m_dSemiMinor;

    public Ellipsoid(String sName, double dSemiMajor, double dSemiMinor)
    {
        m_sName = sName;
        m_dSemiMajor = dSemiMajor;
        m_dSemiMinor = dSemiMinor;
    }

    public String getName()
    {
        return m_sName;
    }

    public double getSemiMajor()
    {
        return m_dSemiMajor;
    }

    public double getSemiMinor()
    {
        return m_dSemiMinor;
    }
}

package org.esa.beam.framework.dataop.maptransf;

/**
 * Stand-in for BEAM's Datum: name, ellipsoid and shift (metres) towards WGS84.
 */
public class Datum
{
    private String m_sName;
    private Ellipsoid m_oEllipsoid;
    private double m_dDX, m_dDY, m_dDZ;

    public Datum(String sName, Ellipsoid oEllipsoid, double dDX, double dDY, double dDZ)
    {
        m_sName = sName;
        m_oEllipsoid = oEllipsoid;
        m_dDX = dDX;
        m_dDY = dDY;
        m_dDZ = dDZ;
    }

    public String getName()
    {
        return m_sName;
    }

    public Ellipsoid getEllipsoid()
    {
        return m_oEllipsoid;
    }

    public double getDX()
    {
        return m_dDX;
    }

    public double getDY()
    {
        return m_dDY;
    }

    public double getDZ()
    {
        return m_dDZ;
    }
}

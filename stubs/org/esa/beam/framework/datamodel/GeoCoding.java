package org.esa.beam.framework.datamodel;

import org.esa.beam.framework.dataop.maptransf.Datum;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Stand-in for BEAM's GeoCoding: maps pixel positions to WGS84 longitude/latitude through a
 * transform (Apache SIS), and back through its inverse. A position that cannot be transformed
 * comes back as NaN.
 */
public class GeoCoding
{
    private MathTransform m_oPixelToGeo;
    private Datum m_oDatum;
    private boolean m_bCrossingMeridianAt180;

    /**
     * @param oPixelToGeo from (x, y) in pixels, (0,0) at the upper-left corner of the first pixel,
     *        to (longitude, latitude) in WGS84 degrees
     */
    public GeoCoding(MathTransform oPixelToGeo, Datum oDatum, boolean bCrossingMeridianAt180)
    {
        m_oPixelToGeo = oPixelToGeo;
        m_oDatum = oDatum;
        m_bCrossingMeridianAt180 = bCrossingMeridianAt180;
    }

    public boolean canGetGeoPos()
    {
        return true;
    }

    public boolean canGetPixelPos()
    {
        return true;
    }

    public GeoPos getGeoPos(PixelPos oPixelPos, GeoPos oGeoPos)
    {
        double[] adPos = Transform(m_oPixelToGeo, oPixelPos.x, oPixelPos.y);
        if (oGeoPos == null)
            oGeoPos = new GeoPos(0F, 0F);
        oGeoPos.lon = (float)adPos[0];
        oGeoPos.lat = (float)adPos[1];
        return oGeoPos;
    }

    public PixelPos getPixelPos(GeoPos oGeoPos, PixelPos oPixelPos)
    {
        double[] adPos;
        try
        {
            adPos = Transform(m_oPixelToGeo.inverse(), oGeoPos.lon, oGeoPos.lat);
        }
        catch (TransformException e)
        {
            adPos = new double[] {Double.NaN, Double.NaN};
        }
        if (oPixelPos == null)
            oPixelPos = new PixelPos(0F, 0F);
        oPixelPos.x = (float)adPos[0];
        oPixelPos.y = (float)adPos[1];
        return oPixelPos;
    }

    private static double[] Transform(MathTransform oTransform, double d0, double d1)
    {
        double[] adPos = {d0, d1};
        try
        {
            oTransform.transform(adPos, 0, adPos, 0, 1);
        }
        catch (TransformException e)
        {
            adPos[0] = adPos[1] = Double.NaN;
        }
        return adPos;
    }

    public Datum getDatum()
    {
        return m_oDatum;
    }

    public boolean isCrossingMeridianAt180()
    {
        return m_bCrossingMeridianAt180;
    }
}

package org.esa.beam.framework.datamodel;

/**
 * Stand-in for BEAM's GeoPos: a WGS84 position in degrees.
 */
public class GeoPos
{
    public float lat;
    public float lon;

    public GeoPos(float fLat, float fLon)
    {
        lat = fLat;
        lon = fLon;
    }
}

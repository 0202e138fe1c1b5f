package org.esa.beam.framework.datamodel;

/**
 * Stand-in for BEAM's PixelPos: a position in pixels, (0,0) being the upper-left corner of the
 * first pixel.
 */
public class PixelPos
{
    public float x;
    public float y;

    public PixelPos(float fX, float fY)
    {
        x = fX;
        y = fY;
    }
}

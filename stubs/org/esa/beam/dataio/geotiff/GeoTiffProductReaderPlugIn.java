package org.esa.beam.dataio.geotiff;

import org.esa.beam.framework.dataio.ProductReader;
import org.esa.beam.framework.dataio.ProductReaderPlugIn;

/**
 * Stand-in for BEAM's GeoTIFF reader plug-in: makes GeoTiffProductReader instances. A data entry
 * names it in its readerPlugin property.
 */
public class GeoTiffProductReaderPlugIn implements ProductReaderPlugIn
{
    public ProductReader createReaderInstance()
    {
        return new GeoTiffProductReader();
    }
}

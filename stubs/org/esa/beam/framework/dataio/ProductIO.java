package org.esa.beam.framework.dataio;

import java.io.File;
import java.io.IOException;

import org.esa.beam.dataio.geotiff.GeoTiffProductReaderPlugIn;
import org.esa.beam.framework.datamodel.Product;

/**
 * Stand-in for BEAM's ProductIO: the only reader known is the GeoTIFF one (over Apache SIS).
 * The subset definition is not supported (always null).
 */
public class ProductIO
{
    public static Product readProduct(File oFile, Object oSubsetDef) throws IOException
    {
        return new GeoTiffProductReaderPlugIn().createReaderInstance().readProductNodes(oFile, oSubsetDef);
    }
}

package org.esa.beam.framework.dataio;

import java.io.IOException;

import org.esa.beam.framework.datamodel.Product;

/**
 * Stand-in for BEAM's ProductReader: reads a product (bands, geocoding, metadata) from its input.
 * Only what ProductCache calls; the subset definition is not supported (always null).
 */
public interface ProductReader
{
    Product readProductNodes(Object oInput, Object oSubsetDef) throws IOException;
}

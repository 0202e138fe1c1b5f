package org.esa.beam.framework.dataio;

/**
 * Stand-in for BEAM's ProductReaderPlugIn: a factory of readers, named by class in the
 * readerPlugin property of a data entry (ProductCache.SetProductReader).
 */
public interface ProductReaderPlugIn
{
    ProductReader createReaderInstance();
}

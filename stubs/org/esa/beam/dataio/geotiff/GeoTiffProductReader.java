/*
 * Opens the input path as an Apache SIS GeoTIFF store and reads the coverage of its first image,
 * then builds a Product from it: one Band per sample dimension, all bands with the data type of
 * the rendered image, a geocoding when the grid has a CRS, and a metadata tree copied from the
 * store's native metadata.
 */
package org.esa.beam.dataio.geotiff;

import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.sis.coverage.SampleDimension;
import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.coverage.grid.GridGeometry;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.datum.BursaWolfParameters;
import org.apache.sis.referencing.datum.DefaultGeodeticDatum;
import org.apache.sis.referencing.operation.transform.MathTransforms;
import org.apache.sis.storage.Aggregate;
import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.GridCoverageResource;
import org.apache.sis.storage.StorageConnector;
import org.apache.sis.storage.geotiff.GeoTiffStoreProvider;
import org.apache.sis.util.collection.TableColumn;
import org.apache.sis.util.collection.TreeTable;
import org.esa.beam.framework.dataio.ProductReader;
import org.esa.beam.framework.datamodel.Band;
import org.esa.beam.framework.datamodel.GeoCoding;
import org.esa.beam.framework.datamodel.MetadataAttribute;
import org.esa.beam.framework.datamodel.MetadataElement;
import org.esa.beam.framework.datamodel.Product;
import org.esa.beam.framework.datamodel.ProductData;
import org.esa.beam.framework.dataop.maptransf.Datum;
import org.esa.beam.framework.dataop.maptransf.Ellipsoid;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.datum.PixelInCell;
import org.opengis.util.FactoryException;

/**
 * Stand-in for BEAM's GeoTIFF product reader, over Apache SIS: one band per sample dimension of
 * the file, the geocoding from the file's grid-to-CRS transform (to WGS84 longitude/latitude) and
 * the file's own (native) metadata as metadata tree. The samples are read when a band asks.
 */
public class GeoTiffProductReader implements ProductReader
{
    /**
     * The subset definition is ignored, so the whole image is always read, whereas BEAM's reader
     * applies a given ProductSubsetDef.
     */
    public Product readProductNodes(Object oInput, Object oSubsetDef) throws IOException
    {
        File oFile = new File(oInput.toString());
        try (DataStore oStore = new GeoTiffStoreProvider().open(new StorageConnector(oFile)))
        {
            GridCoverage oCoverage = ReadCoverage(oStore);
            GridGeometry oGrid = oCoverage.getGridGeometry();
            int iWidth = (int)oGrid.getExtent().getSize(0);
            int iHeight = (int)oGrid.getExtent().getSize(1);
            int iDataType = GetDataType(oCoverage.render(null).getSampleModel().getDataType());

            Product oProduct = new Product();
            List<SampleDimension> voDims = oCoverage.getSampleDimensions();
            for (int i = 0; i < voDims.size(); i++)
                oProduct.addBand(new Band(voDims.get(i).getName().toString(), iDataType, iWidth, iHeight,
                        voDims.get(i).getBackground().orElse(null), oFile, i));

            if (oGrid.isDefined(GridGeometry.CRS))
                oProduct.setGeoCoding(GetGeoCoding(oGrid));

            Optional<TreeTable> oNativeMetadata = oStore.getNativeMetadata();
            if (oNativeMetadata.isPresent())
                AddMetadata(oProduct.getMetadataRoot(), oNativeMetadata.get().getRoot());
            return oProduct;
        }
        catch (DataStoreException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * From (x, y) in pixels, (0,0) at the upper-left corner of the first pixel, to WGS84
     * (longitude, latitude); the datum of the file's CRS.
     */
    private static GeoCoding GetGeoCoding(GridGeometry oGrid) throws DataStoreException
    {
        try
        {
            CoordinateReferenceSystem oCrs = oGrid.getCoordinateReferenceSystem();
            GeodeticDatum oDatum = (GeodeticDatum)((SingleCRS)oCrs).getDatum();
            double[] adShift = new double[3];
            for (BursaWolfParameters oParams : DefaultGeodeticDatum.castOrCopy(oDatum).getBursaWolfParameters())
                if (CommonCRS.WGS84.datum().equals(oParams.getTargetDatum()))
                    adShift = new double[] {oParams.tX, oParams.tY, oParams.tZ};
            Datum oBeamDatum = new Datum(oDatum.getName().getCode(),
                    new Ellipsoid(oDatum.getEllipsoid().getName().getCode(), oDatum.getEllipsoid().getSemiMajorAxis(), oDatum.getEllipsoid().getSemiMinorAxis()),
                    adShift[0], adShift[1], adShift[2]);
            // Il riquadro geografico attraversa l'antimeridiano se il bordo ovest e' a est del bordo est
            boolean bCrossing = oGrid.getGeographicExtent()
                    .map(oBox -> oBox.getWestBoundLongitude() > oBox.getEastBoundLongitude()).orElse(false);
            return new GeoCoding(MathTransforms.concatenate(oGrid.getGridToCRS(PixelInCell.CELL_CORNER),
                    CRS.findOperation(oCrs, CommonCRS.WGS84.normalizedGeographic(), null).getMathTransform()),
                    oBeamDatum, bCrossing);
        }
        catch (FactoryException e)
        {
            throw new DataStoreException(e);
        }
    }

    /**
     * The coverage of the first image of an open GeoTIFF store, with the samples as stored in the
     * file (no-data values are not turned into NaN).
     */
    public static GridCoverage ReadCoverage(DataStore oStore) throws DataStoreException
    {
        GridCoverageResource oResource = (GridCoverageResource)((Aggregate)oStore).components().iterator().next();
        return oResource.read(null).forConvertedValues(false);
    }

    private static int GetDataType(int iBufferType) throws IOException
    {
        switch (iBufferType)
        {
        case DataBuffer.TYPE_BYTE: return ProductData.TYPE_UINT8;
        case DataBuffer.TYPE_USHORT: return ProductData.TYPE_UINT16;
        case DataBuffer.TYPE_SHORT: return ProductData.TYPE_INT16;
        case DataBuffer.TYPE_INT: return ProductData.TYPE_INT32;
        case DataBuffer.TYPE_FLOAT: return ProductData.TYPE_FLOAT32;
        case DataBuffer.TYPE_DOUBLE: return ProductData.TYPE_FLOAT64;
        }
        throw new IOException("Tipo di dato non gestito: " + iBufferType);
    }

    /**
     * A node with children becomes an element, a node without children an attribute holding its
     * value.
     */
    private static void AddMetadata(MetadataElement oParent, TreeTable.Node oNode)
    {
        String sName = String.valueOf(oNode.getValue(TableColumn.NAME));
        if (oNode.getChildren().isEmpty())
        {
            Object oValue = oNode.getValue(TableColumn.VALUE);
            if (oValue != null)
                oParent.addAttribute(new MetadataAttribute(sName, oValue.toString()));
        }
        else
        {
            MetadataElement oElement = new MetadataElement(sName);
            oParent.addElement(oElement);
            for (TreeTable.Node oChild : oNode.getChildren())
                AddMetadata(oElement, oChild);
        }
    }
}

/*
 * Serves satellite raster products of one configured type, each stored as a file named type@date,
 * through the coverage service operations. Every read method first resolves the file with the
 * inherited GetFile, then asks the shared product cache for the opened product, its band names,
 * its metadata or its geocoding, so repeated calls on the same type and date go through one cache.
 * ReadRaster turns a band, optionally clipped to a pixel window, into a typed array with an
 * undefined value and a longitude/latitude bounding box. Acquire takes a file from the spool
 * directory, renames it into the type@date form, copies it into a year/month/day tree under the
 * base directory and publishes the copy.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataArrayValue;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.DataValue;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Corba.Services.CoverageService.SatCoverageServiceOperations;
import Experience.Data.ExpDate;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.GeoNetwork.PublishSatCoverage;
import Experience.Lib.Util.FileTools;
import Experience.Lib.Util.O;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.esa.beam.framework.datamodel.Band;
import org.esa.beam.framework.datamodel.GeoCoding;
import org.esa.beam.framework.datamodel.GeoPos;
import org.esa.beam.framework.datamodel.PixelPos;
import org.esa.beam.framework.datamodel.Product;
import org.esa.beam.framework.datamodel.ProductData;

public class SatCoverageImpl extends CoverageImpl implements SatCoverageServiceOperations
{
	
    /**
     * Optional property key; when present, its value is handed to the product cache as the reader
     * to use.
     */
    private static final String READER_PLUGIN_PROPERTY_NAME = "readerPlugin";
    
    /**
     * Separates type and date in stored file names; GetFileName joins on it and both file-name
     * parsers split on it, so neither the type nor the date text may contain it.
     */
    public static final String FILE_NAME_DATE_SEPARATOR = "@";
    
	/**
	 * One cache per instance, used by every read method; each lookup passes type, reference date
	 * and file together.
	 */
	private ProductCache m_oProductCache;

    /**
     * The single type this instance answers for, taken from the constructor's first argument.
     */
    private String m_sMyType;
    
    /**
     * The same map the superclass receives; Acquire reads the base directory from it.
     */
    private Map<String, String> m_oProperties;
    
	/**
	 * The reader plugin is set right after the cache is created, so it is in place before any
	 * product is opened through the cache.
	 */
	public SatCoverageImpl(String sType, CoverageServiceCapabilities oCapabilities, Map<String, String> oProperties) throws CoverageServiceException
	{
	    super(oProperties, oCapabilities);
	    
	    m_oProductCache = new ProductCache();
	    
	    m_sMyType = sType;
	    
	    m_oProperties = oProperties;
		
	    if (oProperties.containsKey(READER_PLUGIN_PROPERTY_NAME))
	        m_oProductCache.SetProductReader(oProperties.get(READER_PLUGIN_PROPERTY_NAME));
	}

	/**
	 * Parses the date after the separator and returns it as a one-element array when it lies in
	 * the closed range iDt1..iDt2, otherwise an empty array. A name ending in the separator
	 * throws, because split drops the trailing empty part and leaves length 1. A name with two
	 * separators also throws, because it gives length 3.
	 */
	protected int[] GetReferenceDatesFromFile(File oFile, int iDt1, int iDt2) throws ExpException
	{
		String sFileName = oFile.getName();
		String asFileNameElements[] = sFileName.split(FILE_NAME_DATE_SEPARATOR);
		if (asFileNameElements.length != 2)
			throw new ExpException("Nome file non valido: " + oFile.getName());
		int iDt = (new ExpDate(asFileNameElements[1])).GetTime();
		if (iDt >= iDt1 && iDt <= iDt2)
			return new int[] {iDt};
		else
    		return new int[] {};
	}

	/**
	 * Returns the part before the separator under the same two-part rule, e.g. a name x@d gives x.
	 */
	protected String GetTypeFromFile(File oFile) throws ExpException
	{
		String sFileName = oFile.getName();
		String asFileNameElements[] = sFileName.split(FILE_NAME_DATE_SEPARATOR);
		if (asFileNameElements.length != 2)
			throw new ExpException("Nome file non valido: " + oFile.getName());
		return asFileNameElements[0];
	}

	/**
	 * Exact, case-sensitive match against the configured type; a null sType throws
	 * NullPointerException.
	 */
	protected boolean IsEnabledForType(String sType) 
	{
		return sType.equals(m_sMyType);
	}

	/**
	 * Inverse of the two parsers: the type, the separator, then the string form that ExpDate gives
	 * for the reference date.
	 */
	protected String GetFileName(String sType, int iDtRef)
	{
		return sType + FILE_NAME_DATE_SEPARATOR + (new ExpDate(iDtRef)).GetString();
	}

    /**
     * GetFile is called with false here and in every other reader; the cache then opens or reuses
     * the product for that file.
     */
    public Metadata[] GetMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
    	return m_oProductCache.GetMetadata(sType, iDtRef, oFile);
    }

    /**
     * The product's band names serve as the subtypes that callers pass to GetRaster, GetRasterTile
     * and GetDim.
     */
    public String[] GetSubTypes(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
    	return m_oProductCache.GetBandNames(sType, iDtRef, oFile);
    }

    /**
     * A null window makes ReadRaster return the whole band.
     */
    public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
    	return ReadRaster(sType, sSubType, iDtRef, null);
    }
    
    /**
     * The window is in pixel coordinates and may extend past the band; ReadRaster keeps only its
     * overlap with the band.
     */
    public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, int iX, int iY, int iWidth, int iHeight) throws CoverageServiceException, DataNotFoundException
    {
        Rectangle oRequestedRect = new Rectangle(iX, iY, iWidth, iHeight);
        return ReadRaster(sType, sSubType, iDtRef, oRequestedRect);
    }
    
    /**
     * Reads one band of the cached product, clipped to oCutting when it is not null, and packs the
     * values with a no-data marker and geographic corners. A null or empty subtype and an unknown
     * band name both throw DataNotFoundException.
     */
    private HeterogeneousData ReadRaster(String sType, String sSubType, int iDtRef, Rectangle oCutting) throws DataNotFoundException, CoverageServiceException
    {
    	File oFile = GetFile(sType, iDtRef, false);
		
		Product oProduct = m_oProductCache.OpenProduct(sType, iDtRef, oFile);
		
		if (sSubType != null && sSubType.length() != 0)
		{
			Band oBand = oProduct.getBand(sSubType);
			if (oBand == null)
    			throw new DataNotFoundException("Sottotipo non trovato: " + sSubType);
			
			Rectangle oNativeRect = new Rectangle(0, 0, oBand.getRasterWidth(), oBand.getRasterHeight());
    	    
			Rectangle oRect = oNativeRect;
    	    
    	    // Example: a 1000x800 band cut by the window (900, 700, 300, 300) becomes (900, 700,
    	    // 100, 100).
    	    if (oCutting != null)
    	        oRect = oNativeRect.intersection(oCutting);
    	    // Also reached without a cutting window when the band has zero width or height.
    	    if (oRect.isEmpty())
    	    	throw new CoverageServiceException("La finestra specificata per ritaglio non interseca il dato");
    	    
    	    int iDataType = oBand.getDataType();
    	    // This is an element count, not bytes: the 100x100 window above gives 10000, and for
    	    // FLOAT32 the element size passed to CheckSize is 4. The check runs before the buffer
    	    // is allocated.
    	    int iDataSize = oRect.width * oRect.height;
    	    CheckSize(iDataSize, ProductData.getElemSize(iDataType));
    	    
    	    // The buffer holds exactly width times height elements, matching the region that
    	    // readRasterData is asked to fill.
    	    ProductData oData = ProductData.createInstance(iDataType, iDataSize);
    	    
    	    try
    	    {
        	    oBand.readRasterData(oRect.x, oRect.y, oRect.width, oRect.height, oData);
    	    }
    	    catch (IOException e)
    	    {
    	    	// The exception is logged here because only its message reaches the caller.
    	    	O.log(e);
    			throw new CoverageServiceException("Errore: " + e.getMessage());
    	    }
			
    		DataValue oUndefValue = new DataValue();
    		DataArrayValue oValue = new DataArrayValue();
    		// Each case checks that the buffer class matches the band type and copies the raw
    		// array into the slot of matching width. For the undefined value, it uses the band's
    		// no-data value, cast to the slot type, when that value is both set and used, and a
    		// fixed fallback otherwise.
    		switch (iDataType)
    		{
    		// INT8 falls back to 0, unlike the other types, which fall back to the MAX_VALUE of
    		// their slot type.
    		case ProductData.TYPE_INT8:
    			if (!(oData instanceof ProductData.Byte))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.Byte.class.getName());
    			oValue.m_ai8(((ProductData.Byte)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i8((byte)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i8((byte)0);
    			break;
    		case ProductData.TYPE_INT16:
    			if (!(oData instanceof ProductData.Short))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.Short.class.getName());
    			oValue.m_ai16(((ProductData.Short)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i16((short)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i16(Short.MAX_VALUE);
    			break;
    		case ProductData.TYPE_INT32:
    			if (!(oData instanceof ProductData.Int))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.Int.class.getName());
    			oValue.m_ai32(((ProductData.Int)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i32((int)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i32(Integer.MAX_VALUE);
    			break;
    		// Unsigned types share the signed slots of the same width, and the isUnsigned flag
    		// passed to HeterogeneousData marks how to read them. For example, a UINT8 no-data
    		// value of 200 is cast to the byte -56.
    		case ProductData.TYPE_UINT8:
    			if (!(oData instanceof ProductData.UByte))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.UByte.class.getName());
    			oValue.m_ai8(((ProductData.UByte)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i8((byte)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i8(Byte.MAX_VALUE);
    			break;
    		case ProductData.TYPE_UINT16:
    			if (!(oData instanceof ProductData.UShort))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.UShort.class.getName());
    			oValue.m_ai16(((ProductData.UShort)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i16((short)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i16(Short.MAX_VALUE);
    			break;
    		// UINT32 values above Integer.MAX_VALUE show up as negative numbers in the int array.
    		case ProductData.TYPE_UINT32:
    			if (!(oData instanceof ProductData.UInt))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.UInt.class.getName());
    			oValue.m_ai32(((ProductData.UInt)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_i32((int)oBand.getNoDataValue());
    			else
    				oUndefValue.m_i32(Integer.MAX_VALUE);
    			break;
    		case ProductData.TYPE_FLOAT32:
    			if (!(oData instanceof ProductData.Float))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.Float.class.getName());
    			oValue.m_af32(((ProductData.Float)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_f32((float)oBand.getNoDataValue());
    			else
    				oUndefValue.m_f32(Float.MAX_VALUE);
    			break;
    		case ProductData.TYPE_FLOAT64:
    			if (!(oData instanceof ProductData.Double))
    				throw new CoverageServiceException("Tipo di dato errato: " + oData.getClass().getName() + ". Atteso: " + ProductData.Double.class.getName());
    			oValue.m_af64(((ProductData.Double)oData).getArray());
    			if (oBand.isNoDataValueSet() && oBand.isNoDataValueUsed())
    				oUndefValue.m_f64(oBand.getNoDataValue());
    			else
    				oUndefValue.m_f64(Double.MAX_VALUE);
    			break;
    		}
    		
    		// Without a geocoding, the rectangle stays all zero with an empty name.
    		GeoRectangle oGeoRect = new GeoRectangle("", 0F, 0F, 0F, 0F);
    		GeoCoding oGeoCoding = oProduct.getGeoCoding();
    		if (oGeoCoding != null)
    		{
        		GeoPos oPos1 = oGeoCoding.getGeoPos(new PixelPos(oRect.x, oRect.y), null);
        		oGeoRect.m_fX1 = oPos1.lon;
        		oGeoRect.m_fY1 = oPos1.lat;
        		// The second corner is taken at (x + width, y + height), the pixel edge just past
        		// the last pixel of the window. X holds longitude and Y holds latitude for both
        		// corners.
        		GeoPos oPos2 = oGeoCoding.getGeoPos(new PixelPos(oRect.x + oRect.width, oRect.y + oRect.height), null);
        		oGeoRect.m_fX2 = oPos2.lon;
        		oGeoRect.m_fY2 = oPos2.lat;
    		}
    		
    		return new HeterogeneousData(oRect.width, oRect.height, oData.isUnsigned(), oGeoRect, oUndefValue, oValue);
		}
		else
			throw new DataNotFoundException("Sottotipo non trovato: " + sSubType);
    }
    
    /**
     * Every field is read from the datum of the cached geocoding, and the ellipsoid fields
     * describe that datum's ellipsoid.
     */
    public Datum GetDatum(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
		
		GeoCoding oGeoCoding = m_oProductCache.GetGeoCoding(sType, iDtRef, oFile);
		
		Datum oDatum = new Datum();
        oDatum.m_sName = oGeoCoding.getDatum().getName();
        oDatum.m_dX = oGeoCoding.getDatum().getDX();
        oDatum.m_dY = oGeoCoding.getDatum().getDY();
        oDatum.m_dZ = oGeoCoding.getDatum().getDZ();
        oDatum.m_sEllipsoidName = oGeoCoding.getDatum().getEllipsoid().getName();
        oDatum.m_dEllipsoidSemiMajor = oGeoCoding.getDatum().getEllipsoid().getSemiMajor();
        oDatum.m_dEllipsoidSemiMinor = oGeoCoding.getDatum().getEllipsoid().getSemiMinor();

        return oDatum;
    }

    public Point GetGeoPos(String sType, int iDtRef, Point oPixelPos) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
		
		GeoCoding oGeoCoding = m_oProductCache.GetGeoCoding(sType, iDtRef, oFile);
		
		// Checked first, so a geocoding that cannot map pixels to positions fails with a service
		// error before any conversion.
		if (!oGeoCoding.canGetGeoPos())
			throw new CoverageServiceException("Impossibile ottenere la posizione geografica");

        // The input X and Y are the pixel column and row; the result holds longitude as X and
        // latitude as Y.
        GeoPos oGeoPos = oGeoCoding.getGeoPos(new PixelPos(oPixelPos.m_fX, oPixelPos.m_fY), null);
		
        return new Point(oGeoPos.lon, oGeoPos.lat);
    }

    public Point GetPixelPos(String sType, int iDtRef, Point oGeoPos) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
		
		GeoCoding oGeoCoding = m_oProductCache.GetGeoCoding(sType, iDtRef, oFile);
		
		if (!oGeoCoding.canGetPixelPos())
			throw new CoverageServiceException("Impossibile ottenere il pixel");

		// GeoPos takes latitude first, so the point's Y is passed as latitude and its X as
		// longitude.
		PixelPos oPixelPos = oGeoCoding.getPixelPos(new GeoPos(oGeoPos.m_fY, oGeoPos.m_fX), null);
		
        // Math.round on floats gives the nearest integer pixel, e.g. 12.5 becomes 13 and -0.5
        // becomes 0.
        return new Point(Math.round(oPixelPos.x), Math.round(oPixelPos.y));
    }
    
    public boolean IsCrossingMeridianAt180(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
    	File oFile = GetFile(sType, iDtRef, false);
		
		GeoCoding oGeoCoding = m_oProductCache.GetGeoCoding(sType, iDtRef, oFile);

		return oGeoCoding.isCrossingMeridianAt180();
    }

    /**
     * Uses the same subtype rules as ReadRaster and returns width as X and height as Y without
     * reading any pixel data.
     */
    public Point GetDim(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
		File oFile = GetFile(sType, iDtRef, false);
		
		Product oProduct = m_oProductCache.OpenProduct(sType, iDtRef, oFile);
		
		if (sSubType != null && sSubType.length() != 0)
		{
		    Band oBand = oProduct.getBand(sSubType);
			if (oBand == null)
    			throw new DataNotFoundException("Sottotipo non trovato: " + sSubType);
			
			return new Point(oBand.getRasterWidth(), oBand.getRasterHeight());
		}
		else
			throw new DataNotFoundException("Sottotipo non trovato: " + sSubType);
    }

    public float[] GetLatGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
        throw new CoverageServiceException("Metodo non implemntato");
    }

    public float[] GetLonGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
    {
        throw new CoverageServiceException("Metodo non implemntato");
    }
    
    
    /**
     * Returns 1 only when the file was renamed, copied and handed to PublishSatCoverage, and 0
     * otherwise.
     */
    public int Acquire(String sProdCod, String sSatFile) throws CoverageServiceException
    {
    	System.out.println("Acquisisco il file " + sSatFile + " per il prodotto " + sProdCod);
    	String sSpoolDir = m_oCapabilities.m_sSpoolDir;
    	String sSrvSatBaseDir = m_oProperties.get(BASE_DIR_PROP_NAME);
    	// The source path is the spool directory, then the product code, then the given name.
    	String sSatFileAbsPath = sSpoolDir + "/" + sProdCod + "/" + sSatFile;
    	File oSatFile = new File(sSatFileAbsPath);
    	// Both paths are made absolute and normalized, so a name such as ../x that resolves
    	// outside the product's spool subdirectory is rejected before the file is looked up.
    	if (!oSatFile.toPath().toAbsolutePath().normalize().startsWith(new File(sSpoolDir, sProdCod).toPath().toAbsolutePath().normalize()))
    		throw new CoverageServiceException("Nome file non valido: " + sSatFile);
    	int iReturnVal=0;
    	if (oSatFile.exists()) {
    		if (sProdCod.equals("01-i.E11")) {
    		} else if (sProdCod.equals("02-i.E11")) {
    		} else if (sProdCod.equals("03-i.E11")) {

    			// the yyyyMMdd date is taken from a fixed position in the source file name
    			String[] asSatFileTokens = sSatFile.split("\\.");
    			// Takes the 8 characters that end 9 characters before the end of the first
    			// dot-separated token. A token shorter than 17 characters makes substring throw
    			// StringIndexOutOfBoundsException.
    			String sSrvSatFile = asSatFileTokens[0].substring(asSatFileTokens[0].length() - 17, asSatFileTokens[0].length() - 9);
    			String sAnno = sSrvSatFile.substring(0, 4);
    			String sMese = sSrvSatFile.substring(4, 6);
    			String sGiorno = sSrvSatFile.substring(6, 8);
    			// The new name follows the type@date form that the parsers split, and its year,
    			// month and day parts also name the target folder.
    			sSrvSatFile = "landsat_B80@" + sSrvSatFile + ".tif";
    			File oSrvSatFile = new File(sSpoolDir + "/" + sProdCod, sSrvSatFile);
    			// The file is renamed inside the same spool folder first; if that fails, it keeps
    			// its old name and nothing is copied.
    			if (!oSatFile.renameTo(oSrvSatFile)) {
    				O.log("Errore nell'acquisizione: "+ oSatFile.getAbsolutePath() + " non pu\ufffd essere rinominato in "+oSrvSatFile);
    				return 0;
    			}
    			// The target folder is base/yyyy/MM/dd, and mkdirs creates any missing parent
    			// folders.
    			File oSrvSatDir = new File(sSrvSatBaseDir+"/"+sAnno+"/"+sMese+"/"+sGiorno);
    			if (!oSrvSatDir.exists()) {
    				oSrvSatDir.mkdirs();
    				oSrvSatDir.setWritable(true);    				
    			}
    			// Publishing uses the copy in the dated folder, not the renamed file left in the
    			// spool.
    			if (FileTools.CopyFileToDir(oSrvSatFile, oSrvSatDir)) {
    				File oGSSatFile = new File(oSrvSatDir.getAbsolutePath()+"/"+sSrvSatFile);
    				new PublishSatCoverage(sSrvSatFile,oGSSatFile);
    				iReturnVal = 1; 
    			} else { 
    				O.log("Errore nell'acquisizione: "+ oSatFile.getAbsolutePath() + " non pu\ufffd essere copiato in "+oSrvSatDir);
    				iReturnVal = 0;
    			}
    		} else if (sProdCod.equals("04-i.E11")) {
    		} else if (sProdCod.equals("05-i.E11")) {
    		} else if (sProdCod.equals("06-i.E11")) {
    		} else if (sProdCod.equals("07-i.E12")) {
    		}
    	} else {
    			// A missing source file is logged rather than thrown and yields 0.
    			O.log("Errore nell'acquisizione: "+ oSatFile.getAbsolutePath() + " non presente.");
    			iReturnVal = 0;
    	}
    	
        return iReturnVal;
    }
}

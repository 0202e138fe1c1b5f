/*
 * Builds a SatCoverageServiceImpl from inline settings XML whose data types point, through a
 * baseDir property, at a temporary folder that setUp fills with GeoTIFF copies before each test.
 * The tests then check catalogue queries, raster reads and tiles, pixel and geographic
 * conversions, products kept in folders, reloading of the settings, and error reporting. Products
 * sit under year/month/day folders, as files or folders named type@stamp, and the stamp gives the
 * reference date. Each test gets a fresh folder and a fresh service.
 */
package Experience.Lib.Services.CoverageService;

import static org.junit.Assert.*;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Data.ExpDate;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Prodotti GeoTIFF (stand-in di BEAM su Apache SIS) letti attraverso SatCoverageServiceImpl costruito
 * da un testo di settings. geo4326.tif: 4x3 Int16, 2 bande, no-data -9999, lon 10..14, lat 46..43;
 * utm60n.tif: 3x2 Float32, no-data -1, UTM 60N, celle di 40 km a cavallo dell'antimeridiano.
 */
public class GeoTiffSatCoverageTest
{
	/**
	 * Class named in the impl component attribute of each data element.
	 */
	private static final String IMPL = "Experience.Lib.Services.CoverageService.SatCoverageImpl";
	private static final String PLUGIN = "org.esa.beam.dataio.geotiff.GeoTiffProductReaderPlugIn";

	@Rule
	public TemporaryFolder m_oTmp = new TemporaryFolder();
	private String m_sBase;
	private SatCoverageServiceImpl m_oSrv;

	/**
	 * Epoch seconds of a 14-digit stamp, read through ExpDate in the same form that the file names
	 * use.
	 */
	private static int t(String s) throws Exception
	{
		return new ExpDate(s).GetTime();
	}

	/**
	 * Copies a resource from /geotiff into the base folder after creating the date folders;
	 * Files.copy without REPLACE_EXISTING fails if the target exists, so each path can be put only
	 * once per test.
	 */
	private void put(String sRes, String sPath) throws Exception
	{
		File oFile = new File(m_sBase, sPath);
		oFile.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/geotiff/" + sRes), oFile.toPath());
	}

	/**
	 * Builds one data element from the type name, implementation class, base folder and extra
	 * properties; values are inserted unescaped, so they must not contain quotes or angle
	 * brackets.
	 */
	private String data(String sType, String sProps)
	{
		return "<data name=\"" + sType + "\"><impl component=\"" + IMPL + "\"><property name=\"baseDir\" value=\"" + m_sBase + "\"/>"
			+ sProps + "</impl></data>";
	}

	private static String prop(String sName, String sValue)
	{
		return "<property name=\"" + sName + "\" value=\"" + sValue + "\"/>";
	}

	@Before
	public void setUp() throws Exception
	{
		m_sBase = m_oTmp.getRoot().getAbsolutePath();
		// Two geo products on consecutive days, one utm product, and two dir products stored as
		// files inside type@stamp folders.
		put("geo4326.tif", "2020/05/17/geo@20200517103000");
		put("geo4326.tif", "2020/05/18/geo@20200518060000");
		put("utm60n.tif", "2020/05/17/utm@20200517113000");
		put("geo4326.tif", "2020/05/17/dir@20200517120000/product_1.tif");
		put("utm60n.tif", "2020/05/18/dir@20200518120000/productX.tif");
		// maxDim is the per-request byte limit and is reported back by GetCapabilities. geo names
		// the GeoTIFF plug-in, utm gives no readerPlugin, and dir looks inside its folder for a
		// file matching fileName.
		m_oSrv = new SatCoverageServiceImpl(new StringReader("<settings>" + prop("maxDim", "24") + prop("spoolDir", "/tmp/spool")
			+ data("geo", prop("readerPlugin", PLUGIN)) + data("utm", "")
			+ data("dir", prop("dataInDirectory", "true") + prop("fileName", "product_*")) + "</settings>"));
	}

	@Test
	public void capabilitiesTypesAndDates() throws Exception
	{
		CoverageServiceCapabilities oCap = m_oSrv.GetCapabilities();
		assertEquals(24, oCap.m_iMaxDataDim);
		assertEquals("/tmp/spool", oCap.m_sSpoolDir);
		// The range covers both days, so all three types are listed; they are sorted so the check
		// does not depend on the order returned.
		String[] asTypes = m_oSrv.GetTypes(t("20200517000000"), t("20200518235959"));
		Arrays.sort(asTypes);
		assertArrayEquals(new String[] {"dir", "geo", "utm"}, asTypes);
		// Only the geo products are listed, as epoch seconds in time order.
		assertArrayEquals(new int[] {t("20200517103000"), t("20200518060000")},
			m_oSrv.GetReferenceDates("geo", t("20200517000000"), t("20200518235959")));
	}

	@Test
	public void subTypesMetadataAndDim() throws Exception
	{
		int iDt = t("20200517103000");
		// Band numbers as strings, starting at 1.
		assertArrayEquals(new String[] {"1", "2"}, m_oSrv.GetSubTypes("geo", iDt));
		String sWidth = null, sSensor = null;
		// Metadata names are dotted paths and are matched here by their endings.
		for (Metadata oMd : m_oSrv.GetMetadata("geo", iDt))
		{
			if (oMd.m_sName.endsWith(".TIFF.Image #0.ImageWidth"))
				sWidth = oMd.m_sValue;
			if (oMd.m_sName.endsWith(".GDAL_METADATA.GDALMetadata.SENSOR"))
				sSensor = oMd.m_sValue;
		}
		assertEquals("4", sWidth);
		assertEquals("TEST", sSensor);
		// Width comes first: 4 columns, 3 rows.
		Point oDim = m_oSrv.GetDim("geo", "2", iDt);
		assertEquals(4F, oDim.m_fX, 0F);
		assertEquals(3F, oDim.m_fY, 0F);
	}

	@Test
	public void rasterAndTileInEpsg4326() throws Exception
	{
		int iDt = t("20200518060000");
		HeterogeneousData oData = m_oSrv.GetRaster("geo", "1", iDt);
		assertEquals(4, oData.m_iNumCols);
		assertEquals(3, oData.m_iNumRows);
		assertFalse(oData.m_bUnsigned);
		// Row-major from the top left; index 6 (row 1, column 2) is the no-data -9999, returned
		// unchanged.
		assertArrayEquals(new short[] {0, 1, 2, 3, 10, 11, -9999, 13, 20, 21, 22, 23}, oData.m_oValues.m_ai16());
		assertEquals(-9999, oData.m_oUndefValue.m_i16());
		// The rectangle spans the outer pixel edges, lon 10 to 14 and lat 46 down to 43, at one
		// degree per pixel.
		assertEquals(10F, oData.m_oGeoRect.m_fX1, 1e-5F);
		assertEquals(46F, oData.m_oGeoRect.m_fY1, 1e-5F);
		assertEquals(14F, oData.m_oGeoRect.m_fX2, 1e-5F);
		assertEquals(43F, oData.m_oGeoRect.m_fY2, 1e-5F);

		// il ritaglio e' limitato all'immagine: 2x2 dall'angolo (2,1)
		oData = m_oSrv.GetRasterTile("geo", "2", iDt, 2, 1, 5, 5);
		// Asking for 5x5 from column 2, row 1 of a 4x3 image leaves 4 - 2 = 2 columns and 3 - 1 =
		// 2 rows.
		assertEquals(2, oData.m_iNumCols);
		assertEquals(2, oData.m_iNumRows);
		assertArrayEquals(new short[] {-12, -13, -22, -23}, oData.m_oValues.m_ai16());
		// The rectangle follows the tile: x1 = 10 + 2 = 12 and y1 = 46 - 1 = 45, while the far
		// corner stays at the image edge.
		assertEquals(12F, oData.m_oGeoRect.m_fX1, 1e-5F);
		assertEquals(45F, oData.m_oGeoRect.m_fY1, 1e-5F);
		assertEquals(14F, oData.m_oGeoRect.m_fX2, 1e-5F);
		assertEquals(43F, oData.m_oGeoRect.m_fY2, 1e-5F);
	}

	@Test
	public void geoCodingInEpsg4326AndUtm() throws Exception
	{
		int iDt = t("20200517103000");
		// Pixel (1, 2) gives lon 10 + 1 = 11 and lat 46 - 2 = 44, the pixel's top-left corner
		// rather than its centre.
		Point oPos = m_oSrv.GetGeoPos("geo", iDt, new Point(1F, 2F));
		assertEquals(11F, oPos.m_fX, 1e-5F);
		assertEquals(44F, oPos.m_fY, 1e-5F);
		// The inverse returns whole pixels: lon 13.4 lies in column 3 (13 to 14) and lat 43.6 in
		// row 2 (44 to 43).
		oPos = m_oSrv.GetPixelPos("geo", iDt, new Point(13.4F, 43.6F));
		assertEquals(3F, oPos.m_fX, 0F);
		assertEquals(2F, oPos.m_fY, 0F);
		// This product spans lon 10 to 14, far from 180.
		assertFalse(m_oSrv.IsCrossingMeridianAt180("geo", iDt));

		// angoli secondo gdalinfo: in alto a sinistra 179d10'18.91"E 65d37'35.19"N, in basso a destra 178d21'25.78"W 64d51'6.06"N
		iDt = t("20200517113000");
		oPos = m_oSrv.GetGeoPos("utm", iDt, new Point(0F, 0F));
		assertEquals(179.171919F, oPos.m_fX, 1e-4F);
		assertEquals(65.626442F, oPos.m_fY, 1e-4F);
		// The lower-right corner maps to (3, 2), one past the last column and row of the 3x2
		// image, so outer-edge coordinates are accepted.
		oPos = m_oSrv.GetPixelPos("utm", iDt, new Point(-178.357161F, 64.851683F));
		assertEquals(3F, oPos.m_fX, 0F);
		assertEquals(2F, oPos.m_fY, 0F);
		// The corners lie on both sides of the antimeridian, one at about 179 E and one at about
		// 178 W.
		assertTrue(m_oSrv.IsCrossingMeridianAt180("utm", iDt));
		// The datum comes from the UTM 60N definition: WGS 84 ellipsoid axes and no shift.
		Datum oDatum = m_oSrv.GetDatum("utm", iDt);
		assertEquals("World Geodetic System 1984", oDatum.m_sName);
		assertEquals("WGS 1984", oDatum.m_sEllipsoidName);
		assertEquals(6378137.0, oDatum.m_dEllipsoidSemiMajor, 1e-3);
		assertEquals(6356752.314, oDatum.m_dEllipsoidSemiMinor, 1e-3);
		assertEquals(0.0, oDatum.m_dX, 0.0);
	}

	@Test
	public void floatRasterInUtmKeepsNoData() throws Exception
	{
		HeterogeneousData oData = m_oSrv.GetRaster("utm", "1", t("20200517113000"));
		// Six Float32 values in a 3x2 grid; the -1 is the no-data value, kept as is.
		assertArrayEquals(new float[] {1.5F, 2.5F, 3.5F, 4.5F, -1F, 6.5F}, oData.m_oValues.m_af32(), 0F);
		assertEquals(-1F, oData.m_oUndefValue.m_f32(), 0F);
	}

	@Test
	public void productInsideFolder() throws Exception
	{
		// The product is the file inside the type@stamp folder; product_1.tif matches product_*.
		Point oDim = m_oSrv.GetDim("dir", "1", t("20200517120000"));
		assertEquals(4F, oDim.m_fX, 0F);
		assertEquals(3F, oDim.m_fY, 0F);
		// il prefisso e' tutto quello prima di '*': productX.tif non gli corrisponde
		try
		{
			// The other dir product is productX.tif, which lacks the product_ prefix, so it is not
			// found.
			m_oSrv.GetDim("dir", "1", t("20200518120000"));
			fail();
		}
		catch (DataNotFoundException e)
		{
			assertTrue(e.m_sMessage, e.m_sMessage.startsWith("Impossibile trovare il file product_*"));
		}
		// un '*' iniziale vale per ogni nome con la parte che lo segue
		SatCoverageServiceImpl oSrv = new SatCoverageServiceImpl(new StringReader("<settings>" + prop("maxDim", "24")
			+ data("dir", prop("dataInDirectory", "true") + prop("fileName", "*X.tif")) + "</settings>"));
		// With *X.tif only the part after the star is compared, so productX.tif is found and its
		// 3-column utm image gives width 3.
		assertEquals(3F, oSrv.GetDim("dir", "1", t("20200518120000")).m_fX, 0F);
	}

	@Test
	public void loadConfReplacesTheTypesAlreadyBuilt() throws Exception
	{
		int iDt = t("20200517103000");
		// Before the reload, geo resolves to the 4-wide geo4326 image.
		assertEquals(4F, m_oSrv.GetDim("geo", "1", iDt).m_fX, 0F);
		// Same relative path under a new base folder, but holding the 3-wide utm image.
		put("utm60n.tif", "new/2020/05/17/geo@20200517103000");
		// The new settings keep the name geo but point baseDir at the new folder; the width must
		// change, which shows the old type was replaced.
		m_oSrv.LoadConf(new StringReader("<settings>" + data("geo", "").replace(m_sBase, m_sBase + "/new") + "</settings>"));
		assertEquals(3F, m_oSrv.GetDim("geo", "1", iDt).m_fX, 0F);
	}

	@Test
	public void errors() throws Exception
	{
		try
		{
			// The geo image has only bands 1 and 2.
			m_oSrv.GetRaster("geo", "9", t("20200517103000"));
			fail();
		}
		catch (DataNotFoundException e)
		{
			assertEquals("Sottotipo non trovato: 9", e.m_sMessage);
		}
		// A second service with maxDim 20 and a type whose readerPlugin class does not exist; the
		// constructor itself does not fail.
		SatCoverageServiceImpl oSrv = new SatCoverageServiceImpl(new StringReader("<settings>" + prop("maxDim", "20")
			+ data("geo", "") + data("bad", prop("readerPlugin", "org.esa.beam.NoSuchPlugIn")) + "</settings>"));
		try
		{
			// The bad plug-in shows up when the type is used, as a CoverageServiceException naming
			// the type.
			oSrv.GetSubTypes("bad", t("20200517103000"));
			fail();
		}
		catch (CoverageServiceException e)
		{
			assertTrue(e.m_sMessage, e.m_sMessage.contains("bad"));
		}
		// 12 valori Int16 = 24 byte oltre il massimo di 20
		try
		{
			oSrv.GetRaster("geo", "1", t("20200517103000"));
			fail();
		}
		catch (CoverageServiceException e)
		{
			assertTrue(e.m_sMessage, e.m_sMessage.startsWith("Dimensione del dato richiesto troppo grande: 24"));
		}
	}
}

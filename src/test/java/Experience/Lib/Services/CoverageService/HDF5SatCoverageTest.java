/*
 * Builds a SatCoverageServiceImpl from settings with three types (plain HDF5, COSMO-SkyMed, and
 * bz2-compressed MSG), each with its own implementation class and a baseDir under the hdf5sat test
 * resources. The tests check listing, metadata, raster windows and size limits, each kind's
 * georeference rules, and the temporary decompression of MSG files. Errors are compared by message
 * through the message helper. The tests read the shared resources directly, so the last test also
 * checks that only the compressed MSG file remains.
 */
package Experience.Lib.Services.CoverageService;

import static org.junit.Assert.*;

import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;

import java.io.File;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Prodotti HDF5 semplici, COSMO-SkyMed e MSG (bz2) letti attraverso SatCoverageServiceImpl costruito
 * da un testo di settings. Dati in src/test/resources/hdf5sat (4x5 celle; CSK anche 3x6).
 */
public class HDF5SatCoverageTest
{
	private static final String PKG = "Experience.Lib.Services.CoverageService.";
	private String m_sSettings;
	private SatCoverageServiceImpl m_oSrv;

	/**
	 * Epoch seconds of a 14-digit UTC stamp, computed with java.time without going through
	 * ExpDate.
	 */
	static int t(String s)
	{
		return (int)LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toEpochSecond(ZoneOffset.UTC);
	}

	@Before
	public void setUp() throws Exception
	{
		// Resource folder on disk; baseDir, lonFile and latFile are absolute paths under it.
		String r = new File(getClass().getResource("/hdf5sat").toURI()).getAbsolutePath();
		// maxDim 64 caps the bytes of a single raster read; undefValAttrName names the MSG
		// attribute that holds the no-data value.
		m_sSettings = "<settings><property name=\"maxDim\" value=\"64\"/><property name=\"spoolDir\" value=\"/tmp\"/>"
			+ "<data name=\"H5\"><impl component=\"" + PKG + "HDF5SatCoverageImpl\"><property name=\"baseDir\" value=\"" + r + "/h5\"/></impl></data>"
			+ "<data name=\"CSK\"><impl component=\"" + PKG + "CskSatCoverageImpl\"><property name=\"baseDir\" value=\"" + r + "/csk\"/></impl></data>"
			+ "<data name=\"MSG\"><impl component=\"" + PKG + "MsgSatCoverageImpl\"><property name=\"baseDir\" value=\"" + r + "/msg\"/>"
			+ "<property name=\"undefValAttrName\" value=\"MISSING_VALUE\"/><property name=\"lonFile\" value=\"" + r + "/msg/LON.h5\"/>"
			+ "<property name=\"latFile\" value=\"" + r + "/msg/LAT.h5\"/></impl></data></settings>";
		m_oSrv = new SatCoverageServiceImpl(new StringReader(m_sSettings));
	}

	/**
	 * Returns the message of the CoverageServiceException thrown by o; any other exception, or
	 * none at all, fails the test.
	 */
	private static String message(Runnable0 o)
	{
		try
		{
			o.run();
		}
		catch (CoverageServiceException e)
		{
			return e.m_sMessage;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("nessuna eccezione");
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so service calls can be passed as
	 * lambdas.
	 */
	interface Runnable0
	{
		void run() throws Exception;
	}

	@Test
	public void typesDatesSubTypesAndMetadata() throws Exception
	{
		String[] asTypes = m_oSrv.GetTypes(t("20100101000000"), t("20100106000000"));
		Arrays.sort(asTypes);
		assertArrayEquals(new String[] { "CSK", "H5", "MSG" }, asTypes);
		// CSK has two products inside the range and MSG has one.
		assertArrayEquals(new int[] { t("20100102000000"), t("20100103000000") }, m_oSrv.GetReferenceDates("CSK", t("20100101000000"), t("20100106000000")));
		assertArrayEquals(new int[] { t("20100105120000") }, m_oSrv.GetReferenceDates("MSG", t("20100101000000"), t("20100106000000")));
		// la data e' letta dal nome del file, e l'intervallo la esclude
		assertArrayEquals(new int[0], m_oSrv.GetReferenceDates("H5", t("20100102030406"), t("20100106000000")));

		// The range above starts one second after this stamp, which is why the H5 product was
		// excluded there and is found at its exact date here.
		int iDt = t("20100102030405");
		// H5 subtypes are dataset paths inside the file, sorted before comparing.
		String[] asSub = m_oSrv.GetSubTypes("H5", iDt);
		Arrays.sort(asSub);
		assertArrayEquals(new String[] { "/G1/BIG", "/G1/DATA" }, asSub);
		assertArrayEquals(new String[] { "/S01/SBI" }, m_oSrv.GetSubTypes("CSK", t("20100102000000")));
		assertArrayEquals(new String[] { "/LST" }, m_oSrv.GetSubTypes("MSG", t("20100105120000")));

		// File attributes keep their plain names, while group attributes are prefixed with the
		// group name and a dot, as in G1.RANGE.
		Map<String, String> oMd = new TreeMap<String, String>();
		for (Metadata o : m_oSrv.GetMetadata("H5", iDt))
			oMd.put(o.m_sName, o.m_sValue);
		Map<String, String> oExp = new TreeMap<String, String>();
		oExp.put("Mission", "TEST");
		oExp.put("Level", "2");
		oExp.put("G1.UNDEF_VALUE", "-1");
		oExp.put("G1.RANGE", "0;19");
		assertEquals(oExp, oMd);
		assertEquals("MSG2", m_oSrv.GetMetadata("MSG", t("20100105120000"))[0].m_sValue);
	}

	@Test
	public void rasterTileUndefAndMaxDim() throws Exception
	{
		int iDt = t("20100102030405");
		HeterogeneousData oData = m_oSrv.GetRaster("H5", "/G1/DATA", iDt);
		assertEquals(4, oData.m_iNumCols);
		assertEquals(5, oData.m_iNumRows);
		// The last of 20 cells holds 19, matching the 0;19 range in the metadata.
		assertEquals(19, oData.m_oValues.m_ai16()[19]);
		assertEquals(-1, oData.m_oUndefValue.m_i16());
		Point oDim = m_oSrv.GetDim("H5", "/G1/DATA", iDt);
		assertEquals(4, oDim.m_fX, 0);
		assertEquals(5, oDim.m_fY, 0);

		// finestra: x sulla prima dimensione, y sulla seconda
		oData = m_oSrv.GetRasterTile("H5", "/G1/DATA", iDt, 1, 2, 2, 3);
		// Values run along the second dimension first, at index first * 5 + second. The start (1,
		// 2) is 1*5 + 2 = 7, three steps give 7, 8, 9, and the next first index gives 12, 13, 14.
		assertEquals(2, oData.m_iNumCols);
		assertEquals(3, oData.m_iNumRows);
		assertArrayEquals(new short[] { 7, 8, 9, 12, 13, 14 }, oData.m_oValues.m_ai16());
		// finestra ritagliata sul bordo del dato
		assertArrayEquals(new short[] { 18, 19 }, m_oSrv.GetRasterTile("H5", "/G1/DATA", iDt, 3, 3, 5, 5).m_oValues.m_ai16());

		// 20 double = 160 byte oltre maxDim (64); una finestra 2x2 (32 byte) passa
		assertTrue(message(() -> m_oSrv.GetRaster("H5", "/G1/BIG", iDt)).contains("Dimensione del dato richiesto troppo grande"));
		// Four doubles from (1, 1), taken in the same order as DATA.
		assertArrayEquals(new double[] { 3, 3.5, 5.5, 6 }, m_oSrv.GetRasterTile("H5", "/G1/BIG", iDt, 1, 1, 2, 2).m_oValues.m_af64(), 0);

		// MSG: bz2 decompresso, undef dall'attributo indicato da undefValAttrName
		oData = m_oSrv.GetRaster("MSG", "/LST", t("20100105120000"));
		// -8000 comes from the attribute named by undefValAttrName, and cell 1 holds that value
		// unchanged.
		assertEquals(-8000, oData.m_oUndefValue.m_i16());
		assertArrayEquals(new short[] { 0, -8000, 2, 3, 4, 100 }, Arrays.copyOf(oData.m_oValues.m_ai16(), 6));
	}

	@Test
	public void plainHdf5HasNoGeoreference() throws Exception
	{
		int iDt = t("20100102030405");
		// Every georeference call on the plain HDF5 type fails with this exact message.
		String s = "Georeferenziazione non supportata";
		assertEquals(s, message(() -> m_oSrv.GetDatum("H5", iDt)));
		assertEquals(s, message(() -> m_oSrv.GetGeoPos("H5", iDt, new Point(1, 1))));
		assertEquals(s, message(() -> m_oSrv.GetPixelPos("H5", iDt, new Point(1, 1))));
		assertEquals(s, message(() -> m_oSrv.IsCrossingMeridianAt180("H5", iDt)));
	}

	@Test
	public void cskGeoreference() throws Exception
	{
		int iDt = t("20100102000000");
		// 4 righe x 5 colonne, angolo in basso a sinistra (400000, 4500000), passo 10 m
		Point oGeo = m_oSrv.GetGeoPos("CSK", iDt, new Point(2, 3));
		// From the lower-left corner with a 10 m step: x = 400000 + 2*10 and y = 4500000 + 3*10,
		// so y grows upwards.
		assertEquals(400020, oGeo.m_fX, 0);
		assertEquals(4500030, oGeo.m_fY, 0);
		// Inverse: 400025 lies in column 2 (400020 to 400030) and 4500015 in row 1.
		Point oPix = m_oSrv.GetPixelPos("CSK", iDt, new Point(400025, 4500015));
		assertEquals(2, oPix.m_fX, 0);
		assertEquals(1, oPix.m_fY, 0);
		// Column 5 is one past the five columns.
		assertTrue(message(() -> m_oSrv.GetGeoPos("CSK", iDt, new Point(5, 0))).contains("non interseca"));
		// 400060 would be column 6, outside the box.
		assertTrue(message(() -> m_oSrv.GetPixelPos("CSK", iDt, new Point(400060, 4500015))).contains("Posizione non valida"));
		// nessun file alla data: DataNotFoundException, senza NullPointerException alla chiusura
		try
		{
			// No CSK product exists at this date.
			m_oSrv.GetGeoPos("CSK", t("20100104000000"), new Point(0, 0));
			fail();
		}
		catch (DataNotFoundException e)
		{
		}

		// Width first: 5 columns by 4 rows.
		Point oDim = m_oSrv.GetDim("CSK", "/S01/SBI", iDt);
		assertEquals(5, oDim.m_fX, 0);
		assertEquals(4, oDim.m_fY, 0);
		Datum oDatum = m_oSrv.GetDatum("CSK", iDt);
		assertEquals("WGS-84", oDatum.m_sName);
		assertEquals(6378137, oDatum.m_dEllipsoidSemiMajor, 0);
		assertFalse(m_oSrv.IsCrossingMeridianAt180("CSK", iDt));
	}

	@Test
	public void cskEpsgCodeOfUtmZones() throws Exception
	{
		// Builds the CSK implementation directly through the factory so getGeoRef can be called on
		// a hand-made metadata map.
		CskSatCoverageImpl oCsk = (CskSatCoverageImpl)new SatCoverageImplFactory(new StringReader(m_sSettings)).NewImpl("CSK");
		Map<String, String> oMd = new HashMap<String, String>();
		oMd.put("Projection", "UTM");
		oMd.put("Datum", "WGS84");
		oMd.put("Bottom_Left", "1.5;2");
		oMd.put("Top_Right", "3;4");
		// Appending the zone to 326 gives the WGS84 UTM north codes, EPSG:32632 and EPSG:32633. x1
		// comes from the first value of Bottom_Left and y2 from the second value of Top_Right.
		for (String sZone : new String[] { "32", "33" })
		{
			oMd.put("Zone_Proj", sZone);
			GeoRectangle oRect = oCsk.getGeoRef(oMd);
			assertEquals("EPSG:326" + sZone, oRect.m_sEPSGCode);
			assertEquals(1.5f, oRect.m_fX1, 0);
			assertEquals(4f, oRect.m_fY2, 0);
		}
	}

	@Test
	public void cskSecondProductHasItsOwnBoxAndSize() throws Exception
	{
		// Reads the first CSK product beforehand, so the checks below show that its box and size
		// are not reused for the second product.
		m_oSrv.GetGeoPos("CSK", t("20100102000000"), new Point(0, 0));
		// 3 righe x 6 colonne, angolo (500000, 4600000), passo 20 m
		int iDt = t("20100103000000");
		// With a 20 m step: x = 500000 + 5*20 = 500100 and y = 4600000 + 2*20 = 4600040.
		Point oGeo = m_oSrv.GetGeoPos("CSK", iDt, new Point(5, 2));
		assertEquals(500100, oGeo.m_fX, 0);
		assertEquals(4600040, oGeo.m_fY, 0);
		// 500110 lies in column 5 (500100 to 500120) and 4600050 in row 2.
		Point oPix = m_oSrv.GetPixelPos("CSK", iDt, new Point(500110, 4600050));
		assertEquals(5, oPix.m_fX, 0);
		assertEquals(2, oPix.m_fY, 0);
	}

	@Test
	public void msgGeoreference() throws Exception
	{
		int iDt = t("20100105120000");
		assertEquals("WGS-84", m_oSrv.GetDatum("MSG", iDt).m_sEllipsoidName);
		// un altro tipo MSG, con lon e lat scambiate, non cambia i file del primo
		String sMsg = new File(getClass().getResource("/hdf5sat/msg").toURI()).getAbsolutePath();
		Map<String, String> oProps = new HashMap<String, String>();
		oProps.put("baseDir", sMsg);
		oProps.put("lonFile", sMsg + "/LAT.h5");
		oProps.put("latFile", sMsg + "/LON.h5");
		new MsgSatCoverageImpl("MSG2", m_oSrv.GetCapabilities(), oProps);
		// griglie 4 righe x 5 colonne: lon 10 + colonna, lat 50 - riga, (3, 4) mancante
		float[] afLon = m_oSrv.GetLonGrid("MSG", iDt);
		float[] afLat = m_oSrv.GetLatGrid("MSG", iDt);
		assertEquals(20, afLon.length);
		// Index 7 is row 1, column 2 of a 5-wide grid: lon 10 + 2 = 12 and lat 50 - 1 = 49.
		assertEquals(12f, afLon[7], 0);
		assertEquals(49f, afLat[7], 0);
		// Index 19 is row 3, column 4, the missing cell.
		assertEquals(9000f, afLon[19], 0);

		// The point is read as row 1, column 2, the same cell as index 7.
		Point oGeo = m_oSrv.GetGeoPos("MSG", iDt, new Point(1, 2));
		assertEquals(12f, oGeo.m_fX, 0.001);
		assertEquals(49f, oGeo.m_fY, 0.001);
		// Row 3, column 4 is the missing cell.
		assertTrue(message(() -> m_oSrv.GetGeoPos("MSG", iDt, new Point(3, 4))).contains("Georeferenziazione indefitita"));
		// Row 4 is past the four rows.
		assertTrue(message(() -> m_oSrv.GetGeoPos("MSG", iDt, new Point(4, 0))).contains("non interseca"));

		// (riga, colonna) come GetGeoPos: andata e ritorno
		Point oPix = m_oSrv.GetPixelPos("MSG", iDt, new Point(13, 48));
		// Lon 13 is column 3 and lat 48 is row 2, returned as (row 2, column 3).
		assertEquals(2, oPix.m_fX, 0);
		assertEquals(3, oPix.m_fY, 0);
		oGeo = m_oSrv.GetGeoPos("MSG", iDt, oPix);
		assertEquals(13f, oGeo.m_fX, 0.001);
		assertEquals(48f, oGeo.m_fY, 0.001);
		// Lon 30 matches no cell of the grid.
		assertTrue(message(() -> m_oSrv.GetPixelPos("MSG", iDt, new Point(30, 48))).contains("Posizione non valida"));

		// Width first: 5 columns by 4 rows.
		Point oDim = m_oSrv.GetDim("MSG", "/LST", iDt);
		assertEquals(5, oDim.m_fX, 0);
		assertEquals(4, oDim.m_fY, 0);
	}

	@Test
	public void msgBz2IsCompleteWhenOpenedAndThenDeleted() throws Exception
	{
		// la copia dell'uscita di bzip2 deve essere finita prima dell'apertura
		for (int i = 0; i < 20; i++)
			assertEquals(303, m_oSrv.GetRaster("MSG", "/LST", t("20100105120000")).m_oValues.m_ai16()[18]);
		// Only the compressed file is left in the product folder after twenty reads, so each
		// decompressed copy is removed.
		File oDir = new File(getClass().getResource("/hdf5sat/msg/2010/01/05").toURI());
		assertArrayEquals(new String[] { "MSG@20100105120000.bz2" }, oDir.list());
	}
}

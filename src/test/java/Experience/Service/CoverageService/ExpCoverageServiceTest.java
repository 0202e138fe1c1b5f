/*
 * Exercises ExpCoverageService over ExpCoverageImpl on a temporary base directory. Rasters are
 * saved under a type, subtype, reference date, level and timeline instant. They are then read back
 * through the browsing calls, full and tiled reads, and the metadata calls. Every save goes
 * through save, which fixes subtype "sub" and instant TL, so reads use the same pair. grid builds
 * arrays whose values encode each cell's column and row, letting tile tests check position from
 * single values. fails runs a call and requires it to throw exactly the given exception class.
 */
package Experience.Service.CoverageService;

import static org.junit.Assert.*;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataArrayValue;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.DataValue;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Data.ExpDate;
import Experience.Lib.Services.CoverageService.ExpCoverageImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * I lavori di ExpCoverage su file HDF5 veri, attraverso il servente costruito come in
 * ExpCoverageServiceApp, sopra una directory base temporanea.
 */
public class ExpCoverageServiceTest
{
	@Rule
	public TemporaryFolder m_oDir = new TemporaryFolder();
	private ExpCoverageService m_oSrv;
	/**
	 * Instants as returned by ExpDate.GetTime; the tests shift them in steps of 3600 and 86400 to
	 * reach other hours and days.
	 */
	private static final int REF = d("20240310120000");
	private static final int TL = d("20240310180000");

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas passed to fails can call
	 * the service methods directly.
	 */
	interface Call { void run() throws Exception; }

	/**
	 * Wraps parse failures in RuntimeException so that it can initialize the static final fields.
	 */
	static int d(String s)
	{
		try { return new ExpDate(s).GetTime(); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	@Before
	public void setUp() throws Exception
	{
		// The capabilities give a maximum data dimension of 1000, which
		// saveRasterThenBrowseAndReadIt reads back.
		m_oSrv = new ExpCoverageService(new ExpCoverageImpl(m_oDir.getRoot(), new CoverageServiceCapabilities(1000, "spool")));
	}

	/** Griglia Int32 iCols x iRows di valori x*100+y (x piu' lento), X 10..20, Y 40..44, indefinito -9999. */
	static HeterogeneousData grid(int iCols, int iRows)
	{
		// Values are laid out column by column at index x*iRows+y. For grid(3, 2), x=0 gives 0,1,
		// x=1 gives 100,101 and x=2 gives 200,201. The rectangle is fixed whatever the size, so a
		// cell is 10/iCols wide and 4/iRows high.
		int[] ai = new int[iCols * iRows];
		for (int x = 0; x < iCols; x++)
			for (int y = 0; y < iRows; y++)
				ai[x * iRows + y] = x * 100 + y;
		DataValue oU = new DataValue();
		oU.m_i32(-9999);
		DataArrayValue oV = new DataArrayValue();
		oV.m_ai32(ai);
		// The false argument is the unsigned flag, read back as m_bUnsigned. The rectangle
		// arguments run X1, X2, Y1, Y2, the order assertRect checks.
		return new HeterogeneousData(iCols, iRows, false, new GeoRectangle("EPSG:4326", 10, 20, 40, 44), oU, oV);
	}

	void save(String sType, int iRef, String sLevel, HeterogeneousData oData, Metadata... aoMetadata) throws Exception
	{
		m_oSrv.SaveRaster(sType, "sub", iRef, sLevel, TL, oData, aoMetadata);
	}

	static Map<String, String> map(Metadata[] ao)
	{
		// A TreeMap makes the comparison independent of order; a repeated name keeps its last
		// value.
		Map<String, String> o = new TreeMap<String, String>();
		for (Metadata m : ao)
			o.put(m.m_sName, m.m_sValue);
		return o;
	}

	static void assertRect(GeoRectangle o, float fX1, float fX2, float fY1, float fY2)
	{
		assertEquals("EPSG:4326", o.m_sEPSGCode);
		// All four bounds are compared at once with a tolerance of 1e-4, so rounding in tile
		// rectangles computed from cell sizes still passes.
		assertArrayEquals(new float[] { fX1, fX2, fY1, fY2 }, new float[] { o.m_fX1, o.m_fX2, o.m_fY1, o.m_fY2 }, 1e-4f);
	}

	static <T extends Exception> T fails(Class<T> oClass, Call oCall) throws Exception
	{
		// A different exception class fails the assertEquals inside catch. A call that returns
		// normally reaches fail, which throws, so the trailing return null is never reached.
		try
		{
			oCall.run();
		}
		catch (Exception e)
		{
			assertEquals(oClass, e.getClass());
			return oClass.cast(e);
		}
		fail("atteso " + oClass.getSimpleName());
		return null;
	}

	@Test
	public void saveRasterThenBrowseAndReadIt() throws Exception
	{
		// L2 is saved before L1, yet GetLevels lists L1 then L2. Both levels of the day end up in
		// the single file 2024/03/10/T.
		save("T", REF, "L2", grid(3, 2), new Metadata("unita", "K"));
		save("T", REF, "L1", grid(3, 2));

		assertTrue(new File(m_oDir.getRoot(), "2024/03/10/T").isFile());
		assertEquals(1000, m_oSrv.GetCapabilities().m_iMaxDataDim);
		assertArrayEquals(new String[] { "sub" }, m_oSrv.GetSubTypes("T", REF));
		assertArrayEquals(new String[] { "L1", "L2" }, m_oSrv.GetLevels("T", "sub", REF));
		assertArrayEquals(new int[] { TL }, m_oSrv.GetTimeline("T", "sub", REF, "L2"));
		Point oDim = m_oSrv.GetDim("T", "sub", REF, "L2", TL);
		assertEquals(3, oDim.m_fX, 0);
		assertEquals(2, oDim.m_fY, 0);

		HeterogeneousData o = m_oSrv.GetRaster("T", "sub", REF, "L2", TL);
		assertEquals(3, o.m_iNumCols);
		assertEquals(2, o.m_iNumRows);
		assertArrayEquals(new int[] { 0, 1, 100, 101, 200, 201 }, o.m_oValues.m_ai32());
		assertEquals(-9999, o.m_oUndefValue.m_i32());
		assertRect(o.m_oGeoRect, 10, 20, 40, 44);

		// Il dataset porta come attributi i metadati, il valore indefinito e la georeferenziazione
		Map<String, String> oMeta = new TreeMap<String, String>();
		oMeta.put("GEO_EPSG_CODE", "EPSG:4326");
		// GEO_RECTANGLE is written as X1;Y1;X2;Y2, unlike the X1, X2, Y1, Y2 order of the
		// GeoRectangle constructor.
		oMeta.put("GEO_RECTANGLE", "10.0;40.0;20.0;44.0");
		oMeta.put("UNDEF_VALUE", "-9999");
		oMeta.put("unita", "K");
		assertEquals(oMeta, map(m_oSrv.GetMetadataForRaster("T", "sub", REF, "L2", TL)));
	}

	@Test
	public void savingTwiceToTheSameKeysReplacesTheDataset() throws Exception
	{
		save("T", REF, "L1", grid(3, 2));
		DataArrayValue oV = new DataArrayValue();
		oV.m_af64(new double[] { 0.5, 1.5 });
		// The second save changes the type to float64 and the shape to 1x2, and leaves the
		// undefined value unset. The read returns only the new data, and UNDEF_VALUE drops from
		// the attributes, leaving only the two geo keys.
		save("T", REF, "L1", new HeterogeneousData(1, 2, false, new GeoRectangle("EPSG:4326", 0, 1, 0, 2), new DataValue(), oV));

		HeterogeneousData o = m_oSrv.GetRaster("T", "sub", REF, "L1", TL);
		assertEquals(1, o.m_iNumCols);
		assertArrayEquals(new double[] { 0.5, 1.5 }, o.m_oValues.m_af64(), 0);
		assertEquals(new HashSet<String>(Arrays.asList("GEO_EPSG_CODE", "GEO_RECTANGLE")), map(m_oSrv.GetMetadataForRaster("T", "sub", REF, "L1", TL)).keySet());
	}

	static Object values(DataArrayValue o)
	{
		// Discriminators 0 to 5 stand for 8, 16, 32 and 64-bit integers, then float32 and float64;
		// the default branch returns float64 for any value above 4.
		switch (o.discriminator().value())
		{
			case 0: return o.m_ai8();
			case 1: return o.m_ai16();
			case 2: return o.m_ai32();
			case 3: return o.m_ai64();
			case 4: return o.m_af32();
			default: return o.m_af64();
		}
	}

	static Object value(DataValue o)
	{
		switch (o.discriminator().value())
		{
			case 0: return o.m_i8();
			case 1: return o.m_i16();
			case 2: return o.m_i32();
			case 3: return o.m_i64();
			case 4: return o.m_f32();
			default: return o.m_f64();
		}
	}

	@Test
	public void eachIntegerAndFloatWidthRoundTrips() throws Exception
	{
		DataArrayValue[] aoV = new DataArrayValue[6];
		DataValue[] aoU = new DataValue[6];
		for (int i = 0; i < 6; i++)
		{
			aoV[i] = new DataArrayValue();
			aoU[i] = new DataValue();
		}
		// (byte)200 is stored as -56 and only the i == 0 raster sets the unsigned flag, so the
		// flag must survive separately from the bytes. Each width includes its extreme values, and
		// float64 uses NaN as the undefined value.
		aoV[0].m_ai8(new byte[] { (byte)200, 0, 127, -128 });
		aoU[0].m_i8((byte)255);
		aoV[1].m_ai16(new short[] { Short.MIN_VALUE, -1, 0, Short.MAX_VALUE });
		aoU[1].m_i16((short)-1);
		aoV[2].m_ai32(new int[] { Integer.MIN_VALUE, -1, 7, Integer.MAX_VALUE });
		aoU[2].m_i32(-1);
		aoV[3].m_ai64(new long[] { Long.MIN_VALUE, -1, 1L << 40, Long.MAX_VALUE });
		aoU[3].m_i64(-1L << 50);
		aoV[4].m_af32(new float[] { -1.5f, 0, 3.25f, Float.MAX_VALUE });
		aoU[4].m_f32(-1e30f);
		aoV[5].m_af64(new double[] { -1e300, 0, Math.PI, Double.MIN_VALUE });
		aoU[5].m_f64(Double.NaN);
		for (int i = 0; i < 6; i++)
			save("T", REF, "L" + i, new HeterogeneousData(2, 2, i == 0, new GeoRectangle("EPSG:4326", 0, 1, 0, 1), aoU[i], aoV[i]));

		for (int i = 0; i < 6; i++)
		{
			HeterogeneousData o = m_oSrv.GetRaster("T", "sub", REF, "L" + i, TL);
			assertEquals(i, o.m_oValues.discriminator().value());
			assertEquals(i == 0, o.m_bUnsigned);
			// deepEquals compares the primitive arrays element by element, whatever their type.
			assertTrue("tipo " + i, Objects.deepEquals(values(aoV[i]), values(o.m_oValues)));
			// The boxed NaN passes because Double.equals treats NaN as equal to itself.
			assertEquals(value(aoU[i]), value(o.m_oUndefValue));
		}
	}

	@Test
	public void rasterTileIsClippedToTheGridAndPlacedFromTheDatasetOrigin() throws Exception
	{
		// grid(100, 4) makes cells 0.1 wide and 1 high over X 10..20 and Y 40..44.
		save("T", REF, "L1", grid(100, 4));

		// Tile at column 50, row 1, size 10x2. Its first value is x=50, y=1, giving 5001, and
		// index 19 is x=59, y=2, giving 5902, so the column-major order holds. X runs from
		// 10+50*0.1 = 15 to 16, and Y from 41 to 43.
		HeterogeneousData o = m_oSrv.GetRasterTile("T", "sub", REF, "L1", TL, 50, 1, 10, 2);
		assertEquals(10, o.m_iNumCols);
		assertEquals(2, o.m_iNumRows);
		assertEquals(5001, o.m_oValues.m_ai32()[0]);
		assertEquals(5902, o.m_oValues.m_ai32()[19]);
		assertRect(o.m_oGeoRect, 15, 16, 41, 43);

		// From column 95 only 5 of the 10 requested columns exist, and from row 2 only 2 of the 5
		// requested rows. The rectangle shrinks to X 19.5..20 and Y 42..44.
		o = m_oSrv.GetRasterTile("T", "sub", REF, "L1", TL, 95, 2, 10, 5);
		assertEquals(5, o.m_iNumCols);
		assertEquals(2, o.m_iNumRows);
		assertEquals(9502, o.m_oValues.m_ai32()[0]);
		assertRect(o.m_oGeoRect, 19.5f, 20, 42, 44);

		// Column 100 is past the last one, 99, so no cell overlaps and the call throws instead of
		// returning an empty tile.
		fails(DataNotFoundException.class, () -> m_oSrv.GetRasterTile("T", "sub", REF, "L1", TL, 100, 0, 5, 5));
	}

	@Test
	public void rasterGeoTileReturnsTheCutWithItsRectangle() throws Exception
	{
		save("T", REF, "L1", grid(100, 4));

		// The bounds 15..16 by 41..43 select the same cells as the pixel tile at column 50, row 1,
		// size 10x2.
		HeterogeneousData o = m_oSrv.GetRasterGeoTile("T", "sub", REF, "L1", TL, new GeoRectangle("EPSG:4326", 15, 16, 41, 43));
		assertEquals(10, o.m_iNumCols);
		assertEquals(2, o.m_iNumRows);
		assertEquals(5001, o.m_oValues.m_ai32()[0]);
		assertRect(o.m_oGeoRect, 15, 16, 41, 43);

		// The same numbers in a different EPSG code are not matched and give
		// DataNotFoundException.
		fails(DataNotFoundException.class, () -> m_oSrv.GetRasterGeoTile("T", "sub", REF, "L1", TL, new GeoRectangle("EPSG:32633", 15, 16, 41, 43)));
	}

	@Test
	public void typesAndReferenceDatesOverARange() throws Exception
	{
		int iRef2 = d("20240311060000");
		save("T", REF, "L1", grid(1, 1));
		save("T", iRef2, "L1", grid(1, 1));
		save("U", d("20240320000000"), "L1", grid(1, 1));

		int iFrom = d("20240301000000");
		// l'ultimo giorno e' letto anche se l'ora di fine precede quella d'inizio
		assertEquals(new HashSet<String>(Arrays.asList("T", "U")), new HashSet<String>(Arrays.asList(m_oSrv.GetTypes(iFrom + 43200, d("20240320060000")))));
		// Both reference dates in range come back in ascending order.
		assertArrayEquals(new int[] { REF, iRef2 }, m_oSrv.GetReferenceDates("T", d("20240310000000"), d("20240316000000")));
		// Starting one unit after REF already excludes REF, so this range is compared at full time
		// resolution rather than by day.
		assertArrayEquals(new int[] { iRef2 }, m_oSrv.GetReferenceDates("T", REF + 1, d("20240311070000")));

		// GetTypes refuses a span one unit longer than 30 days, and GetReferenceDates one unit
		// longer than 7 days.
		String s = fails(CoverageServiceException.class, () -> m_oSrv.GetTypes(iFrom, iFrom + 30 * 86400 + 1)).m_sMessage;
		assertTrue(s, s.startsWith("Intervallo troppo ampio"));
		s = fails(CoverageServiceException.class, () -> m_oSrv.GetReferenceDates("T", iFrom, iFrom + 7 * 86400 + 1)).m_sMessage;
		assertTrue(s, s.startsWith("Intervallo troppo ampio"));
	}

	@Test
	public void metadataForTypeAndForRasterAreWrittenAndReplaced() throws Exception
	{
		save("T", REF, "L1", grid(1, 1), new Metadata("a", "1"));

		m_oSrv.SetMetadataForType("T", REF, new Metadata[] { new Metadata("origine", "modello"), new Metadata("versione", "2") });
		// The second call merges: versione is replaced and origine stays.
		m_oSrv.SetMetadataForType("T", REF, new Metadata[] { new Metadata("versione", "3.10") });
		Map<String, String> oExp = new TreeMap<String, String>();
		oExp.put("origine", "modello");
		oExp.put("versione", "3.10");
		assertEquals(oExp, map(m_oSrv.GetMetadata("T", REF)));

		// a is overwritten and b is added, with its non-ASCII value read back unchanged.
		m_oSrv.SetMetadataForRaster("T", "sub", REF, "L1", TL, new Metadata[] { new Metadata("a", "22"), new Metadata("b", "città") });
		Map<String, String> o = map(m_oSrv.GetMetadataForRaster("T", "sub", REF, "L1", TL));
		assertEquals("22", o.get("a"));
		assertEquals("città", o.get("b"));

		// Writing metadata on a level that was never saved raises CoverageServiceException, not
		// DataNotFoundException.
		fails(CoverageServiceException.class, () -> m_oSrv.SetMetadataForRaster("T", "sub", REF, "L9", TL, new Metadata[] { new Metadata("a", "1") }));
	}

	@Test
	public void saveRasterWithEventSavesAndLogsTheQualityEvent() throws Exception
	{
		// System.out is captured so the quality-event log line can be checked, and it is restored
		// in finally.
		PrintStream oOut = System.out;
		ByteArrayOutputStream oLog = new ByteArrayOutputStream();
		System.setOut(new PrintStream(oLog, true));
		try
		{
			m_oSrv.SaveRasterWithEvent("T", "sub", REF, "L1", TL, grid(2, 1), new Metadata[0]);
		}
		finally
		{
			System.setOut(oOut);
		}
		assertTrue(oLog.toString().contains("Inserito nuovo prodotto: T - sub"));
		assertArrayEquals(new int[] { 0, 100 }, m_oSrv.GetRaster("T", "sub", REF, "L1", TL).m_oValues.m_ai32());
	}

	@Test
	public void missingTypeOrDateAnswersDataNotFound() throws Exception
	{
		save("T", REF, "L1", grid(1, 1));

		// An unknown type, type metadata for an unknown type, another day, and another hour on a
		// saved day all answer with DataNotFoundException.
		fails(DataNotFoundException.class, () -> m_oSrv.GetRaster("X", "sub", REF, "L1", TL));
		fails(DataNotFoundException.class, () -> m_oSrv.GetMetadata("X", REF));
		fails(DataNotFoundException.class, () -> m_oSrv.GetSubTypes("T", REF + 86400));
		fails(DataNotFoundException.class, () -> m_oSrv.GetRaster("T", "sub", REF + 3600, "L1", TL));
	}
}

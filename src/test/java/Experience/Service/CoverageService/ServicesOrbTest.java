/*
 * Starts the coverage services through their main methods on daemon threads, each registering with
 * a transient CORBA naming server on a local port, and calls them only through IDL-generated
 * stubs. Name server 18050 holds ExpCoverage and the configured SatCoverage. Name server 18051
 * holds a SatCoverage started with a settings file that does not exist; both satellite services
 * register under the same name. The setup order matters: both name servers must accept connections
 * before any service starts, and each service is resolved, with retries, before the next one is
 * started.
 */
package Experience.Service.CoverageService;

import static org.junit.Assert.*;

import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataArrayValue;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.DataValue;
import Experience.Corba.Services.CoverageService.ExpCoverageServiceHelper;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Corba.Services.CoverageService.SatCoverageServiceHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer;

/**
 * I due servizi avviati dai loro main (ORB, POA, Naming Service) e chiamati attraverso gli stub
 * generati dall'IDL: il servizio satellitare senza settings ha un Naming Service tutto suo.
 */
public class ServicesOrbTest
{
	/**
	 * Used both as the reference date and as the timeline instant in the ExpCoverage test.
	 */
	private static final int REF = 1710072000; // 2024-03-10 12:00:00
	/**
	 * Instant asked of the MSG data under the hdf5sat/msg resources.
	 */
	private static final int MSG_DT = 1262692800; // 2010-01-05 12:00:00

	@ClassRule
	public static TemporaryFolder s_oTmp = new TemporaryFolder();

	private static String NameService(int iPort)
	{
		return "NameService=corbaloc::127.0.0.1:" + iPort + "/NameService";
	}

	private static void Start(Runnable oMain)
	{
		Thread oThread = new Thread(oMain);
		// Daemon threads, so that servers still blocking inside main do not keep the JVM alive
		// once the tests end.
		oThread.setDaemon(true);
		oThread.start();
	}

	private static void StartNameServer(int iPort) throws Exception
	{
		Start(() -> TransientNameServer.main(new String[] { "-ORBInitialPort", "" + iPort }));
		// Polls with socket connects every 200 ms and rethrows the last IOException after 301
		// failed attempts, about 60 seconds.
		for (int i = 0; ; i++)
			try (Socket oSocket = new Socket("127.0.0.1", iPort))
			{
				// il name server lascia la sua porta agli ORB che nascono dopo nella stessa JVM
				System.clearProperty("com.sun.corba.ee.POA.ORBPersistentServerPort");
				System.clearProperty("org.omg.CORBA.ORBServerId");
				return;
			}
			catch (IOException e)
			{
				if (i == 300)
					throw e;
				Thread.sleep(200);
			}
	}

	private static org.omg.CORBA.Object Resolve(int iPort, String sId) throws Exception
	{
		// A new client ORB is set up for each lookup. Both narrowing the naming context and
		// resolving the name are retried every 200 ms, up to 301 attempts, because the service
		// registers from its own thread at an unknown moment.
		ORB oOrb = ORB.init(new String[] { "-ORBInitRef", NameService(iPort) }, null);
		for (int i = 0; ; i++)
			try
			{
				NamingContextExt oNaming = NamingContextExtHelper.narrow(oOrb.resolve_initial_references("NameService"));
				return oNaming.resolve_str(sId);
			}
			catch (Exception e)
			{
				if (i == 300)
					throw e;
				Thread.sleep(200);
			}
	}

	private static Experience.Corba.Services.CoverageService.ExpCoverageService s_oExp;
	private static Experience.Corba.Services.CoverageService.SatCoverageService s_oSat;
	private static Experience.Corba.Services.CoverageService.SatCoverageService s_oSatNoSettings;

	@BeforeClass
	public static void StartServices() throws Exception
	{
		StartNameServer(18050);
		StartNameServer(18051);

		String sDir = s_oTmp.newFolder("exp").getPath();
		// "-maxDim molto" is not a number; expCoverageSavesAndServesThroughTheOrb expects the
		// default value instead.
		Start(() -> ExpCoverageServiceApp.main(new String[] { "-dir", sDir, "-maxDim", "molto", "-ORBInitRef", NameService(18050) }));
		s_oExp = ExpCoverageServiceHelper.narrow(Resolve(18050, "ExpCoverage"));

		// missing.xml is never created.
		Start(() -> SatCoverageServiceApp.main(new String[] { "-settings", sDir + "/missing.xml", "-ORBInitRef", NameService(18051) }));
		s_oSatNoSettings = SatCoverageServiceHelper.narrow(Resolve(18051, "SatCoverage"));

		String sMsg = new File(ServicesOrbTest.class.getResource("/hdf5sat/msg").toURI()).getPath();
		File oSettings = s_oTmp.newFile("settings.xml");
		// The spool folder and landsat_B80's baseDir both reuse the exp folder. The MSG entry
		// reads its data, longitude file and latitude file from the test resources.
		Files.writeString(oSettings.toPath(), "<settings><property name=\"spoolDir\" value=\"" + sDir + "\"/>"
			+ "<data name=\"MSG\"><impl component=\"Experience.Lib.Services.CoverageService.MsgSatCoverageImpl\">"
			+ "<property name=\"baseDir\" value=\"" + sMsg + "\"/><property name=\"lonFile\" value=\"" + sMsg + "/LON.h5\"/>"
			+ "<property name=\"latFile\" value=\"" + sMsg + "/LAT.h5\"/></impl></data>"
			+ "<data name=\"landsat_B80\"><impl component=\"Experience.Lib.Services.CoverageService.SatCoverageImpl\">"
			+ "<property name=\"baseDir\" value=\"" + sDir + "\"/></impl></data></settings>");
		// Started only after the settings-less service was resolved on 18051; this one registers
		// on 18050 beside ExpCoverage.
		Start(() -> SatCoverageServiceApp.main(new String[] { "-settings", oSettings.getPath(), "-ORBInitRef", NameService(18050) }));
		s_oSat = SatCoverageServiceHelper.narrow(Resolve(18050, "SatCoverage"));
	}

	@Test
	public void expCoverageSavesAndServesThroughTheOrb() throws Exception
	{
		// -maxDim non numerico: resta il valore predefinito
		assertEquals(104857600, s_oExp.GetCapabilities().m_iMaxDataDim);

		DataValue oUndef = new DataValue();
		oUndef.m_i16((short)-1);
		DataArrayValue oValues = new DataArrayValue();
		oValues.m_ai16(new short[] { 1, 2, 3, 4, 5, -1 });
		// A 3x2 int16 raster whose last value equals the undefined value -1; the read must return
		// it unchanged.
		s_oExp.SaveRaster("T", "sub", REF, "L1", REF, new HeterogeneousData(3, 2, false, new GeoRectangle("EPSG:4326", 10F, 13F, 40F, 42F), oUndef, oValues),
			new Metadata[] { new Metadata("fonte", "modello") });

		assertArrayEquals(new String[] { "T" }, s_oExp.GetTypes(REF, REF));
		assertArrayEquals(new int[] { REF }, s_oExp.GetReferenceDates("T", REF, REF));
		HeterogeneousData oData = s_oExp.GetRaster("T", "sub", REF, "L1", REF);
		assertArrayEquals(new short[] { 1, 2, 3, 4, 5, -1 }, oData.m_oValues.m_ai16());
		assertEquals(-1, oData.m_oUndefValue.m_i16());
		assertEquals(13F, oData.m_oGeoRect.m_fX2, 0F);
		boolean bFound = false;
		// The raster's metadata can also carry other entries, so the loop only looks for the fonte
		// pair instead of comparing the whole array.
		for (Metadata oMd : s_oExp.GetMetadataForRaster("T", "sub", REF, "L1", REF))
			bFound |= oMd.m_sName.equals("fonte") && oMd.m_sValue.equals("modello");
		assertTrue(bFound);
		Point oDim = s_oExp.GetDim("T", "sub", REF, "L1", REF);
		assertEquals(3F, oDim.m_fX, 0F);
		assertEquals(2F, oDim.m_fY, 0F);
		try
		{
			s_oExp.GetRaster("X", "sub", REF, "L1", REF);
			fail();
		}
		catch (DataNotFoundException e)
		{
			assertTrue(e.m_sMessage, e.m_sMessage.contains("X"));
		}
	}

	@Test
	public void satCoverageServesThroughTheOrb() throws Exception
	{
		assertEquals("WGS-84", s_oSat.GetDatum("MSG", MSG_DT).m_sName);
		assertFalse(s_oSat.IsCrossingMeridianAt180("MSG", MSG_DT));
		float[] afLon = s_oSat.GetLonGrid("MSG", MSG_DT);
		assertEquals(20, afLon.length);
		assertEquals(11F, afLon[1], 1e-5F);
		// The spool folder has no such product, so Acquire answers 0 through the ORB.
		assertEquals(0, s_oSat.Acquire("03-i.E11", "p192r029_7t20020715_z33_nn80.tif"));
	}

	@Test
	public void satCoverageWithoutSettingsStartsAndRefusesEveryCall() throws Exception
	{
		try
		{
			// GetTypes is the call used to show the refusal, answered with "Servizio non
			// implementato".
			s_oSatNoSettings.GetTypes(0, 1);
			fail();
		}
		catch (CoverageServiceException e)
		{
			assertEquals("Servizio non implementato", e.m_sMessage);
		}
	}
}

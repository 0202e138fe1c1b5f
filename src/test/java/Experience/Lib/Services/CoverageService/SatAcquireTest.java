/*
 * Tests acquisition of a satellite product from a spool folder by SatCoverageServiceImpl. The
 * product file is renamed inside its product folder and stored again in a year/month/day tree
 * under the base directory. It is then registered on a GeoServer listening on port 18080 and
 * recorded as a metadata row in a PostgreSQL database and as a document in a Lucene index. Each
 * test gets fresh spool and base folders from the temporary-folder rule, while one GeoServer
 * object serves the whole class. The database URL, user, password and index directory are read
 * from system properties.
 */
package Experience.Lib.Services.CoverageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Experience.Corba.Services.CoverageService.CoverageServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.geoserver.GeoServerStandIn;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Acquisizione di un prodotto Landsat (03-i.E11) con pubblicazione su GeoServer (stand-in sulla
 * porta 18080) e GeoNetwork (PostgreSQL locale con resource/geonetwork.sql, indice Lucene).
 */
public class SatAcquireTest
{
	/**
	 * Name of the source product copied from src/test/resources; the tests expect its date digits
	 * to reappear in the stored file name and in the GeoServer keys.
	 */
	private static final String GLCF_NAME = "p192r029_7t20020715_z33_nn80.tif";
	/**
	 * Started once before all tests and closed after them, so the formats and coverages it records
	 * stay visible from one test to the next; the two publishing tests use different dates and so
	 * get distinct keys.
	 */
	private static GeoServerStandIn s_oGeoServer;

	@Rule
	public TemporaryFolder m_oTmp = new TemporaryFolder();
	private File m_oSpoolDir;
	private File m_oBaseDir;
	private SatCoverageServiceImpl m_oService;

	@BeforeClass
	public static void StartGeoServer() throws Exception
	{
		s_oGeoServer = new GeoServerStandIn(18080).Start();
	}

	@AfterClass
	public static void StopGeoServer() throws Exception
	{
		s_oGeoServer.Close();
	}

	@Before
	public void SetUp() throws Exception
	{
		m_oSpoolDir = m_oTmp.newFolder("spool");
		m_oBaseDir = m_oTmp.newFolder("landsat");
		// Settings are given as XML text with spoolDir on the per-test spool folder and a single
		// data entry, landsat_B80, handled by SatCoverageImpl with baseDir on the per-test base
		// folder.
		m_oService = new SatCoverageServiceImpl(new StringReader("<SatCoverageSettings>"
				+ "<property name=\"spoolDir\" value=\"" + m_oSpoolDir + "\"/>"
				+ "<data name=\"landsat_B80\"><impl component=\"Experience.Lib.Services.CoverageService.SatCoverageImpl\">"
				+ "<property name=\"baseDir\" value=\"" + m_oBaseDir + "\"/></impl></data></SatCoverageSettings>"));
	}

	private static Connection Connect() throws Exception
	{
		return DriverManager.getConnection(System.getProperty("geonetwork.db.url"),
				System.getProperty("geonetwork.db.user"), System.getProperty("geonetwork.db.password"));
	}

	/** Sessioni del database aperte dopo quella di oConn e ancora vive (attende fino a 5 s che si chiudano). */
	private static int NewSessions(Connection oConn) throws Exception
	{
		// Counts sessions on the same database that started after oConn's own backend, polling
		// every 100 ms. The sleep sits in the loop update, so it runs only between queries. It
		// returns as soon as the count is 0, or after the 51st query (i == 50), about 5 seconds,
		// with whatever count is still there.
		for (int i = 0; ; i++, Thread.sleep(100))
			try (ResultSet oRs = oConn.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()"
					+ " AND backend_start > (SELECT backend_start FROM pg_stat_activity WHERE pid = pg_backend_pid())"))
			{
				oRs.next();
				if (oRs.getInt(1) == 0 || i == 50)
					return oRs.getInt(1);
			}
	}

	@Test
	public void LandsatFileIsStoredAndPublished() throws Exception
	{
		File oProdDir = new File(m_oSpoolDir, "03-i.E11");
		oProdDir.mkdirs();
		Files.copy(Paths.get("src/test/resources", GLCF_NAME), new File(oProdDir, GLCF_NAME).toPath());
		int iLastId;
		// Takes the highest Metadata id before acquiring (0 on an empty table through COALESCE),
		// so the later query sees only rows added by this test.
		try (Connection oConn = Connect(); ResultSet oRs = oConn.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) FROM Metadata"))
		{
			oRs.next();
			iLastId = oRs.getInt(1);
		}

		// oConn is opened before Acquire so that its backend start time is the baseline for
		// NewSessions; any session opened while publishing counts until it closes.
		try (Connection oConn = Connect())
		{
			// Acquire yields 1 when the file was taken, while the missing-file test expects 0.
			assertEquals(1, m_oService.Acquire("03-i.E11", GLCF_NAME));
			// la pubblicazione chiude la sua connessione al database
			assertEquals(0, NewSessions(oConn));
		}

		// The original name must be gone from the product folder and the product-named file must
		// be there, with a further copy under the base directory's date tree.
		assertFalse(new File(oProdDir, GLCF_NAME).exists());
		assertTrue(new File(oProdDir, "landsat_B80@20020715.tif").exists());
		File oStored = new File(m_oBaseDir, "2002/07/15/landsat_B80@20020715.tif");
		assertTrue(oStored.exists());

		// GeoServer: formato sul file archiviato, copertura con codice EPSG e limiti W/S/E/N del file
		assertEquals("file:" + oStored.getAbsolutePath(), s_oGeoServer.m_oFormats.get("landsat_B80_20020715").get("url"));
		Map<String, String> oCoverage = s_oGeoServer.m_oCoverages.get("landsat_B80_20020715:landsat_B80_20020715");
		assertEquals("EPSG:32633", oCoverage.get("srsName"));
		// The four bounds are compared as one W S E N string, so a mismatch shows all of them at
		// once.
		assertEquals("500000.0 4599880.0 500120.0 4600000.0", oCoverage.get("minX") + " " + oCoverage.get("minY") + " "
				+ oCoverage.get("maxX") + " " + oCoverage.get("maxY"));

		// GeoNetwork: nuova scheda, con categoria 1, e il suo documento nell'indice
		String sId, sUuid;
		// The join with MetadataCateg gives one row per category; the final assertFalse therefore
		// proves exactly one new record with exactly one category.
		try (Connection oConn = Connect(); ResultSet oRs = oConn.createStatement().executeQuery(
				"SELECT m.id, m.uuid, m.title, m.data, c.categoryId FROM Metadata m JOIN MetadataCateg c ON c.metadataId = m.id WHERE m.id > " + iLastId))
		{
			assertTrue(oRs.next());
			sId = oRs.getString(1);
			sUuid = oRs.getString(2);
			// Lowercase hexadecimal UUID whose third group starts with 4, the version-4 form.
			assertTrue(sUuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
			assertEquals("Prodotto: landsat_B80@20020715", oRs.getString(3));
			String sXml = oRs.getString(4);
			assertTrue(sXml.contains("<gco:CharacterString>" + sUuid + "</gco:CharacterString>"));
			assertTrue(sXml.contains("<gmd:URL>http://203.0.113.10:8008/SAT_Service/2002/07/15/landsat_B80@20020715.tif</gmd:URL>"));
			assertTrue(sXml.contains("<gmd:URL>http://127.0.0.1:18080/geoserver/wms</gmd:URL>"));
			assertTrue(sXml.contains("<gco:CharacterString>op:landsat_B80_20020715</gco:CharacterString>"));
			assertEquals(1, oRs.getInt(5));
			assertFalse(oRs.next());
		}
		// The index is searched by the _id term equal to the database id; asking for up to 2 hits
		// lets a duplicate document show up as totalHits 2.
		try (DirectoryReader oReader = DirectoryReader.open(FSDirectory.open(Paths.get(System.getProperty("geonetwork.luceneDir")))))
		{
			IndexSearcher oSearcher = new IndexSearcher(oReader);
			TopDocs oHits = oSearcher.search(new TermQuery(new Term("_id", sId)), 2);
			assertEquals(1, oHits.totalHits.value);
			Document oDoc = oSearcher.storedFields().document(oHits.scoreDocs[0].doc);
			assertEquals("Prodotto: landsat_B80@20020715", oDoc.get("_title"));
			assertEquals(sUuid, oDoc.get("_uuid"));
			// The first UUID group alone, for example the 8 characters before the first hyphen,
			// must match exactly one document in the any field.
			assertEquals(1, oSearcher.count(new TermQuery(new Term("any", sUuid.substring(0, 8)))));
			assertEquals("n iso19139 datasets", oDoc.get("_isTemplate") + " " + oDoc.get("_schema") + " " + oDoc.get("_cat"));
		}
	}

	@Test
	public void FileWithoutEpsgCodeIsPublished() throws Exception
	{
		File oProdDir = new File(m_oSpoolDir, "03-i.E11");
		oProdDir.mkdirs();
		// Mercatore trasverso con meridiano centrale 13.5: nessun codice EPSG
		Files.copy(Paths.get("src/test/resources/geotiff/tm135e.tif"), new File(oProdDir, "p192r029_7t20020716_z33_nn80.tif").toPath());

		// Only checks that a file without an EPSG code is still acquired and gets a coverage entry
		// under its own date key.
		assertEquals(1, m_oService.Acquire("03-i.E11", "p192r029_7t20020716_z33_nn80.tif"));
		assertTrue(s_oGeoServer.m_oCoverages.containsKey("landsat_B80_20020716:landsat_B80_20020716"));
	}

	@Test
	public void MissingSpoolFileIsLoggedAndGivesZero() throws Exception
	{
		// System.out is swapped for a buffer so the log line can be checked, and it is restored in
		// finally even if Acquire throws.
		PrintStream oOut = System.out;
		ByteArrayOutputStream oLog = new ByteArrayOutputStream();
		System.setOut(new PrintStream(oLog, true));
		try
		{
			assertEquals(0, m_oService.Acquire("03-i.E11", GLCF_NAME));
		}
		finally
		{
			System.setOut(oOut);
		}
		// The log must carry the absolute spool path followed by " non presente".
		assertTrue(oLog.toString().contains(new File(m_oSpoolDir, "03-i.E11/" + GLCF_NAME).getAbsolutePath() + " non presente"));

		// un file fuori dalla cartella del prodotto non e' acquisito
		File oOutside = m_oTmp.newFile(GLCF_NAME);
		try
		{
			m_oService.Acquire("03-i.E11", "../../" + GLCF_NAME);
			fail();
		}
		catch (CoverageServiceException e)
		{
			// The name must be refused with a CoverageServiceException, with the name left
			// unchanged in the message, rather than with a return value of 0.
			assertEquals("Nome file non valido: ../../" + GLCF_NAME, e.m_sMessage);
		}
		// The outside file is still there, so the refused call neither moved nor deleted it.
		assertTrue(oOutside.exists());
	}
}

/*
 * Exercises GeoServerDataManager against a local HTTP server object that is started once for the
 * class on port 18080 and closed after all tests. The tests inspect the server's maps of formats,
 * coverages, stores and feature types and its request log. Each test builds a fresh manager
 * through NewManager. The server is shared, so each test uses its own layer name.
 */
package Experience.Lib.GeoNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Map;

import org.geoserver.GeoServerStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeoServerDataManager contro lo stand-in di GeoServer sulla porta di geoserver.url (18080).
 */
public class GeoServerDataManagerTest
{
	private static GeoServerStandIn s_oGeoServer;

	@Rule
	public TemporaryFolder m_oTmp = new TemporaryFolder();

	@BeforeClass
	public static void StartGeoServer() throws Exception
	{
		// The manager reaches the server through PublishSatCoverage.GEOSERVER_URL, so this port
		// has to be the one in that URL.
		s_oGeoServer = new GeoServerStandIn(18080).Start();
	}

	@AfterClass
	public static void StopGeoServer() throws Exception
	{
		s_oGeoServer.Close();
	}

	private GeoServerDataManager NewManager()
	{
		return new GeoServerDataManager(PublishSatCoverage.GEOSERVER_URL, "cookie", "admin", "secret");
	}

	@Test
	public void CoverageLayerIsAddedAndRemoved() throws Exception
	{
		// The format is stored under cov1 and the coverage under cov1:cov1; the bounding box
		// floats come back as their string forms, for example 12.5 and 45.0.
		NewManager().addLayer("cov1", "op", "/data/a b.tif", "raster", "EPSG:4326", 12.5f, 45f, 13f, 46f);

		Map<String, String> oFormat = s_oGeoServer.m_oFormats.get("cov1");
		assertEquals("file:/data/a b.tif", oFormat.get("url"));
		assertEquals("op", oFormat.get("namespaceId"));
		assertEquals("GeoTIFF", oFormat.get("type"));
		Map<String, String> oCoverage = s_oGeoServer.m_oCoverages.get("cov1:cov1");
		assertEquals("raster", oCoverage.get("styleId"));
		assertEquals("EPSG:4326", oCoverage.get("srsName"));
		assertEquals("12.5 45.0 13.0 46.0", oCoverage.get("minX") + " " + oCoverage.get("minY") + " "
				+ oCoverage.get("maxX") + " " + oCoverage.get("maxY"));
		// The last recorded request is the logout, so addLayer ends its session after the
		// additions.
		assertEquals("admin/logout.do", s_oGeoServer.m_asRequests.get(s_oGeoServer.m_asRequests.size() - 1));

		// Removing by name alone drops both the coverage and its format.
		NewManager().removeLayer("cov1");
		assertFalse(s_oGeoServer.m_oCoverages.containsKey("cov1:cov1"));
		assertFalse(s_oGeoServer.m_oFormats.containsKey("cov1"));
	}

	@Test
	public void ShapeLayerIsAddedAndRemovedAsStore() throws Exception
	{
		// A shapefile becomes a data store plus a feature type; the path is sent as the store's
		// first parameter value with a file: prefix.
		NewManager().addShapeLayer("SHProads", "op", "/data/roads.shp", "line");

		assertEquals("file:/data/roads.shp", s_oGeoServer.m_oStores.get("SHProads").get("paramValues[0]"));
		assertEquals("line", s_oGeoServer.m_oFeatureTypes.get("SHProads:SHProads").get("styleId"));

		NewManager().removeLayer("SHProads");
		assertFalse(s_oGeoServer.m_oFeatureTypes.containsKey("SHProads:SHProads"));
		assertFalse(s_oGeoServer.m_oStores.containsKey("SHProads"));
	}

	@Test
	public void PasswordAndShapePathAreSentEncoded() throws Exception
	{
		new GeoServerDataManager(PublishSatCoverage.GEOSERVER_URL, "cookie", "admin", "p&ss#1").addShapeLayer("SHPrivers", "op", "/data/my rivers.shp", "line");

		// & and # would split or cut the query string, so they must arrive as %26 and %23; the
		// stored shape path still contains its space.
		assertTrue(s_oGeoServer.m_asRequests.contains("j_acegi_security_check?username=admin&password=p%26ss%231&submit=Submit"));
		assertEquals("file:/data/my rivers.shp", s_oGeoServer.m_oStores.get("SHPrivers").get("paramValues[0]"));
	}

	@Test
	public void DeleteFileRemovesTheFileAndRefusesAMissingOne() throws Exception
	{
		File oFile = m_oTmp.newFile("layer.tif");
		// A second call on the now-missing file must throw IllegalArgumentException naming the
		// path.
		NewManager().DeleteFile(oFile.getPath());
		assertFalse(oFile.exists());
		try
		{
			NewManager().DeleteFile(oFile.getPath());
			fail("attesa IllegalArgumentException");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage().contains(oFile.getPath()));
		}
	}
}

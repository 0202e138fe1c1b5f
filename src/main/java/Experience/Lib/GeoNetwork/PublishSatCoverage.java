/*
 * Publishes a GeoTIFF satellite coverage, all from the constructor: GeoTools reads the file's
 * bounds and EPSG code, GeoServerDataManager registers the file as a GeoServer coverage layer, and
 * an M19139 metadata record with a download link and a WMS link is inserted into the GeoNetwork
 * Postgres database and indexed. Each stage catches and prints its own exceptions, so a GeoServer
 * failure does not stop the GeoNetwork stage. Addresses, credentials and paths come from system
 * properties with fixed defaults.
 */
package Experience.Lib.GeoNetwork;

import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Lib.Util.O;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataSourceException;
import org.geotools.factory.Hints;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.referencing.CRS;
import org.jdom.Element;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.w3c.dom.Document;

public class PublishSatCoverage {
	/**
	 * Must end with '/', because GeoServerDataManager appends action paths to it directly and
	 * PublishGeoNetwork appends 'wms'.
	 */
	public static final String GEOSERVER_URL = System.getProperty("geoserver.url", "http://203.0.113.10:8080/geoserver/");
	/**
	 * Passed to GeoServerDataManager as the initial cookie, but login replaces it before any
	 * request is sent.
	 */
	public static final String GEOSERVER_COOKIE = "OperaCookie";
	public static final String GEOSERVER_USER = System.getProperty("geoserver.user", "admin");
	public static final String GEOSERVER_PSW = System.getProperty("geoserver.password", "<GEOSERVER_PASSWORD>");
	/**
	 * Used as the namespace when the layer is created and as the prefix of the published name
	 * written into the WMS link.
	 */
	public static final String GEOSERVER_NAMESPACE = "op";
	public static final String GEOSERVER_STYLE = "raster";

	/**
	 * Passed with the year/month/day path of the file to setGmdDownloadURL.
	 */
	public static final String DOWNLOAD_URL = "http://203.0.113.10:8008/SAT_Service/";

	public static final String GN_APP_PATH = System.getProperty("geonetwork.appPath", "C:/Program Files/geonetwork/web/geonetwork");
	public static final String GN_LUCENE_DIR = System.getProperty("geonetwork.luceneDir", "C:/Program Files/geonetwork/web/geonetwork/WEB-INF/lucene");

	public static final String POSTGRES_URL = System.getProperty("geonetwork.db.url", "jdbc:postgresql://localhost:5432/geonetwork");
	public static final String USER = System.getProperty("geonetwork.db.user", "postgres");
	public static final String PASSWORD = System.getProperty("geonetwork.db.password", "<POSTGRES_PASSWORD>");



	public PublishSatCoverage(String sSatCoverageName, File oGeoTifFile) {

		//calcola il GeoRectangle della copertura
		GeoRectangle oSatCoverageGeoRect = GetSatCoverageGeoRect(oGeoTifFile);

		String sTmpFileName = sSatCoverageName.split("\\.")[0];
		String sSatFileName = sTmpFileName.replace("@", "_");
		String sGSPublishedName = GEOSERVER_NAMESPACE + ":" + sSatFileName;


		//pubblica la copertura su GeoServer
		try {
			PublishGeoserver(sSatFileName, oGeoTifFile, oSatCoverageGeoRect);
		} catch (Exception e) {
			e.printStackTrace();
		}


		//ricostruisce il path del file GeoTiff
		try {
			// Requires the file to sit under year/month/day folders; .../Y/M/D/x.tif gives
			// 'Y/M/D/x.tif' with the unmodified coverage name. A shallower path makes
			// getParentFile return null, and the resulting exception is printed.
			String sDay = oGeoTifFile.getParentFile().getName();
			String sMonth = oGeoTifFile.getParentFile().getParentFile().getName();
			String sYear = oGeoTifFile.getParentFile().getParentFile().getParentFile().getName();
			String sSatCoveragePath = sYear + "/" + sMonth + "/" + sDay + "/" + sSatCoverageName;

			//pubblica la copertura su Geonetwork
			PublishGeoNetwork(sSatCoveragePath, sTmpFileName, sGSPublishedName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * legge un file GeoTIFF ed estrae le caratteristiche geografiche del dato
	 */
	private GeoRectangle GetSatCoverageGeoRect (File oGeoTifFile) {
		GeoTiffReader reader = null;
		try {
			reader = new GeoTiffReader(oGeoTifFile,
				new Hints( Hints.FORCE_LONGITUDE_FIRST_AXIS_ORDER, Boolean.TRUE) );
		} catch (DataSourceException ex) {
			ex.printStackTrace();
		}

		GridCoverage2D coverage = null;
		try {
			coverage = (GridCoverage2D) reader.read(null);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		CoordinateReferenceSystem crs = coverage.getCoordinateReferenceSystem2D();
		Envelope env = coverage.getEnvelope ();

		// Index 0 is X and index 1 is Y of each corner; the hint forces longitude first, so X is
		// longitude. The values are narrowed to float because GeoRectangle and addLayer take
		// floats.
		double[] adLowerCornerCoord = env.getLowerCorner().getCoordinate();
		float fXmin = (float) adLowerCornerCoord[0];
		float fYmin = (float) adLowerCornerCoord[1];
		double[] adUpperCornerCoord = env.getUpperCorner().getCoordinate();
		float fXmax = (float) adUpperCornerCoord[0];
		float fYmax = (float) adUpperCornerCoord[1];

		String sEPSG = null;
		try {
			// If lookup fails or finds no code, sEPSG stays null.
			Integer iEPSGcode = CRS.lookupEpsgCode(crs, true);
			if (iEPSGcode != null)
				sEPSG = "EPSG:" +iEPSGcode;
		} catch (FactoryException e) {
			e.printStackTrace();
		}

		// Arguments are given in the order X min, X max, Y min, Y max.
		GeoRectangle oSatCoverageGeoRect = new GeoRectangle(sEPSG, fXmin, fXmax, fYmin, fYmax);

		return oSatCoverageGeoRect;
	}


	/**
	 * Pubblica il dato su GeoServer
	 */
	private void PublishGeoserver(String sSatCoverageName, File oTifFile, GeoRectangle oGeoRect) throws Exception {
		GeoServerDataManager oGeoSrvDataManager = new GeoServerDataManager(GEOSERVER_URL,
				GEOSERVER_COOKIE, GEOSERVER_USER, GEOSERVER_PSW);
		try {
			// GeoServer is told to read this absolute path, so the file must be reachable at that
			// path from the GeoServer host.
			oGeoSrvDataManager.addLayer(sSatCoverageName, GEOSERVER_NAMESPACE, oTifFile.getAbsolutePath(),
				GEOSERVER_STYLE, oGeoRect.m_sEPSGCode, oGeoRect.m_fX1, oGeoRect.m_fY1, oGeoRect.m_fX2, oGeoRect.m_fY2);
		} catch (MalformedURLException e) {
			O.log(e);
			// Both failure types are rewrapped as a plain Exception carrying the message; the
			// constructor prints it and moves on to the GeoNetwork stage.
			throw new Exception("Impossibile publicare il dato su geoserver: " + e.getMessage());
		} catch (IOException e) {
			O.log(e);
			throw new Exception("Impossibile publicare il dato su geoserver: " + e.getMessage());
		}
	}



	/**
	 * Pubblica il dato su GeoNetwork
	 */
	private void PublishGeoNetwork(String sSatCoveragePath, String sDataName, String sGSPublishedName) throws Exception {
		//Apre la connessione Postgres/Geonetwork
		PostgresInterface oPostgresIface = new PostgresInterface();
		// try-with-resources closes the connection even when a step throws, and the exception
		// still propagates to the constructor.
		try (Connection oPostgresConn = oPostgresIface.getPostgresConn(POSTGRES_URL, USER, PASSWORD)) {

			//Lettura template M19139
			XmlInterface oXmlIface = new XmlInterface();
			Document oXmlDoc = oXmlIface.parseXmlFile("resource/Template_Opera.xml", false);


			String sTitle = "Prodotto: " + sDataName;

			// This ID is read before insertion and reused for the insert, the extra-field query
			// and the index call, so all of them refer to one record.
			int iMdId = oPostgresIface.getGeonetworkMdId(oPostgresConn);
			String sSiteId = oPostgresIface.getGeonetworkSiteId(oPostgresConn);
			// A fresh random UUID is set in the document and stored with the row.
			String sUuid = UUID.randomUUID().toString();

			// Every record goes into category 1.
			int iCategId = 1;

			oXmlIface.setGmdUuid(oXmlDoc, sUuid);
			oXmlIface.setGmdTitle(oXmlDoc, sTitle);


			oXmlIface.setGmdDownloadURL(oXmlDoc, DOWNLOAD_URL, sSatCoveragePath, "file da downloadare");
			// Built from the GeoServer base plus 'wms' and the namespace-qualified name, so it
			// matches a layer only if the GeoServer stage succeeded.
			oXmlIface.setGmdWmsURL(oXmlDoc, GEOSERVER_URL + "wms", sGSPublishedName, "servizio WMS");


			//scrive l'M19139 dentro una stringa
			String sXmlNewDoc = oXmlIface.getStringFromDocument(oXmlDoc);

			//Inserisce l'M19139 sul database
			oPostgresIface.addGeonetworkDb(oPostgresConn, sXmlNewDoc, iMdId,
					sUuid, sTitle, iCategId, sSiteId);

			//Inserisce l'M19139 nella lista da indicizzare
			MdSearchManager oSearchManager = new MdSearchManager(GN_APP_PATH, GN_LUCENE_DIR);
			// Indexing runs after the insert and uses the schema type and template flag supplied
			// by PostgresInterface.
			String sTypeSchema = oPostgresIface.getType();
			String sIsTemplate = oPostgresIface.getIsTemplate();
			Element oMetadata = XmlInterface.getMetadataElement(sXmlNewDoc);
			List oMoreFields = oPostgresIface.getMetaDataFields(oPostgresConn, iMdId, sXmlNewDoc);
			String sId = String.valueOf(iMdId);

			// Index failures are printed and swallowed, so the inserted row remains even if it is
			// not indexed.
			try {
				oSearchManager.index(sTypeSchema, oMetadata, sId, oMoreFields, sIsTemplate, sTitle);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

  		// Reached only when no step above threw, other than indexing, and after the connection has
  		// been closed.
  		System.out.println("inserito " + sDataName);
	}

}

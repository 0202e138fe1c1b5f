package Experience.Lib.GeoNetwork;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Accesso al database PostgreSQL di GeoNetwork (schema in resource/geonetwork.sql): schede dei
 * metadati ISO 19139, loro categorie, id del sito.
 */
public class PostgresInterface {
	private static final String SCHEMA_ID = "iso19139";
	private static final String IS_TEMPLATE = "n";

	public Connection getPostgresConn(String sUrl, String sUser, String sPassword) throws SQLException {
		return DriverManager.getConnection(sUrl, sUser, sPassword);
	}

	/**
	 * Primo id libero per una nuova scheda.
	 */
	public int getGeonetworkMdId(Connection oConn) throws SQLException {
		// COALESCE makes the first id 1 when the table is empty.
		try (ResultSet oRs = oConn.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM Metadata")) {
			oRs.next();
			return oRs.getInt(1);
		}
	}

	public String getGeonetworkSiteId(Connection oConn) throws SQLException {
		try (ResultSet oRs = oConn.createStatement().executeQuery("SELECT value FROM Settings WHERE name = 'system/site/siteId'")) {
			// With no such setting, next() returns false and getString throws SQLException.
			oRs.next();
			return oRs.getString(1);
		}
	}

	/**
	 * Inserisce la scheda (creata dal sito sSiteId) e la sua categoria.
	 */
	public void addGeonetworkDb(Connection oConn, String sXml, int iId, String sUuid, String sTitle, int iCategId, String sSiteId) throws SQLException {
		// JVM local time with no zone; createDate and changeDate get the same value.
		String sNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		try (PreparedStatement oSt = oConn.prepareStatement("INSERT INTO Metadata (id, uuid, schemaId, isTemplate, createDate, changeDate, data, source, title) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			oSt.setInt(1, iId);
			oSt.setString(2, sUuid);
			oSt.setString(3, SCHEMA_ID);
			// Always "n": rows written here are records, never templates.
			oSt.setString(4, IS_TEMPLATE);
			oSt.setString(5, sNow);
			oSt.setString(6, sNow);
			oSt.setString(7, sXml);
			oSt.setString(8, sSiteId);
			oSt.setString(9, sTitle);
			// The two inserts are separate statements. Unless the caller has turned off
			// auto-commit, a failing category insert leaves the Metadata row written.
			oSt.executeUpdate();
		}
		try (PreparedStatement oSt = oConn.prepareStatement("INSERT INTO MetadataCateg (metadataId, categoryId) VALUES (?, ?)")) {
			oSt.setInt(1, iId);
			oSt.setInt(2, iCategId);
			oSt.executeUpdate();
		}
	}

	public String getType() {
		return SCHEMA_ID;
	}

	public String getIsTemplate() {
		return IS_TEMPLATE;
	}

	/**
	 * Campi aggiuntivi dell'indice per la scheda iId, letti dal database: elementi
	 * &lt;Field name="..." string="..."/&gt; (uuid, date, sito, una voce _cat per categoria).
	 * Il testo della scheda sXml e' indicizzato a parte da MdSearchManager.
	 */
	public List<Element> getMetaDataFields(Connection oConn, int iId, String sXml) throws SQLException {
		List<Element> oFields = new ArrayList<Element>();
		try (PreparedStatement oSt = oConn.prepareStatement("SELECT uuid, createDate, changeDate, source FROM Metadata WHERE id = ?")) {
			oSt.setInt(1, iId);
			ResultSet oRs = oSt.executeQuery();
			// If no row has id iId, getString throws SQLException.
			oRs.next();
			// Dates go into the fields as the strings stored in the table.
			oFields.add(makeField("_uuid", oRs.getString(1)));
			oFields.add(makeField("_createDate", oRs.getString(2)));
			oFields.add(makeField("_changeDate", oRs.getString(3)));
			oFields.add(makeField("_source", oRs.getString(4)));
		}
		// One _cat field per category; a record with no category gets none.
		try (PreparedStatement oSt = oConn.prepareStatement("SELECT c.name FROM MetadataCateg mc JOIN Categories c ON c.id = mc.categoryId WHERE mc.metadataId = ?")) {
			oSt.setInt(1, iId);
			ResultSet oRs = oSt.executeQuery();
			while (oRs.next())
				oFields.add(makeField("_cat", oRs.getString(1)));
		}
		return oFields;
	}

	private static Element makeField(String sName, String sValue) {
		return new Element("Field").setAttribute("name", sName).setAttribute("string", sValue);
	}
}

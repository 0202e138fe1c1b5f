/*
 * Drives the GeoServer web administration console with plain HTTP GET requests to publish a
 * GeoTIFF coverage or a shapefile as a layer, or to delete one, and also deletes local files. Each
 * public layer operation first calls login, which reads the session cookie into m_cookieString,
 * and geoserverAction sends that cookie on every later request, so login must run before any
 * action. The steps then follow a fixed order: security check, create the format or store,
 * configure it with a query string from coverageSubmitBuilder or shapeSubmitBuilder, save to the
 * server and to XML, and log out.
 */
package Experience.Lib.GeoNetwork;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Implementa l'interfacciamento con geoserver
 */
public class GeoServerDataManager {
    /**
     * removeLayer takes the shapefile delete path for any name that starts with this prefix and
     * the coverage path for every other name, so shapefile layers must carry it to be removed
     * correctly.
     */
    public static final String SHP_LAYER_ID_PREFIX = "SHP";

    /**
     * Each request URL is this base with the action path appended directly, so the base must end
     * with a slash; for example, a base ending in '/geoserver/' plus 'admin/login.do'.
     */
    private String m_GsUrl = null;
    /**
     * Sent as the Cookie header by geoserverAction; login overwrites it with name=value from the
     * login response, and every public method calls login first, so the constructor value is never
     * sent by them.
     */
    private String m_cookieString = null;
    /**
     * Credentials for the security-check request that each public layer operation sends right
     * after login.
     */
    private String m_GsUser = null;
    private String m_GsPsw = null;

    public GeoServerDataManager (String gsUrl, String cookieStr, String gsUser, String gsPsw){
    	m_GsUrl = gsUrl;
        m_cookieString = cookieStr;
        m_GsUser = gsUser;
        m_GsPsw = gsPsw;
    }

	/**
	 * Publishes a GeoTIFF as a coverage layer: a format named after the layer is created and bound
	 * to the file in the namespace, a coverage of the same name is created and edited with the
	 * style, EPSG code and bounds given as west, south, east, north, and the result is saved. A
	 * failed request throws IOException, and the steps after it are not sent.
	 */
	public void addLayer(String sGSLayerName, String sGSNameSpace, String sGsFile, String sStyleId,
			String sEpsg, float fLonW, float fLatS, float fLonE, float fLatN) throws MalformedURLException, IOException {
		// The file path is URL-encoded, so spaces and reserved characters reach GeoServer unchanged.
		String sGsFilePath = URLEncoder.encode(sGsFile, "UTF-8");

		// Sets m_cookieString, which every following request carries, so all the steps run in one
		// session.
		login();
		// The security check is sent with the session cookie from login; the credentials go in the
		// query string, URL-encoded.
		geoserverAction("j_acegi_security_check?username="+URLEncoder.encode(m_GsUser, "UTF-8")+"&password="+
				  URLEncoder.encode(m_GsPsw, "UTF-8")+"&submit=Submit");
		// The format created here is filled in by the next request, so these two calls must stay
		// in this order.
		geoserverAction("config/data/formatNewSubmit.do?selectedDescription=Tagged+Image+File+Format+with" +
				"+Geographic+information&dataFormatID=" + sGSLayerName + "&submit=Submit");
		geoserverAction("config/data/formatSubmit.do?enabled=on&namespaceId=" + sGSNameSpace + "&type=GeoTIFF"
				+ "&url=file:" + sGsFilePath + "&description=&submit=Submit");
		// Creates the coverage from the format of the same name; the editor submit that follows
		// supplies its settings.
		geoserverAction("config/data/coverageNewSubmit.do?selectedNewCoverage=" + sGSLayerName + "&submit=New");
		geoserverAction("config/data/coverageEditorSubmit.do?" +
				coverageSubmitBuilder(sGSLayerName, sStyleId, sEpsg, fLonW, fLatS, fLonE, fLatN));
		// The changes are submitted to the server and then to XML before logout ends the session
		// that login opened.
		geoserverAction("admin/saveToGeoServer.do");
		geoserverAction("admin/saveToXML.do");
		geoserverAction("admin/logout.do");
    }


	/**
	 * Publishes a shapefile with the same session pattern as addLayer: a Shapefile data store
	 * named after the layer is created, its first parameter is set to the URL-encoded file path,
	 * and the feature type is configured by shapeSubmitBuilder, which supplies fixed extents
	 * instead of bounds from the caller.
	 */
	public void addShapeLayer(String sGSLayerName, String sGSNameSpace, String sGsFile, String sStyleId)
		throws MalformedURLException, IOException {

		login();
		geoserverAction("j_acegi_security_check?username="+URLEncoder.encode(m_GsUser, "UTF-8")+"&password="+
				  URLEncoder.encode(m_GsPsw, "UTF-8")+"&submit=Submit");
		geoserverAction("config/data/storeNewSubmit.do?selectedDescription=Shapefile&dataStoreID=" +
				sGSLayerName + "&submit=New");
		// paramValues%5B0%5D is the percent-encoded form of paramValues[0], the store's first
		// parameter.
		geoserverAction("config/data/storeSubmit.do?enabled=on&namespaceId=" + sGSNameSpace + "&description="+
				"&paramValues%5B0%5D=file:"  + URLEncoder.encode(sGsFile, "UTF-8") + "&submit=Submit");
		geoserverAction("config/data/typeEditorSubmit.do?" +
				shapeSubmitBuilder(sGSLayerName, sStyleId));
		geoserverAction("admin/saveToGeoServer.do");
		geoserverAction("admin/saveToXML.do");
		geoserverAction("admin/logout.do");
	}


	/**
	 * Deletes a layer and then the store or format behind it; the layer entry is removed before
	 * its store or format.
	 */
	public void removeLayer(String sDelGSLayerName) throws MalformedURLException, IOException {
		login();
		geoserverAction("j_acegi_security_check?username="+URLEncoder.encode(m_GsUser, "UTF-8")+"&password="+
				  URLEncoder.encode(m_GsPsw, "UTF-8")+"&submit=Submit");

		if (sDelGSLayerName.startsWith(SHP_LAYER_ID_PREFIX)) {
			// The selected entry repeats the name on both sides of a colon; for example, SHProads
			// is sent as SHProads:SHProads.
			geoserverAction("config/data/typeSelectSubmit.do?selectedFeatureTypeName=" + sDelGSLayerName +
					":"+ sDelGSLayerName + "&buttonAction=Delete");
			geoserverAction("config/data/storeSelectSubmit.do?selectedDataStoreId=" + sDelGSLayerName +
					"&buttonAction=Delete");
		} else {
			geoserverAction("config/data/coverageSelectSubmit.do?selectedCoverageName=" + sDelGSLayerName +
					":"+ sDelGSLayerName + "&buttonAction=Delete");
			geoserverAction("config/data/formatSelectSubmit.do?selectedDataFormatId=" + sDelGSLayerName +
					"&buttonAction=Delete");
		}

		geoserverAction("admin/saveToGeoServer.do");
		geoserverAction("admin/saveToXML.do");
		geoserverAction("admin/logout.do");
	}


    /**
     * Opens the login page without a cookie, reads the body, and keeps the session cookie from the
     * Set-Cookie header; the body is returned, but the callers here ignore it.
     */
    private String login() throws MalformedURLException, IOException{
          String responseString = "";
          URL url = new URL(m_GsUrl + "admin/login.do");
          URLConnection conn = url.openConnection();
          InputStream inStream = conn.getInputStream();
		  BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

		  // Reads lines only while ready() reports buffered data, and readLine strips line breaks,
		  // so the text is joined without newlines.
		  while (in.ready()) {
			  responseString += in.readLine();
		  }
		  in.close();

		// Extract cookie from response headers.
         String cookie = conn.getHeaderField("Set-Cookie");
         // Worked example: 'JSESSIONID=abc123; Path=/geoserver' is cut at ';' to
         // 'JSESSIONID=abc123', split at the first '=' into 'JSESSIONID' and 'abc123', and joined
         // back. A header without ';' or '=' makes indexOf return -1, and substring throws.
         cookie=cookie.substring(0, cookie.indexOf(";"));
         String cookieName=cookie.substring(0, cookie.indexOf("="));
         String cookieValue=cookie.substring(cookie.indexOf("=")+1, cookie.length());
         m_cookieString = cookieName+"="+cookieValue;

		 return responseString;
    }


    /**
     * Sends one GET to the base URL plus the given path and query with the session cookie and
     * reads the reply; an error status raises IOException from getInputStream, which stops the
     * caller's sequence.
     */
    private String geoserverAction(String address) throws MalformedURLException, IOException{
          String responseString = "";
		  URL url = new URL(m_GsUrl + address);
          URLConnection conn = url.openConnection();
	      // Request properties must be set before connect, because a URLConnection rejects them
	      // once it is connected.
	      conn.setRequestProperty("Cookie", m_cookieString );
		  conn.connect();
		  InputStream inStream = conn.getInputStream();
		  BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

		 while (in.ready()) {
		     responseString += in.readLine();
		 }
		 in.close();

		 return responseString;
    }


    /**
     * Builds the coverage editor query string from fixed fields plus the layer name, style, SRS
     * and bounds. Values are concatenated without encoding, so the name, style and EPSG code must
     * not contain characters such as '&' or spaces.
     */
    public String coverageSubmitBuilder(String newlayername, String sStyleId, String sEpsg,
    		float fLonW, float fLatS, float fLonE, float fLatN) throws MalformedURLException, IOException{

        String name = "name="+newlayername;
        String newc = "&newCoverage=false";
        String wmsp = "&wmsPath=%2F";

        String styl = "&styleId=" + sStyleId;
        String srsn = "&srsName=" + sEpsg;
        // The WKT field is a fixed pre-encoded definition that does not depend on sEpsg, and
        // neither do the EPSG:4326 request and response lists below.
        String wkts = "&WKTString=GEOGCS%5B%22WGS+84%22%2C+%0D%0A++DATUM%5B%22World+Geodetic+System+1984"+
        		  "%22%2C+%0D%0A++++SPHEROID%5B%22WGS+84%22%2C+6378137.0%2C+298.257223563%2C+"+
        		  "AUTHORITY%5B%22EPSG%22%2C%227030%22%5D%5D%2C+%0D%0A++++AUTHORITY%5B%22EPSG%22%2C%226326"+
        		  "%22%5D%5D%2C+%0D%0A++PRIMEM%5B%22Greenwich%22%2C+0.0%2C+AUTHORITY%5B%22EPSG%22%2C%228901"+
        		  "%22%5D%5D%2C+%0D%0A++UNIT%5B%22degree%22%2C+0.017453292519943295%5D%2C+%0D%0A++"+
        		  "AXIS%5B%22Geodetic+longitude%22%2C+EAST%5D%2C+%0D%0A++AXIS%5B%22Geodetic+latitude%22%2C"+
        		  "+NORTH%5D%2C+%0D%0A++AUTHORITY%5B%22EPSG%22%2C%224326%22%5D%5D";

        String labe = "&label=" + newlayername + "_Name";
        String desc = "&description=Generated+from+"+newlayername;
        String meta = "&metadataLink=http%3A%2F%2Fwww.remotesensing.org%3A16080%2Fwebsites%2Fgeotiff"+
        	"%2Fgeotiff.html";

        // Floats are written with Float.toString: 12.5f gives '12.5', while values below 0.001
        // come out in E notation, such as '1.0E-4'.
        String minx = "&minX="+fLonW;
        String miny = "&minY="+fLatS;
        String maxx = "&maxX="+fLonE;
        String maxy = "&maxY="+fLatN;
        String keyw = "&keywords=WCS+"+newlayername;

        String rcrs = "&requestCRSs=EPSG%3A4326";
        String resp = "&responseCRSs=EPSG%3A4326";
        String ntvf = "&nativeFormat=GeoTIFF";

        String sppf = "&supportedFormats=IMAGEMOSAIC%2CARCGRID%2CGEOTIFF%2CGIF%2CPNG%2CJPEG"+
        	"%2CTIFF%2CGTOPO30";

        String dfim = "&defaultInterpolationMethod=nearest+neighbor";
        String intp = "&interpolationMethods=nearest+neighbor%2Cbilinear%2Cbicubic";
        String acti = "&action=Submit";

        String urls = name+newc+wmsp+styl+srsn+wkts+
          labe+desc+meta+minx+miny+maxx+maxy+
          keyw+rcrs+resp+ ntvf+sppf+dfim+intp+acti;

        return urls;
  }


  /**
   * Builds the feature type editor query string; only the name and style vary. The SRS is forced
   * to 4326, and the native, data and display extents are the same fixed constants with
   * autoGenerateExtent=false, so the shapefile's own extent is not used.
   */
  public String shapeSubmitBuilder(String newlayername, String sStyleId) throws MalformedURLException, IOException{
	  String parm1 = "alias=" + newlayername;
      String parm2 = "&styleId=" + sStyleId + "&SRS=4326";
      String parm3 = "&srsHandling=Force+declared+SRS+%28native+will+be+ignored%29";

      String parm4 = "&title=" + newlayername;
      String parm5 = "&nativeMinX=6.627730621882057&nativeMinY=35.49349531343672";
      String parm6 = "&nativeMaxX=18.52114965510564&nativeMaxY=47.0926401921956";
      String parm7 = "&dataMinX=6.627730621882057&dataMinY=35.49349531343672";
      String parm8 = "&dataMaxX=18.52114965510564&dataMaxY=47.0926401921956";
      String parm9 = "&minX=6.627730621882057&minY=35.49349531343672";
      String parm10 = "&maxX=18.52114965510564&maxY=47.0926401921956";

      String parm11 = "&keywords=" + newlayername;
      String parm12 = "&abstract=Generated+from+"+newlayername;

      String parm13 = "&wmsPath=%2F"+
          "&metadataLink%5B0%5D.metadataType=FGDC&" +
          "metadataLink%5B0%5D.type=text%2Fplain"+
          "&metadataLink%5B0%5D.content=&"+
          "metadataLink%5B1%5D.metadataType=FGDC&"+
          "metadataLink%5B1%5D.type=text%2Fplain"+
          "&metadataLink%5B1%5D.content=";
      String parm14 ="&cacheMaxAge=";
      String parm15 ="&regionateAttribute=null"+
          "&regionateStrategy=best_guess&regionateFeatureLimit=15";
      String parm16 ="&nameTemplate=null"+
          "&maxFeatures=0";
      String parm17 ="&schemaBase=--"+
          "&action=Submit&autoGenerateExtent=false";

      String urls = parm1+parm2+parm3+parm4+parm5+parm6+parm7+parm8+parm9+parm10+parm11+parm12+parm13+parm14+parm15+parm16+parm17;
	  return urls;
  }


  /**
   * Deletes a local file and throws IllegalArgumentException when it is missing, not writable, or
   * when delete returns false; it makes no HTTP calls and needs no login.
   */
  public void DeleteFile (String sFileName) {
	File oFile = new File(sFileName);
	if (!oFile.exists())
		throw new IllegalArgumentException("Il file non esiste " + sFileName);

	if (!oFile.canWrite())
		throw new IllegalArgumentException("Il file non pu\ufffd essere eliminato " + sFileName);

	boolean success = oFile.delete();
	if (!success)
		throw new IllegalArgumentException("Cancellazione del file fallita");
  }
}

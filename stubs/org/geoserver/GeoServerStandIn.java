package org.geoserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for GeoServer's web administration (the 1.x Struts pages that GeoServerDataManager
 * drives), a plain HTTP server on 127.0.0.1: admin/login.do opens a session (cookie JSESSIONID),
 * j_acegi_security_check logs it in, and the config/data steps of a logged-in session add and
 * delete GeoTIFF formats and their coverages ("format:name"), Shapefile data stores and their
 * feature types ("store:name"), each kept with the form fields sent. Every request is logged on
 * standard output. The request line is read as it comes (like the servlet containers of those
 * days), so unescaped characters in the query string are accepted.
 * Start: java -cp target/classes org.geoserver.GeoServerStandIn PORT  (then http://127.0.0.1:PORT/geoserver/)
 */
public class GeoServerStandIn implements Runnable
{
	private static final String CONTEXT = "/geoserver/";
	private static final String COOKIE_NAME = "JSESSIONID";

	public final Map<String, Map<String, String>> m_oFormats = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Map<String, String>> m_oCoverages = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Map<String, String>> m_oStores = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, Map<String, String>> m_oFeatureTypes = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Le richieste ricevute, "path?query". */
	public final List<String> m_asRequests = Collections.synchronizedList(new ArrayList<>());

	/** Sessione -> stato del form (utente, formato o store in modifica). */
	private final Map<String, Map<String, String>> m_oSessions = new HashMap<>();
	private final ServerSocket m_oServer;

	public GeoServerStandIn(int iPort) throws IOException
	{
		m_oServer = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] asArgs) throws IOException
	{
		GeoServerStandIn oServer = new GeoServerStandIn(Integer.parseInt(asArgs[0]));
		System.out.println("GeoServer stand-in su http://127.0.0.1:" + asArgs[0] + CONTEXT);
		oServer.run();
	}

	/** Avvia il server in un thread daemon (per i test). */
	public GeoServerStandIn Start()
	{
		Thread oThread = new Thread(this, "GeoServerStandIn");
		oThread.setDaemon(true);
		oThread.start();
		return this;
	}

	public void Close() throws IOException
	{
		m_oServer.close();
	}

	public void run()
	{
		while (!m_oServer.isClosed())
		{
			// Connections are served one at a time on this single thread and closed after each
			// answer, whereas a servlet container serves requests concurrently and can keep
			// connections alive.
			try (Socket oSocket = m_oServer.accept())
			{
				Serve(oSocket);
			}
			catch (IOException | RuntimeException e)
			{
				if (!m_oServer.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void Serve(Socket oSocket) throws IOException
	{
		BufferedReader oIn = new BufferedReader(new InputStreamReader(oSocket.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] asRequestLine = oIn.readLine().split(" ");
		String sCookie = null;
		for (String sLine = oIn.readLine(); sLine != null && !sLine.isEmpty(); sLine = oIn.readLine())
			if (sLine.toLowerCase().startsWith("cookie:"))
				for (String sPair : sLine.substring(7).trim().split(";\\s*"))
					if (sPair.startsWith(COOKIE_NAME + "="))
						sCookie = sPair.substring(COOKIE_NAME.length() + 1);

		String sTarget = asRequestLine[1];
		System.out.println("GeoServer stand-in: " + asRequestLine[0] + " " + sTarget + " (sessione " + sCookie + ")");
		m_asRequests.add(sTarget.startsWith(CONTEXT) ? sTarget.substring(CONTEXT.length()) : sTarget);

		int iQuery = sTarget.indexOf('?');
		String sPath = iQuery < 0 ? sTarget : sTarget.substring(0, iQuery);
		Map<String, String> oParams = ParseQuery(iQuery < 0 ? "" : sTarget.substring(iQuery + 1));

		String sSetCookie = null;
		int iCode;
		synchronized (this)
		{
			Map<String, String> oSession = sCookie == null ? null : m_oSessions.get(sCookie);
			if (sPath.equals(CONTEXT + "admin/login.do"))
			{
				sCookie = UUID.randomUUID().toString().replace("-", "");
				m_oSessions.put(sCookie, new HashMap<>());
				sSetCookie = COOKIE_NAME + "=" + sCookie + "; Path=/geoserver";
				iCode = 200;
			}
			else if (oSession == null)
				iCode = 403;
			else if (sPath.equals(CONTEXT + "j_acegi_security_check"))
			{
				// Any username logs the session in and the password is never checked, unlike the
				// Acegi security check behind GeoServer, which rejects wrong credentials.
				oSession.put("user", oParams.get("username"));
				iCode = 200;
			}
			else if (!oSession.containsKey("user"))
				iCode = 403;
			else
				iCode = Action(sPath.substring(CONTEXT.length()), oParams, oSession, sCookie);
		}

		byte[] abBody = ("<html><body>" + (iCode == 200 ? "OK" : "Errore " + iCode) + "</body></html>\n").getBytes(StandardCharsets.ISO_8859_1);
		OutputStream oOut = oSocket.getOutputStream();
		String sHead = "HTTP/1.1 " + iCode + (iCode == 200 ? " OK" : iCode == 403 ? " Forbidden" : " Not Found") + "\r\n"
				+ (sSetCookie != null ? "Set-Cookie: " + sSetCookie + "\r\n" : "")
				+ "Content-Type: text/html\r\nContent-Length: " + abBody.length + "\r\nConnection: close\r\n\r\n";
		oOut.write(sHead.getBytes(StandardCharsets.ISO_8859_1));
		oOut.write(abBody);
		oOut.flush();
	}

	/**
	 * Esegue un passo di configurazione di una sessione autenticata; risponde il codice HTTP.
	 */
	private int Action(String sAction, Map<String, String> oParams, Map<String, String> oSession, String sSession)
	{
		switch (sAction)
		{
		case "config/data/formatNewSubmit.do":
			oSession.put("format", oParams.get("dataFormatID"));
			m_oFormats.put(oParams.get("dataFormatID"), new HashMap<>(oParams));
			return 200;
		case "config/data/formatSubmit.do":
			return Update(m_oFormats, oSession.get("format"), oParams);
		case "config/data/coverageNewSubmit.do":
			if (!m_oFormats.containsKey(oParams.get("selectedNewCoverage")))
				return 404;
			oSession.put("format", oParams.get("selectedNewCoverage"));
			return 200;
		case "config/data/coverageEditorSubmit.do":
			m_oCoverages.put(oSession.get("format") + ":" + oParams.get("name"), oParams);
			return 200;
		case "config/data/storeNewSubmit.do":
			oSession.put("store", oParams.get("dataStoreID"));
			m_oStores.put(oParams.get("dataStoreID"), new HashMap<>(oParams));
			return 200;
		case "config/data/storeSubmit.do":
			return Update(m_oStores, oSession.get("store"), oParams);
		case "config/data/typeEditorSubmit.do":
			if (!m_oStores.containsKey(oSession.get("store")))
				return 404;
			m_oFeatureTypes.put(oSession.get("store") + ":" + oParams.get("alias"), oParams);
			return 200;
		case "config/data/coverageSelectSubmit.do":
			return m_oCoverages.remove(oParams.get("selectedCoverageName")) != null ? 200 : 404;
		case "config/data/formatSelectSubmit.do":
			return m_oFormats.remove(oParams.get("selectedDataFormatId")) != null ? 200 : 404;
		case "config/data/typeSelectSubmit.do":
			return m_oFeatureTypes.remove(oParams.get("selectedFeatureTypeName")) != null ? 200 : 404;
		case "config/data/storeSelectSubmit.do":
			return m_oStores.remove(oParams.get("selectedDataStoreId")) != null ? 200 : 404;
		// Both save steps only answer 200 here, with nothing applied or written to disk, whereas
		// GeoServer applies the configuration to the running server or writes it to its XML files.
		case "admin/saveToGeoServer.do":
		case "admin/saveToXML.do":
			return 200;
		case "admin/logout.do":
			m_oSessions.remove(sSession);
			return 200;
		default:
			return 404;
		}
	}

	private static int Update(Map<String, Map<String, String>> oItems, String sId, Map<String, String> oParams)
	{
		if (sId == null || !oItems.containsKey(sId))
			return 404;
		oItems.get(sId).putAll(oParams);
		return 200;
	}

	private static Map<String, String> ParseQuery(String sQuery)
	{
		Map<String, String> oParams = new LinkedHashMap<>();
		for (String sPair : sQuery.split("&"))
		{
			int iEq = sPair.indexOf('=');
			if (iEq > 0)
				oParams.put(URLDecoder.decode(sPair.substring(0, iEq), StandardCharsets.UTF_8),
						URLDecoder.decode(sPair.substring(iEq + 1), StandardCharsets.UTF_8));
		}
		return oParams;
	}
}

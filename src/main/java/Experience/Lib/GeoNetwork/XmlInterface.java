/*
 * Reads, writes and edits gmd-prefixed metadata held as a W3C DOM document. parseXmlFile loads a
 * file into a DOM with external entities turned off, and writeXmlFile and getStringFromDocument
 * serialize a DOM back to a file or a string. The getGmd and setGmd pairs read or overwrite text
 * at fixed positions in the tree by walking child nodes by index. They take the element children
 * to sit at odd indexes (1, 3, 5, 7) between whitespace text nodes, as in an indented layout.
 * getMetadataElement turns a string into a detached JDOM element instead.
 */
package Experience.Lib.GeoNetwork;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jeeves.utils.Xml;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlInterface {

	/**
	 * Returns null on any parse, parser-configuration or I/O failure and reports no cause, so
	 * callers must check for null.
	 */
	public Document parseXmlFile(String filename, boolean validating) {
		try {
			// Create a builder factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Create the builder and parse the file
			return factory.newDocumentBuilder().parse(new File(filename));
		} catch (SAXException e) {
			// A parsing error occurred; the xml input is not valid
		} catch (ParserConfigurationException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Failures are thrown to the caller, so a file that is missing or partly written is not taken
	 * for saved.
	 */
	public void writeXmlFile(Document doc, String filename) throws TransformerException {
		// Prepare the DOM document for writing
		Source source = new DOMSource(doc);

		// Prepare the output file
		File file = new File(filename);
		Result result = new StreamResult(file);

		// Write the DOM document to the file
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(source, result);
	}

	/**
	 * Performs the same identity copy as writeXmlFile, but into a StringWriter. On failure it
	 * prints the stack trace and returns null.
	 */
	public String getStringFromDocument(Document doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void setGmdUuid(Document xmlDoc, String sUuid) {
		// item(0) is the first gmd:fileIdentifier at any depth, in document order. Its child at
		// index 1 is the first element after the leading whitespace, and that element's first
		// child is the text node that is overwritten in place. Tag names are matched literally, so
		// the prefix must be gmd. If any step is absent, the call on its null result throws
		// NullPointerException.
		xmlDoc.getElementsByTagName("gmd:fileIdentifier").item(0).getChildNodes().item(1).getFirstChild()
				.setNodeValue(sUuid);
	}

	/**
	 * Reads the same text node that setGmdUuid writes.
	 */
	public String getGmdUuid(Document xmlDoc) {
		return xmlDoc.getElementsByTagName("gmd:fileIdentifier").item(0).getChildNodes().item(1).getFirstChild()
				.getNodeValue();
	}

	public void setGmdTitle(Document xmlDoc, String sTitle) {
		// Edits the first gmd:title anywhere in the document, following the same index path as
		// setGmdUuid.
		xmlDoc.getElementsByTagName("gmd:title").item(0).getChildNodes().item(1).getFirstChild().setNodeValue(sTitle);
	}

	public String getGmdTitle(Document xmlDoc) {
		return xmlDoc.getElementsByTagName("gmd:title").item(0).getChildNodes().item(1).getFirstChild().getNodeValue();
	}

	public void setGmdDownloadURL(Document xmlDoc, String sURL, String sFileName, String sDescr) {
		// item(1) is the second gmd:onLine element. Its child at index 1 is the resource element,
		// whose children at indexes 1, 3, 5 and 7 hold the linkage, protocol, name and
		// description.
		Node oOnlineResource = xmlDoc.getElementsByTagName("gmd:onLine").item(1).getChildNodes().item(1);

		// compose complete download url
		String sDownloadUrl = sURL + sFileName;

		Node oLinkage = oOnlineResource.getChildNodes().item(1);
		Node oDownloadURL = oLinkage.getChildNodes().item(1);
		oDownloadURL.getFirstChild().setNodeValue(sDownloadUrl);

		Node oProtocol = oOnlineResource.getChildNodes().item(3);
		Node oProtocolStr = oProtocol.getChildNodes().item(1);
		oProtocolStr.getFirstChild().setNodeValue("WWW:DOWNLOAD-1.0-http--download");

		Node oName = oOnlineResource.getChildNodes().item(5);
		Node oNameStr = oName.getChildNodes().item(1);
		// The name field receives the bare file name, not the composed URL.
		oNameStr.getFirstChild().setNodeValue(sFileName);

		Node oDescript = oOnlineResource.getChildNodes().item(7);
		Node oDescriptStr = oDescript.getChildNodes().item(1);
		oDescriptStr.getFirstChild().setNodeValue(sDescr);
	}

	public String getGmdDownloadURL(Document xmlDoc) {
		// Reads the same four fields that setGmdDownloadURL writes and joins them with two spaces.
		Node oOnlineResource = xmlDoc.getElementsByTagName("gmd:onLine").item(1).getChildNodes().item(1);

		Node oLinkage = oOnlineResource.getChildNodes().item(1);
		Node oDownloadURL = oLinkage.getChildNodes().item(1);
		String sDownloadURL = oDownloadURL.getFirstChild().getNodeValue();

		Node oProtocol = oOnlineResource.getChildNodes().item(3);
		Node oProtocolStr = oProtocol.getChildNodes().item(1);
		String sProtocol = oProtocolStr.getFirstChild().getNodeValue();

		Node oName = oOnlineResource.getChildNodes().item(5);
		Node oNameStr = oName.getChildNodes().item(1);
		String sName = oNameStr.getFirstChild().getNodeValue();

		Node oDescript = oOnlineResource.getChildNodes().item(7);
		Node oDescriptStr = oDescript.getChildNodes().item(1);
		String sDescript = oDescriptStr.getFirstChild().getNodeValue();

		return sDownloadURL + "  " + sProtocol + "  " + sName + "  " + sDescript;
	}
	
	public void setGmdWmsURL(Document xmlDoc, String sURL, String sFileName, String sDescr) {
		// item(2) is the third gmd:onLine element. Unlike the download entry, sURL is stored here
		// as given, and sFileName goes only into the name field.
		Node oOnlineResource = xmlDoc.getElementsByTagName("gmd:onLine").item(2).getChildNodes().item(1);

		Node oLinkage = oOnlineResource.getChildNodes().item(1);
		Node oDownloadURL = oLinkage.getChildNodes().item(1);
		oDownloadURL.getFirstChild().setNodeValue(sURL);

		Node oProtocol = oOnlineResource.getChildNodes().item(3);
		Node oProtocolStr = oProtocol.getChildNodes().item(1);
		oProtocolStr.getFirstChild().setNodeValue("OGC:WMS-1.1.1-http-get-map");

		Node oName = oOnlineResource.getChildNodes().item(5);
		Node oNameStr = oName.getChildNodes().item(1);
		oNameStr.getFirstChild().setNodeValue(sFileName);

		Node oDescript = oOnlineResource.getChildNodes().item(7);
		Node oDescriptStr = oDescript.getChildNodes().item(1);
		oDescriptStr.getFirstChild().setNodeValue(sDescr);	
	}
	
	
	public String getGmdWmsURL(Document xmlDoc) {
		// Reads the third gmd:onLine entry in the same field order as getGmdDownloadURL.
		Node oOnlineResource = xmlDoc.getElementsByTagName("gmd:onLine").item(2).getChildNodes().item(1);

		Node oLinkage = oOnlineResource.getChildNodes().item(1);
		Node oDownloadURL = oLinkage.getChildNodes().item(1);
		String sDownloadURL = oDownloadURL.getFirstChild().getNodeValue();

		Node oProtocol = oOnlineResource.getChildNodes().item(3);
		Node oProtocolStr = oProtocol.getChildNodes().item(1);
		String sProtocol = oProtocolStr.getFirstChild().getNodeValue();

		Node oName = oOnlineResource.getChildNodes().item(5);
		Node oNameStr = oName.getChildNodes().item(1);
		String sName = oNameStr.getFirstChild().getNodeValue();

		Node oDescript = oOnlineResource.getChildNodes().item(7);
		Node oDescriptStr = oDescript.getChildNodes().item(1);
		String sDescript = oDescriptStr.getFirstChild().getNodeValue();

		return sDownloadURL + "  " + sProtocol + "  " + sName + "  " + sDescript;		
	}
	
	
	public static Element getMetadataElement(String sXmlNewDoc) throws IOException, JDOMException {

		Element oXmlElement = null;
		try {
			// Both failure kinds are printed and rethrown, so oXmlElement is never null past this
			// try.
			oXmlElement = Xml.loadString(sXmlNewDoc, false);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JDOMException e) {
			e.printStackTrace();
			throw e;
		}

		// If loading failed the exception is printed and thrown to the caller.
		Element oMetadata = (Element) oXmlElement.detach();

		return oMetadata;
	}
}

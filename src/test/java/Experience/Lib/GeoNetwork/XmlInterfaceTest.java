/*
 * Checks XmlInterface on resource/Template_Opera.xml, which is resolved against the working
 * directory. The uuid, title, download and WMS fields set on the parsed document must survive a
 * write and a re-parse. Writing into a folder that does not exist must fail with
 * TransformerException.
 */
package Experience.Lib.GeoNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XmlInterfaceTest
{
	@Rule
	public TemporaryFolder m_oTmp = new TemporaryFolder();

	@Test
	public void TemplateFieldsAreSetWrittenAndReadBack() throws Exception
	{
		XmlInterface oXml = new XmlInterface();
		Document oDoc = oXml.parseXmlFile("resource/Template_Opera.xml", false);
		oXml.setGmdUuid(oDoc, "1234-abcd");
		oXml.setGmdTitle(oDoc, "Prodotto: x");
		oXml.setGmdDownloadURL(oDoc, "http://host/dl/", "2002/07/15/x.tif", "file");
		oXml.setGmdWmsURL(oDoc, "http://host/wms", "op:x", "servizio");

		File oOut = new File(m_oTmp.getRoot(), "md.xml");
		oXml.writeXmlFile(oDoc, oOut.getPath());
		Document oRead = oXml.parseXmlFile(oOut.getPath(), false);

		assertEquals("1234-abcd", oXml.getGmdUuid(oRead));
		assertEquals("Prodotto: x", oXml.getGmdTitle(oRead));
		// The getter joins URL, protocol, name and description with two spaces; the download URL
		// is the base and the relative path concatenated.
		assertEquals("http://host/dl/2002/07/15/x.tif  WWW:DOWNLOAD-1.0-http--download  2002/07/15/x.tif  file",
				oXml.getGmdDownloadURL(oRead));
		assertEquals("http://host/wms  OGC:WMS-1.1.1-http-get-map  op:x  servizio", oXml.getGmdWmsURL(oRead));
		// il primo collegamento del modello resta com'e'
		assertEquals("http://www.example.org/opera", oRead.getElementsByTagName("gmd:URL").item(0).getTextContent());
	}

	@Test
	public void WritingIntoAMissingFolderThrows() throws Exception
	{
		XmlInterface oXml = new XmlInterface();
		Document oDoc = oXml.parseXmlFile("resource/Template_Opera.xml", false);
		// The manca subfolder is never created, so the output file cannot be opened.
		File oOut = new File(m_oTmp.getRoot(), "manca/md.xml");
		assertThrows(TransformerException.class, () -> oXml.writeXmlFile(oDoc, oOut.getPath()));
	}
}

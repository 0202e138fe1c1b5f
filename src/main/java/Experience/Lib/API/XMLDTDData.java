/*
 * Abstract base for objects read from XML. ReadXML parses a Reader into a DOM with the default
 * JAXP builder and passes the root element to the subclass's ReadDocument, which can call
 * GetElement to reach required children. Any parse failure becomes an ExpException that carries
 * only the cause's message.
 */
package Experience.Lib.API;

import Experience.Lib.Exceptions.ExpException;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Dato letto da un documento XML: la radice del documento e' passata a ReadDocument.
 */
public abstract class XMLDTDData
{
	public void ReadXML(Reader oReader) throws ExpException
	{
		Document oDoc;
		try
		{
			oDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(oReader));
		}
		catch (Exception e)
		{
			throw new ExpException("Errore nella lettura del documento XML: " + e.getMessage());
		}
		ReadDocument(oDoc.getDocumentElement());
	}

	/**
	 * @return il primo elemento figlio con il nome indicato.
	 */
	protected Element GetElement(Element oParent, String sName) throws ExpException
	{
		// Only direct children are scanned and non-element nodes are skipped; a missing child is
		// an error, never null.
		for (Node oNode = oParent.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
			if (oNode instanceof Element && oNode.getNodeName().equals(sName))
				return (Element)oNode;
		throw new ExpException("Elemento " + sName + " non trovato in " + oParent.getNodeName());
	}

	protected abstract void ReadDocument(Element oRoot) throws ExpException;

	protected abstract void BuildDocument(Document oDoc, Element oRoot) throws ExpException;

	protected abstract String GetDTD();
}

package jeeves.utils;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Stand-in for Jeeves' Xml utilities (GeoNetwork), over JDOM: only loadString.
 */
public class Xml
{
	/**
	 * Parses the text and returns the root element of its document.
	 */
	public static Element loadString(String sData, boolean bValidate) throws IOException, JDOMException
	{
		return new SAXBuilder(bValidate).build(new StringReader(sData)).getRootElement();
	}
}

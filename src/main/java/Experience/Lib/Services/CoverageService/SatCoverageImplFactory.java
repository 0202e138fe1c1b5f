/*
 * Reads an XML configuration that lists satellite data types and creates the matching coverage
 * implementation for each one by reflection. ReadDocument first builds one
 * CoverageServiceCapabilities from the root's own property elements. It then records, for each
 * data element, the implementation class name and that class's properties under the data name.
 * NewImpl later looks a name up, calls the class's (String, CoverageServiceCapabilities, Map)
 * constructor and gives every instance the same capabilities object.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Lib.API.XMLDTDData;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SatCoverageImplFactory extends XMLDTDData 
{
    /**
     * Used until a valid maxDim property overrides it.
     */
    private static final int DEFAULT_MAX_DIM = 10485760;
    private static final String DEFAULT_SPOOL_DIR = "";
    private static final String MAX_DIM_PROP_NAME = "maxDim";
    private static final String SPOOL_DIR_PROP_NAME = "spoolDir";

    private static final String VALUE_ATTR_NAME = "value";
    private static final String PROPERTY_TAG_NAME = "property";
    private static final String COMPONENT_ATTR_NAME = "component";
    private static final String IMPL_TAG_NAME = "impl";
    private static final String NAME_ATTR_NAME = "name";
    private static final String DATA_TAG_NAME = "data";

	/**
	 * Per data name, holds the class to instantiate and the properties passed to its constructor.
	 */
	public static class Data
	{
	    public String m_sImplClassName;
	    public Map<String, String> m_oProperties = new HashMap<String, String>();
	    
	    public Data(String sImplClassName)
	    {
	        m_sImplClassName = sImplClassName;
	    }
	}
    
    private Map<String, Data> m_oDataMap = new HashMap<String, Data>();
    
    private CoverageServiceCapabilities m_oCapabilities = null;
    
    /**
     * Until ReadDocument runs, the capabilities stay null and the data map stays empty.
     */
    public SatCoverageImplFactory(Reader oReader) throws ExpException
    {
        ReadXML(oReader);
    }

	protected void BuildDocument(Document oDoc, Element oRoot) throws ExpException
	{
		throw new ExpException("Metodo non implementato");
	}

	protected String GetDTD()
	{
		return "";
	}

	protected void ReadDocument(Element oRoot) throws ExpException
	{
	    // getElementsByTagName returns property elements at any depth, including those inside impl
	    // elements.
	    NodeList oList = oRoot.getElementsByTagName(PROPERTY_TAG_NAME);
	    
	    m_oCapabilities = new CoverageServiceCapabilities(DEFAULT_MAX_DIM, DEFAULT_SPOOL_DIR);
	    
	    for (int nIndex = 0; nIndex < oList.getLength(); nIndex++)
        {
            Element oPropertyElem = (Element)oList.item(nIndex);
            // Only direct children of the root set capabilities, which skips the
            // per-implementation properties.
            if (oPropertyElem.getParentNode() != oRoot)
            	continue;
            String sName = oPropertyElem.getAttribute(NAME_ATTR_NAME);
            // An unparsable maxDim is logged, and the default or the earlier value stays in place.
            if (sName.equals(MAX_DIM_PROP_NAME))
            {
            	try
            	{
            		m_oCapabilities.m_iMaxDataDim = Integer.parseInt(oPropertyElem.getAttribute(VALUE_ATTR_NAME));
            	}
            	catch (NumberFormatException e)
            	{
            		O.log(e);
            	}
            }
            // A repeated property overwrites the earlier value, because elements are visited in
            // document order.
            if (sName.equals(SPOOL_DIR_PROP_NAME))
            {
            	m_oCapabilities.m_sSpoolDir = oPropertyElem.getAttribute(VALUE_ATTR_NAME);
            }
        }

	    // Data elements are taken at any depth, and a repeated name replaces the earlier entry in
	    // the map.
	    oList = oRoot.getElementsByTagName(DATA_TAG_NAME);
	    for (int nIndex = 0; nIndex < oList.getLength(); nIndex++)
	    {
	    	Element oTypeElem = (Element)oList.item(nIndex);
	        
	        String sType = oTypeElem.getAttribute(NAME_ATTR_NAME);
	        
	        Element oImplElem = GetElement(oTypeElem, IMPL_TAG_NAME);
	        Data oData = new Data(oImplElem.getAttribute(COMPONENT_ATTR_NAME));
	        NodeList oPropertiesList = oImplElem.getElementsByTagName(PROPERTY_TAG_NAME);
            for (int nIndexProperty = 0; nIndexProperty < oPropertiesList.getLength(); nIndexProperty++)
            {
                Element oPropertyElem = (Element)oPropertiesList.item(nIndexProperty);
                // Properties at any depth inside impl are kept, and a repeated property name keeps
                // its last value.
                oData.m_oProperties.put(oPropertyElem.getAttribute(NAME_ATTR_NAME), oPropertyElem.getAttribute(VALUE_ATTR_NAME));
            }
	        
	        m_oDataMap.put(sType, oData);
	    }
	}
	
	/**
	 * Returns null for an unknown name. Every failure inside the try, including the type check, is
	 * logged and rethrown as a generic ExpException that names the data.
	 */
	public SatCoverageImpl NewImpl(String sDataName) throws ExpException
	{
		Data oData = m_oDataMap.get(sDataName);
		if (oData != null)
		{
	        try 
            {
	            Class oClass = Class.forName(oData.m_sImplClassName);
	            Constructor oConstructor = oClass.getConstructor(String.class, CoverageServiceCapabilities.class, Map.class);
                // Every instance receives the same capabilities object, and the data name becomes
                // the sType argument.
                Object oInstance = oConstructor.newInstance(sDataName, m_oCapabilities, oData.m_oProperties);
                if (!(oInstance instanceof SatCoverageImpl))
                    throw new ExpException("Tipo del componente non riconosciuto: " + oInstance.getClass().getName());
    			return (SatCoverageImpl)oInstance;
            }
            catch (Exception e)
            {
                O.log(e);
            	throw new ExpException("Impossibile istanziare il servizio per il dato " + sDataName);
            }
		}
		else
			return null;
	}

    /**
     * The returned set is a live view of the map's keys, not a copy.
     */
    public Set<String> GetDataNames()
    {
        return m_oDataMap.keySet();
    }
    
    public CoverageServiceCapabilities GetCapabilities()
    {
        return m_oCapabilities;
    }
}

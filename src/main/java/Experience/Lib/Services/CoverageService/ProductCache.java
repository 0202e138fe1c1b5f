/*
 * Caches, per product type and reference date, the geocoding, band names and flattened metadata of
 * products read through BEAM. OpenProduct always reads the file, using either the reader set by
 * SetProductReader or ProductIO's own lookup. It fills the cache only when the key is absent. The
 * getters answer from the cache and fall back to OpenProduct on a miss. Each insertion also evicts
 * entries not touched within LAST_ACCESS_TIME_LIMIT.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Data.ExpDate;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.esa.beam.framework.dataio.ProductIO;
import org.esa.beam.framework.dataio.ProductReader;
import org.esa.beam.framework.dataio.ProductReaderPlugIn;
import org.esa.beam.framework.datamodel.GeoCoding;
import org.esa.beam.framework.datamodel.MetadataAttribute;
import org.esa.beam.framework.datamodel.MetadataElement;
import org.esa.beam.framework.datamodel.Product;

public class ProductCache
{
  /**
   * Maximum age, 3600*24 = 86400 in the units of ExpDate.GetTime, between an entry's last access
   * and an insertion before AddProduct drops it.
   */
  private static final int LAST_ACCESS_TIME_LIMIT = 3600 * 24 * 1; // 1 giorno (tieni dati per 1 giorno)

  private static class Key implements Comparable
  {
    public String m_sType;
    public int m_iDtRef;

    public Key(String sType, int iDtRef)
    {
      m_sType = sType;
      m_iDtRef = iDtRef;
    }

    /**
     * Orders keys by reference date ascending, then by type in reverse. For example, ("B",5) sorts
     * before ("A",5) because "A".compareTo("B") is negative. Any non-Key argument compares as
     * greater.
     */
    public int compareTo(Object o)
    {
      if (o instanceof Key)
      {
        Key oKey = (Key) o;
        if (oKey.m_iDtRef < m_iDtRef)
          return 1;
        else if (oKey.m_iDtRef > m_iDtRef)
          return -1;
        else if (oKey.m_iDtRef == m_iDtRef)
          return oKey.m_sType.compareTo(m_sType);
      }

      return -1;
    }
  }

  private static class Value
  {
    public GeoCoding m_oGeocoding;
    public String[] m_asBands;
    public Metadata[] m_aoMetadata;
    public int m_iAccessTime;

    public Value(GeoCoding oGeoCoding, String[] asBands, Metadata[] aoMetadata)
    {
      m_oGeocoding = oGeoCoding;
      m_asBands = asBands;
      m_aoMetadata = aoMetadata;

      // Stamps the access time at creation, so the entry just put by AddProduct survives its own
      // eviction sweep.
      Touch();
    }

    public void Touch()
    {
      m_iAccessTime = ExpDate.Now().GetTime();
    }
  }

  /**
   * Calls are synchronized, and AddProduct holds the map lock while iterating entrySet.
   */
  private Map<Key, Value> m_oProductMap = Collections.synchronizedMap(new TreeMap<Key, Value>());

  /**
   * When null, OpenProduct lets ProductIO pick a reader for the file; SetProductReader replaces it
   * for all later reads.
   */
  private ProductReader m_oProductReader = null;

  public Product OpenProduct(String sType, int iDtRef, File oFile) throws CoverageServiceException
  {
    Key oNewKey = new Key(sType, iDtRef);

    try
    {
      Product oRet = null;
      // The file is read on every call, cache hit or not; the cache holds only descriptive data,
      // never the Product.
      if (m_oProductReader != null)
        oRet = m_oProductReader.readProductNodes(oFile, null);
      else oRet = ProductIO.readProduct(oFile, null);
      // A null product means no reader accepted the file; it becomes an IOException so the catch
      // below wraps it.
      if (oRet == null)
        throw new IOException("Nessun reader per il file " + oFile.getAbsolutePath());

      Value oValue = m_oProductMap.get(oNewKey);
      if (oValue == null)
      {
        Metadata[] aoMetadata = new Metadata[0];
        MetadataElement oRoot = oRet.getMetadataRoot();
        if (oRoot != null)
        {
          Vector<Metadata> voMetadata = new Vector<Metadata>();
          GetAttributes(oRoot, "/", voMetadata);
          aoMetadata = voMetadata.toArray(new Metadata[voMetadata.size()]);
        }
        AddProduct(oRet.getGeoCoding(), oRet.getBandNames(), aoMetadata, oNewKey);
      }
      else oValue.Touch();

      return oRet;
    }
    catch (IOException e)
    {
      O.log(e);
      throw new CoverageServiceException("Errore: " + e.getMessage());
    }
  }

  public GeoCoding GetGeoCoding(String sType, int iDtRef, File oFile) throws CoverageServiceException
  {
    Key oNewKey = new Key(sType, iDtRef);

    Value oValue = m_oProductMap.get(oNewKey);

    if (oValue == null)
    {
      Product oProduct = OpenProduct(sType, iDtRef, oFile);
      return oProduct.getGeoCoding();
    }

    return oValue.m_oGeocoding;
  }

  public String[] GetBandNames(String sType, int iDtRef, File oFile) throws CoverageServiceException
  {
    Key oNewKey = new Key(sType, iDtRef);

    Value oValue = m_oProductMap.get(oNewKey);

    if (oValue == null)
    {
      Product oProduct = OpenProduct(sType, iDtRef, oFile);
      return oProduct.getBandNames();
    }

    return oValue.m_asBands;
  }

  public Metadata[] GetMetadata(String sType, int iDtRef, File oFile) throws CoverageServiceException
  {
    Key oNewKey = new Key(sType, iDtRef);

    Value oValue = m_oProductMap.get(oNewKey);
    if (oValue == null)
    {
      OpenProduct(sType, iDtRef, oFile);
      // Reads back the entry OpenProduct has just cached; the throw below covers the case where it
      // is still absent.
      oValue = m_oProductMap.get(oNewKey);
      if (oValue == null)
        throw new CoverageServiceException("Impossibile trovare i metadati per " + sType + " del " +
            new ExpDate(iDtRef));
    }

    return oValue.m_aoMetadata;
  }

  private void AddProduct(GeoCoding oGeoCoding, String[] asBands, Metadata[] aoMetadata, Key oKey)
  {
    Value oValue = new Value(oGeoCoding, asBands, aoMetadata);
    m_oProductMap.put(oKey, oValue);

    // Eviction runs only here, so stale entries leave the map only when some product is added.
    int iNow = ExpDate.Now().GetTime();
    Set<Map.Entry<Key, Value>> oSet = m_oProductMap.entrySet();
    Vector<Key> voKeysToDelete = new Vector<Key>();
    // Iterating a synchronizedMap view requires holding its lock. Keys are collected and removed
    // afterwards, since removing through the map during iteration would make the TreeMap iterator
    // fail.
    synchronized (m_oProductMap)
    {
      for (Map.Entry<Key, Value> oEntry : oSet)
      {
        if (iNow - oEntry.getValue().m_iAccessTime > LAST_ACCESS_TIME_LIMIT)
          voKeysToDelete.add(oEntry.getKey());
      }
    }
    for (Key oKeyToDelete : voKeysToDelete)
      m_oProductMap.remove(oKeyToDelete);
  }

  private static void GetAttributes(MetadataElement oEl, String sPre, Vector<Metadata> aoAttributes)
  {
    // Builds dotted paths: from OpenProduct's prefix "/", a root named R holding attribute a
    // yields "/.R.a", and its child C's attribute b yields "/.R.C.b".
    String sNewPre = sPre.length() == 0 ? oEl.getName() : sPre + "." + oEl.getName();

    for (MetadataAttribute oAttr : oEl.getAttributes())
      aoAttributes.add(new Metadata(sNewPre + "." + oAttr.getName(), oAttr.getData().toString()));
    for (MetadataElement oSubEl : oEl.getElements())
      GetAttributes(oSubEl, sNewPre, aoAttributes);
  }

  public void SetProductReader(String sClassName) throws CoverageServiceException
  {
    try
    {
      // The class needs an accessible no-argument constructor and must implement
      // ProductReaderPlugIn; any failure, including a wrong type, surfaces as
      // CoverageServiceException.
      Class oClass = Class.forName(sClassName);
      Object oInstance = oClass.newInstance();
      if (oInstance instanceof ProductReaderPlugIn)
      {
        ProductReaderPlugIn oPlugin = (ProductReaderPlugIn) oInstance;
        m_oProductReader = oPlugin.createReaderInstance();
      }
      else throw new ExpException("tipo non riconosciuto: " + oInstance.getClass().getName());
    }
    catch (Throwable e)
    {
      O.log("ECCEZIONE!!!!");
      O.log(e);
      throw new CoverageServiceException("Impossibile istanziare il plugin: " + e.getMessage());
    }
  }
}

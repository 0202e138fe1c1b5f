/*
 * Serves satellite coverage requests by choosing, for each coverage type name, a per-type
 * SatCoverageImpl and forwarding the call to it. A factory built from a configuration Reader
 * creates these implementations on first use, and a map caches them so each type is built once per
 * configuration. LoadConf replaces both the factory and the cache, so types built earlier are not
 * reused after a reload. Acquire also maps an acquisition product code to a type before
 * forwarding. Factory errors reach callers as CoverageServiceException with the cause logged.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Corba.Services.CoverageService.SatCoverageServiceOperations;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SatCoverageServiceImpl implements SatCoverageServiceOperations {
    /**
     * Source of per-type implementations, the capabilities and the list of configured type names.
     * It is set in the constructor through LoadConf, so it is non-null once construction succeeds.
     */
    private SatCoverageImplFactory m_oImplFactory;
    /**
     * Cache keyed by type name and filled lazily by GetImpl. It is replaced, not cleared, on
     * reload.
     */
    private Map<String, SatCoverageImpl> m_oImplMap = new HashMap<>();

    public SatCoverageServiceImpl(Reader oReader) throws ExpException {
        this.LoadConf(oReader);
    }

    /**
     * Replaces the factory with one built from the new configuration and empties the cache, so
     * every type is built again from the new configuration.
     */
    public void LoadConf(Reader oReader) throws ExpException {
        m_oImplFactory = new SatCoverageImplFactory(oReader);
        m_oImplMap = new HashMap<>();
    }

    /**
     * Returns the cached implementation or asks the factory for a new one and caches it. When the
     * factory throws, nothing is cached, so the next call for the same type tries again. The
     * ExpException is logged and its message is rewrapped in the service exception type declared
     * by the remote interface.
     */
    private SatCoverageImpl GetImpl(String sType) throws CoverageServiceException {
        SatCoverageImpl oImpl = m_oImplMap.get(sType);
        if (oImpl == null) {
            try {
                oImpl = m_oImplFactory.NewImpl(sType);
            } catch (ExpException oExp) {
                O.log(oExp);
                throw new CoverageServiceException("Errore: " + oExp.getMessage());
            }
            m_oImplMap.put(sType, oImpl);
        }
        return oImpl;
    }

    public Datum GetDatum(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        // Each forwarding method passes the type name on as well, so one implementation object can
        // serve its type's queries without storing the name.
        return this.GetImpl(sType).GetDatum(sType, iDtRef);
    }

    public Point GetGeoPos(String sType, int iDtRef, Point oPixelPos) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetGeoPos(sType, iDtRef, oPixelPos);
    }

    public Point GetPixelPos(String sType, int iDtRef, Point oGeoPos) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetPixelPos(sType, iDtRef, oGeoPos);
    }

    public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetRaster(sType, sSubType, iDtRef);
    }

    public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, int iX, int iY, int iWidth, int iHeight) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetRasterTile(sType, sSubType, iDtRef, iX, iY, iWidth, iHeight);
    }

    public boolean IsCrossingMeridianAt180(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).IsCrossingMeridianAt180(sType, iDtRef);
    }

    /**
     * Capabilities come straight from the factory, so this call builds no per-type implementation.
     */
    public CoverageServiceCapabilities GetCapabilities() throws CoverageServiceException {
        return m_oImplFactory.GetCapabilities();
    }

    public Metadata[] GetMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetMetadata(sType, iDtRef);
    }

    public int[] GetReferenceDates(String sType, int iDt1, int iDt2) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetReferenceDates(sType, iDt1, iDt2);
    }

    public String[] GetSubTypes(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetSubTypes(sType, iDtRef);
    }

    /**
     * Calling this builds and caches an implementation for every configured type, and one build
     * failure aborts the whole call. Results are concatenated in the set's iteration order, null
     * or empty answers are skipped and duplicates are kept. For example, answers ["a","b"], null
     * and ["c"] give ["a","b","c"].
     */
    public String[] GetTypes(int iDt1, int iDt2) throws CoverageServiceException {
        Vector<String> voRet = new Vector<>();
        Set<String> oTypes = m_oImplFactory.GetDataNames();
        for (String sType : oTypes) {
            String[] asDataNames = this.GetImpl(sType).GetTypes(iDt1, iDt2);
            if (asDataNames == null || asDataNames.length <= 0) continue;
            for (String sElem : asDataNames) {
                voRet.add(sElem);
            }
        }
        return voRet.toArray(new String[voRet.size()]);
    }

    public Point GetDim(String sType, String sSubtype, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetDim(sType, sSubtype, iDtRef);
    }

    /**
     * A null product code throws NullPointerException at the first equals call.
     */
    public int Acquire(String sProdCod, String sSatFile) throws CoverageServiceException {
        // Map the product code to the coverage type handling it
        String sType = "";
        if (sProdCod.equals("01-i.E11")) {
            sType = "aaa";
        } else if (sProdCod.equals("02-i.E11")) {
            sType = "aaa";
        } else if (sProdCod.equals("03-i.E11")) {
            sType = "landsat_B80";
        } else if (sProdCod.equals("04-i.E11")) {
            sType = "aaa";
        } else if (sProdCod.equals("05-i.E11")) {
            sType = "aaa";
        } else if (sProdCod.equals("06-i.E11")) {
            sType = "aaa";
        } else if (sProdCod.equals("07-i.E12")) {
            sType = "aaa";
        }
        // A code matching no branch keeps the initial value, which GetImpl looks up and caches
        // like any other type name. The original product code, not the type, goes to the
        // implementation.
        SatCoverageImpl oSatCoverageImpl = this.GetImpl(sType);
        return oSatCoverageImpl.Acquire(sProdCod, sSatFile);
    }

    /**
     * The latitude and longitude grids are fetched by separate calls, each forwarded to the same
     * cached implementation for the type.
     */
    public float[] GetLatGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetLatGrid(sType, iDtRef);
    }

    public float[] GetLonGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.GetImpl(sType).GetLonGrid(sType, iDtRef);
    }
}

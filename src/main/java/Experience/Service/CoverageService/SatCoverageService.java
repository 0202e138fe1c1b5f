/*
 * Publishes the satellite coverage service as a CORBA servant that forwards each call to a
 * SatCoverageServiceImpl built from a settings file. Construction never throws: if the file cannot
 * be opened or the configuration fails to load, the error is logged and the implementation stays
 * null. Every operation first calls ChkServiceImpl, so a bad configuration shows up as a
 * CoverageServiceException on each remote call rather than at startup. Arguments and results pass
 * through unchanged.
 */
package Experience.Service.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Corba.Services.CoverageService.SatCoverageServicePOA;
import Experience.Lib.Services.CoverageService.SatCoverageServiceImpl;
import Experience.Lib.Services.Service;
import Experience.Lib.Util.O;

import java.io.FileReader;

public class SatCoverageService extends SatCoverageServicePOA implements Service {
    /**
     * Stays null when construction failed, and nothing assigns it later.
     */
    private SatCoverageServiceImpl m_oServiceImpl = null;

    public SatCoverageService(String sFileName) {
        try {
            m_oServiceImpl = new SatCoverageServiceImpl(new FileReader(sFileName));
        } catch (Exception oExp) {
            O.log(oExp);
        }
    }

    @Override
    public int GetFitness() {
        // This stays 100 even when the implementation is null, so fitness says nothing about
        // whether the service can answer.
        return 100;
    }

    /**
     * Must run before any use of the implementation. Without it, a failed construction would
     * surface as a NullPointerException instead of the declared service exception.
     */
    private void ChkServiceImpl() throws CoverageServiceException {
        if (m_oServiceImpl == null)
            throw new CoverageServiceException("Servizio non implementato");
    }

    public Datum GetDatum(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetDatum(sType, iDtRef);
    }

    public Point GetGeoPos(String sType, int iDtRef, Point oPos) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetGeoPos(sType, iDtRef, oPos);
    }

    public Point GetPixelPos(String sType, int iDtRef, Point oPos) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetPixelPos(sType, iDtRef, oPos);
    }

    public boolean IsCrossingMeridianAt180(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.IsCrossingMeridianAt180(sType, iDtRef);
    }

    public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetRaster(sType, sSubType, iDtRef);
    }

    public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, int iX, int iY, int iWidth, int iHeight) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetRasterTile(sType, sSubType, iDtRef, iX, iY, iWidth, iHeight);
    }

    public CoverageServiceCapabilities GetCapabilities() throws CoverageServiceException {
        this.ChkServiceImpl();
        // Capabilities also require a working implementation, because they come from its
        // configuration.
        return m_oServiceImpl.GetCapabilities();
    }

    public Metadata[] GetMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetMetadata(sType, iDtRef);
    }

    public int[] GetReferenceDates(String sType, int iDt1, int iDt2) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetReferenceDates(sType, iDt1, iDt2);
    }

    public String[] GetSubTypes(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetSubTypes(sType, iDtRef);
    }

    public String[] GetTypes(int iDt1, int iDt2) throws CoverageServiceException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetTypes(iDt1, iDt2);
    }

    public Point GetDim(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetDim(sType, sSubType, iDtRef);
    }

    public int Acquire(String sProdCod, String sSatFile) throws CoverageServiceException {
        // The product code goes through unchanged. Choosing the coverage type from it happens in
        // the implementation.
        this.ChkServiceImpl();
        return m_oServiceImpl.Acquire(sProdCod, sSatFile);
    }

    public float[] GetLatGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetLatGrid(sType, iDtRef);
    }

    public float[] GetLonGrid(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        this.ChkServiceImpl();
        return m_oServiceImpl.GetLonGrid(sType, iDtRef);
    }
}

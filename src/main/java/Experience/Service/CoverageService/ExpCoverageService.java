/*
 * Exposes a coverage service with levels and timelines as a CORBA servant by forwarding every
 * operation unchanged to one ExpCoverageImpl given at construction. It holds no state of its own
 * apart from that reference. Arguments, results and exceptions pass through without checks or
 * conversion, so any validation, storage or event handling happens in the implementation. The
 * Service side adds only a fixed fitness value.
 */
package Experience.Service.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.ExpCoverageServicePOA;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Services.CoverageService.ExpCoverageImpl;
import Experience.Lib.Services.Service;

public class ExpCoverageService extends ExpCoverageServicePOA implements Service {
    /**
     * Set once by the constructor and never reassigned, so every forwarding method can use it
     * without a null check.
     */
    private ExpCoverageImpl m_oImpl = null;

    /**
     * Rejecting a null implementation here makes a misconfigured servant fail at startup, not at
     * its first remote call.
     */
    public ExpCoverageService(ExpCoverageImpl oImpl) throws ExpException {
        if (oImpl == null)
            throw new ExpException("Implementazione nulla");
        this.m_oImpl = oImpl;
    }

    @Override
    public String[] GetLevels(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetLevels(sType, sSubType, iDtRef);
    }

    @Override
    public Metadata[] GetMetadataForRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetMetadataForRaster(sType, sSubType, iDtRef, sLevel, iTimelineDt);
    }

    @Override
    public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt) throws CoverageServiceException, DataNotFoundException {
        // Raster access is keyed by type, subtype, reference date, level and timeline date, in
        // that order. The same five values are passed to the metadata, dimension and delete calls.
        return this.m_oImpl.GetRaster(sType, sSubType, iDtRef, sLevel, iTimelineDt);
    }

    @Override
    public HeterogeneousData GetRasterGeoTile(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, GeoRectangle oGeoRect) throws CoverageServiceException, DataNotFoundException {
        // Unlike GetRasterTile, which takes a pixel window, this selects the area by a geographic
        // rectangle. Turning that into pixels is left to the implementation.
        return this.m_oImpl.GetRasterGeoTile(sType, sSubType, iDtRef, sLevel, iTimelineDt, oGeoRect);
    }

    @Override
    public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, int iX, int iY, int iWidth, int iHeight) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetRasterTile(sType, sSubType, iDtRef, sLevel, iTimelineDt, iX, iY, iWidth, iHeight);
    }

    @Override
    public int[] GetTimeline(String sType, String sSubType, int iDtRef, String sLevel) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetTimeline(sType, sSubType, iDtRef, sLevel);
    }

    @Override
    public void SaveRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, HeterogeneousData oData, Metadata[] aoMetadata) throws CoverageServiceException {
        // SaveRaster and SaveRasterWithEvent take identical arguments and differ only in which
        // implementation method they call.
        this.m_oImpl.SaveRaster(sType, sSubType, iDtRef, sLevel, iTimelineDt, oData, aoMetadata);
    }

    @Override
    public void SetMetadataForRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, Metadata[] aoMetadata) throws CoverageServiceException {
        this.m_oImpl.SetMetadataForRaster(sType, sSubType, iDtRef, sLevel, iTimelineDt, aoMetadata);
    }

    @Override
    public void SetMetadataForType(String sType, int iDtRef, Metadata[] aoMetadata) throws CoverageServiceException {
        this.m_oImpl.SetMetadataForType(sType, iDtRef, aoMetadata);
    }

    @Override
    public CoverageServiceCapabilities GetCapabilities() throws CoverageServiceException {
        return this.m_oImpl.GetCapabilities();
    }

    /**
     * Type-level metadata is keyed only by type and reference date. SetMetadataForType writes the
     * same pair.
     */
    public Metadata[] GetMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetMetadata(sType, iDtRef);
    }

    @Override
    public int[] GetReferenceDates(String sType, int iDt1, int iDt2) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetReferenceDates(sType, iDt1, iDt2);
    }

    @Override
    public String[] GetSubTypes(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetSubTypes(sType, iDtRef);
    }

    @Override
    public String[] GetTypes(int iDt1, int iDt2) throws CoverageServiceException {
        return this.m_oImpl.GetTypes(iDt1, iDt2);
    }

    @Override
    public int GetFitness() {
        // The value is fixed and does not depend on the implementation's state.
        return 100;
    }

    @Override
    public Point GetDim(String sType, String sSubtype, int iDt, String sLev, int iTimelineDt)
            throws CoverageServiceException, DataNotFoundException {
        return this.m_oImpl.GetDim(sType, sSubtype, iDt, sLev, iTimelineDt);
    }

    @Override
    public void DeleteRaster(String type, String subType, int dtRef, String level, int timelineDt)
            throws CoverageServiceException, DataNotFoundException {
        this.m_oImpl.DeleteRaster(type, subType, dtRef, level, timelineDt);
    }

    @Override
    public void SaveRasterWithEvent(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt,
                                    HeterogeneousData oData, Metadata[] aoMetadata) throws CoverageServiceException {
        this.m_oImpl.SaveRasterWithEvent(sType, sSubType, iDtRef, sLevel, iTimelineDt, oData, aoMetadata);

    }
}

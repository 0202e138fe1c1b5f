/*
 * Serves coverage requests by mapping each type and reference date to an HDF5 file through the
 * inherited GetFile, opening it with OpenFile and handing the query (levels, subtypes, timelines,
 * metadata, whole rasters, pixel or geographic tiles, dimensions) to HDF5File. Read methods log
 * any ExpException from the file and rethrow it as a DataNotFoundException whose message names the
 * type, subtype, level and dates involved. Write methods wrap any failure in a
 * CoverageServiceException pointing to the server log, and only SaveRaster opens the file with
 * creation enabled. SaveRasterWithEvent chains a save and a quality event, while deletion is
 * refused.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.ExpCoverageServiceOperations;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Data.ExpDate;
import Experience.Lib.API.CQuality;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.HDF5.HDF5File;
import Experience.Lib.Util.O;

import java.awt.Rectangle;
import java.io.File;

public class ExpCoverageImpl extends CoverageImpl implements ExpCoverageServiceOperations
{
	/**
	 * Only forwards the base directory and capabilities; no state of its own is kept here.
	 */
	public ExpCoverageImpl(File oBaseDir, CoverageServiceCapabilities oCapabilities) throws CoverageServiceException
	{
		super(oBaseDir, oCapabilities);
	}
	
	/**
	 * Returns the file's reference dates that fall in the inclusive range iDt1..iDt2, in the
	 * file's order. It counts first so the result array is sized exactly, then fills it in a
	 * second pass; e.g. file dates {10, 20, 30} with range 15..30 give a count of 2 and the array
	 * {20, 30}. If iDt1 is greater than iDt2 nothing matches and an empty array is returned.
	 */
	protected int[] GetReferenceDatesFromFile(File oFile, int iDt1, int iDt2) throws ExpException
	{
		HDF5File oHDF5File = new HDF5File(oFile);
		
		int[] aiFileDates = oHDF5File.GetReferenceDates();
		
		//quante date mi restano?
		int iCount = 0;
		for (int iDt : aiFileDates)
			if (iDt >= iDt1 && iDt <= iDt2)
				iCount++;
		
		//ne costruisco un vettore
		
		int[] aiRet = new int[iCount];
		
		// The counter is reset to serve as the write index; both passes use the same test, so the
		// index never exceeds the array length.
		iCount = 0;
		for (int iDt : aiFileDates)
			if (iDt >= iDt1 && iDt <= iDt2)
				aiRet[iCount++] = iDt;
		
		return aiRet;
	}
	
	/**
	 * Every type is accepted, whatever the argument.
	 */
	protected boolean IsEnabledForType(String type)
	{
		return true;
	}
	
	/**
	 * Common opening step for every public method here; bCreate is passed to GetFile and is true
	 * only from SaveRaster. A failure to open the file is logged and reported as
	 * DataNotFoundException with the type and reference date, so callers get the same exception as
	 * for a missing datum.
	 */
	private HDF5File OpenFile(String sType, int iDtRef, boolean bCreate) throws DataNotFoundException, CoverageServiceException
	{
		//serve il file in cui leggere i dati
		File oFile = GetFile(sType, iDtRef, bCreate);
		
		//apro il file
		HDF5File oHDF5File = null;
		try
		{
			oHDF5File = new HDF5File(oFile);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Errore nella lettura del dato per " + sType
					+ " alla data " + (new ExpDate(iDtRef)));
		}
		
		return oHDF5File;
	}
	
	public String[] GetLevels(String sType, String sSubType, int iDtRef)
	throws CoverageServiceException, DataNotFoundException
	{
		// The file is opened without creation, so a missing file surfaces as an exception from
		// GetFile or from opening rather than being created by a read.
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		String[] asRet = null;
		
		try
		{
			//e richiedo al file la lista dei livelli
			asRet = oHDF5File.GetLevels(iDtRef, sSubType);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun livello trovato per " + sType + "/" + sSubType
					+ " alla data " + (new ExpDate(iDtRef)));
		}
		
		return asRet;
	}
	
	/**
	* Ritorna i metadati del raster
	*/
	public Metadata[] GetMetadataForRaster(
		String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt)
	throws CoverageServiceException, DataNotFoundException
	{
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		Metadata[] aoRet = null;
		
		try
		{
			//richiedo al file i metadati
			aoRet = oHDF5File.GetMetadata(iDtRef, sSubType, sLevel, iTimelineDt);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef))
					+ " (" + (new ExpDate(iTimelineDt)) + ")");
		}
		
		return aoRet;
	}
	
	/**
	* Ritorna i metadati globali per il tipo
	*/
	public Metadata[] GetMetadata(String sType, int iDtRef)
	throws CoverageServiceException, DataNotFoundException
	{
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		Metadata[] aoRet = null;
		
		try
		{
			//richiedo al file i metadati
			aoRet = oHDF5File.GetMetadata();
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType +
					" alla data " + (new ExpDate(iDtRef)));
		}
		
		return aoRet;
	}
	
	public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt)
	throws CoverageServiceException, DataNotFoundException
	{
		//apro il file
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		HeterogeneousData oData = null;
		
		// The cast selects the Rectangle overload of GetData; a null window asks for the whole
		// dataset, as opposed to the pixel window of GetRasterTile or the GeoRectangle of
		// GetRasterGeoTile.
		try
		{
			//richiedo al file l'intero insieme di dati
			oData = oHDF5File.GetData(iDtRef, sSubType, sLevel, iTimelineDt, (Rectangle)null);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef))
					+ " (" + (new ExpDate(iTimelineDt)) + ")");
		}
		
		return oData;
	}
	
	public HeterogeneousData GetRasterGeoTile(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, GeoRectangle oGeoRect)
	throws CoverageServiceException, DataNotFoundException
	{
		//apro il file
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		HeterogeneousData oData = null;
		
		try
		{
			//richiedo al file il ritaglio geografico del dato
			oData = oHDF5File.GetData(iDtRef, sSubType, sLevel, iTimelineDt, oGeoRect);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef))
					+ " (" + (new ExpDate(iTimelineDt)) + ")");
		}
		
		return oData;
	}
	
	public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, int iXBegin, int iYBegin, int iWidth, int iHeight)
	throws CoverageServiceException, DataNotFoundException
	{
		//apro il file
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		HeterogeneousData oData = null;
		
		// The pixel window is passed as given, e.g. (10, 20, 100, 50) asks for 100 columns and 50
		// rows starting at column 10, row 20; no bounds check happens in this method.
		try
		{
			//richiedo al file il ritaglio x, y del dato
			oData = oHDF5File.GetData(iDtRef, sSubType, sLevel, iTimelineDt, new Rectangle(iXBegin, iYBegin, iWidth, iHeight));
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef))
					+ " (" + (new ExpDate(iTimelineDt)) + ")");
		}
		
		return oData;
	}
	
	public String[] GetSubTypes(String sType, int iDtRef)
	throws CoverageServiceException, DataNotFoundException
	{
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		String[] asRet = null;
		
		try
		{
			// The subtypes of a type are the data types the file lists for this reference date.
			asRet = oHDF5File.GetTypes(iDtRef);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun tipo di dato trovato per " + sType
					+ " alla data " + (new ExpDate(iDtRef)));
		}
		
		return asRet;
	}
	
	public void DeleteRaster(String type, String subType, int dtRef, String level, int timelineDt)
	throws CoverageServiceException, DataNotFoundException
	{
		// Always fails: removing a raster is not offered by this service.
		throw new CoverageServiceException("Metodo non implementato");
	}
	
	public int[] GetTimeline(String sType, String sSubType, int iDtRef, String sLevel)
	throws CoverageServiceException, DataNotFoundException
	{
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		int[] aiRet = null;
		
		try
		{
			aiRet = oHDF5File.GetTimeline(iDtRef, sSubType, sLevel);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessuna timeline trovata per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef)));
		}
		
		return aiRet;
	}
	
	/**
	* Effettua il salvataggio del dato
	*/
	public void SaveRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, HeterogeneousData oData, Metadata[] aoMetadata)
	throws CoverageServiceException
	{
		// Data and its specific metadata go to the same file, opened with creation enabled; if
		// AddMetadata fails, AddData has already run. Every exception, including
		// DataNotFoundException from opening, is logged and reduced to a generic
		// CoverageServiceException.
		try
		{
			//apro il file
			HDF5File oHDF5File = OpenFile(sType, iDtRef, true);
			
			//salvo il dato
			oHDF5File.AddData(iDtRef, sSubType, sLevel, iTimelineDt, oData);
			
			//e i metadati specifici
			oHDF5File.AddMetadata(iDtRef, sSubType, sLevel, iTimelineDt, aoMetadata);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
						"Impossibile salvare il dato. Guardare il log del server per i dettagli");
		}
	}
	
	public void SetMetadataForRaster(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, Metadata[] aoMetadata)
	throws CoverageServiceException
	{
		// Unlike SaveRaster the file is opened without creation, so metadata can only be attached
		// to a file that already exists.
		try
		{
			//apro il file
			HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
			
			//e i metadati specifici
			oHDF5File.AddMetadata(iDtRef, sSubType, sLevel, iTimelineDt, aoMetadata);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
						"Impossibile impostare il metadato. Guardare il log del server per i dettagli");
		}
	}
	
	public void SetMetadataForType(String sType, int iDtRef, Metadata[] aoMetadata)
	throws CoverageServiceException
	{
		try
		{
			//apro il file
			HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
			
			//e i metadati generici del tipo
			oHDF5File.AddMetadata(aoMetadata);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
						"Impossibile impostare il metadato. Guardare il log del server per i dettagli");
		}
	}
	
	public Point GetDim(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt)
	throws CoverageServiceException, DataNotFoundException
	{
		//apro il file
		HDF5File oHDF5File = OpenFile(sType, iDtRef, false);
		
		Point oRet = null;
		
		try
		{
			//richiedo al file la dimensione del dato
			java.awt.Point oPoint = oHDF5File.GetDim(iDtRef, sSubType, sLevel, iTimelineDt);
			// The java.awt Point from the file is copied field by field into the CORBA Point type
			// that the service interface returns.
			oRet = new Point(oPoint.x, oPoint.y);
		}
		catch (ExpException e)
		{
			O.log(e);
			throw new DataNotFoundException(
					"Nessun dato trovato per " + sType + "/" + sSubType + "/" + sLevel
					+ " alla data " + (new ExpDate(iDtRef))
					+ " (" + (new ExpDate(iTimelineDt)) + ")");
		}
		
		return oRet;
	}
	
	public void SaveRasterWithEvent(String sType, String sSubType, int iDtRef, String sLevel, int iTimelineDt, HeterogeneousData oData, Metadata[] aoMetadata)
	throws CoverageServiceException
	{
		// The quality event is raised only after SaveRaster returns, since any save failure throws
		// first; it carries the type, subtype and reference date.
		SaveRaster(sType, sSubType, iDtRef, sLevel, iTimelineDt, oData, aoMetadata);
		
		CQuality.DoQualityEvent("ExpCoverageService",
				"Inserito nuovo prodotto: " + sType + " - " + sSubType,
				CQuality.Severity.Normale,
				sType, new ExpDate(iDtRef));
	}
}

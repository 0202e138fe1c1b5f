/*
 * Reads satellite rasters stored as HDF5 files, one file per type and reference date as located by
 * the inherited GetFile. Each reading method opens the file through Tools, works on its group tree
 * or on the one dataset named by the subtype, and closes it in a finally block whether or not it
 * fails. Subtypes are the dataset paths found by walking the tree, and those same paths select the
 * dataset when reading rasters or dimensions. All georeferencing methods throw, so a raster read
 * here carries a zeroed geographic rectangle.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.HDF5.Tools;
import Experience.Lib.Util.O;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;

public class HDF5SatCoverageImpl extends SatCoverageImpl
{
	/**
	 * Key looked up in the instance properties to find the name of the attribute holding the
	 * undefined value.
	 */
	private static final String UNDEF_VALUE_ATTR_PROP_NAME = "undefValAttrName";
	
	/**
	 * Null when the property is absent; passed to Tools.ReadGenericData on every raster read.
	 */
	private String m_sUndefValAttrName;
	
	public HDF5SatCoverageImpl(String sType, CoverageServiceCapabilities oCapabilities, Map<String, String> oProperties) throws CoverageServiceException
	{
		super(sType, oCapabilities, oProperties);
		
		//mi servono le properties d'istanza per poter conoscere il nome del tag
		//che viene usato per specificare il valore di undefined
		if (oProperties.containsKey(UNDEF_VALUE_ATTR_PROP_NAME))
			m_sUndefValAttrName = oProperties.get(UNDEF_VALUE_ATTR_PROP_NAME);
		else
			m_sUndefValAttrName = null;
	}	
	
	/*
	* Ritorna tutti i metadati presenti nel file, navigando tutto l'hdf5
	*/
	public Metadata[] GetMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
	{
		// Gathers the metadata of the root group and everything below it into one array; any
		// failure, including a missing file, is logged and thrown as CoverageServiceException
		// carrying the cause's message.
		Tools.MyH5File oH5File = null;
		
		try
		{
			File oFile = GetFile(sType, iDtRef, false);
			
			oH5File = Tools.NewH5File(oFile);
			oH5File.open();
			
			//esploro l'albero navigando attraverso il "TreeNode", anche se l'oggetto è un "Group"
			Group oGroup = (Group)((DefaultMutableTreeNode)oH5File.getRootNode()).getUserObject();
			Vector<Metadata> voMetadata = new Vector<Metadata>();
			Tools.GetMetadataRecursive(oGroup, voMetadata);
			
			return voMetadata.toArray(new Metadata[voMetadata.size()]);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
				"Errore: " + e.getMessage());
		}
		finally
		{
			Tools.CloseH5File(oH5File);
		}
	}
	
	public HeterogeneousData GetRaster(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException
	{
		//richiedo tutto il raster
		return ReadRaster(sType, sSubType, iDtRef, null);
	}
	
	public HeterogeneousData GetRasterTile(String sType, String sSubType, int iDtRef, int iX, int iY, int iWidth, int iHeight) throws CoverageServiceException, DataNotFoundException
	{
		//richiedo una finestra del raster
		return ReadRaster(sType, sSubType, iDtRef, new Rectangle(iX, iY, iWidth, iHeight));
	}
	
	/**
	 * Shared by GetRaster and GetRasterTile: a null oCutting means the whole dataset.
	 */
	private HeterogeneousData ReadRaster(String sType, String sSubType, int iDtRef, Rectangle oCutting) throws CoverageServiceException
	{
		Tools.MyH5File oH5File = null;
		
		try
		{
			File oFile = GetFile(sType, iDtRef, false);
			oH5File = Tools.NewH5File(oFile);
			oH5File.open();
			
			Dataset oDataset = Tools.OpenDataset(oH5File.m_oH5File, sSubType);
			
			O.log("RITAGLIO RICHIESTO: " + ((oCutting == null) ? "NESSUNO" : oCutting.toString()));
			
			Point oDim = Tools.GetDatasetDim(oDataset);
			Rectangle oRect = new Rectangle(0,0, oDim.x, oDim.y);
			
			O.log("DIMENSIONE DATO: " + oRect.toString());
			
			// The requested window is clipped to the dataset bounds; e.g. a 100x80 dataset with a
			// window (90, 70, 20, 20) reads (90, 70, 10, 10), while a window at (200, 0) leaves
			// nothing and is rejected below.
			Rectangle oIntersection = (oCutting==null) ? oRect : oRect.intersection(oCutting);
			
			if (oIntersection.isEmpty())
				throw new ExpException("La finestra specificata per ritaglio non interseca il dato");
			
			O.log("INTERSEZIONE: " + oIntersection.toString());
			
			// CheckSize receives the pixel count and the element size in bytes before any data is
			// read, 100 pixels in the example above.
			int iCount = oIntersection.width * oIntersection.height;
			CheckSize(iCount, oDataset.getDatatype().getDatatypeSize());
			
			HeterogeneousData oData = Tools.ReadGenericData(oDataset, oIntersection, m_sUndefValAttrName);
			
			// Georeference failures are only logged, so the raster is still returned. With
			// GetGeoPos as defined in this class, which always throws, the caller receives the
			// placeholder rectangle with all-zero corners.
			try
			{
				//leggo e riporto i dati di georef di questo raster, se disponibili
				//sono relativi alla porzione di raster effettivamente letta
				oData.m_oGeoRect = new GeoRectangle("", 0, 0, 0, 0);
				
				Experience.Corba.Services.CoverageService.Point oPos1 = GetGeoPos(sType, iDtRef, new Experience.Corba.Services.CoverageService.Point(oIntersection.x, oIntersection.y));
				// The second corner is the pixel just past the last one read, e.g. (100, 80) for
				// the window (90, 70, 10, 10).
				Experience.Corba.Services.CoverageService.Point oPos2 = GetGeoPos(sType, iDtRef, new Experience.Corba.Services.CoverageService.Point(oIntersection.x + oIntersection.width, oIntersection.y + oIntersection.height));
				
				oData.m_oGeoRect.m_fX1 = oPos1.m_fX;
				oData.m_oGeoRect.m_fY1 = oPos1.m_fY;
				oData.m_oGeoRect.m_fX2 = oPos2.m_fX;
				oData.m_oGeoRect.m_fY2 = oPos2.m_fY;
			}
			catch (Exception e)
			{
				O.log("Georef non impostata: " + e.getMessage());
			}
			
			return oData;
		}
		catch (CoverageServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
				"Errore: " + e.getMessage());
		}
		finally
		{
			Tools.CloseH5File(oH5File);
		}
	}
	
	public String[] GetSubTypes(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
	{
		Tools.MyH5File oH5File = null;
		
		try
		{
			File oFile = GetFile(sType, iDtRef, false);
			oH5File = Tools.NewH5File(oFile);
			oH5File.open();
			
			//esploro l'albero navigando attraverso il "TreeNode", anche se l'oggetto è un "Group"
			Group oGroup = (Group)((DefaultMutableTreeNode)oH5File.getRootNode()).getUserObject();
			// Each dataset path found under the root becomes one subtype, the same string
			// ReadRaster and GetDim pass to OpenDataset.
			Vector<String> vsPath = new Vector<String>();
			Tools.GetAllDatasetPathRecursive(oGroup, vsPath);
			
			return vsPath.toArray(new String[vsPath.size()]);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
				"Errore: " + e.getMessage());
		}
		finally
		{
			Tools.CloseH5File(oH5File);
		}
	}
	
	public Experience.Corba.Services.CoverageService.Point GetDim(String sType, String sSubType, int iDtRef) throws CoverageServiceException, DataNotFoundException
	{
		Tools.MyH5File oH5File = null;
		
		try
		{
			File oFile = GetFile(sType, iDtRef, false);
			oH5File = Tools.NewH5File(oFile);
			oH5File.open();
			
			Dataset oDataset = Tools.OpenDataset(oH5File.m_oH5File, sSubType);
			
			// Only the dataset's dimensions are read, then converted from java.awt Point to the
			// CORBA Point.
			java.awt.Point oPoint = Tools.GetDatasetDim(oDataset);
			return new Experience.Corba.Services.CoverageService.Point(oPoint.x, oPoint.y);
		}
		catch (Exception e)
		{
			O.log(e);
			throw new CoverageServiceException(
				"Errore: " + e.getMessage());
		}
		finally
		{
			Tools.CloseH5File(oH5File);
		}
	}
	
	public Datum GetDatum(String type, int dtRef) throws CoverageServiceException, DataNotFoundException
	{
		// This class offers no georeferencing: this method and the three below always throw.
		throw new CoverageServiceException("Georeferenziazione non supportata");
	}
	
	public Experience.Corba.Services.CoverageService.Point GetGeoPos(String type, int dtRef, Experience.Corba.Services.CoverageService.Point pixelPos) throws CoverageServiceException, DataNotFoundException
	{
		throw new CoverageServiceException("Georeferenziazione non supportata");
	}
	
	public Experience.Corba.Services.CoverageService.Point GetPixelPos(String type, int dtRef, Experience.Corba.Services.CoverageService.Point geoPos) throws CoverageServiceException, DataNotFoundException
	{
		throw new CoverageServiceException("Georeferenziazione non supportata");
	}
	
	public boolean IsCrossingMeridianAt180(String type, int dtRef) throws CoverageServiceException, DataNotFoundException
	{
		throw new CoverageServiceException("Georeferenziazione non supportata");
	}
}

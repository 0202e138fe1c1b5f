/*
 * Converts between pixel and map positions for a product stored in HDF5 files, using
 * georeferencing read from the file's metadata and the size of one dataset. It finds the file
 * through the inherited GetFile, collects selected metadata attributes under short keys, and
 * builds a rectangle from the bottom-left and top-right corners. The metadata, the rectangle and
 * the row and column counts are cached in fields for one reference date. LoadGeorefData clears
 * that cache when the date changes. The datum, dimensions and 180° meridian answer are fixed or
 * derived from the inherited class.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.HDF5.Tools;
import Experience.Lib.Util.O;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;

public class CskSatCoverageImpl extends HDF5SatCoverageImpl 
{
	/*dataset di cui si leggono righe e colonne*/
	private static final String DATASET_SUBTYPE									= "/S01/SBI";
	
	/*chiavi dei metadati geografici*/
	private static final String	PROJECTION										= "Projection";
	private static final String ZONE_PROJ										= "Zone_Proj";
	private static final String DATUM											= "Datum";
	private static final String	BOTTOM_LEFT										= "Bottom_Left";
	private static final String	BOTTOM_RIGHT									= "Bottom_Right";
	private static final String	TOP_LEFT										= "Top_Left";
	private static final String	TOP_RIGHT										= "Top_Right";
	private static final String	ROW_CELL_DIM									= "Row_Cell_Dim";
	private static final String	COL_CELL_DIM									= "Col_Cell_Dim";
	
	/**
	 * Marks a row, column or date field as not read yet.
	 */
	private static final int	UNDEF_VAL										= -9999;

	/* PARAMETRI GEO-SPAZIALI */
	private Map<String, String>	m_oGeoMetadata									= null;
	/**
	 * Rectangle built from m_oGeoMetadata; X1,Y1 is the bottom-left corner and X2,Y2 the top-right
	 * one.
	 */
	private GeoRectangle		m_oGeoRef										= null;
	private int					m_iNRows										= UNDEF_VAL;
	private int					m_iNCols										= UNDEF_VAL;
	/**
	 * Reference date the cached georeferencing belongs to; the cache is keyed by this date alone.
	 */
	private int					m_iGeoDtRef										= UNDEF_VAL; /*data del prodotto dei parametri letti*/

	public CskSatCoverageImpl(String sType, CoverageServiceCapabilities capabilities, Map<String,String> oProperties) throws CoverageServiceException, DataNotFoundException, ExpException
	{
		super(sType, capabilities, oProperties);
	}

	@Override
	public Point GetGeoPos(String sType, int iDtRef, Point pixelPos) throws CoverageServiceException, DataNotFoundException 
	{
		// Must run before GetDatasetRowsCols: a date change resets m_iNRows there, which is what
		// makes the row and column counts be read again.
		LoadGeorefData(sType, iDtRef);	
		GetDatasetRowsCols(sType, iDtRef);
		
		Point oGeoPos = null;
		
	    // m_fX is the column and m_fY the row, each compared with the dataset's column and row
	    // counts.
	    if (pixelPos.m_fX < m_iNCols && pixelPos.m_fY < m_iNRows) 
	    {
			if (m_oGeoRef == null || m_oGeoMetadata.get(ROW_CELL_DIM) == null	|| m_oGeoMetadata.get(COL_CELL_DIM) == null) 
			{
				O.log("Impossibile ottenere la posizione geografica del punto in pixel");
				throw new CoverageServiceException("Georeferenziazione indefitita nel punto richiesto: "+(int)pixelPos.m_fX+","+(int)pixelPos.m_fY);
			}
	        
			// Cell sizes are stored as text in the metadata and parsed on every call.
			float fColCellDim = Float.valueOf(m_oGeoMetadata.get(COL_CELL_DIM));
	        float fRowCellDim = Float.valueOf(m_oGeoMetadata.get(ROW_CELL_DIM));
	        // Linear mapping from the bottom-left corner, e.g. X1 = 500000, cell size 10 and
	        // column 3 give 500030.
	        float fLonPos = m_oGeoRef.m_fX1 + fColCellDim * pixelPos.m_fX;
	        float fLatPos = m_oGeoRef.m_fY1 + fRowCellDim * pixelPos.m_fY;
	        
	        oGeoPos = new Point(fLonPos, fLatPos);
	        return oGeoPos;
	    }
	    else 
	    {
			O.log("La posizione del pixel specificata in righe e colonne non interseca il dato");
	        throw new CoverageServiceException("La posizione del pixel specificata in righe e colonne non interseca il dato");
	    }
	}

	@Override
	public Point GetPixelPos(String sType, int iDtRef, Point oLonLatPos) throws CoverageServiceException, DataNotFoundException
	{
		LoadGeorefData(sType, iDtRef);
		GetDatasetRowsCols(sType, iDtRef);
		
		Point oPixelPos = null;

		// Both cell sizes and the rectangle must be known before any conversion.
		if (m_oGeoRef == null || m_oGeoMetadata.get(ROW_CELL_DIM) == null || m_oGeoMetadata.get(COL_CELL_DIM) == null)
		{
			O.log("Impossibile ottenere la posizione in pixel del punto geografico richiesto");
			throw new CoverageServiceException("Posizione non valida: "+oLonLatPos.m_fX+","+oLonLatPos.m_fY);
		}

		// Points outside the bottom-left to top-right rectangle, edges included, are refused.
		if (oLonLatPos.m_fX < m_oGeoRef.m_fX1 || oLonLatPos.m_fX > m_oGeoRef.m_fX2	|| oLonLatPos.m_fY < m_oGeoRef.m_fY1 || oLonLatPos.m_fY > m_oGeoRef.m_fY2)
		{
			O.log("Impossibile ottenere la posizione in pixel del punto geografico richiesto");
			throw new CoverageServiceException("Posizione non valida: "+oLonLatPos.m_fX+","+oLonLatPos.m_fY);
		}

		float fColCellDim = Float.valueOf(m_oGeoMetadata.get(COL_CELL_DIM));
		float fRowCellDim = Float.valueOf(m_oGeoMetadata.get(ROW_CELL_DIM));
	
		// The cast truncates toward zero, e.g. (500035 - 500000) / 10 = 3.5 gives pixel 3.
		int iXPixelPos = (int) ((oLonLatPos.m_fX - m_oGeoRef.m_fX1) / fColCellDim);
		int iYPixelPos = (int) ((oLonLatPos.m_fY - m_oGeoRef.m_fY1) / fRowCellDim);
		
		oPixelPos = new Point(iXPixelPos, iYPixelPos);
		return oPixelPos;
	}

	@Override
	public Datum GetDatum(String sType, int iDtRef) throws DataNotFoundException, CoverageServiceException 
	{
		// The same WGS-84 values are returned whatever the type or date, and no file is read.
		Datum oDatum = new Datum();
		oDatum.m_sName = "WGS-84";
		oDatum.m_dX = 0;
		oDatum.m_dY = 0;
		oDatum.m_dZ = 0;
		oDatum.m_sEllipsoidName = "WGS-84";
		oDatum.m_dEllipsoidSemiMajor = 6378137;
		oDatum.m_dEllipsoidSemiMinor = 6356752.3;
		
		return oDatum;
	}

	@Override
	public boolean IsCrossingMeridianAt180(String type, int dtRef) throws CoverageServiceException, DataNotFoundException 
	{
		// Always false, with no file read.
		return false;
	}

	/**
	 * Swaps the inherited X and Y, so X holds the inherited Y size and Y the inherited X size.
	 */
	@Override
	public Point GetDim(String type, String subType, int dtRef) throws CoverageServiceException, DataNotFoundException 
	{
		/*scambia le due dimensioni del dataset*/
		Point oCskDim = new Point(super.GetDim(type, subType, dtRef).m_fY, super.GetDim(type, subType, dtRef).m_fX);
		return oCskDim;
	}
	
	/*ESTRAE IL RIQUADRO GEO DAI METADATI HDF*/
	public GeoRectangle getGeoRef(Map<String, String> oMetadata) throws CoverageServiceException 
	{
		// The EPSG code stays empty unless the projection is UTM on WGS84 in zone 32 or 33; other
		// systems are only logged and still get a rectangle.
		GeoRectangle oGeoRef = new GeoRectangle("", 0.0f, 0.0f, 0.0f, 0.0f);
		
		if ("UTM".equals(oMetadata.get(PROJECTION)) && "WGS84".equals(oMetadata.get(DATUM))) 
		{
			if ("32".equals(oMetadata.get(ZONE_PROJ))) 
				oGeoRef.m_sEPSGCode = "EPSG:32632";
			if ("33".equals(oMetadata.get(ZONE_PROJ)))
				oGeoRef.m_sEPSGCode = "EPSG:32633";
		}
		else
			O.log("Sistema di riferimento non definito");
		

		// Only the bottom-left and top-right corners are needed; the other two corners are read
		// but not used here.
		if (oMetadata.get(BOTTOM_LEFT) == null || oMetadata.get(TOP_RIGHT) == null) 
			{
				O.log("Impossibile definire il bounding box del dato");
				throw new CoverageServiceException("Impossibile definire il bounding box del dato");
			}

		// Each corner value must hold at least two ';'-separated numbers, X first, e.g.
		// "500000;4600000".
		String[] saBottomLeft = oMetadata.get(BOTTOM_LEFT).split(";");
		String[] saTopRight = oMetadata.get(TOP_RIGHT).split(";");
		
		float fX1 = Float.valueOf(saBottomLeft[0]);
		float fY1 = Float.valueOf(saBottomLeft[1]);
		float fX2 = Float.valueOf(saTopRight[0]);
		float fY2 = Float.valueOf(saTopRight[1]);

		oGeoRef.m_fX1 = fX1;
		oGeoRef.m_fY1 = fY1;
		oGeoRef.m_fX2 = fX2;
		oGeoRef.m_fY2 = fY2;

		return oGeoRef;
	}
	
/************************* PRIVATE **********************************************************************/
	
	private Map<String, String> GetGeoMetadata(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException 
	{
		// Maps the file's attribute names to the short keys used in this class; attributes not
		// listed below are dropped.
		Map<String, String> oCSKMetadataMap = new HashMap<String, String>();
		Tools.MyH5File oH5File = null;
		
		try 
		{
			File oFile = GetFile(sType, iDtRef, false);
			
			try 	{	oH5File = Tools.NewH5File(oFile); }
			catch (Throwable oError) { O.log(oError); throw oError; }
			
			oH5File.open();

			DefaultMutableTreeNode oNode = (DefaultMutableTreeNode) oH5File.getRootNode();
			Group oGroup = (Group) oNode.getUserObject();

			Vector<Metadata> voMetadata = new Vector<Metadata>();
			// Collects metadata from the root group and every level below it, so a later attribute
			// with the same name overwrites an earlier one in the map.
			Tools.GetMetadataRecursive(oGroup, voMetadata);

			for (Metadata oMetadata : voMetadata) 
			{
				if (oMetadata.m_sName.equals("Projection ID"))
					oCSKMetadataMap.put(PROJECTION, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("Map Projection Zone"))
					oCSKMetadataMap.put(ZONE_PROJ, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("Ellipsoid Designator"))
					oCSKMetadataMap.put(DATUM, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Bottom Left East-North"))
					oCSKMetadataMap.put(BOTTOM_LEFT, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Bottom Right East-North"))
					oCSKMetadataMap.put(BOTTOM_RIGHT, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Top Left East-North"))
					oCSKMetadataMap.put(TOP_LEFT, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Top Right East-North"))
					oCSKMetadataMap.put(TOP_RIGHT, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Line Spacing"))
					oCSKMetadataMap.put(ROW_CELL_DIM, oMetadata.m_sValue);
				if (oMetadata.m_sName.equals("S01.Column Spacing"))
					oCSKMetadataMap.put(COL_CELL_DIM, oMetadata.m_sValue);
			}

			return oCSKMetadataMap;
		} 
		catch (DataNotFoundException oError) 
		{
			throw oError;
		} 
		catch (Throwable oError) 
		{
			O.log(oError);
			throw new CoverageServiceException("Errore: "+oError.getMessage());
		} 
		finally 
		{
			// Runs on every path, so the file is closed after success as well as after an error.
			Tools.CloseH5File(oH5File);
		}
	}
	
	private void GetDatasetRowsCols(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException
	{
		Tools.MyH5File oH5File = null;
		
		// Reads the file only when a count is still undefined; otherwise the cached counts are
		// kept.
		if (m_iNRows == UNDEF_VAL || m_iNCols == UNDEF_VAL) 
		{
			try 
			{
				File oFile = GetFile(sType, iDtRef, false);
	
				try 	{	oH5File = Tools.NewH5File(oFile); }
				catch (Throwable oError) { O.log(oError); throw oError; }
				
				oH5File.open();
	
				// The counts come from the "/S01/SBI" dataset, whatever subtype the caller is
				// working with.
				Dataset oDataset = Tools.OpenDataset(oH5File.m_oH5File, DATASET_SUBTYPE);
				java.awt.Point oDatasetDim = Tools.GetDatasetDim(oDataset);
				
				// The dataset's first dimension gives the rows and the second the columns.
				m_iNRows = oDatasetDim.x;
				m_iNCols = oDatasetDim.y;
				
				System.out.println("ROW: " + m_iNRows);
				System.out.println("COL: " + m_iNCols);
				
			} 
			catch (Throwable oError) 
			{
				O.log(oError);
				throw new CoverageServiceException("Errore: "+oError.getMessage());
			} 
			finally 
			{
				Tools.CloseH5File(oH5File);
			}
		}
	}
	
	private void LoadGeorefData(String sType, int iDtRef) throws CoverageServiceException, DataNotFoundException 
	{
		// A new date drops the cached metadata, the rectangle and the row count so they are read
		// again for that date.
		if (iDtRef != m_iGeoDtRef)
		{
			m_oGeoMetadata = null;
			m_oGeoRef = null;
			m_iNRows = UNDEF_VAL;
			m_iGeoDtRef = iDtRef;
		}
		
		// Metadata is loaded before the rectangle because getGeoRef builds the rectangle from it.
		if (m_oGeoMetadata == null)
			m_oGeoMetadata = GetGeoMetadata(sType, iDtRef);
		
		if (m_oGeoRef == null)
			m_oGeoRef = getGeoRef(m_oGeoMetadata);
		
	}	
}

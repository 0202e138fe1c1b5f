/*
 * Stores and reads gridded data in a single HDF5 file laid out as a four-level group tree:
 * reference date, type, level and timeline date, with a dataset named "data" at each leaf.
 * File-wide metadata is kept as string attributes on the root group, and per-item metadata as
 * attributes on each leaf dataset. The listing methods each walk one level deeper into that tree.
 * The two GetData overloads cut a leaf either by a georeferenced window or by a pixel rectangle,
 * and return the extent of the pixels actually read. Every public method opens the shared H5File
 * handle, does its work and closes it in a finally block, wrapping any failure in ExpException.
 */
package Experience.Lib.HDF5;

import Experience.Corba.Services.CoverageService.GeoRectangle;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Metadata;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;

public class HDF5File
{
	private final static String GEOREF_METADATA_NAME = "GEOREF";
	
	private final static String PREVIEW_DATASET_NAME = "preview";
	/**
	 * Leaf name appended to the date/type/level/timeline path by GetMetadata, OpenDataset and
	 * AddMetadata, and passed to CreateDataset by AddData, so reads and writes meet at the same
	 * node.
	 */
	private final static String DATA_DATASET_NAME = "data";
	
	/**
	 * The single handle shared by all methods. Each public method opens it at entry and closes it
	 * in finally, so between calls the file is closed.
	 */
	private H5File m_oH5File;
	
	public HDF5File(File oFile) throws ExpException
	{
		// Existence is checked before the handle is built, so toInit reflects whether the file was
		// on disk before this constructor ran; only then is InitFileStructure called.
		boolean toInit = !oFile.exists();
		// Only the H5File handle held by the object that Tools.NewH5File returns is kept.
		m_oH5File = Tools.NewH5File(oFile).m_oH5File;
		try 
		{
			if (toInit)
				InitFileStructure();
		} 
		catch (Exception e) 
		{
			// Initialisation failures are logged here, then rethrown as ExpException carrying the
			// original message.
			O.log(e);
			throw new ExpException("Errore nell'apertura/creazione del file HDF5: " + e.getMessage());	
		}
	}
	
	/**
	 * Just opens the file and closes it again, like every public method. The date/type/level
	 * groups are made later by AddData.
	 */
	private void InitFileStructure() throws Exception
	{
		m_oH5File.open();
		m_oH5File.close();
	}
	
	public void SetPreview(BufferedImage oImage) throws ExpException
	{
		try
		{
			m_oH5File.open();
			Tools.SetPreview(oImage, m_oH5File, PREVIEW_DATASET_NAME);
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				// A failed close is only logged, so it neither replaces the exception thrown from
				// the try block nor discards a value already being returned.
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}
	}
	
	public Metadata[] GetMetadata() throws ExpException
	{
		try
		{
			m_oH5File.open();
			// The user object of the root tree node is the root Group, the same group
			// AddMetadata(Metadata[]) writes its attributes to.
			Group oGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			return Tools.GetMetadata(oGroup);						
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public Metadata[] GetMetadata(int iReferenceDate, String sType, String sLevel, int iTimelineDate) throws ExpException
	{
		try
		{
			m_oH5File.open();

			// Builds /<reference date>/<type>/<level>/<timeline date>/data. The same string is
			// built in OpenDataset and in AddMetadata for a single item, so all three must change
			// together.
			String sPath = "/" + Tools.GetDatePathComponent(iReferenceDate) + "/" + sType + "/" + sLevel + "/" + Tools.GetDatePathComponent(iTimelineDate) + "/" + DATA_DATASET_NAME;
			HObject oObj = m_oH5File.get(sPath);
			// A missing path throws here. The catch below rewraps it, keeping the message but not
			// the original exception.
			if (oObj != null)
				return Tools.GetMetadata(oObj);						
			else
				throw new ExpException("Elemento non trovato");
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}
	
	public int[] GetReferenceDates() throws ExpException
	{
		try
		{
			m_oH5File.open();
			// The array grows by one slot per match via Arrays.copyOf, so the result is exactly
			// sized. A root with no groups yields an empty array, not null.
			int[] aiDates = new int[0];

			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			List oList = oRootGroup.getMemberList();
			// Only Group members are counted, so datasets or other objects directly under the root
			// are skipped. The order is that of getMemberList, not sorted.
			for(Object o : oList)
			{
				if (o instanceof Group)
				{
					Group oDtRefGroup = (Group)o;
					// The group name is turned back into an int date, the reverse of how
					// GetDatePathComponent names these groups when written.
					int iDtRef = Tools.GetDateFromPathComponent(oDtRefGroup.getName());
					aiDates = Arrays.copyOf(aiDates, aiDates.length + 1);
					aiDates[aiDates.length - 1] = iDtRef;
				}
			}
			
			return aiDates;
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public String[] GetTypes(int iReferenceDate) throws ExpException
	{
		try
		{
			m_oH5File.open();
			String[] asTypes = new String[0];

			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			Group oDtGroup = Tools.FindSubGroup(oRootGroup, Tools.GetDatePathComponent(iReferenceDate));
			// An unknown reference date returns an empty array instead of throwing, unlike
			// GetMetadata for a single item.
			if (oDtGroup!=null)
			{
				List oTypeList = oDtGroup.getMemberList();
				for(Object oT : oTypeList)
				{
					if (oT instanceof Group)
					{
						Group oTypeGroup = (Group)oT;
						asTypes = Arrays.copyOf(asTypes, asTypes.length + 1);
						asTypes[asTypes.length - 1] = oTypeGroup.getName();
					}
				}
			}
			
			return asTypes;
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}
	
	public int[] GetReferenceDates(String sType) throws ExpException
	{
		try
		{
			m_oH5File.open();
			int[] aiDates = new int[0];

			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			List oList = oRootGroup.getMemberList();
			for(Object o : oList)
			{
				if (o instanceof Group)
				{
					Group oDt = (Group)o;
					// A date is included only when its group has a direct child named sType;
					// whether that type holds any level or dataset is not checked.
					if (Tools.FindSubGroup(oDt, sType)!=null)
					{
						int iDtRef = Tools.GetDateFromPathComponent(oDt.getName());
						aiDates = Arrays.copyOf(aiDates, aiDates.length + 1);
						aiDates[aiDates.length - 1] = iDtRef;
					}
				}
			}
			
			return aiDates;
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public String[] GetLevels(int iReferenceDate, String sType) throws ExpException
	{
		try
		{
			m_oH5File.open();
			String[] asLevels = new String[0];

			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			Group oDtGroup = Tools.FindSubGroup(oRootGroup, Tools.GetDatePathComponent(iReferenceDate));
			// Each missing group along date, type and level ends the search early and returns the
			// empty array.
			if (oDtGroup!=null)
			{
				Group oTypeGroup  = Tools.FindSubGroup(oDtGroup, sType);
				if (oTypeGroup!=null)
				{
					List oLevelList = oTypeGroup.getMemberList();
					for(Object oL : oLevelList)
					{
						if (oL instanceof Group)
						{
							Group oLevelGroup = (Group)oL;
							asLevels = Arrays.copyOf(asLevels, asLevels.length + 1);
							asLevels[asLevels.length - 1] = oLevelGroup.getName();
						}
					}
				}
			}
			
			return asLevels;
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}
	
	public int[] GetTimeline(int iReferenceDate, String sType, String sLevel) throws ExpException
	{
		try
		{
			m_oH5File.open();
			int[] aiDates = new int[0];

			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			Group oDtGroup = Tools.FindSubGroup(oRootGroup, Tools.GetDatePathComponent(iReferenceDate));
			if (oDtGroup!=null)
			{
				Group oTypeGroup  = Tools.FindSubGroup(oDtGroup, sType);
				if (oTypeGroup!=null)
				{
					// The timeline groups are one level below the level group, and their names are
					// converted back to int dates.
					Group oLevelGroup = Tools.FindSubGroup(oTypeGroup, sLevel);
					if (oLevelGroup!=null)
					{
						List oTimelineList = oLevelGroup.getMemberList();
						for(Object oTL : oTimelineList)
						{
							if (oTL instanceof Group)
							{
								Group oTimelineGroup = (Group)oTL;
								aiDates = Arrays.copyOf(aiDates, aiDates.length + 1);
								aiDates[aiDates.length - 1] = Tools.GetDateFromPathComponent(oTimelineGroup.getName());
							}
						}
					}
				}
			}
			
			return aiDates;
		}
		catch(Exception ex)
		{
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public HeterogeneousData GetData(int iReferenceDate, String sType, String sLevel, int iTimelineDate, GeoRectangle oGeoCutting) throws ExpException
	{
		try
		{
			m_oH5File.open();
			
			Dataset oDataset = OpenDataset(iReferenceDate, sType, sLevel, iTimelineDate);
			
			Point oDim = Tools.GetDatasetDim(oDataset);
			GeoRectangle oGeoRef = Tools.ReadGeoRectangle(oDataset);
			// The window must be non-null and use the same EPSG code as the stored georeference. A
			// null window raises a NullPointerException inside the try, which surfaces as an
			// ExpException.
			if (oGeoRef == null)
				throw new ExpException("Dato di georeferenziazione non trovato");
			else if (!oGeoRef.m_sEPSGCode.equals(oGeoCutting.m_sEPSGCode))
				throw new ExpException("Dato di georeferenziozione non compatibile");
			else
			{
				GeoRectangle oIntersection = Tools.Intersect(oGeoRef, oGeoCutting);
				if (oIntersection == null)
					throw new ExpException("La finestra specificata non interseca il dato");
				else
				{
					// Séleziono la parte di dato da leggere
					Rectangle oCutting = new Rectangle();
					
					float fGeoW = oGeoRef.m_fX2 - oGeoRef.m_fX1;
					// Maps geo X to columns. Example: X 0..100 over 200 columns with intersection
					// 25..50 gives fGeoW=100, x=round(25*200/100)=50, and
					// width=round(50*200/100)-50=50. Both edges are rounded on their own, so the
					// width is the difference of rounded edges.
					oCutting.x = Math.round((oIntersection.m_fX1 - oGeoRef.m_fX1) * oDim.x / fGeoW);
					oCutting.width = Math.round((oIntersection.m_fX2 - oGeoRef.m_fX1) * oDim.x / fGeoW) - oCutting.x;
					
					float fGeoH = oGeoRef.m_fY2 - oGeoRef.m_fY1;
					// Same mapping for Y, with m_fY1 at row 0, so rows grow in the direction of
					// increasing Y.
					oCutting.y = Math.round((oIntersection.m_fY1 - oGeoRef.m_fY1) * oDim.y / fGeoH);
					oCutting.height = Math.round((oIntersection.m_fY2 - oGeoRef.m_fY1) * oDim.y / fGeoH) - oCutting.y;
					
					// Leggo il dato
					HeterogeneousData oData = Tools.ReadData(oDataset, oCutting);
					// Il rettangolo restituito e' quello dei pixel letti, non quello dell'intero dato
					oData.m_oGeoRect = new GeoRectangle(oGeoRef.m_sEPSGCode,
							oGeoRef.m_fX1 + oCutting.x * fGeoW / oDim.x, oGeoRef.m_fX1 + (oCutting.x + oCutting.width) * fGeoW / oDim.x,
							oGeoRef.m_fY1 + oCutting.y * fGeoH / oDim.y, oGeoRef.m_fY1 + (oCutting.y + oCutting.height) * fGeoH / oDim.y);
					
					// The extent set just above is recomputed from whole pixel bounds, so it snaps
					// to pixel edges. Example: X 0..100 over 200 columns with intersection
					// 25.3..50 gives x=51 and width=49, returned as X 25.5..50.
					return oData;
				}
			}
		}
		catch(Exception ex)
		{
			// The stack trace is printed as well, because only the message survives the wrapping.
			ex.printStackTrace();
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	/**
	 * Needs the file to be open already; it is called only after m_oH5File.open() inside the
	 * public methods.
	 */
	private Dataset OpenDataset(int iReferenceDate, String sType, String sLevel, int iTimelineDate) throws Exception
	{
		String sPath = "/" + Tools.GetDatePathComponent(iReferenceDate) + "/" + sType + "/" + sLevel + "/" + Tools.GetDatePathComponent(iTimelineDate) + "/" + DATA_DATASET_NAME;
		return Tools.OpenDataset(m_oH5File, sPath);
	}
	
	public HeterogeneousData GetData(int iReferenceDate, String sType, String sLevel, int iTimelineDate, Rectangle oCutting) throws ExpException
	{
		try
		{
			m_oH5File.open();
			
			Dataset oDataset = OpenDataset(iReferenceDate, sType, sLevel, iTimelineDate);
			
			// Calcolo la finestra di ritaglio
			Point oDim = Tools.GetDatasetDim(oDataset);
			Rectangle oRect = new Rectangle(0, 0, oDim.x, oDim.y);
			// A null cutting reads the whole dataset. Otherwise the request is clipped to its
			// bounds. Example: dims 100x80 and cutting (90,70,20,20) give (90,70,10,10). A cutting
			// fully outside is empty and throws.
			Rectangle oIntersection = (oCutting == null ? oRect : oRect.intersection(oCutting));
			if (oIntersection.isEmpty())
				throw new ExpException("La finestra specificata per ritaglio non interseca il dato");
			else
			{
				// Leggo il dato
				HeterogeneousData oData = Tools.ReadData(oDataset, oIntersection);
				
				// Aggiorno il rettangolo dei dati
				float fGeoW = oData.m_oGeoRect.m_fX2 - oData.m_oGeoRect.m_fX1;
				// The width, height and origin are taken from the rectangle ReadData put on the
				// result, and are read before any field of it is overwritten.
				float fGeoH = oData.m_oGeoRect.m_fY2 - oData.m_oGeoRect.m_fY1;
				float fGeoX = oData.m_oGeoRect.m_fX1, fGeoY = oData.m_oGeoRect.m_fY1;
				// With a null cutting, the rectangle from ReadData is returned unchanged.
				if (oCutting !=  null)
				{
					// Rebuilds the extent from pixel offsets multiplied by the width returned by
					// ReadData, added to the dataset's origin. Example: X 10..20 over 100 columns,
					// cut x=50 width=10 gives m_fX1=15, m_fX2=16.
					oData.m_oGeoRect.m_fX1 = fGeoX + oIntersection.x * fGeoW / oDim.x;
					oData.m_oGeoRect.m_fX2 = fGeoX + (oIntersection.x + oIntersection.width) * fGeoW / oDim.x;
	
					// Rows map to Y the same way columns map to X, using the clipped rectangle
					// rather than the requested one.
					oData.m_oGeoRect.m_fY1 = fGeoY + oIntersection.y * fGeoH / oDim.y;
					oData.m_oGeoRect.m_fY2 = fGeoY + (oIntersection.y + oIntersection.height) * fGeoH / oDim.y;
				}

				return oData;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public Point GetDim(int iReferenceDate, String sType, String sLevel, int iTimelineDate) throws ExpException
	{
		try
		{
			m_oH5File.open();
			
			Dataset oDataset = OpenDataset(iReferenceDate, sType, sLevel, iTimelineDate);
			
			// x is the column count and y the row count, matching how both GetData overloads pair
			// oDim.x with X and oDim.y with Y.
			return Tools.GetDatasetDim(oDataset);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}			
	}

	public void AddData(int iReferenceDate, String sType, String sLevel, int iTimelineDate, HeterogeneousData oData) throws ExpException
	{
		try
		{
			m_oH5File.open();
			Group oRootGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			// The chain is resolved one level at a time, each call taking the previous group as
			// parent, in the same order the listing methods walk.
			Group oDtRefGroup = Tools.CheckGroup(m_oH5File, oRootGroup, Tools.GetDatePathComponent(iReferenceDate), false);
			Group oTypeGroup = Tools.CheckGroup(m_oH5File, oDtRefGroup, sType, false);
			Group oLevelGroup = Tools.CheckGroup(m_oH5File, oTypeGroup, sLevel, false);
			Group oDtTimelineGroup = Tools.CheckGroup(m_oH5File, oLevelGroup, Tools.GetDatePathComponent(iTimelineDate), false);
			// The file is closed and reopened after the group chain is resolved and before
			// CreateDataset. The group obtained before the close is still the parent passed in.
			m_oH5File.close();
			m_oH5File.open();
			Tools.CreateDataset(m_oH5File, oData, DATA_DATASET_NAME, oDtTimelineGroup, true);
		}
		catch(Exception ex)
		{
			O.log(ex);
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}	
	}

	public void AddMetadata(Metadata[] aoMetadata) throws ExpException
	{
		try
		{
			m_oH5File.open();
			Group oGroup = (Group)((DefaultMutableTreeNode)m_oH5File.getRootNode()).getUserObject();
			for(Metadata oMetadata : aoMetadata)
			{
				// The flag tells H5File.writeAttribute whether to rewrite an existing attribute or
				// create a new one, so repeating a name updates its value instead of adding a
				// second attribute.
				boolean bExists = (Tools.SearchAttribute(oGroup, oMetadata.m_sName) != null);
				m_oH5File.writeAttribute(oGroup, Tools.BuildStringAttribute(oMetadata.m_sName, oMetadata.m_sValue), bExists);
			}
		}
		catch(Exception ex)
		{
			O.log(ex);
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}	
	}
	
	public void AddMetadata(int iReferenceDate, String sType, String sLevel, int iTimelineDate, Metadata[] aoMetadata) throws ExpException
	{
		try
		{
			m_oH5File.open();

			String sPath = "/" + Tools.GetDatePathComponent(iReferenceDate) + "/" + sType + "/" + sLevel + "/" + Tools.GetDatePathComponent(iTimelineDate) + "/" + DATA_DATASET_NAME;
			// Same path as OpenDataset. A missing item throws instead of creating anything, so
			// AddData must have run for these coordinates first.
			HObject oObj = m_oH5File.get(sPath);
			if (oObj != null)
			{
				for(Metadata oMetadata : aoMetadata)
				{
					boolean bExists = (Tools.SearchAttribute(oObj, oMetadata.m_sName) != null);
					m_oH5File.writeAttribute(oObj, Tools.BuildStringAttribute(oMetadata.m_sName, oMetadata.m_sValue), bExists);
				}
			}
			else
				throw new ExpException("Elemento non trovato");
		}
		catch(Exception ex)
		{
			O.log(ex);
			throw new ExpException(ex.getMessage());
		}
		finally
		{
			try
			{
				m_oH5File.close();
			} 
			catch (HDF5Exception e) 
			{
				O.log(e);
			}
		}	
	}
}

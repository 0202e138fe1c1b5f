package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Corba.Services.CoverageService.Datum;
import Experience.Corba.Services.CoverageService.HeterogeneousData;
import Experience.Corba.Services.CoverageService.Point;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.HDF5.Tools;
import Experience.Lib.Util.O;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.Vector;

import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Dataset;

/**
 * Reads MSG/Seviri georeferencing from two separate HDF5 files, one of longitudes and one of
 * latitudes, stored as shorts that are divided by a scale factor.
 */
public class MsgSatCoverageImpl extends HDF5SatCoverageImpl
{
  private static final String LAT_FILE_PROP_NAME = "latFile";
  private static final String LON_FILE_PROP_NAME = "lonFile";
  /**
   * Not final: the constructor sets them from the properties of its own instance.
   */
  private String m_sLonHDF5Path = "/spoolSAF/HDF5_LSASAF_MSG_LON_Euro_200512201600.hdf5";
  private String m_sLatHDF5Path = "/spoolSAF/HDF5_LSASAF_MSG_LAT_Euro_200512201600.hdf5";
  private static final String LON_SUBTYPE = "LON";
  private static final String LAT_SUBTYPE = "LAT";
  private static final String UNDEF_VALUE_ATTR_NAME = "MISSING_VALUE";
  private static final int UNDEF_PIXEL_VAL = -9999;

  private double m_dScaleFactor;

  private HeterogeneousData m_oLonData = null;
  private HeterogeneousData m_oLatData = null;

  private int m_iNRows;
  private int m_iNCols;

  /**
   * Costruttore
   * @param sType Tipo di prodotto
   * @param capabilities Capabilities del servizio
   * @param oProperties Properties specifiche del prodotto
   * @throws DataNotFoundException Eccezione in caso di path non trovato
   * @throws ExpException Eccezione generica di dbg
   * @throws CoverageServiceException Eccezione generica di CopverageService
   */
  public MsgSatCoverageImpl(String sType, CoverageServiceCapabilities capabilities, Map<String, String> oProperties) throws CoverageServiceException, DataNotFoundException, ExpException
  {
    super(sType, capabilities, oProperties);
    // The "lonFile" and "latFile" properties are optional; without them the default paths stay in
    // use.
    if (oProperties.containsKey(LON_FILE_PROP_NAME))
      m_sLonHDF5Path = oProperties.get(LON_FILE_PROP_NAME);
    if (oProperties.containsKey(LAT_FILE_PROP_NAME))
      m_sLatHDF5Path = oProperties.get(LAT_FILE_PROP_NAME);
  }

  /**
   * Metodo che ritorna il datum di un prodotto hdf5 Meteosat/Seviri
   * @param type Tipo di dato
   * @param dtRef Data di riferimento
   * @return Ritorna il datum WGS-84
   */
  public Datum GetDatum(String type, int dtRef) throws DataNotFoundException, CoverageServiceException
  {
    Datum oDatum = new Datum();
    oDatum.m_sName = "WGS-84";
    oDatum.m_dX = 0.;
    oDatum.m_dY = 0.;
    oDatum.m_dZ = 0.;
    oDatum.m_sEllipsoidName = "WGS-84";
    oDatum.m_dEllipsoidSemiMajor = 6378137.;
    oDatum.m_dEllipsoidSemiMinor = 6356752.3;

    return oDatum;
  }

  /**
   *
   * @param type Tipo di dato
   * @param dtRef Data di riferimento
   * @param pixelPos Posizione del Pixel (riga, colonna)
   * @return Il punto in coordinate geografiche
   * @throws CoverageServiceException
   * @throws DataNotFoundException
   */
  public Point GetGeoPos(String type, int dtRef, Point pixelPos) throws CoverageServiceException, DataNotFoundException
  {
    LoadGeorefData();
    // Only the upper bounds are checked; a negative row or column gets past this test and indexes
    // the array directly.
    if (pixelPos.m_fX >= m_iNRows || pixelPos.m_fY >= m_iNCols)
    {
      O.log("La posizione del pixel specificata in righe e colonne non interseca il dato");
      throw new CoverageServiceException("La posizione del pixel specificata in righe e colonne non interseca il dato");
    }

    // Row-major index with X as the row and Y as the column: with 100 columns, pixel (2, 5) maps
    // to 5 + 2 * 100 = 205.
    int iArrayPos = (int) (pixelPos.m_fY + pixelPos.m_fX * m_iNCols);

    short[] ashLonVal = m_oLonData.m_oValues.m_ai16();
    short shLonPos = ashLonVal[iArrayPos];
    short[] ashLatVal = m_oLatData.m_oValues.m_ai16();
    short shLatPos = ashLatVal[iArrayPos];

    Point oGeoPos = null;
    // A pixel is georeferenced only if both lon and lat differ from their MISSING_VALUE; if either
    // is undefined the call throws.
    if (shLonPos != m_oLonData.m_oUndefValue.m_i16() && shLatPos != m_oLatData.m_oUndefValue.m_i16())
    {
      // The stored short is divided by the scale factor, so a raw 4512 with factor 100 gives 45.12
      // degrees.
      float fLonPos = (float) (shLonPos / m_dScaleFactor);
      float fLatPos = (float) (shLatPos / m_dScaleFactor);
      oGeoPos = new Point(fLonPos, fLatPos);
    }
    else
    {
      throw new CoverageServiceException("Georeferenziazione indefitita nel punto richiesto: " + (int) pixelPos.m_fX + "," + (int) pixelPos.m_fY);
    }
    return oGeoPos;
  }

  /**
   * Metodo che carica i dati di georeferenziazione per un prodotto hdf5 Meteosat/Seviri
   * @throws CoverageServiceException Eccezione generica di dbg
   */
  private void LoadGeorefData() throws CoverageServiceException
  {
    // Each grid is read from disk once per instance and then reused; the size is recomputed on
    // every call.
    if (m_oLonData == null)
      m_oLonData = ReadGeorefData(m_sLonHDF5Path, LON_SUBTYPE);
    if (m_oLatData == null)
      m_oLatData = ReadGeorefData(m_sLatHDF5Path, LAT_SUBTYPE);
    // Rows and columns are swapped with respect to the dimensions read from the file, so the pixel
    // grid is the transpose of the stored one.
    m_iNRows = m_oLonData.m_iNumCols; // Righe e colonne invertite rispetto ai dati letti
    m_iNCols = m_oLonData.m_iNumRows; // Righe e colonne invertite rispetto ai dati letti
  }

  /**
   *
   * @param type Tipo di dato
   * @param dtRef Data di riferimento
   * @param oGeoPos Punto in coordinate geografiche
   * @return Il pixel corrispondente al punto geografico
   * @throws CoverageServiceException
   * @throws DataNotFoundException
   */
  public Point GetPixelPos(String type, int dtRef, Point oGeoPos) throws CoverageServiceException, DataNotFoundException
  {
    LoadGeorefData();
    // The target is scaled into the same integer units as the stored grid and truncated to short
    // before comparing.
    short shLon = (short) (oGeoPos.m_fX * m_dScaleFactor);
    short shLat = (short) (oGeoPos.m_fY * m_dScaleFactor);
    short[] ashLonVal = m_oLonData.m_oValues.m_ai16();
    short[] ashLatVal = m_oLatData.m_oValues.m_ai16();

    double dDistance = Double.MAX_VALUE;
    int iXPixelPos = UNDEF_PIXEL_VAL;
    int iYPixelPos = UNDEF_PIXEL_VAL;
    int ir, ic;
    // Both matrices are indexed [column][row] and start at 10000, the same value MsgShort uses as
    // "no match".
    int[][] aiLonClosestDist = new int[m_iNCols][m_iNRows];
    int[][] aiLatClosestDist = new int[m_iNCols][m_iNRows];
    MsgShort.InitMsgShortStatics(); // la ricerca precedente vi lascia la sua distanza minima
    for (ir = 0; ir < m_iNRows; ir++)
    {
      for (ic = 0; ic < m_iNCols; ic++)
      {
        aiLonClosestDist[ic][ir] = MsgShort.m_iClosestDist;
        aiLatClosestDist[ic][ir] = MsgShort.m_iClosestDist;
      }
    }
    // For each row, only the defined longitudes are collected, sorted, and searched for the target
    // longitude.
    for (int iRow = 0; iRow < m_iNRows; iRow++)
    {
      Vector<MsgShort> vshMsgShortLon = new Vector<MsgShort>();
      for (int iCol = 0; iCol < m_iNCols; iCol++)
      {
        int iArrayLonPos = iCol + iRow * m_iNCols;
        if (ashLonVal[iArrayLonPos] != m_oLonData.m_oUndefValue.m_i16())
        	vshMsgShortLon.add(new MsgShort(ashLonVal[iArrayLonPos], iRow, iCol));
      }
      MsgShort[] ashMsgShortLon = new MsgShort[vshMsgShortLon.size()];
      vshMsgShortLon.toArray(ashMsgShortLon);
      // The statics are reset before sorting and again after, because sort calls compareTo as well
      // and would leave a stale closest distance.
      MsgShort.InitMsgShortStatics();
      java.util.Arrays.sort(ashMsgShortLon);
      MsgShort.InitMsgShortStatics();
      // La ricerca aggiorna le statistiche statiche di MsgShort (distanza minima e pixel)
      java.util.Arrays.binarySearch(ashMsgShortLon, new MsgShort(shLon, 0, 0));
      // Only the pixel that the search came closest to in this row gets a distance; every other
      // cell keeps 10000.
      aiLonClosestDist[MsgShort.m_iTargetCol][MsgShort.m_iTargetRow] = MsgShort.m_iClosestDist;
    }
    // Latitudes are searched the same way, but one column at a time.
    for (int iCl = 0; iCl < m_iNCols; iCl++)
    {
      Vector<MsgShort> vshMsgShortLat = new Vector<MsgShort>();
      for (int iRw = 0; iRw < m_iNRows; iRw++)
      {
        int iArrayLatPos = iCl + iRw * m_iNCols;
        if (ashLatVal[iArrayLatPos] != m_oLatData.m_oUndefValue.m_i16())
        	vshMsgShortLat.add(new MsgShort(ashLatVal[iArrayLatPos], iRw, iCl));
      }
      MsgShort[] ashMsgShortLat = new MsgShort[vshMsgShortLat.size()];
      vshMsgShortLat.toArray(ashMsgShortLat);
      MsgShort.InitMsgShortStatics();
      java.util.Arrays.sort(ashMsgShortLat);
      MsgShort.InitMsgShortStatics();
      java.util.Arrays.binarySearch(ashMsgShortLat, new MsgShort(shLat, 0, 0));
      aiLatClosestDist[MsgShort.m_iTargetCol][MsgShort.m_iTargetRow] = MsgShort.m_iClosestDist;
    }
    for (ir = 0; ir < m_iNRows; ir++)
    {
      for (ic = 0; ic < m_iNCols; ic++)
      {
        // Integer division before widening: distances 3 and 4 average to 3, not 3.5.
        double dTmpMediumDistance = (aiLonClosestDist[ic][ir] + aiLatClosestDist[ic][ir]) / 2;
        // A pixel is accepted only if its average distance is under 10 scaled units; if none
        // qualify, the call fails.
        if (dTmpMediumDistance < dDistance && dTmpMediumDistance < 10)
        {
          dDistance = dTmpMediumDistance;
          iXPixelPos = ic;
          iYPixelPos = ir;
        }
      }
    }
    Point oPixelPos = null;
    // Both indices are set together, so this test is the same as asking whether any pixel was
    // accepted.
    if (iXPixelPos != UNDEF_PIXEL_VAL || iYPixelPos != UNDEF_PIXEL_VAL)
    {
      // The result gives the row as X and the column as Y, the order GetGeoPos takes.
      oPixelPos = new Point(iYPixelPos, iXPixelPos);
    }
    else
    {
      throw new CoverageServiceException("Posizione non valida: " + oGeoPos.m_fX + "," + oGeoPos.m_fY);
    }

    return oPixelPos;
  }

  /**
   *
   * @param type Tipo di dato
   * @param dtRef Data di riferimento
   * @return false
   * @throws CoverageServiceException
   * @throws DataNotFoundException
   */
  public boolean IsCrossingMeridianAt180(String type, int dtRef) throws CoverageServiceException, DataNotFoundException
  {
    return false;
  }

  /**
   *
   * @param sFilePath Percorso del file hdf5
   * @param sSubType Sottotipo di dato richiesto
   * @return Ritorna i dati di georeferenziazione per un prodotto hdf5 Meteosat/Seviri
   * @throws CoverageServiceException
   */
  private HeterogeneousData ReadGeorefData(String sFilePath, String sSubType) throws CoverageServiceException
  {
    Tools.MyH5File oH5File = null;
    File oDataFile = new File(sFilePath);

    // This first open only logs a failure; the file is opened again below, and that second call is
    // the one that can throw.
    try
    {
      oH5File = Tools.NewH5File(oDataFile);
    }
    catch (Throwable e)
    {
      O.log(e);
    }

    try
    {
      oH5File = Tools.NewH5File(oDataFile);
      oH5File.open();
      Dataset oDataset = Tools.OpenDataset(oH5File.m_oH5File, sSubType);
      HeterogeneousData oData = Tools.ReadGenericData(oDataset, null, UNDEF_VALUE_ATTR_NAME);
      // Without a SCALING_FACTOR attribute the factor is 1. The factor is a single field, so
      // whichever of lon or lat is read last sets it for both.
      Attribute oAttrScaleFactor = Tools.SearchAttribute(oDataset, "SCALING_FACTOR"); //$NON-NLS-1$
      Object oScaleFactorObj = null;
      Object oScaleFactor = null;
      if (oAttrScaleFactor != null)
      {
        oScaleFactorObj = oAttrScaleFactor.getValue();
        oScaleFactor = Array.get(oScaleFactorObj, 0);
        m_dScaleFactor = ((Number) oScaleFactor).doubleValue();
      }
      else m_dScaleFactor = 1;

      return oData;
    }
    catch (Exception e)
    {
      O.log(e);
      throw new CoverageServiceException("Errore: " + e.getMessage());
    }
    finally
    {
      // Runs on success and on failure alike.
      Tools.CloseH5File(oH5File);
    }
  }

  /**
   * Metodo che ritorna il nome del file di dei referimento per il dato richiesto (type e dtRef)
   * @param type Tipo di prodotto MSG
   * @param dtRef Data di riferimento
   * @return Ritorna path del file richiesto
   */
  @Override
  protected String GetFileName(String type, int dtRef)
  {
    // MSG product files are looked up with the .bz2 suffix added to the base name.
    return super.GetFileName(type, dtRef) + ".bz2";
  }

  @Override
  public Point GetDim(String type, String subType, int dtRef) throws CoverageServiceException, DataNotFoundException
  {
    // Swaps the base class's X and Y to match the transposed row and column order used above.
    Point oMsgDim = new Point(super.GetDim(type, subType, dtRef).m_fY, super.GetDim(type, subType, dtRef).m_fX);
    return oMsgDim;
  }

  @Override
  public float[] GetLonGrid(String type, int dtRef) throws CoverageServiceException, DataNotFoundException
  {
    LoadGeorefData();
    short[] ashVals = m_oLonData.m_oValues.m_ai16();
    float[] afVals = new float[ashVals.length];
    for (int i = 0; i < afVals.length; i++)
      afVals[i] = ( (ashVals[i]==m_oLonData.m_oUndefValue.m_i16()) ? ashVals[i] : (float) (ashVals[i]/m_dScaleFactor));
    return afVals;
  }

  @Override
  public float[] GetLatGrid(String type, int dtRef) throws CoverageServiceException, DataNotFoundException
  {
    LoadGeorefData();
    short[] ashVals = m_oLatData.m_oValues.m_ai16();
    float[] afVals = new float[ashVals.length];
    for (int i = 0; i < afVals.length; i++)
        afVals[i] = ( (ashVals[i]==m_oLatData.m_oUndefValue.m_i16()) ? ashVals[i] : (float) (ashVals[i]/m_dScaleFactor));
    return afVals;
  }
}

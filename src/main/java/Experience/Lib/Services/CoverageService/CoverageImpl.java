/*
 * Resolves stored data files for a type under a base directory split into one folder per day, and
 * answers which types and reference dates exist over a time window. Both the file-based and the
 * property-based constructors run Init, which sets the base directory and capabilities.
 * GetReferenceDates and GetTypes walk one day directory at a time from the start of the first day
 * to the end date. Subclasses decide which types are enabled and how dates are read from a file,
 * and may override how a type, file name and day path are derived. GetFile and CheckSize are the
 * helpers subclasses use to reach one dated file and to limit request sizes.
 */
package Experience.Lib.Services.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Corba.Services.CoverageService.DataNotFoundException;
import Experience.Data.ExpDate;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public abstract class CoverageImpl
{
	/**
	 * Property keys read by the Map constructor; only the base directory key is required.
	 */
	protected static final String	BASE_DIR_PROP_NAME			= "baseDir";
	private static final String	DATA_IN_DIRECTORY_PROP_NAME	= "dataInDirectory";
	private static final String	FILE_NAME_PROP_NAME			= "fileName";
	/**
	 * Window limits in seconds: 7*24*3600 = 604800 for reference dates and 30*24*3600 = 2592000
	 * for types.
	 */
	public static final int		GET_REFERENCE_DATES_DATES_GAP_LIMIT	= 7*24*3600; //una settimana
	public static final int		GET_TYPES_DATES_GAP_LIMIT	= 30*24*3600; //trenta giorni
	/**
	 * Replaced by the capabilities passed to Init, so this default instance is kept only if Init
	 * is never reached.
	 */
	protected CoverageServiceCapabilities m_oCapabilities = new CoverageServiceCapabilities();
	protected File				m_oBaseDir;
	/**
	 * When true, each type has a directory, not a file, and the data file inside it is found
	 * through m_sFixedFileName.
	 */
	protected boolean			m_bIsDataInDirectory		= false;
	protected String			m_sFixedFileName			= null;

	public CoverageImpl(File oBaseDir, CoverageServiceCapabilities oCapabilities) throws CoverageServiceException
	{
		Init(oBaseDir, oCapabilities);
	}

	private void Init(File oBaseDir, CoverageServiceCapabilities oCapabilities)
			throws CoverageServiceException
	{
		// A null directory is a caller error (unchecked), while an existing path that is not a
		// directory is a service error.
		if (oBaseDir == null)
			throw new IllegalArgumentException("Directory base nulla");
		if (!oBaseDir.isDirectory())
			throw new CoverageServiceException("Directory base non valida: "+oBaseDir.getAbsolutePath());
		m_oBaseDir = oBaseDir;
		m_oCapabilities = oCapabilities;
	}

	public CoverageImpl(Map<String,String> oProperties, CoverageServiceCapabilities oCapabilities) throws CoverageServiceException
	{
		if (oProperties.containsKey(BASE_DIR_PROP_NAME))
		{
			Init(new File(oProperties.get(BASE_DIR_PROP_NAME)), oCapabilities);
			String sDataInDir = oProperties.get(DATA_IN_DIRECTORY_PROP_NAME);
			// Only "true" or "vero", in any case, turn the mode on; a missing or other value
			// leaves it off.
			m_bIsDataInDirectory = (sDataInDir!=null) && (sDataInDir.equalsIgnoreCase("true") || sDataInDir.equalsIgnoreCase("vero"));
			m_sFixedFileName = oProperties.get(FILE_NAME_PROP_NAME);
			// Directory mode cannot find a file without a name or pattern, so the configuration is
			// refused here rather than on the first lookup.
			if (m_bIsDataInDirectory && (m_sFixedFileName==null))
				throw new CoverageServiceException("Proprieta' "+FILE_NAME_PROP_NAME+" necessaria se e' specificata la proprieta' "+DATA_IN_DIRECTORY_PROP_NAME);
			return;
		}
		else
			throw new CoverageServiceException("Mancano alcune proprieta\' necessarie");
	}

	public CoverageServiceCapabilities GetCapabilities() throws CoverageServiceException
	{
		return m_oCapabilities;
	}
	
	public int[] GetReferenceDates(String sType, int iDt1, int iDt2)
			throws CoverageServiceException, DataNotFoundException
	{
		ExpDate oDt1 = new ExpDate(iDt1);
		ExpDate oDt2 = new ExpDate(iDt2);
		// The gap is measured from the exact start time, before it is moved back to midnight.
		if (oDt2.GetSecondsFrom(oDt1)>GET_REFERENCE_DATES_DATES_GAP_LIMIT) //una settimana
			throw new CoverageServiceException("Intervallo troppo ampio: "+oDt1+" --> "+oDt2);
		// Moves back to the start of the first day so that day's directory is visited; e.g. iDt1 =
		// 90000 gives floorMod 3600, so the walk starts at 86400.
		oDt1.AddSeconds(-Math.floorMod(iDt1, 24*3600)); //si parte dall'inizio del primo giorno
		int[] aiDates = new int[0];
		while (oDt1.compareTo(oDt2)<=0)
		{
			File oDir = new File(m_oBaseDir, GetDayPath(oDt1));
			// Days with no directory add nothing and do not stop the walk.
			if (oDir.isDirectory())
				for(File oFile : oDir.listFiles())
					try
					{
						// A file that fails to give its type or its dates is logged and skipped,
						// so one bad file does not lose the results from the other files.
						if (IsEnabledForType(sType) && GetTypeFromFile(oFile).equals(sType))
							try
							{
								int[] aiFileDates = GetReferenceDatesFromFile(oFile, iDt1, iDt2);
								int iPos = aiDates.length;
								// The array grows by the size of each file's result and the new
								// dates are copied to the end.
								aiDates = Arrays.copyOf(aiDates, aiDates.length+aiFileDates.length);
								System.arraycopy(aiFileDates, 0, aiDates, iPos, aiFileDates.length);
							}
							catch (ExpException e)
							{
								O.log(e);
							}
					}
					catch (ExpException e)
					{
						O.log(e);
					}
			oDt1.AddSeconds(24*3600);
		}
		// The sort gives ascending order across all days and files; duplicate dates stay in.
		Arrays.sort(aiDates);
		return aiDates;
	}
	
	protected abstract boolean IsEnabledForType(String sType);

	/**
	 * By default the type is the file name itself, matching GetFileName's default.
	 */
	protected String GetTypeFromFile(File oFile) throws ExpException	//Default
	{
		return oFile.getName();
	}

	protected abstract int[] GetReferenceDatesFromFile(File oFile, int iDt1, int iDt2) throws ExpException;

	public String[] GetTypes(int iDt1, int iDt2) throws CoverageServiceException
	{
		ExpDate oDt1 = new ExpDate(iDt1);
		ExpDate oDt2 = new ExpDate(iDt2);
		if (oDt2.GetSecondsFrom(oDt1)>GET_TYPES_DATES_GAP_LIMIT) //trenta giorni
			throw new CoverageServiceException("Intervallo troppo ampio: "+oDt1+" --> "+oDt2);
		oDt1.AddSeconds(-Math.floorMod(iDt1, 24*3600)); //si parte dall'inizio del primo giorno
		// The set removes types seen on several days; the array order is whatever the HashSet
		// iteration gives.
		HashSet<String> oTypes = new HashSet<String>();
		while (oDt1.compareTo(oDt2)<=0)
		{
			File oDir = new File(m_oBaseDir, GetDayPath(oDt1));
			if (oDir.isDirectory())
				for(File oFile : oDir.listFiles())
					try
					{
						String sType = GetTypeFromFile(oFile);
						if (IsEnabledForType(sType))
							oTypes.add(sType);
					}
					catch (ExpException e)
					{
						O.log(e);
					}
			oDt1.AddSeconds(24*3600);
		}
		return oTypes.toArray(new String[oTypes.size()]);
	}
	
	/**
	 * Finds the file for one type at one reference date: the day directory from GetDayPath, then
	 * the entry named by GetFileName.
	 */
	protected File GetFile(String sType, int iDtRef, boolean bCreate) throws DataNotFoundException, CoverageServiceException
	{
		ExpDate oDtRef = new ExpDate(iDtRef);
		File oDir = new File(m_oBaseDir, GetDayPath(oDtRef));
		// The day directory is created only when bCreate is set; otherwise a missing day ends in
		// DataNotFoundException.
		if (!oDir.exists() && bCreate)
			oDir.mkdirs();
		if (oDir.isDirectory())
		{
			File oFile = new File(oDir, GetFileName(sType, iDtRef));
			// In directory mode bCreate does not help: the type directory and a matching file must
			// already exist. In file mode, a file that does not exist yet is still returned when
			// bCreate is set.
			if (m_bIsDataInDirectory)
			{
				if (oFile.isDirectory())
				{
					File oRet = SearchFileWithFixedFileName(oFile);
					if (oRet.isFile())
						return oRet;
				}
			}
			else
				if (oFile.isFile() || bCreate)
					return oFile;
		}
		throw new DataNotFoundException("Nessun dato trovato per "+sType+" alla data "+oDtRef);
	}

	private File SearchFileWithFixedFileName(File oDir) throws CoverageServiceException, DataNotFoundException
	{
		if (m_sFixedFileName==null)
			throw new CoverageServiceException("Non e' stato spefcificato il nome del file");
		// Only the first '*' is a wildcard: "img_*.h5" gives prefix "img_" and suffix ".h5", and
		// the first matching entry returned by listFiles wins.
		int iIdx = m_sFixedFileName.indexOf("*");
		if (iIdx>=0)
		{
			String sPrefix = m_sFixedFileName.substring(0, iIdx);
			String sSuffix = m_sFixedFileName.substring(iIdx+1);
			for(File oFile : oDir.listFiles())
				if (oFile.getName().startsWith(sPrefix) && oFile.getName().endsWith(sSuffix))
					return oFile;
			throw new DataNotFoundException("Impossibile trovare il file "+m_sFixedFileName+" in "+oDir.getAbsolutePath());
		}
		// Without a wildcard the path is returned whether or not it exists; GetFile checks isFile.
		return new File(oDir, m_sFixedFileName);
	}

	protected String GetFileName(String sType, int iDtRef)
	{
		return sType; //Default
	}

	protected String GetDayPath(ExpDate oDt)
	{
		String s = oDt.GetString();
		// Splits the first eight characters of the date string into three directory levels, e.g.
		// "abcdefgh" gives "abcd/ef/gh" with the platform separator.
		return s.substring(0,4)+System.getProperty("file.separator")+s.substring(4, 6)+System.getProperty("file.separator")+s.substring(6, 8); //Default
	}

	protected void CheckSize(int iDataSize, int iElemSize) throws CoverageServiceException
	{
		// The requested size is elements times element size, e.g. 1000 x 4 = 4000, checked against
		// the capabilities' maximum.
		int iSz = iDataSize*iElemSize;
		if (iSz>m_oCapabilities.m_iMaxDataDim)
			throw new CoverageServiceException("Dimensione del dato richiesto troppo grande: "+iSz+". Massimo consentito: "+m_oCapabilities.m_iMaxDataDim);
	}

}

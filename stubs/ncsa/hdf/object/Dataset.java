/*
 * Stand-in for HDF-Java's ncsa.hdf.object.Dataset, with only the members the project calls: a
 * numeric HDF5 dataset read through hdf.hdf5lib. init() reads its dimensions and type and selects
 * the whole dataset; getStartDims()/getSelectedDims() are the live arrays read() takes as the
 * hyperslab's start and count.
 */
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

public class Dataset extends HObject
{
  private long[] m_alDims;
  private long[] m_alStartDims;
  private long[] m_alSelectedDims;
  private Datatype m_oDatatype;

  Dataset( FileFormat oFile, String sName, String sPath )
  {
    super( oFile, sName, sPath );
  }

  /**
   * Reads dimensions and type, and selects the whole dataset.
   */
  public void init()
  {
    long lDid = H5.H5Dopen( m_oFile.getFID(), getFullName(), HDF5Constants.H5P_DEFAULT );
    long lSid = H5.H5Dget_space( lDid );
    long lTid = H5.H5Dget_type( lDid );
    try
    {
      m_alDims = new long[ H5.H5Sget_simple_extent_ndims( lSid ) ];
      H5.H5Sget_simple_extent_dims( lSid, m_alDims, null );
      m_alStartDims = new long[ m_alDims.length ];
      // HDF-Java selects only a 2-D slice of a dataset of rank above two; here every dimension is
      // selected whole.
      m_alSelectedDims = m_alDims.clone();
      m_oDatatype = FileFormat.FromNative( lTid );
    }
    finally
    {
      H5.H5Tclose( lTid );
      H5.H5Sclose( lSid );
      H5.H5Dclose( lDid );
    }
  }

  public long[] getDims()
  {
    return m_alDims;
  }

  public long[] getStartDims()
  {
    return m_alStartDims;
  }

  public long[] getSelectedDims()
  {
    return m_alSelectedDims;
  }

  public Datatype getDatatype()
  {
    return m_oDatatype;
  }

  /**
   * @return The selected part as a 1-D primitive array (last dimension fastest): byte, short,
   *         int, long for integers of 1, 2, 4, 8 bytes, float or double for floats.
   */
  public Object read() throws Exception
  {
    if( m_alDims == null )
      init();
    long lCount = 1;
    for( long l : m_alSelectedDims )
      lCount *= l;
    Object oData = FileFormat.NewArray( m_oDatatype, ( int )lCount );
    long lDid = H5.H5Dopen( m_oFile.getFID(), getFullName(), HDF5Constants.H5P_DEFAULT );
    long lFileSid = H5.H5Dget_space( lDid );
    long lMemSid = H5.H5Screate_simple( 1, new long[] { lCount }, null );
    long lTid = H5.H5Dget_type( lDid );
    long lMemTid = H5.H5Tget_native_type( lTid );
    try
    {
      H5.H5Sselect_hyperslab( lFileSid, HDF5Constants.H5S_SELECT_SET, m_alStartDims, null, m_alSelectedDims, null );
      H5.H5Dread( lDid, lMemTid, lMemSid, lFileSid, HDF5Constants.H5P_DEFAULT, oData );
    }
    finally
    {
      H5.H5Tclose( lMemTid );
      H5.H5Tclose( lTid );
      H5.H5Sclose( lMemSid );
      H5.H5Sclose( lFileSid );
      H5.H5Dclose( lDid );
    }
    return oData;
  }
}

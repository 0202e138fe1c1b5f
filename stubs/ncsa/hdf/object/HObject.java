/*
 * Stand-in for HDF-Java's ncsa.hdf.object.HObject, with only the members the project calls: an
 * object (group or dataset) of an HDF5 file. It keeps its file and its full path, not HDF5 ids:
 * each use opens what it needs by path through Debian's HDF5 binding hdf.hdf5lib (reopening
 * the file if it was closed), so an object taken before a close works after the next open.
 */
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class HObject
{
  protected final FileFormat m_oFile;
  private final String m_sName;
  private final String m_sPath;

  /**
   * @param sPath the parent's full path ending in "/", null for the root group.
   */
  protected HObject( FileFormat oFile, String sName, String sPath )
  {
    m_oFile = oFile;
    m_sName = sName;
    m_sPath = sPath;
  }

  public String getName()
  {
    return m_sName;
  }

  /**
   * @return The parent's full path ending in "/" (e.g. "/a/b/" for "/a/b/c"), null for the root.
   */
  public String getPath()
  {
    return m_sPath;
  }

  public String getFullName()
  {
    return m_sPath == null ? "/" : m_sPath + m_sName;
  }

  /**
   * @return The object's attributes (Attribute) with their values, read from the file, in name
   *         order. Attributes of types the stand-in doesn't read (compound, reference...) are left out.
   */
  public List getMetadata() throws Exception
  {
    // Read anew at each call; HDF-Java keeps the list read the first time.
    List<Attribute> voAttr = new ArrayList<Attribute>();
    long lOid = H5.H5Oopen( m_oFile.getFID(), getFullName(), HDF5Constants.H5P_DEFAULT );
    try
    {
      long lNum = H5.H5Oget_info( lOid ).num_attrs;
      for( int i = 0; i < lNum; i++ )
      {
        long lAid = H5.H5Aopen_by_idx( lOid, ".", HDF5Constants.H5_INDEX_NAME, HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT );
        long lTid = H5.H5Aget_type( lAid );
        long lSid = H5.H5Aget_space( lAid );
        try
        {
          Datatype oType = FileFormat.FromNative( lTid );
          if( oType == null )
            continue;
          int iCount = ( int )H5.H5Sget_simple_extent_npoints( lSid );
          Attribute oAttr = new Attribute( H5.H5Aget_name( lAid ), oType, new long[] { iCount } );
          if( oType.getDatatypeClass() == Datatype.CLASS_STRING && H5.H5Tis_variable_str( lTid ) )
          {
            String[] as = new String[ iCount ];
            H5.H5AreadVL( lAid, lTid, as );
            oAttr.setValue( as );
          }
          else if( oType.getDatatypeClass() == Datatype.CLASS_STRING )
          {
            byte[] ab = new byte[ iCount * oType.getDatatypeSize() ];
            H5.H5Aread( lAid, lTid, ab );
            oAttr.setValue( FileFormat.SplitStrings( ab, oType.getDatatypeSize() ) );
          }
          else
          {
            Object oValue = FileFormat.NewArray( oType, iCount );
            long lMemTid = H5.H5Tget_native_type( lTid );
            try
            {
              H5.H5Aread( lAid, lMemTid, oValue );
            }
            finally
            {
              H5.H5Tclose( lMemTid );
            }
            oAttr.setValue( oValue );
          }
          voAttr.add( oAttr );
        }
        finally
        {
          H5.H5Sclose( lSid );
          H5.H5Tclose( lTid );
          H5.H5Aclose( lAid );
        }
      }
    }
    finally
    {
      H5.H5Oclose( lOid );
    }
    return voAttr;
  }
}

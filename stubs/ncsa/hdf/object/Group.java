/*
 * Stand-in for HDF-Java's ncsa.hdf.object.Group, with only the members the project calls: an
 * HDF5 group, whose members are read from the file through hdf.hdf5lib at each call.
 */
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.util.ArrayList;
import java.util.List;

public class Group extends HObject
{
  Group( FileFormat oFile, String sName, String sPath )
  {
    super( oFile, sName, sPath );
  }

  /**
   * @return The groups and datasets directly inside this group, in name order (other kinds of
   *         objects are left out).
   */
  public List<HObject> getMemberList()
  {
    // HDF-Java fills the member list when the file is opened; here it is read at each call.
    List<HObject> voMembers = new ArrayList<HObject>();
    long lGid = H5.H5Gopen( m_oFile.getFID(), getFullName(), HDF5Constants.H5P_DEFAULT );
    try
    {
      long lNum = H5.H5Gget_info( lGid ).nlinks;
      for( int i = 0; i < lNum; i++ )
      {
        String sName = H5.H5Lget_name_by_idx( lGid, ".", HDF5Constants.H5_INDEX_NAME, HDF5Constants.H5_ITER_INC, i, HDF5Constants.H5P_DEFAULT );
        int iType = H5.H5Oget_info_by_name( lGid, sName, HDF5Constants.H5P_DEFAULT ).type;
        HObject oObj = m_oFile.NewObject( ( isRoot() ? "" : getFullName() ) + "/" + sName, iType );
        if( oObj != null )
          voMembers.add( oObj );
      }
    }
    finally
    {
      H5.H5Gclose( lGid );
    }
    return voMembers;
  }

  public boolean isRoot()
  {
    return getPath() == null;
  }
}

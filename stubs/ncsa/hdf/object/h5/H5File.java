/*
 * Stand-in for HDF-Java's ncsa.hdf.object.h5.H5File, with only the members the project calls:
 * an HDF5 file handled through Debian's HDF5 binding hdf.hdf5lib (libhdf5-java, libhdf5-jni).
 * open() opens the file only if it is closed; the first use of the file or of its objects opens
 * it, but after close() only open() does, as in HDF-Java, and objects taken before close() stay
 * usable after the next open().
 */
package ncsa.hdf.object.h5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.lang.reflect.Array;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;

public class H5File extends FileFormat
{
  private final int m_iAccess;
  private long m_lFid = -1;
  private boolean m_bClosed = false;

  /**
   * @param iAccess 0 read only, otherwise read and write.
   */
  public H5File( String sPath, int iAccess )
  {
    super( sPath );
    m_iAccess = iAccess;
  }

  public FileFormat createInstance( String sPath, int iAccess )
  {
    return new H5File( sPath, iAccess );
  }

  public FileFormat createFile( String sPath, int iFlag )
  {
    H5.H5Fclose( H5.H5Fcreate( sPath, HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT ) );
    return new H5File( sPath, 1 );
  }

  protected long getFID()
  {
    if( m_lFid < 0 && m_bClosed )
      throw new IllegalStateException( "File HDF5 chiuso: " + getAbsolutePath() );
    if( m_lFid < 0 )
      m_lFid = H5.H5Fopen( getAbsolutePath(), m_iAccess == 0 ? HDF5Constants.H5F_ACC_RDONLY : HDF5Constants.H5F_ACC_RDWR, HDF5Constants.H5P_DEFAULT );
    return m_lFid;
  }

  /**
   * Opens the file if it is closed; on an open file it does nothing.
   */
  public int open() throws Exception
  {
    m_bClosed = false;
    return ( int )getFID();
  }

  public void close() throws HDF5Exception
  {
    if( m_lFid < 0 )
      return;
    try
    {
      H5.H5Fclose( m_lFid );
    }
    catch( RuntimeException e )
    {
      throw new HDF5Exception( e.getMessage() );
    }
    finally
    {
      m_lFid = -1;
      m_bClosed = true;
    }
  }

  /**
   * @return A tree node whose user object is the root group.
   */
  public TreeNode getRootNode()
  {
    // A lone node with no children; HDF-Java's root node holds the object tree built when the file
    // is opened.
    return new DefaultMutableTreeNode( NewObject( "/", HDF5Constants.H5O_TYPE_GROUP ) );
  }

  public HObject get( String sPath )
  {
    String sFull = "";
    for( String sPart : sPath.split( "/" ) )
    {
      if( sPart.isEmpty() )
        continue;
      sFull += "/" + sPart;
      if( !H5.H5Lexists( getFID(), sFull, HDF5Constants.H5P_DEFAULT ) )
        return null;
    }
    if( sFull.isEmpty() )
      sFull = "/";
    return NewObject( sFull, H5.H5Oget_info_by_name( getFID(), sFull, HDF5Constants.H5P_DEFAULT ).type );
  }

  public void delete( HObject oObj )
  {
    H5.H5Ldelete( getFID(), oObj.getFullName(), HDF5Constants.H5P_DEFAULT );
  }

  public Group createGroup( String sName, Group oParent )
  {
    String sFull = ( oParent.isRoot() ? "" : oParent.getFullName() ) + "/" + sName;
    H5.H5Gclose( H5.H5Gcreate( getFID(), sFull, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT ) );
    return ( Group )NewObject( sFull, HDF5Constants.H5O_TYPE_GROUP );
  }

  public Datatype createDatatype( int iClass, int iSize, int iOrder, int iSign )
  {
    return new H5Datatype( iClass, iSize, iOrder, iSign );
  }

  /**
   * Creates the dataset (chunked and gzip-compressed if asked) and writes the 1-D data in it.
   */
  public Dataset createScalarDS( String sName, Group oParent, Datatype oType, long[] alDims, long[] alMaxDims, long[] alChunks, int iGzip, Object oData ) throws Exception
  {
    String sFull = ( oParent.isRoot() ? "" : oParent.getFullName() ) + "/" + sName;
    long lTid = NativeType( oType, oData );
    long lSid = H5.H5Screate_simple( alDims.length, alDims, alMaxDims );
    long lPid = H5.H5Pcreate( HDF5Constants.H5P_DATASET_CREATE );
    try
    {
      if( alChunks != null )
        H5.H5Pset_chunk( lPid, alChunks.length, alChunks );
      if( iGzip > 0 )
        H5.H5Pset_deflate( lPid, iGzip );
      long lDid = H5.H5Dcreate( getFID(), sFull, lTid, lSid, HDF5Constants.H5P_DEFAULT, lPid, HDF5Constants.H5P_DEFAULT );
      try
      {
        H5.H5Dwrite( lDid, lTid, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, oData );
      }
      finally
      {
        H5.H5Dclose( lDid );
      }
    }
    finally
    {
      H5.H5Pclose( lPid );
      H5.H5Sclose( lSid );
      H5.H5Tclose( lTid );
    }
    return ( Dataset )NewObject( sFull, HDF5Constants.H5O_TYPE_DATASET );
  }

  /**
   * Creates the dataset as createScalarDS and marks it as an HDF5 image (CLASS, IMAGE_SUBCLASS,
   * INTERLACE_MODE attributes): true colour for 3 components, pixel interlace for 0.
   */
  public Dataset createImage( String sName, Group oParent, Datatype oType, long[] alDims, long[] alMaxDims, long[] alChunks, int iGzip, int iNComp, int iInterlace, Object oData ) throws Exception
  {
    Dataset oDataset = createScalarDS( sName, oParent, oType, alDims, alMaxDims, alChunks, iGzip, oData );
    String[][] aasAttr = {
        { "CLASS", "IMAGE" },
        { "IMAGE_SUBCLASS", iNComp == 3 ? "IMAGE_TRUECOLOR" : "IMAGE_INDEXED" },
        { "INTERLACE_MODE", iInterlace == 0 ? "INTERLACE_PIXEL" : "INTERLACE_PLANE" } };
    for( String[] as : aasAttr )
    {
      Attribute oAttr = new Attribute( as[ 0 ], new H5Datatype( Datatype.CLASS_STRING, 1, Datatype.NATIVE, Datatype.NATIVE ), new long[] { 1 } );
      oAttr.setValue( new String[] { as[ 1 ] } );
      writeAttribute( oDataset, oAttr, false );
    }
    return oDataset;
  }

  public void writeAttribute( HObject oObj, Attribute oAttr, boolean bExisted ) throws Exception
  {
    long lOid = H5.H5Oopen( getFID(), oObj.getFullName(), HDF5Constants.H5P_DEFAULT );
    try
    {
      if( H5.H5Aexists( lOid, oAttr.getName() ) )
        H5.H5Adelete( lOid, oAttr.getName() );
      Object oValue = oAttr.getValue();
      long lTid = NativeType( oAttr.getType(), oValue );
      long lSid = H5.H5Screate_simple( 1, new long[] { Array.getLength( oValue ) }, null );
      try
      {
        long lAid = H5.H5Acreate( lOid, oAttr.getName(), lTid, lSid, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT );
        try
        {
          H5.H5Awrite( lAid, lTid, oValue instanceof String[] ? StringBytes( ( String[] )oValue, lTid ) : oValue );
        }
        finally
        {
          H5.H5Aclose( lAid );
        }
      }
      finally
      {
        H5.H5Sclose( lSid );
        H5.H5Tclose( lTid );
      }
    }
    finally
    {
      H5.H5Oclose( lOid );
    }
  }
}

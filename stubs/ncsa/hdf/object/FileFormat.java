/*
 * Stand-in for HDF-Java's ncsa.hdf.object.FileFormat (object layer over HDF5), with only the
 * members the project calls. The real work is done by Debian's HDF5 binding hdf.hdf5lib
 * (libhdf5-java, libhdf5-jni). The only format is HDF5 (ncsa.hdf.object.h5.H5File); this class
 * also holds the type and value conversions between the object layer and hdf.hdf5lib.
 */
package ncsa.hdf.object;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ncsa.hdf.object.h5.H5Datatype;
import ncsa.hdf.object.h5.H5File;

public abstract class FileFormat extends File
{
  protected FileFormat( String sPath )
  {
    super( sPath );
  }

  /**
   * @return The HDF5 format for "HDF5", null for any other key.
   */
  public static FileFormat getFileFormat( String sKey )
  {
    // A new H5File at each call; HDF-Java returns the one instance registered under the key.
    return "HDF5".equals( sKey ) ? new H5File( "", 1 ) : null;
  }

  /**
   * @param iAccess 0 read only, otherwise read and write.
   * @return The existing file, opened later by open().
   */
  public abstract FileFormat createInstance( String sPath, int iAccess ) throws Exception;

  /**
   * Creates the file, replacing an existing one.
   * @param iFlag creation flag (the file is always created anew).
   */
  public abstract FileFormat createFile( String sPath, int iFlag ) throws Exception;

  /**
   * @return The group or dataset at that full path, or null if there is none.
   */
  public abstract HObject get( String sPath ) throws Exception;

  public abstract Group createGroup( String sName, Group oParent ) throws Exception;

  /**
   * Writes the attribute on the object, replacing one with the same name.
   * @param bExisted whether the caller knows the attribute exists (it is replaced either way).
   */
  public abstract void writeAttribute( HObject oObj, Attribute oAttr, boolean bExisted ) throws Exception;

  /**
   * @return The HDF5 id of the file, opening it if it is closed.
   */
  protected abstract long getFID();

  /**
   * Builds the object at a full path, as a Group or a Dataset after its HDF5 kind.
   */
  protected HObject NewObject( String sFullPath, int iObjType )
  {
    if( sFullPath.equals( "/" ) )
      return new Group( this, "/", null );
    int iIdx = sFullPath.lastIndexOf( '/' );
    String sName = sFullPath.substring( iIdx + 1 );
    String sPath = sFullPath.substring( 0, iIdx + 1 );
    if( iObjType == HDF5Constants.H5O_TYPE_GROUP )
      return new Group( this, sName, sPath );
    if( iObjType == HDF5Constants.H5O_TYPE_DATASET )
      return new Dataset( this, sName, sPath );
    return null;
  }

  /**
   * @return A new HDF5 memory type id for the datatype (to be closed with H5Tclose).
   */
  protected static long NativeType( Datatype oType, Object oValue ) throws Exception
  {
    int iSize = oType.getDatatypeSize();
    boolean bUns = oType.isUnsigned();
    switch( oType.getDatatypeClass() )
    {
      case Datatype.CLASS_INTEGER:
      case Datatype.CLASS_CHAR:
        switch( iSize )
        {
          case 1: return H5.H5Tcopy( bUns ? HDF5Constants.H5T_NATIVE_UINT8 : HDF5Constants.H5T_NATIVE_INT8 );
          case 2: return H5.H5Tcopy( bUns ? HDF5Constants.H5T_NATIVE_UINT16 : HDF5Constants.H5T_NATIVE_INT16 );
          case 4: return H5.H5Tcopy( bUns ? HDF5Constants.H5T_NATIVE_UINT32 : HDF5Constants.H5T_NATIVE_INT32 );
          case 8: return H5.H5Tcopy( bUns ? HDF5Constants.H5T_NATIVE_UINT64 : HDF5Constants.H5T_NATIVE_INT64 );
        }
        break;
      case Datatype.CLASS_FLOAT:
        if( iSize == 4 || iSize == 8 )
          return H5.H5Tcopy( iSize == 4 ? HDF5Constants.H5T_NATIVE_FLOAT : HDF5Constants.H5T_NATIVE_DOUBLE );
        break;
      case Datatype.CLASS_STRING:
        // The length is the longest value's UTF-8 bytes plus the terminator, if above the given size
        for( String s : ( String[] )oValue )
          iSize = Math.max( iSize, s.getBytes( StandardCharsets.UTF_8 ).length + 1 );
        long lTid = H5.H5Tcopy( HDF5Constants.H5T_C_S1 );
        H5.H5Tset_size( lTid, iSize );
        H5.H5Tset_cset( lTid, HDF5Constants.H5T_CSET_UTF8 );
        return lTid;
    }
    throw new Exception( "Tipo di dato HDF5 non gestito: classe " + oType.getDatatypeClass() + ", dimensione " + iSize );
  }

  /**
   * Fixed-length strings as bytes, each padded to the type size.
   */
  protected static byte[] StringBytes( String[] asValue, long lTid ) throws Exception
  {
    int iSize = ( int )H5.H5Tget_size( lTid );
    byte[] ab = new byte[ iSize * asValue.length ];
    for( int i = 0; i < asValue.length; i++ )
    {
      byte[] abS = asValue[ i ].getBytes( StandardCharsets.UTF_8 );
      System.arraycopy( abS, 0, ab, i * iSize, Math.min( abS.length, iSize ) );
    }
    return ab;
  }

  /**
   * @return The object layer's description of an HDF5 type id, or null for classes not handled
   *         (compound, reference, ...).
   */
  static Datatype FromNative( long lTid )
  {
    int iClass = H5.H5Tget_class( lTid );
    int iSize = ( int )H5.H5Tget_size( lTid );
    if( iClass == HDF5Constants.H5T_INTEGER )
      return new H5Datatype( Datatype.CLASS_INTEGER, iSize, Datatype.NATIVE,
          H5.H5Tget_sign( lTid ) == HDF5Constants.H5T_SGN_NONE ? Datatype.SIGN_NONE : Datatype.NATIVE );
    if( iClass == HDF5Constants.H5T_FLOAT )
      return new H5Datatype( Datatype.CLASS_FLOAT, iSize, Datatype.NATIVE, Datatype.NATIVE );
    if( iClass == HDF5Constants.H5T_STRING )
      return new H5Datatype( Datatype.CLASS_STRING, iSize, Datatype.NATIVE, Datatype.NATIVE );
    return null;
  }

  /**
   * @return A 1-D Java array for iCount numeric elements of the type: byte, short, int, long
   *         for integers of 1, 2, 4, 8 bytes, float or double for floats.
   */
  static Object NewArray( Datatype oType, int iCount ) throws Exception
  {
    int iSize = oType.getDatatypeSize();
    if( oType.getDatatypeClass() == Datatype.CLASS_FLOAT )
      return iSize == 4 ? new float[ iCount ] : new double[ iCount ];
    switch( iSize )
    {
      case 1: return new byte[ iCount ];
      case 2: return new short[ iCount ];
      case 4: return new int[ iCount ];
      case 8: return new long[ iCount ];
    }
    throw new Exception( "Tipo di dato non gestito in lettura: classe " + oType.getDatatypeClass() + ", dimensione " + iSize );
  }

  /**
   * Splits fixed-length strings read as bytes, cutting each at its first NUL and trailing blanks.
   */
  static String[] SplitStrings( byte[] ab, int iSize )
  {
    String[] as = new String[ ab.length / iSize ];
    for( int i = 0; i < as.length; i++ )
    {
      int iLen = 0;
      while( iLen < iSize && ab[ i * iSize + iLen ] != 0 )
        iLen++;
      as[ i ] = new String( ab, i * iSize, iLen, StandardCharsets.UTF_8 ).stripTrailing();
    }
    return as;
  }
}

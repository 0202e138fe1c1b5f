/*
 * Stand-in for HDF-Java's ncsa.hdf.hdf5lib.exceptions.HDF5Exception: the checked exception
 * thrown by the object layer stand-in (ncsa.hdf.object.h5.H5File.close), carrying the message
 * of the error raised by Debian's HDF5 binding hdf.hdf5lib.
 */
package ncsa.hdf.hdf5lib.exceptions;

public class HDF5Exception extends Exception
{
  public HDF5Exception( String sMessage )
  {
    super( sMessage );
  }
}

/*
 * Stand-in for HDF-Java's ncsa.hdf.object.h5.H5Datatype: an HDF5 element type described by
 * class, size, order and sign (see ncsa.hdf.object.Datatype).
 */
package ncsa.hdf.object.h5;

import ncsa.hdf.object.Datatype;

public class H5Datatype extends Datatype
{
  public H5Datatype( int iClass, int iSize, int iOrder, int iSign )
  {
    super( iClass, iSize, iOrder, iSign );
  }
}

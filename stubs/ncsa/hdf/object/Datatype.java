/*
 * Stand-in for HDF-Java's ncsa.hdf.object.Datatype (object layer over HDF5), with only the members
 * the project calls: the description of an element type (class, size in bytes, sign). The stand-in
 * object layer maps it to and from Debian's HDF5 binding hdf.hdf5lib (see FileFormat).
 */
package ncsa.hdf.object;

public abstract class Datatype
{
  public static final int CLASS_INTEGER = 0;
  public static final int CLASS_FLOAT = 1;
  public static final int CLASS_CHAR = 2;
  public static final int CLASS_STRING = 3;
  public static final int NATIVE = -1;
  public static final int SIGN_NONE = 0;

  private final int m_iClass;
  private final int m_iSize;
  private final int m_iSign;

  /**
   * @param iOrder byte order: the stand-in always uses the machine's (NATIVE).
   */
  protected Datatype( int iClass, int iSize, int iOrder, int iSign )
  {
    m_iClass = iClass;
    m_iSize = iSize;
    m_iSign = iSign;
  }

  public int getDatatypeClass()
  {
    return m_iClass;
  }

  public int getDatatypeSize()
  {
    return m_iSize;
  }

  public boolean isUnsigned()
  {
    return m_iSign == SIGN_NONE;
  }
}

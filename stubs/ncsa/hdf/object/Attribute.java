/*
 * Stand-in for HDF-Java's ncsa.hdf.object.Attribute, with only the members the project calls:
 * a named value attached to an HDF5 object. The value is a 1-D array: String[] for strings,
 * otherwise a primitive array (read by HObject.getMetadata, written by FileFormat.writeAttribute).
 */
package ncsa.hdf.object;

import java.lang.reflect.Array;

public class Attribute
{
  private final String m_sName;
  private final Datatype m_oType;
  private Object m_oValue;

  /**
   * @param alDims dimensions of the value: the stand-in takes them from the value's length.
   */
  public Attribute( String sName, Datatype oType, long[] alDims )
  {
    m_sName = sName;
    m_oType = oType;
  }

  public String getName()
  {
    return m_sName;
  }

  public Datatype getType()
  {
    return m_oType;
  }

  public Object getValue()
  {
    return m_oValue;
  }

  public void setValue( Object oValue )
  {
    m_oValue = oValue;
  }

  /**
   * @return The values joined by the delimiter (a single value gives just that value).
   */
  public String toString( String sDelimiter )
  {
    StringBuilder oSb = new StringBuilder();
    for( int i = 0; i < Array.getLength( m_oValue ); i++ )
      oSb.append( i == 0 ? "" : sDelimiter ).append( Array.get( m_oValue, i ) );
    return oSb.toString();
  }
}

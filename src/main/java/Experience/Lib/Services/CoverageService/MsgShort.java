/*
 * Wraps a short value with the row and column it came from, ordered by value. Each comparison also
 * updates the static fields shared by all instances: the smallest difference seen so far and its
 * position. Callers reset these with InitMsgShortStatics before each sort or search.
 */
package Experience.Lib.Services.CoverageService;

public class MsgShort extends Number implements Comparable<MsgShort>
{
  public short m_shMsgShortVal;
  private int m_iRow;
  private int m_iCol;
  public static int m_iClosestDist = 10000;
  public static int m_iTargetRow = 0;
  public static int m_iTargetCol = 0;

  public MsgShort(short shMsgShort, int iRow, int iCol)
  {
    m_shMsgShortVal = shMsgShort;
    m_iRow = iRow;
    m_iCol = iCol;
  }

  public static void InitMsgShortStatics()
  {
    m_iClosestDist = 10000;
    m_iTargetRow = 0;
    m_iTargetCol = 0;
  }

  public double doubleValue()
  {
    return 0;
  }

  public float floatValue()
  {
    return 0;
  }

  public int intValue()
  {
    return 0;
  }

  public long longValue()
  {
    return 0;
  }

  public int compareTo(MsgShort oMsgShort)
  {
    short shTmpVal = oMsgShort.m_shMsgShortVal;

    // Records the row and column of the receiver, not of the argument, whenever the difference
    // beats the best so far.
    if(java.lang.Math.abs(m_shMsgShortVal - shTmpVal)<m_iClosestDist)
    {
      m_iClosestDist = java.lang.Math.abs(m_shMsgShortVal - shTmpVal);
      m_iTargetRow = m_iRow;
      m_iTargetCol = m_iCol;
    }

    return m_shMsgShortVal - shTmpVal;
  }
}

package org.esa.beam.framework.datamodel;

/**
 * Stand-in for BEAM's ProductData: a typed buffer of raster samples. Unsigned types keep their
 * samples in the signed Java type of the same size.
 */
public abstract class ProductData
{
    public static final int TYPE_INT8 = 10;
    public static final int TYPE_INT16 = 11;
    public static final int TYPE_INT32 = 12;
    public static final int TYPE_UINT8 = 20;
    public static final int TYPE_UINT16 = 21;
    public static final int TYPE_UINT32 = 22;
    public static final int TYPE_FLOAT32 = 30;
    public static final int TYPE_FLOAT64 = 31;

    /**
     * Only the eight numeric types are built here; BEAM's ProductData also has ASCII and UTC
     * types, which this stub does not know and rejects with IllegalArgumentException.
     */
    public static ProductData createInstance(int iType, int iNumElems)
    {
        switch (iType)
        {
        case TYPE_INT8: return new Byte(iNumElems);
        case TYPE_INT16: return new Short(iNumElems);
        case TYPE_INT32: return new Int(iNumElems);
        case TYPE_UINT8: return new UByte(iNumElems);
        case TYPE_UINT16: return new UShort(iNumElems);
        case TYPE_UINT32: return new UInt(iNumElems);
        case TYPE_FLOAT32: return new Float(iNumElems);
        case TYPE_FLOAT64: return new Double(iNumElems);
        }
        throw new IllegalArgumentException("Tipo non valido: " + iType);
    }

    public static int getElemSize(int iType)
    {
        switch (iType)
        {
        case TYPE_INT8: case TYPE_UINT8: return 1;
        case TYPE_INT16: case TYPE_UINT16: return 2;
        case TYPE_FLOAT64: return 8;
        default: return 4;
        }
    }

    public boolean isUnsigned()
    {
        return false;
    }

    /** Sets the element at iIndex, narrowing the value to the buffer's type. */
    public abstract void setElemDoubleAt(int iIndex, double dValue);

    public static class Byte extends ProductData
    {
        private byte[] m_ab;
        public Byte(int iNumElems) { m_ab = new byte[iNumElems]; }
        public byte[] getArray() { return m_ab; }
        public void setElemDoubleAt(int iIndex, double dValue) { m_ab[iIndex] = (byte)dValue; }
    }

    public static class UByte extends Byte
    {
        public UByte(int iNumElems) { super(iNumElems); }
        public boolean isUnsigned() { return true; }
    }

    public static class Short extends ProductData
    {
        private short[] m_as;
        public Short(int iNumElems) { m_as = new short[iNumElems]; }
        public short[] getArray() { return m_as; }
        public void setElemDoubleAt(int iIndex, double dValue) { m_as[iIndex] = (short)dValue; }
    }

    public static class UShort extends Short
    {
        public UShort(int iNumElems) { super(iNumElems); }
        public boolean isUnsigned() { return true; }
    }

    public static class Int extends ProductData
    {
        private int[] m_ai;
        public Int(int iNumElems) { m_ai = new int[iNumElems]; }
        public int[] getArray() { return m_ai; }
        public void setElemDoubleAt(int iIndex, double dValue) { m_ai[iIndex] = (int)(long)dValue; }
    }

    public static class UInt extends Int
    {
        public UInt(int iNumElems) { super(iNumElems); }
        public boolean isUnsigned() { return true; }
    }

    public static class Float extends ProductData
    {
        private float[] m_af;
        public Float(int iNumElems) { m_af = new float[iNumElems]; }
        public float[] getArray() { return m_af; }
        public void setElemDoubleAt(int iIndex, double dValue) { m_af[iIndex] = (float)dValue; }
    }

    public static class Double extends ProductData
    {
        private double[] m_ad;
        public Double(int iNumElems) { m_ad = new double[iNumElems]; }
        public double[] getArray() { return m_ad; }
        public void setElemDoubleAt(int iIndex, double dValue) { m_ad[iIndex] = dValue; }
    }
}

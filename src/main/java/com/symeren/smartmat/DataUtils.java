package com.symeren.smartmat;

/**
 * Data utilities
 *
 */
class DataUtils {
    static boolean TimeCompat; ///Use four-digit years in time data
    static final int YearBase = 2000;
    static final int NumTimeBytes = 7;

    static int Get8(byte[] m_b,int m_idx)
    {
        return (m_b[m_idx + 0]) & 0xFF;
    }

    /**
     * Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234.
     */
    static int Get16(byte[] m_b,int m_idx)
    {
        return (
            ((m_b[m_idx + 0]) & 0xFF) |
            (((m_b[m_idx + 1]) & 0xFF) << 8)
        );
    }

    /**
     * Little-endian. A set top bit in the fourth byte yields a negative int.
     */
    static int Get32(byte[] m_b,int m_idx)
    {
        return (
            ((m_b[m_idx + 0]) & 0xFF) |
            (((m_b[m_idx + 1]) & 0xFF) << 8) |
            (((m_b[m_idx + 2]) & 0xFF) << 16) |
            (((m_b[m_idx + 3]) & 0xFF) << 24)
        );
    }

    static long Get64(byte[] m_b,int m_idx)
    {
        // The low word is masked so its sign bit does not spread into the high 32 bits.
        return
                ((Get32(m_b,m_idx + 0) & 0xFFFFFFFFL) |
                (((long) Get32(m_b,m_idx+4)) << 32));
    }

    static int DecodeHex(byte[] m_b,int m_Start,int m_Len) {
        return Base16Crypto.DecodeInt(m_b,m_Start,m_Len);
    }

    static int GetHexInt(String str) {
        byte[] valueBytes = str.getBytes();
        return Base16Crypto.DecodeInt(valueBytes,0,valueBytes.length);
    }


    /**
     * Converts a hex string to an integer.
     * @param m_b The bytes containing the numbers
     * @param m_Start The index of the first byte of the hex number
     * @param m_Len The amount of bytes to parse for the hex number
     * @return The decoded value
     */
    static int GetHexInt(byte[] m_b,int m_Start,int m_Len) {
        return Base16Crypto.DecodeInt(m_b,m_Start,m_Len);
    }

    /**
     * Converts a hex string to a long.
     * @param m_b The bytes containing the numbers
     * @param m_Start The index of the first byte of the hex number
     * @param m_Len The amount of bytes to parse for the hex number
     * @return The decoded value
     */
    static long GetHexLong(byte[] m_b,int m_Start,int m_Len) {
        // One int holds only 8 hex digits, so longer input is split into the leading (m_Len-8)
        // digits and the last 8 digits.
        if(m_Len > 8) {
            final int m_Offset = m_Len - 8;
            final int n_high = Base16Crypto.DecodeInt(m_b,m_Start,m_Offset);
            final int n_low = Base16Crypto.DecodeInt(m_b,m_Start + m_Offset,8);

            return (((long)n_high) << 32) | (n_low & 0xFFFFFFFFL);
        }
        return Base16Crypto.DecodeInt(m_b,m_Start,m_Len) & 0xFFFFFFFFL;
    }


    /**
     * Non-digit characters are skipped rather than rejected; an empty range gives 0. "0012" gives
     * 12.
     */
    static int ParseIntLeadingZeros(String m_data,int m_Start,int m_Len) {
        int m_Value = 0;
        for(int idx = 0;idx<m_Len;idx++) {
            final int m_Char = m_data.charAt(m_Start + idx);
            if(m_Char >= '0' && m_Char <= '9') {
                m_Value *= 10;
                m_Value += (m_Char - '0');
            }
        }
        return m_Value;
    }

    /**
     * Unlike the String overload, this goes through Integer.parseInt, so non-digits or m_Len 0
     * throw NumberFormatException.
     */
    static int ParseIntLeadingZeros(byte[] m_data,int m_Start,int m_Len) {
        final byte[] m_NumBytes = new byte[m_Len];
        for(int idx = 0;idx<m_Len;idx++) {
            m_NumBytes[idx] = m_data[m_Start + idx];
        }
        return Integer.parseInt(new String(m_NumBytes));
    }

    /**
     * Decode the time stored in the incoming match of the server
     * @param m_data The incoming data
     * @param m_Offset The index where the time starts
     * @return The decoded time bytes
     */
    static byte[] DecodeTime(byte[] m_data,int m_Offset) {
        // Reads 14 characters, or 16 with TimeCompat, and yields 7 bytes. With TimeCompat, a year
        // of "2024" becomes 24 and everything after it shifts by two characters.
        final byte[] m_DateFinal = new byte[NumTimeBytes];

        //Date section
        int idx = 0;
        int m_IdxOffset = m_Offset;
        if(TimeCompat) {
            m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data, m_IdxOffset, 4) - YearBase);
            m_IdxOffset += 4;
        }
        else {
            m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset, 2));
            m_IdxOffset += 2;
        }

        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2));
        m_IdxOffset += 2;
        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2));
        m_IdxOffset += 2;

        //Time section
        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2)); //H
        m_IdxOffset += 2;
        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2)); //M
        m_IdxOffset += 2;
        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2)); //S
        m_IdxOffset += 2;
        m_DateFinal[idx++] = (byte)(ParseIntLeadingZeros(m_data,m_IdxOffset,2)); //MS
        m_IdxOffset += 2;
        if(m_IdxOffset == 0) {
            return null;
        }
        return m_DateFinal;
    }

    static byte[] DecodeTime(byte[] m_data) {
        return DecodeTime(m_data,0);
    }
}

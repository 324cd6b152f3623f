/*
 * Converts byte arrays to hex characters and back, optionally with an eight-character prefix
 * holding the 32-bit sum of the unsigned data bytes. Encrypt writes the checksum first, then two
 * digits per byte, high nibble first. Decrypt undoes that layout and returns null on any non-hex
 * character or on a checksum mismatch.
 */
package com.symeren.smartmat;

import java.util.Arrays;

class Base16Crypto {
	static final private String ClassName = "Base16Crypto";
	static final private int CodedChecksumLen = 8;
	static private byte []CryptoCharsUpper = "0123456789ABCDEF".getBytes();
	static private byte []CryptoCharsLower = "0123456789abcdef".getBytes();

	/**
	 * Fills len digits from right to left, so the lowest nibble lands last; nibbles that do not
	 * fit are dropped, so n=0x1A3 with len 2 gives "A3".
	 */
	static void EncodeInt(byte []buf, int idx, int len, int n, boolean upper) {		
		byte []CryptoChars = upper? CryptoCharsUpper : CryptoCharsLower;
		for(int i = 0; i < len; i++) {
			buf[idx + len - 1 - i] = CryptoChars[n & 0xf];
			n >>>= 4;
		}
	}
	
	static int DecodeInt(byte []buf, int idx, int len) {
		int n = 0;
		for(int i = 0; i < len; i++) {
			int c = buf[idx + i] & 0xff;
			if(c >= '0' && c <= '9') c -= '0';
			else {
				// OR with 0x20 folds upper case letters to lower case, so 'B' becomes 'b' and
				// yields 11; other characters fall outside 10..15 and give -1.
				c = (c | 0x20) - 'a' + 10;
				if(c < 10 || c > 15)
					return -1;
			}
			n = n * 16 + c;
		}
		return n;
	}
	
	static byte[] Encrypt(byte []data, boolean useChecksum, boolean upper) {		
		byte []CryptoChars = upper? CryptoCharsUpper : CryptoCharsLower;
		int nChecksumLen = useChecksum? Base16Crypto.CodedChecksumLen : 0;
		byte buf[] = new byte[nChecksumLen + data.length*2];
		int nIndex = 0;
		if(useChecksum) {
			int nTemp = 0;
			for(int i = 0; i < data.length; i++) {
				nTemp += data[i] & 0xff;
			}
			// checksum is written least significant byte first
			for(int i = 0; i < 4; i++) {
				int n = nTemp & 0xff;
				nTemp >>>= 8;
				buf[nIndex++] = CryptoChars[n >>> 4];
				buf[nIndex++] = CryptoChars[n & 0xf];		
			}
		}
		for(int i = 0; i < data.length; i++) {
			int n = data[i] & 0xff;
			buf[nIndex++] = CryptoChars[n >>> 4];
			buf[nIndex++] = CryptoChars[n & 0xf];
		}
		return buf;
	}
	
	static byte []Decrypt(byte []data, boolean useChecksum) {
		int nChecksumLen = useChecksum? Base16Crypto.CodedChecksumLen : 0;
		byte buf[] = new byte[(data.length - nChecksumLen) / 2];

		int nChecksum = 0;
		int nIndex = 0;
		if(useChecksum) {
			// Each byte is shifted in from the top, so after four steps the first byte sits
			// lowest: the digits "34120000" build 0x34000000, then 0x12340000, then 0x00123400,
			// then 0x00001234.
			for(int i = 0; i < nChecksumLen; i += 2) {
				int a = data[nIndex++] & 0xff;
				int b = data[nIndex++] & 0xff;
				int n = GetByteFrom2HexChars(a, b);
				if(n == -1)
					return null;
				// checksum bytes arrive least significant first
				nChecksum = (nChecksum >>> 8) | (n << 24);
			}
		}
		int nCheckLen = data.length - nChecksumLen;
		int k = 0;
		for(int i = 0; i < nCheckLen; i += 2) {
			int a = data[nIndex++] & 0xff;
			int b = data[nIndex++] & 0xff;
			int n = GetByteFrom2HexChars(a, b);
			if(n == -1)
				return null;
			buf[k++] = (byte)n;
		}
		if(useChecksum) {
			int n = 0;
			for(int i = 0; i < buf.length; i++) {
				n += buf[i] & 0xff;
			}
			// The sum is recomputed over the decoded bytes in the same int arithmetic Encrypt
			// used.
			if(nChecksum != n)
				return null;
		}
		return buf;
	}
	
	static void Test(int nCount, int nMinLen, int nMaxLen) {
		try {
			int nMatch = 0;
			for(int i = 0; i < nCount; i++) {
				// Lengths run from nMinLen up to, but not including, nMaxLen.
				int nSeqLen = (int)(Math.random()*(nMaxLen - nMinLen)) + nMinLen;
				byte []arSeq = new byte[nSeqLen];
				for(int k = 0; k < nSeqLen; k++) {
					arSeq[k] = (byte)(Math.random()*256);
				}
				boolean bChecksum = Math.random() < 0.5? true : false;
				boolean bUpperCase = Math.random() < 0.5? true : false;
				byte []arCoded = Encrypt(arSeq, bChecksum, bUpperCase);
				byte []arDecoded = Decrypt(arCoded, bChecksum);
				boolean bSame = Arrays.equals(arSeq, arDecoded);
				if(!bSame) {
					if(Config.logging) TLog.i("Array mismatch");
					continue;
				}
				nMatch++;
			}
			if(Config.logging) TLog.i(ClassName + ".Test: Match = " + nMatch + " / " + nCount );
		} catch(Exception e) {
			if(Config.logging) TLog.logException(e);
		}
	}
	
	private static int GetByteFrom2HexChars(int a, int b) {
		int h = a;
		if(h >= '0' && h <= '9')
			h -= '0';
		else {
			h = (h | 0x20) - 'a' + 10;
			if(h < 10 || h > 15)
				return -1;
		}
		int l = b;
		if(l >= '0' && l <= '9')
			l -= '0';
		else {
			l = (l | 0x20) - 'a' + 10;
			if(l < 10 || l > 15)
				return -1;
		}
		// Joins the high and low nibbles into a value from 0 to 255, which leaves -1 free as the
		// error marker.
		return (h << 4) | l;
	}
}

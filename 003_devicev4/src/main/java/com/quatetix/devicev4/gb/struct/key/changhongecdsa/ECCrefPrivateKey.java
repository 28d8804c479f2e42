/*
 * Mirrors a native private key as a JNA structure: an int bit count followed by a 32-byte scalar
 * D. decode and encode convert to and from a 36-byte flat form in getFieldOrder's order. size
 * reports that fixed 36 rather than a layout JNA computes.
 */
package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;
import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure implements IKeyPair
{
	public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference
	{
	}

	public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue
	{
	}

	public int bits; // 32位
	public byte[] D = new byte[32]; // 256bits,32 bytes

	public ECCrefPrivateKey()
	{
	}

	/**
	 * Sets bits to 256 for a 32-byte D; the no-argument constructor leaves bits at 0 until decode
	 * runs. A null d keeps the zeroed default array.
	 */
	public ECCrefPrivateKey( byte[] d )
	{
		bits = 256;
		if( d != null )
		{
			this.D = ( (byte[]) d.clone() );
		}
	}

	public int getBits()
	{
		return bits;
	}

	public byte[] getD()
	{
		if( D != null )
		{
			return (byte[]) D.clone();
		}
		else
		{
			return null;
		}
	}

	@Override
	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "bits", "D" });
	}

	/**
	 * Reads bits from the first 4 bytes and D from bytes 4..35, then requires the input length to
	 * be exactly 36. A 40-byte input ends at offset 36 ≠ 40 and throws CryptoException after both
	 * fields are already overwritten.
	 */
	@Override
	public void decode( byte[] privateKey ) throws CryptoException
	{
		// bit長度////////////////////////////////////////////////////////////////////
		bits = BytesUtil.bytes2int( privateKey );
		// bit長度////////////////////////////////////////////////////////////////////

		int offset = 4;
		// D////////////////////////////////////////////////////////////////////
		System.arraycopy( privateKey, offset, D, 0, 32 );
		offset += D.length;
		// D////////////////////////////////////////////////////////////////////
		if( offset != privateKey.length )
		{
			throw new CryptoException( "inputData length != SM2PrivateKey length" );
		}
	}

	/**
	 * Emits 4 bytes of bits followed by D, which makes 36 bytes when D keeps its 32-byte length,
	 * matching decode.
	 */
	@Override
	public byte[] encode() throws CryptoException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			buf.write( BytesUtil.int2bytes( bits ) ); // bits
			buf.write( D );
		}
		catch( IOException e )
		{
			throw new CryptoException( "SM2refPrivateKey encode error.", e );
		}

		return buf.toByteArray();
	}

	/**
	 * Overrides JNA's Structure.size with the constant from sizeof, so it stays 36 even if D is
	 * replaced by an array of another length.
	 */
	@Override
	public int size()
	{
		return sizeof();
	}

	public static int sizeof()
	{
		return 4 + 32;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String newLine = System.getProperty( "line.separator" );
		buf.append( "bits: " ).append( bits ).append( newLine );
		buf.append( "   D: " ).append( BytesUtil.bytes2hex( D ) ).append( newLine );
		return buf.toString();
	}
}

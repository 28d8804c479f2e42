/*
 * Mirrors a native elliptic-curve parameter block as a JNA structure with six 32-byte values and
 * an int length. decode fills the fields from a flat byte array, and encode writes them back in
 * the same sequence. That sequence is also the memory order that getFieldOrder hands to JNA, so a
 * field added or reordered must change all three together. The flat form is 6 × 32 + 4 = 196
 * bytes. Getters return copies, while the public fields stay directly writable for JNA.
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

public class ECCrefCurveParam extends Structure implements IKeyPair
{
	public static class ByReference extends ECCrefCurveParam implements Structure.ByReference
	{
	}

	public static class ByValue extends ECCrefCurveParam implements Structure.ByValue
	{
	}

	/**
	 * JNA lays out a fixed byte[] field as an inline buffer of its current length, so these
	 * 32-byte sizes define the native struct size. decode also relies on each array holding
	 * exactly 32 bytes.
	 */
	public byte[] p = new byte[32]; // 大素数 p 256bits
	public byte[] a = new byte[32]; // x项的系数a 256bits
	public byte[] b = new byte[32]; // 常数项b 256bits
	public byte[] gx = new byte[32]; // 基点坐标gx 256bits
	public byte[] gy = new byte[32]; // 基点坐标gy 256bits
	public byte[] n = new byte[32]; // n 256bits
	public int len; // 长度

	public ECCrefCurveParam()
	{
	}

	/**
	 * Each non-null argument is cloned; a null one keeps the default zeroed 32-byte array. Lengths
	 * are kept as given, so an argument that is not 32 bytes long changes both the JNA layout and
	 * the length of encode's output.
	 */
	public ECCrefCurveParam( byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] n, int len )
	{
		if( p != null )
		{
			this.p = ( (byte[]) p.clone() );
		}
		if( a != null )
		{
			this.a = ( (byte[]) a.clone() );
		}
		if( b != null )
		{
			this.b = ( (byte[]) b.clone() );
		}
		if( gx != null )
		{
			this.gx = ( (byte[]) gx.clone() );
		}
		if( gy != null )
		{
			this.gy = ( (byte[]) gy.clone() );
		}
		if( n != null )
		{
			this.n = ( (byte[]) n.clone() );
		}
		this.len = len;
	}

	public byte[] getP()
	{
		if( p != null )
		{
			return (byte[]) p.clone();
		}
		else
		{
			return null;
		}
	}

	public byte[] getA()
	{
		if( a != null )
		{
			return (byte[]) a.clone();
		}
		else
		{
			return null;
		}
	}

	public byte[] getB()
	{
		if( b != null )
		{
			return (byte[]) b.clone();
		}
		else
		{
			return null;
		}
	}

	public byte[] getGx()
	{
		if( gx != null )
		{
			return (byte[]) gx.clone();
		}
		else
		{
			return null;
		}
	}

	public byte[] getGy()
	{
		if( gy != null )
		{
			return (byte[]) gy.clone();
		}
		else
		{
			return null;
		}
	}

	public byte[] getN()
	{
		if( n != null )
		{
			return (byte[]) n.clone();
		}
		else
		{
			return null;
		}
	}

	public int getLen()
	{
		return len;
	}

	/**
	 * JNA uses this list to order fields in native memory; the strings must match the public field
	 * names exactly.
	 */
	@Override
	protected List getFieldOrder()
	{
		return Arrays.asList(new String[] { "p", "a", "b", "gx", "gy", "n", "len" });
	}

	/**
	 * Reads p, a, b, gx, gy and n as 32 bytes each, then len from the next 4 bytes, ending at
	 * offset 196. For a 200-byte input, every field is filled and then 196 ≠ 200 throws
	 * CryptoException, with the fields already overwritten. An input shorter than 196 bytes fails
	 * earlier inside System.arraycopy.
	 */
	@Override
	public void decode( byte[] bytes ) throws CryptoException
	{
		// p////////////////////////////////////////////////////////////////////
		int offset = 0;
		System.arraycopy( bytes, offset, p, 0, 32 );
		offset += p.length;
		// p////////////////////////////////////////////////////////////////////

		// a////////////////////////////////////////////////////////////////////
		System.arraycopy( bytes, offset, a, 0, 32 );
		offset += a.length;
		// a////////////////////////////////////////////////////////////////////

		// b////////////////////////////////////////////////////////////////////
		System.arraycopy( bytes, offset, b, 0, 32 );
		offset += b.length;
		// b////////////////////////////////////////////////////////////////////

		// gx////////////////////////////////////////////////////////////////////
		System.arraycopy( bytes, offset, gx, 0, 32 );
		offset += gx.length;
		// gx////////////////////////////////////////////////////////////////////

		// gy////////////////////////////////////////////////////////////////////
		System.arraycopy( bytes, offset, gy, 0, 32 );
		offset += gy.length;
		// gy////////////////////////////////////////////////////////////////////

		// n////////////////////////////////////////////////////////////////////
		System.arraycopy( bytes, offset, n, 0, 32 );
		offset += n.length;
		// n////////////////////////////////////////////////////////////////////

		// len//////////////////////////////////////////////////////////////////
		byte[] in = new byte[4];
		System.arraycopy( bytes, offset, in, 0, 4 );
		offset += 4;
		// The byte order of len is whatever BytesUtil.bytes2int uses, and encode must pair it with
		// BytesUtil.int2bytes.
		len = BytesUtil.bytes2int( in );
		// len//////////////////////////////////////////////////////////////////
		if( offset != bytes.length )
		{
			throw new CryptoException( "inputData length != ECCrefCurveParam length" );
		}
	}

	/**
	 * Writes the fields in decode's order, so the output decodes back to the same values as long
	 * as every array is 32 bytes. The IOException catch exists only because OutputStream.write
	 * declares it.
	 */
	@Override
	public byte[] encode() throws CryptoException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			buf.write( p ); // p
			buf.write( a ); // a
			buf.write( b ); // b
			buf.write( gx ); // gx
			buf.write( gy ); // gy
			buf.write( n ); // n
			buf.write( BytesUtil.int2bytes( len ) ); // len
		}
		catch( IOException e )
		{
			throw new CryptoException( "ECCrefCurveParam encode error.", e );
		}
		return buf.toByteArray();
	}

	/**
	 * Prints one hex line per array plus len, separated by the platform line separator.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String newLine = System.getProperty( "line.separator" );
		buf.append( "p: " ).append( BytesUtil.bytes2hex( p ) ).append( newLine );
		buf.append( "a: " ).append( BytesUtil.bytes2hex( a ) ).append( newLine );
		buf.append( "b: " ).append( BytesUtil.bytes2hex( b ) ).append( newLine );
		buf.append( "gx: " ).append( BytesUtil.bytes2hex( gx ) ).append( newLine );
		buf.append( "gy: " ).append( BytesUtil.bytes2hex( gy ) ).append( newLine );
		buf.append( "n: " ).append( BytesUtil.bytes2hex( n ) ).append( newLine );
		buf.append( "len: " ).append( len ).append( newLine );
		return buf.toString();
	}
}

/*
 * Parses a counted list of issuer entries from one flat byte array into SyncInfoData objects.
 * decode overwrites both fields, so the accessors reflect the last buffer decoded; getInfoData
 * returns a shallow copy whose elements are the same objects.
 */
package com.quatetix.devicev4.gb.struct.key;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.util.BytesUtil;

public class SyncInfoDataSt
{
    int          maxInfoCount = 0;
    SyncInfoData infoData[]   = null;

    public int getmaxInfoCount()
    {
        return maxInfoCount;
    }

    public void setmaxInfoCount( int maxInfoCount )
    {
        this.maxInfoCount = maxInfoCount;
    }

    public SyncInfoData[] getInfoData()
    {
        if( infoData != null )
        {
            return infoData.clone();
        }
        else
        {
            return null;
        }
    }

    public void setInfoData( SyncInfoData[] infoData )
    {
        if( infoData != null )
        {
            this.infoData = infoData.clone();
        }
    }

    /**
     * Layout is a 4-byte count header, then count records of 20 bytes each. A record holds a
     * 16-byte name followed by a 4-byte code, so record 1 has its name at bytes 24..39 and its
     * code at 40..43. If data is shorter than 4 + 20 × count, System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public void decode( final byte[] data ) throws CryptoException
    {
        maxInfoCount = BytesUtil.bytes2int( data );
        byte tempData[] = new byte[16];
        byte tempCode[] = new byte[4];
        infoData = new SyncInfoData[maxInfoCount];
        for( int i = 0; i < maxInfoCount; i++ )
        {
            System.arraycopy( data, i * 20 + 4, tempData, 0, tempData.length );
            System.arraycopy( data, i * 20 + 16 + 4, tempCode, 0, tempCode.length );
            infoData[i] = new SyncInfoData();
            // Reusing tempData across iterations works only because setIssuerName clones it;
            // otherwise every entry would share the last name copied.
            infoData[i].setIssuerName( tempData );
            infoData[i].setReturnCode( BytesUtil.bytes2int( tempCode ) );
        }
    }
}

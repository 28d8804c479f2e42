/*
 * Holds one issuer entry, a 16-byte name and an int return code; the name accessors clone in both
 * directions so no caller shares the stored array, and a null name is ignored.
 */
package com.quatetix.devicev4.gb.struct.key;

public class SyncInfoData
{
	byte	issuerName[]	= new byte[16];
	int		returnCode		= 0;
	
	public byte[] getIssuerName()
	{
		if( issuerName != null )
		{
			return issuerName.clone();
		}
		return null;	 
	}
	
	public void setIssuerName( byte[] issuerName )
	{
		if( issuerName != null )
		{
			this.issuerName = issuerName.clone(); 
		}
	}
	
	public int getReturnCode()
	{
		return returnCode;
	}
	
	public void setReturnCode( int returnCode )
	{
		this.returnCode = returnCode;
	}
}

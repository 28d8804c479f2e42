/*
 * Holds a public key and a private key by reference without copying either. Both may be null, as
 * the no-argument constructor leaves them, and string concatenation then prints "null".
 */
package com.quatetix.devicev4.gb.struct.key.changhongecdsa;

public class ECCrefKeyPair
{
	private ECCrefPublicKey publicKey;
	private ECCrefPrivateKey privateKey;

	public ECCrefKeyPair( ECCrefPublicKey publicKey, ECCrefPrivateKey privateKey )
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}
	
	public ECCrefKeyPair()
	{
		super();
	}

	public ECCrefPublicKey getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey( ECCrefPublicKey publicKey )
	{
		this.publicKey = publicKey;
	}

	public ECCrefPrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey( ECCrefPrivateKey privateKey )
	{
		this.privateKey = privateKey;
	}

	@Override
	public String toString()
	{
		// Each key is rendered by its own toString, so the private key's D value appears here in
		// hex.
		return "ECCrefKeyPair\nPublicKey:" + publicKey + "\nPrivateKey:" + privateKey;
	}
}

/*
 * Mutable holder that pairs an ECDSA public key with a private key; the setters replace the
 * references without copying, and either key may be null.
 */
package com.quatetix.devicev4.gb.struct.key.ecdsa;

/**
 * ECDSA密钥对
 *
 */
public class ECDSArefKeyPair {

	private ECDSArefPublicKey publicKey;
	private ECDSArefPrivateKey privateKey;

	public ECDSArefKeyPair() {
	}

	public ECDSArefKeyPair(ECDSArefPublicKey publicKey, ECDSArefPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public ECDSArefPublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(ECDSArefPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public ECDSArefPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(ECDSArefPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String toString() {
		// Concatenates each key's own toString, so the private key's D appears in hex; a null key
		// prints as null.
		return "ECDSArefKeyPair\nPublicKey:" + publicKey + "\nPrivateKey:" + privateKey;
	}
}

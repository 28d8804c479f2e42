/*
 * Holds one SM2 public key and its matching private key as a plain mutable pair; either may be
 * null, because the no-argument constructor and the setters leave them unset.
 */
package com.quatetix.devicev4.gb.struct.key.sm2;

/**
 * SM2密钥对
 *
 */
public class SM2refKeyPair {

    private SM2refPublicKey publicKey;
    private SM2refPrivateKey privateKey;

    public SM2refKeyPair() {
    }

    public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public SM2refPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(SM2refPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public SM2refPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(SM2refPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * The text is built from each key's own toString, so an unset key prints as null.
     */
    @Override
    public String toString() {
        return "SM2refKeyPair\nPublicKey:" + publicKey + "\nPrivateKey:" + privateKey;
    }
}

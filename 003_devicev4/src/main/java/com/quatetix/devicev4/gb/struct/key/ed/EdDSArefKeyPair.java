/*
 * Holds an EdDSA public key structure and a private key structure together as a plain Java object
 * with no native layout of its own. Values are stored and returned as given, without copying, and
 * the no-argument constructor leaves both null.
 */
package com.quatetix.devicev4.gb.struct.key.ed;

public class EdDSArefKeyPair {
    private EdDSArefPublicKey publicKey;
    private EdDSArefPrivateKey privateKey;

    public EdDSArefKeyPair(EdDSArefPublicKey publicKey, EdDSArefPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public EdDSArefKeyPair() {
    }

    public EdDSArefPublicKey getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(EdDSArefPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public EdDSArefPrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(EdDSArefPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Relies on each key's own toString, and a missing key prints as null.
     */
    public String toString() {
        return "EdDSArefKeyPair\nPublicKey:" + this.publicKey + "\nPrivateKey:" + this.privateKey;
    }
}

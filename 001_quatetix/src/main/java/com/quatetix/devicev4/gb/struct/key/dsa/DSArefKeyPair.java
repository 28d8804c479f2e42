/*
 * Mutable holder that pairs a DSA public key with a private key. Either one may be null, and the
 * constructor and setters store the references given without copying.
 */
package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;

/**
 * DSA密钥对
 *
 */
public class DSArefKeyPair {

    private IDSArefPublicKey publicKey;
    private IDSArefPrivateKey privateKey;

    public DSArefKeyPair() {
    }

    public DSArefKeyPair(IDSArefPublicKey publicKey, IDSArefPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public IDSArefPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(IDSArefPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public IDSArefPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(IDSArefPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String toString() {
        // Embeds each key's own toString, so the output includes the contents of both keys; a
        // missing key prints as null.
        return "DSArefKeyPair\nPublicKey:" + publicKey + "\nPrivateKey:" + privateKey;
    }
}

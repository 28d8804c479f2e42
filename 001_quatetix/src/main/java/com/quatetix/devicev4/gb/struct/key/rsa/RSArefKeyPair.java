/*
 * Mutable holder that pairs an RSA public key with a private key. Either one may be null, and the
 * constructor and setters keep the references given without copying.
 */
package com.quatetix.devicev4.gb.struct.key.rsa;

import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;

/**
 * RSA密钥对
 *
 */
public class RSArefKeyPair {

    private IRSArefPublicKey publicKey;
    private IRSArefPrivateKey privateKey;

    public RSArefKeyPair() {
    }

    public RSArefKeyPair(IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public IRSArefPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(IRSArefPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public IRSArefPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(IRSArefPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String toString() {
        // Embeds each key's own toString, so the output includes the private key's fields; a
        // missing key prints as null.
        return "RSArefKeyPair\nPublicKey:" + publicKey + "\nPrivateKey:" + privateKey;
    }
}

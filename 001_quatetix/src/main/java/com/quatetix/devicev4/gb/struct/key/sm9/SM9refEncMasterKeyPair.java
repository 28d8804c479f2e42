/*
 * Groups an encryption master public key, its private key and an optional byte array pairG into
 * one mutable holder with no serialization of its own. Constructors and setters store the given
 * references without copying or checks, so any field may stay null. The two-argument constructor
 * leaves pairG null.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import java.util.Arrays;

public class SM9refEncMasterKeyPair {

    /*! 私钥*/
    private SM9refEncMasterPrivateKey privateKey;
    /*! 公钥*/
    private SM9refEncMasterPublicKey publicKey;
    private byte[] pairG;

    public SM9refEncMasterKeyPair() {
    }

    public SM9refEncMasterKeyPair(SM9refEncMasterPublicKey publicKey, SM9refEncMasterPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public SM9refEncMasterKeyPair(SM9refEncMasterPublicKey publicKey, SM9refEncMasterPrivateKey privateKey, byte[] pairG) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.pairG = pairG;
    }

    public SM9refEncMasterPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(SM9refEncMasterPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPairG() {
        return pairG;
    }

    public void setPairG(byte[] pairG) {
        this.pairG = pairG;
    }

    public SM9refEncMasterPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(SM9refEncMasterPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Delegates to the key objects' toString, so the output includes the private key's s bytes. A
     * null pairG prints as "null".
     */
    @Override
    public String toString() {
        return "SM9refEncMasterKeyPair{" +
                "privateKey=" + privateKey +
                ", publicKey=" + publicKey +
                ", pairG=" + Arrays.toString(pairG) +
                '}';
    }
}

/*
 * Groups a signing master public key, its private key and an optional pairG byte array in one
 * mutable holder that does no encoding and no validation. Constructors and setters store
 * references as given, and getters return those same objects. The two-argument constructor leaves
 * pairG null.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import java.util.Arrays;

public class SM9refSignMasterKeyPair {
    private SM9refSignMasterPrivateKey privateKey;
    private SM9refSignMasterPublicKey publicKey;
    private byte[] pairG;

    public SM9refSignMasterKeyPair() {
    }

    public SM9refSignMasterKeyPair(SM9refSignMasterPublicKey publicKey, SM9refSignMasterPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public SM9refSignMasterKeyPair(SM9refSignMasterPublicKey publicKey, SM9refSignMasterPrivateKey privateKey, byte[] pairG) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.pairG = pairG;
    }

    public SM9refSignMasterPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(SM9refSignMasterPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public SM9refSignMasterPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(SM9refSignMasterPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getPairG() {
        return pairG;
    }

    public void setPairG(byte[] pairG) {
        this.pairG = pairG;
    }

    /**
     * Shows the nested keys through their own toString, which for the private key prints its s
     * bytes. A null pairG shows as "null".
     */
    @Override
    public String toString() {
        return "SM9refSignMasterKeyPair{" +
                "privateKey=" + privateKey +
                ", publicKey=" + publicKey +
                ", pairG=" + Arrays.toString(pairG) +
                '}';
    }
}

/*
 * Carries a DSA signature as r and s; the two-argument constructor hands both values to
 * RefSignatureBase, which holds them.
 */
package com.quatetix.devicev4.gb.struct.key.dsa;

import com.quatetix.devicev4.gb.struct.key.RefSignatureBase;

/**
 * DSA签名值<br>
 * 结构：r[32] + s[32]，数值大端、右对齐
 *
 */
public class DSArefSignature extends RefSignatureBase {

    public DSArefSignature() {
    }

    public DSArefSignature(byte[] r, byte[] s) {
        super(r, s);
    }

}

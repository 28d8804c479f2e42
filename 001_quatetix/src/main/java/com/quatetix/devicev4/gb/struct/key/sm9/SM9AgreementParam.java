/*
 * Holds the state of one key-agreement step: a handle flag, a 32-byte random value and a 64-byte
 * curve point, each buffer paired with its own used-length field. It converts this state to and
 * from a fixed 108-byte block. encode writes the fields in declaration order and decode reads them
 * back in that same order, so the two must change together. The four-byte int fields are produced
 * and parsed by BytesUtil.
 */
package com.quatetix.devicev4.gb.struct.key.sm9;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.gb.struct.key.IKeyPair;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SM9AgreementParam implements IKeyPair {
    /*! 协商句柄标志*/
    private int nHandleFlag;
    /*! 密钥协商随机的数据*/
    private byte[] pucRandom = new byte[32];
    /*! 密钥协商随机的数据的长度*/
    private int uiRandomLength;
    /*! 协商计算过程中临时运算过程的椭圆曲线点的坐标*/
    private byte[] pucRA = new byte[64];
    /*! 协商计算过程中临时运算过程的椭圆曲线点的坐标的长度*/
    private int uiRALength;

    public SM9AgreementParam() {
    }

    /**
     * Copies only the first uiRandomLength and uiRALength bytes into the object's own buffers, so
     * they never alias the caller's arrays. A length above 32 or 64, or above the source array's
     * length, makes System.arraycopy throw IndexOutOfBoundsException. Bytes past each length stay
     * zero.
     */
    public SM9AgreementParam(int nHandleFlag, byte[] pucRandom, int uiRandomLength, byte[] pucRA, int uiRALength) {
        this.nHandleFlag = nHandleFlag;
        System.arraycopy(pucRandom, 0, this.pucRandom, 0, uiRandomLength);
        this.uiRandomLength = uiRandomLength;
        System.arraycopy(pucRA, 0, this.pucRA, 0, uiRALength);
        this.uiRALength = uiRALength;
    }

    public int getnHandleFlag() {
        return nHandleFlag;
    }

    /**
     * Returns the internal 32-byte array itself, not a copy, and always all 32 bytes whatever
     * uiRandomLength says.
     */
    public byte[] getPucRandom() {
        return pucRandom;
    }

    public int getUiRandomLength() {
        return uiRandomLength;
    }

    public byte[] getPucRA() {
        return pucRA;
    }

    public int getUiRALength() {
        return uiRALength;
    }

    @Override
    public void decode(byte[] param) throws CryptoException {
        // The size check runs before any field is written, so a wrong-length input throws and
        // leaves the object unchanged.
        if (param.length != size()) {
            throw new CryptoException("param data length error");
        }
        int off = 0;
        // 获取nHandleFlag
        this.nHandleFlag = BytesUtil.bytes2int(param);
        off += 4;

        // Layout: flag at 0, random at 4..35, its length at 36, point at 40..103, its length at
        // 104; 4+32+4+64+4 = 108.
        System.arraycopy(param, off, this.pucRandom, 0, 32);
        off += 32;

        this.uiRandomLength = BytesUtil.bytes2int(param, off);
        off += 4;

        System.arraycopy(param, off, this.pucRA, 0, 64);
        off += 64;

        this.uiRALength = BytesUtil.bytes2int(param, off);
    }

    @Override
    public byte[] encode() throws CryptoException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(BytesUtil.int2bytes(this.nHandleFlag));
            // The full fixed-size buffers are written regardless of the length fields, which keeps
            // the output at 108 bytes to match size() and decode.
            buf.write(this.pucRandom);
            buf.write(BytesUtil.int2bytes(this.uiRandomLength));
            buf.write(this.pucRA);
            buf.write(BytesUtil.int2bytes(this.uiRALength));
        } catch (IOException e) {
            throw new CryptoException("SM9AgreementParam encode error.", e);
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        return 108;
    }

    @Override
    public String toString() {
        return "SM9AgreementParam{" +
                "nHandleFlag=" + nHandleFlag +
                ", pucRandom=" + Arrays.toString(pucRandom) +
                ", uiRandomLength=" + uiRandomLength +
                ", pucRA=" + Arrays.toString(pucRA) +
                ", uiRALength=" + uiRALength +
                '}';
    }
}

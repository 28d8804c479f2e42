package com.quatetix.devicev4.crypto_hsm.sds;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.HSMCmd;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBKeyConst;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.util.HashUtil;
import com.quatetix.devicev4.util.SymmetryUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class CMDCrypto extends AbstractCrypto {

    // Largest chunk of data sent to the HSM in one command
    private int packageSize = 8000;
    private HSMCmd hsmCmd;

    @Override
    public byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        checkArgument((startPosition + readLength), 1, 1024 * 8, "file length(startPosition+readLength) >8192");
        try {
            return hsmCmd.hsmReadFile(fileName, startPosition, readLength);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmReadFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        checkArgument((startPosition + data.length), 1, 1024 * 8, "file length(startPosition+readLength) >8192");
        try {
            return hsmCmd.hsmWriteFile(fileName, startPosition, data);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmWriteFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public int hsmDeleteFile(String fileName) throws CryptoException {
        checkArgument(fileName == null || fileName.length() < 1 || fileName.length() > 128, "fileName is null or length >128");
        try {
            return hsmCmd.hsmDeleteFile(fileName);
        } catch (CryptoException ex) {
            throw new CryptoException("hsmDeleteFile, ErrorCode:" + ex.getMessage());
        }
    }

    @Override
    public IRSArefPublicKey getRSAPublicKey(String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            byte[] pubKeyData = hsmCmd.exportPublicKey(keyLabel);
            IRSArefPublicKey publicKey = decodeRSAPublicKey(pubKeyData);
            return publicKey;
        } catch (CryptoException ex) {
            throw new CryptoException("get RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateRSAKeyPair(String keyLabel, int keysize) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public void rsaImportKeyPair(String keyLabel, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(refPublicKey == null, "refPublicKey is null");

        try {
            byte[] privateKeyData = refPrivateKey == null ? null : refPrivateKey.encode();
            hsmCmd.importKeyPair(keyLabel, refPublicKey.getBits(), refPublicKey.encode(), privateKeyData);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void rsaDeleteKeyPair(String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            hsmCmd.deleteKeyPair(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPublicKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(input, 1, (Integer) null, "Input operation data is null.");
        checkArgument((input.length % 128 != 0), "Operation data is not 128 integer times.");

        try {
            return hsmCmd.rsaPublicKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ")public key operation error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(input, 1, (Integer) null, "Input operation data is null.");
        checkArgument((input.length % 128 != 0), "Operation data is not 128 integer times.");

        try {
            return hsmCmd.rsaPrivateKeyOperation(keyLabel, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner RSA(" + keyLabel + ") private key operat error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void importKey(String keyLabel, byte[] key) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((key == null || key.length == 0), "key is null");

        try {
            this.hsmCmd.inputKey(keyLabel, key);
        } catch (CryptoException ex) {
            throw new CryptoException("inputKey(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteKey(String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        try {
            hsmCmd.deleteKey(keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("Import RSA(" + keyLabel + ") error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void generateKey(String keyLabel, int keysize) throws CryptoException {
        throw new CryptoException("CMDCrypto unrealized method...");
    }

    @Override
    public byte[] encrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {
        checkArgument((!SymmetryUtil.isRightIV(algoType, iv)), "Illegal IV parameter");
        checkArgument(((keyLabel == null || keyLabel.length() < 1) || keyLabel.length() >= 32), "keyLabel should <32");
        checkArgument(((input == null || input.length == 0)), "Input operation data is null.");
        checkArgument((!SymmetryUtil.isRightInput(algoType, input)), "Integer multiple of the non grouped length of the input data");

        if (input.length > packageSize) {
            byte[] bufIn = new byte[packageSize];
            byte[] output = new byte[input.length];

            int sendLen = packageSize;
            int nLeftLen = input.length;
            while (nLeftLen > 0) {
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }

                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);
                byte[] bufOut;
                try {
                    bufOut = this.hsmCmd.encrypt(algoType, keyLabel, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key (" + keyLabel + ") (" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                            + ")encrypt error: " + ex.getMessage(), ex);
                }
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);
                System.arraycopy(bufOut, bufOut.length - iv.length, iv, 0, iv.length);
                nLeftLen -= sendLen;
            }
            return output;
        }

        try {
            return this.hsmCmd.encrypt(algoType, keyLabel, null, iv, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                    + ")encrypt error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] decrypt(int algoType, String keyLabel, byte[] iv, byte[] input) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        checkArgument(!SymmetryUtil.isRightInput(algoType, input), "Integer multiple of the non grouped length of the input data");

        if (input.length > packageSize) {
            byte[] bufIn = new byte[packageSize];
            byte[] output = new byte[input.length];

            int sendLen = packageSize;
            int nLeftLen = input.length;

            while (nLeftLen > 0) {
                if (nLeftLen < packageSize) {
                    sendLen = nLeftLen;
                    bufIn = new byte[sendLen];
                }

                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, sendLen);

                byte[] bufOut;
                try {
                    bufOut = this.hsmCmd.decrypt(algoType, keyLabel, null, iv, bufIn);
                } catch (CryptoException ex) {
                    throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                            + ")decrypt error: " + ex.getMessage(), ex);
                }

                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, sendLen);

                System.arraycopy(bufIn, bufIn.length - iv.length, iv, 0, iv.length);

                nLeftLen -= sendLen;
            }
            return output;
        }

        try {
            return this.hsmCmd.decrypt(algoType, keyLabel, null, iv, input);
        } catch (CryptoException ex) {
            throw new CryptoException("Inner key(" + keyLabel + ")(" + GBAlgorithmID_SGD.toAllAlgoName(algoType)
                    + ")decrypt error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] encrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        checkArgument(input.length > packageSize, "Input data cannot > %s ", packageSize);

        try {
            return this.hsmCmd.encryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key( " + GBKeyConst.toKeyPairName(algoType) + " ) encrytption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] decrypt_add(int algoType, String keyLabel, byte[] iv, byte[] input, byte[] addInput) throws CryptoException {
        checkArgument(!SymmetryUtil.isRightIV(algoType, iv), "Illegal IV parameter");
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument((input == null || input.length == 0), "Input operation data is null.");
        checkArgument(input.length > packageSize, "Input data cannot > %s ", packageSize);

        try {
            return this.hsmCmd.decryptAdditional(algoType, keyLabel, null, iv, input, addInput);
        } catch (CryptoException ex) {
            throw new CryptoException("External symmetric key ( " + GBKeyConst.toKeyPairName(algoType) + " ) decryption error:" + ex.getMessage());
        }
    }

    @Override
    public byte[] genPBKDF2KeyExt(int hashAlg, int iterateCount, int outLength, char[] pwd, byte[] salt, String keyLabel) throws CryptoException {
        checkArgument(keyLabel == null || keyLabel.length() < 1 || keyLabel.length() >= 32, "keyLabel should <32");
        checkArgument(!HashUtil.isRightSHAAlg(hashAlg), "Illegal hash alg:%08x", hashAlg);
        checkArgument(iterateCount, 0, (Integer) null, "Illegal iterateCount(%s)", iterateCount);
        checkArgument((pwd == null || pwd.length == 0), "pwd is empty");
        checkArgument(salt, 1, (Integer) null, "salt data is empty");

        try {
            return this.hsmCmd.genPBKDF2KeyExt(hashAlg, iterateCount, outLength, new String(pwd).getBytes(StandardCharsets.UTF_8), salt, keyLabel);
        } catch (CryptoException ex) {
            throw new CryptoException("genPBKDF2Key error:" + ex.getMessage(), ex);
        }
    }

    @Override
    public List<byte[]> SDF_GenerateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg) throws CryptoException {
        checkArgument(alg, new int[]{65536, 131072}, "Illegal alg parameter(%08x)", alg);
        checkArgument((alg == 65536) && ((bits != 1024) && (bits != 2048)), "Illegal bits parameter for RSA(%s)", bits);
        checkArgument((alg == 131072) && (bits != 256), "Illegal alg parameter for SM2(%s)", bits);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        try {
            return this.hsmCmd.generateEncKeyPairWithKEK(alg, bits, kekIndex, kekAlg);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + "( bits:" + bits
                    + ") with No." + kekIndex + " kekAlg " + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SignWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException {
        checkArgument(signAlg, new int[]{65792, 131328}, "Illegal signAlg parameter(%08x)", signAlg);
        checkArgument(hashAlg, new int[]{4, 1, 0}, "Illegal hashAlg  parameter (%08x)", hashAlg);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(encPrivateKey, 1, (Integer) null, "Input encPrivateKey is null.");
        checkArgument(data, 1, (Integer) null, "Input operation data is null.");

        try {
            return this.hsmCmd.signWithEncPrivateKey(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get signAlg:" + GBAlgorithmID_SGD.toAllAlgoName(signAlg) + " hashAlg:" + GBAlgorithmID_SGD.toAllAlgoName(hashAlg)
                    + " kekAlg:" + GBAlgorithmID_SGD.toAllAlgoName(kekAlg) + " with No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_GeneratSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
        checkArgument(alg, new int[]{1025, 8193}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(keyBits, new int[]{128, 256}, "Illegal keyBits parameter(%s)", keyBits);

        try {
            return this.hsmCmd.generatSymEncKey(alg, kekIndex, keyBits);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No." + kekIndex + " keyBits:" + keyBits
                    + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SymEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
        checkArgument(alg, new int[]{1025, 8193, 1026, 8194}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(encKey, 1, (Integer) null, "Input encKey is null.");
        checkArgument(paddingType, new int[]{0, 1}, "Illegal alg parameter(%s)", paddingType);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");

        try {
            return this.hsmCmd.symEncryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."
                    + kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_SymDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
        checkArgument(alg, new int[]{1025, 8193, 1026, 8194}, "Illegal alg  parameter (%08x)", alg);
        checkArgument(encKey, 1, (Integer) null, "Input encKey is null.");
        checkArgument(paddingType, new int[]{0, 1}, "Illegal alg parameter(%s)", paddingType);
        checkArgument(kekAlg, new int[]{1025, 8193}, "Illegal kekAlg parameter(%08x)", kekAlg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");

        try {
            return this.hsmCmd.symDecryptWithEncKey(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with No."
                    + kekIndex + "paddingType: " + paddingType + "kekAlg: " + kekAlg + " error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] SDF_HMACWithKEK(int alg, int kekIndex, byte[] data) throws CryptoException {
        checkArgument(alg, new int[]{1, 2, 4}, "Illegal alg parameter(%08x)", alg);
        checkArgument(kekIndex, 1, (Integer) null, "Illegal kekIndex parameter(%s)", kekIndex);
        checkArgument(data, 1, (Integer) null, "Input data is null.");
        try {
            return this.hsmCmd.generateHMAC(alg, kekIndex, null, data);
        } catch (CryptoException ex) {
            throw new CryptoException("get " + GBAlgorithmID_SGD.toAllAlgoName(alg) + " with kekIndex No." + kekIndex + " error: " + ex.getMessage(), ex);
        }
    }
}

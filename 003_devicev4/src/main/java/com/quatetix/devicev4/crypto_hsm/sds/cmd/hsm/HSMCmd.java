/*
 * Turns each device operation into a request object, sends it to the HSM through NetCommunication
 * using the shared HSMPool, and unpacks the reply. Every public method follows the same path:
 * optional logging, build the request, call communicate, throw CryptoException with the reply's
 * error text when the response code is not zero, then return responseData, responseData2 or a
 * structure decoded from them. Keys are named by device index, by UTF-8 label, by index plus PIN,
 * or passed in encoded form. Shared state is only the pool and logger, plus the handle that
 * hashInit, hashUpdate and hashFinal pass along in that order.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm;

import com.quatetix.devicev4.api.CryptoException;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.pool.HSMPool;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.IRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ExportPublicKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.GenerateExternalKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.GenerateInternalKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ImportKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa.DSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.dsa.DSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDHAgreementRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSADecryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSAEncryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSAGenerateExternalKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa.EdDSAGenerateExternalKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa.EdDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.eddsa.EdDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa.RSAGeneratePairExRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa.RSAPrivateKeyOperationRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.rsa.RSAPublicKeyOperationRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2DecryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2EncryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2ImportEnvelopedKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2SignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2VerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipECDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipECDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipGetECDSAPubKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCDeleteECDSAKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCDeleteKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCECDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCECDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCGenerateECDSAKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCGenerateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCSetKeyAccessRightRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCADecryptWithEncPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAGenerateEncKeyPairWithKEKRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAGenerateSymEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAKeyAgreementSM2Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASignWithEncPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASymDecryptWithEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASymEncryptWithEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.GetDeviceInfoRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.GetKeyStatusRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.HSMCreateFileRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.HSMDeleteFileRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.HSMReadFileRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.HSMWriteFileRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash.HashFinalRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash.HashInitRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash.HashRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.hash.HashUpdateRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelDecryptAdditionalRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelDecryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelDeleteKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelDeleteKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelEncryptAdditionalRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelEncryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelExportPublicKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelGeneratePBKDF2KeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelImportKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelImportKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelPrivateKeyOperationRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.label.LabelPublicKeyOperationRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.mac.GenerateCMACRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.mac.GenerateHMACRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.random.RandomRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart.SyncImportKEKRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.smart.SyncImportKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.DecryptAdditionalRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.DecryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.EncryptAdditionalRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.EncryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.GenerateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.GeneratePBKDF2KeyExRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.GeneratePBKDF2KeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.ImportKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePriEncRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePriSignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePubEncRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePubSignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XMakeFullPriKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XMakeFullPubKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.IResponse;
import com.quatetix.devicev4.gb.struct.key.ByteKeyPair;
import com.quatetix.devicev4.gb.struct.key.IDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.IRSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.SyncInfoDataSt;
import com.quatetix.devicev4.gb.struct.key.dsa.DSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.ecdsa.ECIESrefCipher;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPrivateKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefPublicKey;
import com.quatetix.devicev4.gb.struct.key.ed.EdDSArefSignature;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refCipher;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm2.SM2refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Both fields are set once in the constructor and never reassigned inside this class, so calls
 * here do not depend on one another except through the device itself and the hash handle chain.
 * Methods that take a String keyLabel send it as UTF-8 bytes, and methods with a byte[] pin pass
 * it unchanged to the BC request types. Every failure, local or reported by the device, reaches
 * the caller as CryptoException.
 */
public class HSMCmd {
    
	/**
	 * Shared logger from CryptoLogger. Every method checks isLoggable before logging, so hex dumps
	 * of keys, hashes and data are only built when that level is enabled; most methods log
	 * arguments at FINE, while the SM2 agreement, V2X and full-key methods use FINEST.
	 */
	Logger logger = CryptoLogger.logger;

    /**
     * Pool handed to NetCommunication on every call. It is public, so code outside this class can
     * replace it, and every later call from this instance then goes through the new pool.
     */
    public HSMPool hsmPool;

    /**
     * Stores the pool as given, with no null check here; nothing else is set up, so the instance
     * is ready for any method straight away.
     */
    public HSMCmd(HSMPool hsmPool) {
        this.hsmPool = hsmPool;
    }

    /**
     * Thin wrapper over BytesUtil.subbytes used by the two sync methods to drop a leading 4-byte
     * field: for a 40-byte reply, offset 4 and length 36 give the last 36 bytes.
     */
    private byte[] getBytes(byte[] bytesResponse, int offset, int length) {
        return BytesUtil.subbytes(bytesResponse, offset, length);
    }

    /**
     * Sends the request through the pool without naming a target address; used by every method
     * except syncInputKEK and syncImportKeyPair.
     */
    private IResponse communicate(IRequest request) throws CryptoException {
        return NetCommunication.socketCommunication(hsmPool, request);
    }

    /**
     * Same as the overload above, but passes an explicit device address along with the pool, which
     * lets the sync methods reach one chosen device.
     */
    private IResponse communicate(IRequest request, String ip) throws CryptoException {
        return NetCommunication.socketCommunication(hsmPool, request, ip);
    }

    /**
     * Returns the raw device-information bytes exactly as they arrive in responseData; no decoding
     * is done here, so the caller must know the layout.
     */
    public byte[] getDeviceInfo() throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.getDeviceInfo()...");

        IRequest request = new GetDeviceInfoRequest();
        IResponse response = communicate(request);

        // Zero is the only success code, here and in every method below; the reply data is not
        // read until this check has passed.
        if (response.getResponseCode() != 0) {
            throw new CryptoException("getDeviceInfo error," + response.getErrorInfo());
        }

        byte[] info = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.getDeviceInfo() end");

        return info;
    }

    /**
     * Asks the device for random bytes and returns responseData unchanged. The length is not
     * checked locally, so zero or negative values go to the device as they are and only its
     * response code decides success.
     */
    public byte[] generateRandom(int length) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateRandom()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> length:" + length);
        }
        IRequest request = new RandomRequest(length);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateRandom error," + response.getErrorInfo());
        }
        byte[] rnd = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateRandom() end");

        return rnd;
    }

    /**
     * Computes an HMAC over input; algId, the slot index and the caller's key bytes all go into
     * GenerateHMACRequest together. The key is never written to the log, only whether it is null,
     * while the input is dumped as hex at FINE. The MAC comes back unmodified from responseData.
     */
    public byte[] generateHMAC(int algId, int keyIndex, byte[] key, byte[] input) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateHMAC()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algId=" + algId);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> key=" + ((key == null ? "null" : "<hidden>")));
            logger.fine("=> input=" + (BytesUtil.hexEncode(input)));
        }
        IRequest request = new GenerateHMACRequest(algId, keyIndex, key, input);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateHMAC error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateHMAC() end");
        return dataOutput;
    }


    /**
     * Same flow as generateHMAC but builds a GenerateCMACRequest; the same key-hiding rule applies
     * to the log, and the MAC is returned from responseData without any length check.
     */
    public byte[] generateCMAC(int algId, int keyIndex, byte[] key, byte[] input) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateCMAC()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algId=" + algId);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> key=" + ((key == null ? "null" : "<hidden>")));
            logger.fine("=> input=" + (BytesUtil.hexEncode(input)));
        }

        IRequest request = new GenerateCMACRequest(algId, keyIndex, key, input);
        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateCMAC error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateCMAC() end");
        return dataOutput;
    }

    /**
     * Generates an RSA pair with the given modulus size and public exponent and hands both halves
     * to the caller: responseData becomes the public part and responseData2 the private part of
     * the ByteKeyPair, both in the device's own encoding.
     */
    public ByteKeyPair generateRSAKeyPairEx(int keyBits, int exponent) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateRSAKeyPairEx()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyBits=" + keyBits);
            logger.fine("=> exponent=" + exponent);
        }

        IRequest request = new RSAGeneratePairExRequest(keyBits, exponent);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateRSAKeyPairEx error," + response.getErrorInfo());
        }

        byte[] pubKeyData = response.getResponseData();
        byte[] priKeyData = response.getResponseData2();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateRSAKeyPairEx() end");

        return new ByteKeyPair(pubKeyData, priKeyData);
    }


    /**
     * Reads the public key stored at keyIndex, with kpTypeCode telling the request which kind of
     * pair is stored there; the encoded bytes are returned undecoded.
     */
    public byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.exportPublicKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex:" + keyIndex);
            logger.fine("=> kpTypeCode:" + kpTypeCode);
        }
        IRequest request = new ExportPublicKeyRequest(keyIndex, kpTypeCode);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("exportPublicKey error," + response.getErrorInfo());
        }

        byte[] pubKeyData = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.exportPublicKey() end");

        return pubKeyData;
    }

    /**
     * Generates a pair of the given kind and size and returns both halves: responseData as public,
     * responseData2 as private. Its log lines use the name generateKeyPair, the same as
     * generateInternalKeyPair, so log entries alone do not tell the two apart.
     */
    public ByteKeyPair generateExternalKeyPair(int keyBits, int keyPairTypeCode) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyBits=" + keyBits);
            logger.fine("=> kpTypeCode=" + keyPairTypeCode);
        }

        // The request constructor takes the type code first and the bit size second, the reverse
        // of this method's parameters; swapping them here would send wrong values without any
        // local error.
        IRequest request = new GenerateExternalKeyPairRequest(keyPairTypeCode, keyBits);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateKeyPair error," + response.getErrorInfo());
        }

        byte[] pubKeyData = response.getResponseData();
        byte[] priKeyData = response.getResponseData2();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKeyPair() end");

        return new ByteKeyPair(pubKeyData, priKeyData);
    }

    /**
     * Generates a pair that stays on the device at keyIndex. Nothing is returned, so success is
     * shown only by the absence of an exception. The request takes type code, bits and index in
     * that order.
     */
    public void generateInternalKeyPair(int keyBits, int kpTypeCode, int keyIndex) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyBits=" + keyBits);
            logger.fine("=> kpTypeCode=" + kpTypeCode);
            logger.fine("=> keyIndex=" + keyIndex);
        }

        IRequest request = new GenerateInternalKeyPairRequest(kpTypeCode, keyBits,keyIndex);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateKeyPair error," + response.getErrorInfo());
        }
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKeyPair() end");
    }
    
    /**
     * Creates a symmetric key stored at keyIndex. The size is given in bits but the request takes
     * a byte count, rounded up: 128 bits gives (128+7)/8 = 16 bytes, 129 bits gives 136/8 = 17
     * bytes, and 0 gives 0. The request also takes the index first.
     */
    public void generateKey(int keyBits,int keyIndex) throws CryptoException{
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyBits=" + keyBits);
            logger.fine("=> keyIndex=" + keyIndex);
        }
        IRequest request = new GenerateKeyRequest(keyIndex,(keyBits+7)/8);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateKey error," + response.getErrorInfo());
        }
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateKey() end");
    }

    /**
     * Runs a raw RSA public-key operation on dataInput, using either the device key at keyIndex or
     * a caller-supplied key. When FINE is on, a non-null key is encoded once for the log and again
     * for the request.
     */
    public byte[] rsaPublicKeyOperation(int keyIndex, int keyUsage,
                                        IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.rsaPublicKeyOperation()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
            logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)));
        }

        // Stays null when no key object is given, so the request then carries null key data
        // alongside the index and usage.
        byte[] publicKeyData = null;
        if (publicKey != null) {
            publicKeyData = publicKey.encode();
        }

        IRequest request = new RSAPublicKeyOperationRequest(keyIndex, keyUsage,
                publicKeyData, dataInput);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
        return dataOutput;
    }

    /**
     * Mirror of rsaPublicKeyOperation for the private key: the key object, when present, is
     * encoded for the request, but only its presence is logged, never its bytes. The result is
     * responseData as-is.
     */
    public byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage,
                                         IRSArefPrivateKey privateKey, byte[] input) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> privateKey=" + (privateKey == null ? "null" : "<hidden>") );
            logger.fine("=> input=" + (BytesUtil.bytes2hex(input)) );
        }

        byte[] privateKeyData = null;
        if (privateKey != null) {
            privateKeyData = privateKey.encode();
        }

        IRequest request = new RSAPrivateKeyOperationRequest(keyIndex, keyUsage,
                privateKeyData, input);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
        return dataOutput;
    }

    /**
     * Encrypts with SM2 using the device key or the given public key and decodes the reply into an
     * SM2refCipher. The parameters come as usage then index, but the request takes index then
     * usage.
     */
    public SM2refCipher sm2Encrypt(int keyUsage, int keyIndex,
                                   SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Encrypt()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())) );
            logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
        }

        byte[] publicKeyData = null;
        if (publicKey != null) {
            publicKeyData = publicKey.encode();
        }

        IRequest request = new SM2EncryptRequest(keyIndex, keyUsage,
                publicKeyData, dataInput);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("sm2Encrypt error," + response.getErrorInfo());
        }

        byte[] bytes = response.getResponseData();

        SM2refCipher refCipher = new SM2refCipher();
        refCipher.decode(bytes);
        // The decoded cipher's C length must equal the plaintext length: a 20-byte input with
        // cLength 20 passes, anything else raises CryptoException even though the device reported
        // success. Because dataInput.length is read here, dataInput must be non-null.
        if (refCipher.getCLength() != dataInput.length) {
            throw new CryptoException("sm2Encrypt error,dataInput.length=" + dataInput.length + ",but cLength=" + refCipher.getCLength());
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Encrypt() end");

        return refCipher;
    }

    /**
     * Decrypts an SM2refCipher by re-encoding it to bytes for the request; cipher must be non-null
     * since encode is called on it without a check, both for the log and for the request. The
     * plaintext comes from responseData.
     */
    public byte[] sm2Decrypt(int keyUsage, int keyIndex,
                             SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Decrypt()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> privateKey=" + ( privateKey == null ? "null" : "<hidden>") );
            logger.fine("=> cipher=" + (BytesUtil.bytes2hex(cipher.encode())) );
        }
        byte[] privateKeyData = null;
        if (privateKey != null) {
            privateKeyData = privateKey.encode();
        }

        IRequest request = new SM2DecryptRequest(keyIndex, keyUsage,
                privateKeyData, cipher.encode());

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("sm2Decrypt error," + response.getErrorInfo());
        }
        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Decrypt() end");

        return dataOutput;

    }

    /**
     * Signs a value the caller has already hashed; no hashing happens here. The reply bytes are
     * decoded into a fresh SM2refSignature, which is returned.
     */
    public SM2refSignature sm2Sign(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, byte[] hash) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Sign()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> privateKey=" + ( privateKey == null ? "null" : "<hidden>") );
            logger.fine("=> hash=" + (BytesUtil.bytes2hex(hash)) );
        }
        byte[] privateKeyData = null;
        if (privateKey != null) {
            privateKeyData = privateKey.encode();
        }

        IRequest request = new SM2SignRequest(keyIndex, keyUsage,
                privateKeyData, hash);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("sm2Sign error," + response.getErrorInfo());
        }

        byte[] data = response.getResponseData();
        SM2refSignature sigData = new SM2refSignature();
        sigData.decode(data);

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Sign() end");
        return sigData;
    }

    /**
     * Verifies an SM2 signature over hash. The result is true only when the response code is zero,
     * and every other code becomes a CryptoException, so this method never returns false; a failed
     * check reaches the caller as an exception.
     */
    public boolean sm2Verify(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] hash, SM2refSignature sigData) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.sm2Verify()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> publicKey=" + ( publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())) );
            logger.fine("=> sigData=" + (BytesUtil.bytes2hex(sigData.encode())) );
        }

        byte[] publicKeyData = null;
        if (publicKey != null) {
            publicKeyData = publicKey.encode();
        }

        IRequest request = new SM2VerifyRequest(keyIndex, keyUsage,
                publicKeyData, hash, sigData.encode());

        IResponse response = communicate(request);

        if (response.getResponseCode() == 0
                && response.getResponseCode() != 16777230) {
            if (logger.isLoggable(Level.INFO))
                logger.info("-> HSMCmd.sm2Verify() end");

            return true;
        }

        // Reached for every non-zero code; the message carries the device's error text.
        throw new CryptoException("sm2Verify error," + response.getErrorInfo());
    }
    
    /**
     * Generates an ECDSA pair on curveType and returns both halves, public from responseData and
     * private from responseData2. The request takes type code, bits and curve in that order. Its
     * exception carries only the device error text, with no method prefix.
     */
    public ByteKeyPair generateECDSAKeyPair(int keyBits,
            int kpTypeCode, int curveType) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> generateECDSAKeyPair()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> curveType=" + curveType);
		}

        IRequest request = new ECDSAGenerateExternalKeyPairRequest(
                kpTypeCode, keyBits, curveType);

        IResponse response = communicate(request);

		if (response.getResponseCode() != 0)
			throw new CryptoException(response.getErrorInfo());

		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();

		ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);

		if (logger.isLoggable(Level.INFO))
			logger.info("<- generateECDSAKeyPair() end");

		return byteKeyPair;
    }
    
    
    /**
     * Encrypts data with an ECDSA public key or the device key at keyIndex and decodes the reply
     * into ECIESrefCipher. Unlike sm2Encrypt, no length check is made on the decoded result.
     */
    public ECIESrefCipher ecdsaEncrypt(int keyUsage, int keyIndex, 
    		ECDSArefPublicKey publicKey, byte[] data) throws CryptoException{
    	
    	if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaEncrypt()...");
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + ( publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode()) ) );
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
		}
		
		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}
		
		IRequest request = new ECDSAEncryptRequest(keyIndex, 
				keyUsage, publicKeyData, data);
		
		IResponse response = communicate(request);
		if(response.getResponseCode() != 0){
			throw new CryptoException("ECIES Encrypt: "
					+ response.getErrorInfo());
		}
		
		byte[] cipher = response.getResponseData();
		ECIESrefCipher eciesrefCipher = new  ECIESrefCipher();
		eciesrefCipher.decode(cipher);
		
		if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaEncrypt() end");
		
		return eciesrefCipher;
    }
    
    
    /**
     * Decrypts an ECIESrefCipher, which is re-encoded for the request and the FINE log; cipher
     * must therefore be non-null. The plaintext is returned from responseData.
     */
    public byte[] ecdsaDecrypt(int keyUsage, int keyIndex, 
    		ECDSArefPrivateKey privateKey, ECIESrefCipher cipher) throws CryptoException{
    	
    	if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaDecrypt()...");
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + ( privateKey == null ? "null" : "<hidden>" ) );
			logger.fine("=> cipher=" + BytesUtil.hexEncode(cipher.encode()));
		}
		
		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}
		
		IRequest request = new ECDSADecryptRequest(keyIndex, 
				keyUsage, privateKeyData, cipher.encode());
		
		IResponse response = communicate(request);
        if(response.getResponseCode()!=0){
            throw new CryptoException("ECDSA Verify: "
            		+ response.getErrorInfo());
        }
        byte[] dataOutput = response.getResponseData();
        
        if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaDecrypt() end");
        
		return dataOutput;
    	
    }
    

    /**
     * Signs a precomputed hash with the given private key or the device key, and decodes
     * responseData into a new ECDSArefSignature. Only the presence of the private key is logged.
     */
    public ECDSArefSignature ecdsaSign(int keyUsage, int keyIndex,
                                       ECDSArefPrivateKey privateKey, byte[] hash) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> ecdsaSign()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> privateKey=" + (privateKey == null ? "null" : "<hidden>"));
            logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
        }

        byte[] privateKeyData = null;
        if (privateKey != null) {
            privateKeyData = privateKey.encode();
        }

        IRequest request = new ECDSASignRequest(keyIndex, keyUsage,
                privateKeyData, hash);
        IResponse response = communicate(request);

        if(response.getResponseCode()!=0){
            throw new CryptoException("ECDSA Sign: "
                    + response.getErrorInfo());
        }
        byte[] data = response.getResponseData();
        ECDSArefSignature sigData = new ECDSArefSignature();
        sigData.decode(data);

        if (logger.isLoggable(Level.INFO))
            logger.info("<- ecdsaSign() end");
        return sigData;
    }

    /**
     * Verifies an ECDSA signature; sigData is re-encoded for the request and must be non-null.
     * Returns true on a zero code and throws otherwise, so false is never returned.
     */
    public boolean ecdsaVerify(int keyUsage, int keyIndex,
                               ECDSArefPublicKey publicKey, byte[] hash, ECDSArefSignature sigData) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> ecdsaVerify()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
            logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
            logger.fine("=> sigData=" + (BytesUtil.hexEncode(sigData.encode())));
        }

        byte[] publicKeyData = null;
        if (publicKey != null) {
            publicKeyData = publicKey.encode();
        }

        IRequest request = new ECDSAVerifyRequest(keyIndex, keyUsage,
                publicKeyData, hash, sigData.encode());

        IResponse response = communicate(request);
        
        if (response.getResponseCode() != 0) {
            throw new CryptoException("ECDSA Verify: "
                    + response.getErrorInfo());
        }


        if (logger.isLoggable(Level.INFO))
            logger.info("<- ecdsaVerify() end");

        return true;
    }
    
    /**
     * Signs hash with DSA. The key is typed by interface, so whatever encode produces for the
     * given implementation is sent; a null key leaves keyIndex to name the key. The reply is
     * decoded into DSArefSignature.
     */
    public DSArefSignature dsaSign(int keyUsage, int keyIndex, IDSArefPrivateKey key,
                                   byte[] hash) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.dsaSign()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> privateKey=" + (key == null ? "null" : "<hidden>" ));
            logger.fine("=> hash=" + (BytesUtil.bytes2hex(hash)) );
        }
        byte[] privateKeyData = null;
        if (key != null) {
            privateKeyData = key.encode();
        }

        IRequest request = new DSASignRequest(keyIndex, keyUsage,
                privateKeyData, hash);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("dsaSign error," + response.getErrorInfo());
        }
        byte[] data = response.getResponseData();
        DSArefSignature sigData = new DSArefSignature();
        sigData.decode(data);

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.dsaSign() end");
        return sigData;
    }

    /**
     * DSA counterpart of ecdsaVerify: key bytes are optional, sigData is required because it is
     * encoded unconditionally, and any non-zero code is thrown rather than returned as false.
     */
    public boolean dsaVerify(int keyUsage, int keyIndex, IDSArefPublicKey key,
                             byte[] hash, DSArefSignature sigData) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> dsaVerify()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> publicKey=" + (key == null ? "null" : BytesUtil.hexEncode(key.encode())));
            logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
            logger.fine("=> sigData=" + (BytesUtil.hexEncode(sigData.encode())));
        }

        byte[] publicKeyData = null;
        if (key != null) {
            publicKeyData = key.encode();
        }

        IRequest request = new DSAVerifyRequest(keyIndex, keyUsage,
                publicKeyData, hash, sigData.encode());

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("DSA Verify: "
                    + response.getErrorInfo());
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("<- dsaVerify() end");

        return true;
    }

    /**
     * Symmetric encryption where algoType picks the algorithm and mode. The key bytes are logged
     * only as hidden or null, and the iv may be null, which the log shows as null and the request
     * receives unchanged. The local variable is typed Request, which must be an IRequest for
     * communicate to accept it.
     */
    public byte[] encrypt(int algoType, int keyIndex, byte[] key, byte[] iv,
                          byte[] dataInput) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.encrypt()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algoType=" + algoType);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> key=" + ((key == null ? "null" : "<hidden>")) );
            logger.fine("=> iv=" + ((iv == null ? "null" : BytesUtil.bytes2hex(iv))) );
            logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
        }

        Request request = new EncryptRequest(algoType, keyIndex, key, iv, dataInput);
        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("encrypt error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.encrypt() end");
        return dataOutput;
    }

    /**
     * Inverse of encrypt with the same argument handling; the plaintext is responseData without
     * any padding removal done here.
     */
    public byte[] decrypt(int algoType, int keyIndex, byte[] key, byte[] iv,
                          byte[] dataInput) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decrypt()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algoType=" + algoType);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> key=" + (key == null ? "null" : "<hidden>"));
            logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
            logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)));
        }

        Request request = new DecryptRequest(algoType, keyIndex, key, iv, dataInput);
        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("decrypt error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decrypt() end");

        return dataOutput;
    }

    /**
     * Authenticated encryption with additional data. Only three algorithm identifiers pass the
     * check below; anything else fails before a request is sent. The result is ciphertext followed
     * directly by the tag: a 32-byte ciphertext and 16-byte tag give a 48-byte array with the tag
     * at offset 32, so callers must know the tag length to split it.
     */
    public byte[] encryptAdditional(int algoType, int keyIndex,
                                    byte[] key, byte[] iv, byte[] dataInput, byte[] addInput)
            throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.encryptAdditional() ...");

        if (algoType != 1088 &&
                algoType != 1184 &&
                algoType != 8256) {
            throw new CryptoException("Algorithm identification error");
        }
        // The request takes addInput before dataInput, the opposite of this method's parameter
        // order.
        IRequest request = new EncryptAdditionalRequest(algoType, keyIndex, key,
                iv, addInput, dataInput);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("encryptAdditional error," + response.getErrorInfo());
        }

        byte[] cipherData = response.getResponseData();
        byte[] macData = response.getResponseData2();
        // Both reply fields are dereferenced here, so each must be present even if empty.
        byte[] allData = new byte[cipherData.length + macData.length];
        System.arraycopy(cipherData, 0, allData, 0, cipherData.length);
        System.arraycopy(macData, 0, allData, cipherData.length, macData.length);

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.encryptAdditional() end");

        return allData;
    }

    /**
     * Inverse of encryptAdditional with the same three accepted identifiers. The reply holds a
     * status word in responseData and the plaintext in responseData2; plaintext is returned only
     * when that status is zero.
     */
    public byte[] decryptAdditional(int algoType, int keyIndex,
                                    byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decryptAdditional() ...");

        if (algoType != 1088 &&
                algoType != 1184 &&
                algoType != 8256) {
            throw new CryptoException("Algorithm identification error");
        }
        IRequest request = new DecryptAdditionalRequest(algoType, keyIndex, key, iv, addInput,
                dataInput);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("decryptAdditional error," + response.getErrorInfo());
        }
        byte[] macCode = response.getResponseData();
        // The status is read as an int from the start of responseData; a non-zero value is raised
        // in hex, so 1 gives the suffix 1 and 255 gives ff.
        int macCheckCode = BytesUtil.bytes2int(macCode);
        if (macCheckCode != 0) {
            throw new CryptoException("decryptAdditional error, return macCode "
                    + Integer.toHexString(macCheckCode));
        }

        byte[] dataOutput = response.getResponseData2();
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decryptAdditional() end");

        return dataOutput;
    }

    /**
     * Stores an externally supplied pair at keyIndex. The public key is logged in hex, the private
     * part only as present or null. The request takes type, size and index in that order, unlike
     * this method's type, index, size.
     */
    public void importKeyPair(int keyType,
                              int keyIndex,
                              int keySize,
                              byte[] publicKey,
                              byte[] encPriKey) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.importKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algoType=" + keyType);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keySize=" + keySize);
            logger.fine("=> publicKey=" + (BytesUtil.bytes2hex(publicKey)) );
            logger.fine("=> privateKey=" + (encPriKey == null ? "null" : "<hidden>") );
        }

        IRequest request = new ImportKeyPairRequest(keyType, keySize, keyIndex,
                publicKey, encPriKey);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("importKeyPair error," + response.getErrorInfo());
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.importKeyPair() end");
    }

    /**
     * Lists key slot states for one algorithm. The reply starts with a count N as a 4-byte int,
     * followed by N ints. For N = 3 the entries sit at offsets 4, 8 and 12, so the reply must be
     * at least 16 bytes; a count of zero returns an empty array.
     */
    public int[] getKeyStatus(int keyAlgorithm) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.getKeyStatus()...");

        if(logger.isLoggable(Level.FINE)){
            logger.fine("=> keyType=" + keyAlgorithm);
        }
        IRequest request = new GetKeyStatusRequest(keyAlgorithm);
        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("getKeyStatus error," + response.getErrorInfo());
        }

        byte[] allData = response.getResponseData();

        int keyStatusSize = BytesUtil.bytes2int(allData);
        int[] status = new int[keyStatusSize];
        for (int index = 0; index < keyStatusSize; index++) {
            // The +1 skips the leading count field, so entry 0 is read at offset 4.
            status[index] = BytesUtil.bytes2int(allData, (index + 1) * 4);
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.getKeyStatus() end");

        return status;
    }


    /**
     * Imports keyData into slot keyIndex through ImportKeyRequest; nothing is returned, and the
     * key bytes are never logged.
     */
    public void inputKEK(int keyIndex, byte[] keyData) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.inputKEK()...");
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> key=" + (keyData == null ? "null" : "<hidden>") );
        }
        
        IRequest request = new ImportKeyRequest(keyIndex, keyData);
        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("inputKEK error," + response.getErrorInfo());
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.inputKEK() end");
    }
    
    /**
     * Imports an ECC pair delivered in enveloped form, with keyPriKeyIndex and encAlg sent
     * alongside the envelope. The request constructor takes its arguments in nearly reverse order:
     * encAlg, keyPriKeyIndex, keyType, keyIndex, then the envelope. Errors carry only the device's
     * text, and the closing log line names importKeyPair.
     */
    public void importEnvelopedKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, int encAlg, byte[] eccPairEnvelopedKey) throws CryptoException{
    	if(logger.isLoggable(Level.INFO)){
    		logger.info("-> importEnvelopedKeyPair_ECC()...");
    	}
    	if(logger.isLoggable(Level.FINE)){
    		logger.fine("=> keyIndex="+ keyIndex);
            logger.fine("=> keyType="+ keyType);
            logger.fine("=> keyPriKeyIndex="+ keyPriKeyIndex);
            logger.fine("=> encAlg="+ encAlg);
            logger.fine("=> eccPairEnvelopedKey=" + (BytesUtil.hexEncode(eccPairEnvelopedKey)));
        }
    	
    	IRequest request = new SM2ImportEnvelopedKeyPairRequest(encAlg, keyPriKeyIndex, keyType, keyIndex, eccPairEnvelopedKey);
    	IResponse response = communicate(request);
    	if(response.getResponseCode()!=0){
    		throw new CryptoException(response.getErrorInfo());
    	}
    	if(logger.isLoggable(Level.INFO)){
    		logger.info("<- importKeyPair() end");
    	}
    }
    

    /**
     * Derives a key of size dkSize from password and salt with iterateNum rounds of the hash
     * algHash, entirely on the device, and returns the derived bytes. The password is never
     * logged; the salt is, in hex.
     */
    public byte[] genPBKDF2Key(int algHash, int iterateNum, int dkSize, byte[] password, byte[] salt)
             throws CryptoException {

    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.genPBKDF2Key()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + algHash);
            logger.fine("=> iterationCount =" + iterateNum);
            logger.fine("=> keyLength=" + dkSize);
            logger.fine("=> pwd=" + (password == null ? "null" : "<hidden>"));
            logger.fine("=> salt=" + (BytesUtil.bytes2hex(salt)));
        }
    	
        IRequest request = new GeneratePBKDF2KeyRequest(algHash, iterateNum, dkSize,
                password, salt);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("genPBKDF2Key error," + response.getErrorInfo());
        }
        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.genPBKDF2Key() end");

    	return dataOutput;
    }
   
    /**
     * Same derivation as genPBKDF2Key with keyIndex passed as the last request argument;
     * responseData is still returned to the caller.
     */
    public byte[] genPBKDF2KeyExt(int algHash, int iterateNum, int dkSize, byte[] password, byte[] salt, int keyIndex)
             throws CryptoException {
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.genPBKDF2KeyExt()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + algHash);
            logger.fine("=> iterationCount=" + iterateNum);
            logger.fine("=> outLength=" + dkSize);
            logger.fine("=> pwd=" + (password == null ? "null" : "<hidden>"));
            logger.fine("=> salt=" + (BytesUtil.bytes2hex(salt)));
            logger.fine("=> keyIndex=" + keyIndex);
        }
        
        IRequest request = new GeneratePBKDF2KeyExRequest(algHash, iterateNum, dkSize, password, salt, keyIndex);

        IResponse response = communicate(request);
        if (response.getResponseCode() != 0) {
            throw new CryptoException("genPBKDF2KeyExt error," + response.getErrorInfo());
        }
        byte[] dataOutput = response.getResponseData();
    	
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.genPBKDF2KeyExt() end");
    	
    	return dataOutput;
    }

    /**
     * Computes an ECDH shared value between the device key at ecdsaIndex and the peer's pubKey. A
     * null private key is sent, so only the index names the own key; keyType goes to the request
     * unchanged.
     */
    public byte[] ecdhAgreement(int ecdsaIndex, int keyType, byte[] pubKey) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.ecdhAgreement()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> ecdsaIndex=" + ecdsaIndex);
            logger.fine("=> keyType=" + keyType);
            logger.fine("=> pubKey=" + (BytesUtil.bytes2hex(pubKey)));
        }
		IRequest request = new ECDHAgreementRequest(ecdsaIndex, keyType, null, pubKey);
			
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ecdhAgreement error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.ecdhAgreement() end");

		return dataOutput;
	}
    
    
    /**
     * Overload for a caller-held private key: index 0 and a fixed key type constant are sent with
     * the raw key bytes, so the caller cannot choose the key type here.
     */
    public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey)throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.ecdhAgreement()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> priKey=" + (priKey == null ? "null" : "<hidden>"));
			logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
		}

        IRequest request = new ECDHAgreementRequest(0, 524544, priKey, pubKey);

		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ecdhAgreement error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.ecdhAgreement() end");

		return dataOutput;
	}
    
    /**
     * Creates a named file on the device with room for maxLength bytes. The name limit counts Java
     * chars while the request gets UTF-8 bytes, so 100 three-byte characters pass the check yet
     * send 300 bytes. Returns 0 on success; failures are always exceptions.
     */
    public int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("SDSCmd:hsmCreateFile(String  fileName, int  maxLength)......");
		
		new ByteArrayOutputStream();
		// A 128-char name passes and 129 fails before any request; a null name fails here too,
		// since length() is called on it.
		if(fileName.length()>128){
			throw new CryptoException("hsmCreateFile, Error:fileName too long, length= "+fileName.length());
		}
		
		IRequest request = new HSMCreateFileRequest(maxLength, 0, fileName.getBytes(StandardCharsets.UTF_8));
		
		IResponse response = communicate(request);
		if(response.getResponseCode() != 0 ){
			throw new CryptoException("hsmCreateFile, ErrorCode:" + response.getErrorInfo());
		}
		
		return 0;
		
	}
    
    /**
     * Reads readLength bytes from startPosition of the named file and returns responseData;
     * nothing here compares the returned length with readLength, so a short read is passed through
     * as it is.
     */
    public byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
			logger.info("SDSCmd:hsmReadFile()......");
		
		if(fileName.length()>128){
			throw new CryptoException("hsmReadFile, Error:fileName too long, length= "+fileName.length());
		}
		
		IRequest request = new HSMReadFileRequest(startPosition, readLength, fileName.getBytes(StandardCharsets.UTF_8));
		
		IResponse response = communicate(request);
		
		if(response.getResponseCode() != 0 ){
			throw new CryptoException("hsmReadFile, ErrorCode:" + response.getErrorInfo());
		}
		
		byte[] data = response.getResponseData();
		
		return data;
	}
    
    /**
     * Writes data into the named file starting at startPosition. The same 128-char name check
     * applies, and 0 is returned on success.
     */
    public int hsmWriteFile(String fileName, int startPosition, byte[] data)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("SDSCmd:hsmWriteFile()...");
		
		if(fileName.length()>128){
			throw new CryptoException("hsmWriteFile, Error:fileName too long, length= "+fileName.length());
		}
		
		IRequest request = new HSMWriteFileRequest(startPosition, fileName.getBytes(StandardCharsets.UTF_8), data);
		IResponse response = communicate(request);
		
		if( response.getResponseCode() != 0 ){
			throw new CryptoException("hsmWriteFile, ErrorCode:" + response.getErrorInfo());
		}
		 
		return 0; 
	}
    
    /**
     * Removes the named file after the same name-length check; returns 0 on success and throws on
     * any non-zero code.
     */
    public int hsmDeleteFile(String fileName) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
			logger.info("SDSCmd:hsmDeleteFile()...");
		
		if(fileName.length()>128){
			throw new CryptoException("hsmDeleteFile, Error:fileName too long, length= "+fileName.length());
		}
		
		IRequest request = new HSMDeleteFileRequest(fileName.getBytes(StandardCharsets.UTF_8));
		IResponse response = communicate(request);
		
		if( response.getResponseCode() != 0 ){
			throw new CryptoException("hsmDeleteFile, ErrorCode:" + response.getErrorInfo());
		}
		 
		return 0; 
	}


	/**
	 * Label form of exportPublicKey: the key is named by its UTF-8 label instead of an index, and
	 * the same fixed 0 and 4 arguments used by the other label pair methods are passed as they
	 * stand.
	 */
	public byte[] exportPublicKey(String keyLabel) throws CryptoException {
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.exportPublicKey()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	    	logger.fine("=> keyLabel:" + keyLabel);
	    }
	    
	    IRequest request = new LabelExportPublicKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4);
	    IResponse response = communicate(request);
	    
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("exportPublicKey error," + response.getErrorInfo());
	    }
	
	    byte[] pubKeyData = response.getResponseData();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.exportPublicKey() end");
	
	    return pubKeyData;
	}

	/**
	 * Imports a pair under keyLabel. The request gets the label bytes, the fixed 0 and 4, then the
	 * public and private key bytes; the private part is logged only as present or null.
	 */
	public void importKeyPair(String keyLabel, int keySize, byte[] pubKey, byte[] encPriKey)
	        throws CryptoException {
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.importKeyPair()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel="+keyLabel);
	        logger.fine("=> keySize=" + keySize);
	        logger.fine("=> pubKey=" + (BytesUtil.bytes2hex(pubKey)) );
	        logger.fine("=> priKey=" + (encPriKey == null ? "null" : "<hidden>") );
	    }
	    
	    IRequest request = new LabelImportKeyPairRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4,
	            pubKey, encPriKey);
	    IResponse response = communicate(request);
	    
	    if (response.getResponseCode() != 0)
	        throw new CryptoException("importKeyPair error," + response.getErrorInfo());
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.importKeyPair() end");
	}
	
	/**
	 * Deletes the pair stored under keyLabel, using the same fixed 0 and 4 arguments as the other
	 * label pair calls; nothing is returned.
	 */
	public void deleteKeyPair(String keyLabel) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.deleteKeyPair()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel="+keyLabel);
	    }
	    
	    IRequest request = new LabelDeleteKeyPairRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4);
	    IResponse response = communicate(request);
	    
	    if (response.getResponseCode() != 0)
	        throw new CryptoException("importKeyPair error," + response.getErrorInfo());
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.deleteKeyPair() end");
	}

	/**
	 * RSA public-key operation with the key named by label; no key object is accepted in this
	 * form, and the result is responseData as-is.
	 */
	public byte[] rsaPublicKeyOperation(String keyLabel, byte[] dataInput) throws CryptoException {
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.rsaPublicKeyOperation()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
	    }
	    
	    IRequest request = new LabelPublicKeyOperationRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4,
	            dataInput);
	
	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo());
	    }
	
	    byte[] dataOutput = response.getResponseData();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
	    return dataOutput;
	}
	
	/**
	 * RSA private-key operation with the key named by label, using the same fixed arguments as the
	 * public form; the input is logged in hex, the result is not logged.
	 */
	public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> input=" + (BytesUtil.bytes2hex(input)) );
	    }
	    
	    IRequest request = new LabelPrivateKeyOperationRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4,
	        input);

	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo());
	    }
	
	    byte[] dataOutput = response.getResponseData();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
	    return dataOutput;
	}


	
	/**
	 * Imports a symmetric key under keyLabel. The key bytes go to the request with a fixed 0 after
	 * the label and are logged only as present or null.
	 */
	public void inputKey(String keyLabel, byte[] encKey) throws CryptoException {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.inputKey()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> key=" + (encKey == null ? "null" : "<hidden>") );
	    }
	    
	    IRequest request = new LabelImportKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, encKey);
	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("inputKey error," + response.getErrorInfo());
	    }
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.inputKey() end");
	}

	
	/**
	 * Deletes the symmetric key under keyLabel; only the label bytes and a fixed 0 are sent.
	 */
	public void deleteKey(String keyLabel)throws CryptoException{
		if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.deleteKey()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> keyLabel=" + keyLabel);
	    }
	    
	    IRequest request = new LabelDeleteKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0);
	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("deleteKey error," + response.getErrorInfo());
	    }
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.deleteKey() end");
	}
	

	public void generateKey(int keyBits, String keyLabel) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.generateKey()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> keyLabel=" + keyLabel);
		}
    }

	
	/**
	 * Label form of encrypt: the key is found by its UTF-8 label, and algoType, iv and dataInput
	 * go into LabelEncryptRequest in that order after the fixed 0.
	 */
	public byte[] encrypt(int algoType, String keyLabel, byte[] key, byte[] iv,
	                      byte[] dataInput) throws CryptoException {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.encrypt()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> algoType=" + algoType);
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> key=" + ((key == null ? "null" : "<hidden>")) );
	        logger.fine("=> iv=" + ((iv == null ? "null" : BytesUtil.bytes2hex(iv))) );
	        logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
	    }

	    IRequest request = new LabelEncryptRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType, iv, dataInput);
	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("encrypt error," + response.getErrorInfo());
	    }
	
	    byte[] dataOutput = response.getResponseData();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.encrypt() end");
	    return dataOutput;
	}
	
	/**
	 * Label form of decrypt, built the same way as the label encrypt; the plaintext comes back in
	 * responseData.
	 */
	public byte[] decrypt(int algoType, String keyLabel, byte[] key, byte[] iv,
	                      byte[] dataInput) throws CryptoException {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.decrypt()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> algoType=" + algoType);
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> key=" + ((key == null ? "null" : "<hidden>")) );
	        logger.fine("=> iv=" + ((iv == null ? "null" : BytesUtil.bytes2hex(iv))) );
	        logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
	    }

	    IRequest request = new LabelDecryptRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType, iv, dataInput);
	    IResponse response = communicate(request);
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("decrypt error," + response.getErrorInfo());
	    }
	
	    byte[] dataOutput = response.getResponseData();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.decrypt() end");
	    return dataOutput;
	}
	
	/**
	 * Accepts the same three identifiers as the index form, checked in a different order with the
	 * same effect, and returns ciphertext followed by tag. Here dataInput precedes addInput in the
	 * request, unlike the index form.
	 */
	public byte[] encryptAdditional(int algoType, String keyLabel,
	                                byte[] key, byte[] iv, byte[] dataInput, byte[] addInput)
	        throws CryptoException {
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.encryptAdditional() ...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> algoType=" + algoType);
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> key=" + (key == null ? "null" : "<hidden>") );
	        logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)) );
	        logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
	    }

	    if (algoType != 1088 &&
	            algoType != 8256 &&
	            algoType != 1184) {
	        throw new CryptoException("Algorithm identification error");
	    }
	    IRequest request = new LabelEncryptAdditionalRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0,
	            algoType, iv, dataInput, addInput);
	    IResponse response = communicate(request);
	
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("encryptAdditional error," + response.getErrorInfo());
	    }
	
	    byte[] cipherData = response.getResponseData();
	    byte[] macData = response.getResponseData2();
	    byte[] allData = new byte[cipherData.length + macData.length];
	    System.arraycopy(cipherData, 0, allData, 0, cipherData.length);
	    System.arraycopy(macData, 0, allData, cipherData.length, macData.length);
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.encryptAdditional() end");
	
	    return allData;
	}
	
	/**
	 * Unlike the label encrypt, algoType is not checked locally, so any value reaches the request.
	 * The reply follows the index form: responseData holds an int status that must be zero before
	 * responseData2 is returned.
	 */
	public byte[] decryptAdditional(int algoType, String keyLabel,
	                                byte[] key, byte[] iv, byte[] dataInput, byte[] addInput) throws CryptoException {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.decryptAdditional() ...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> algoType=" + algoType);
	        logger.fine("=> keyLabel=" + keyLabel);
	        logger.fine("=> key=" + (key == null ? "null" : "<hidden>") );
	        logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)) );
	        logger.fine("=> dataInput=" + (BytesUtil.bytes2hex(dataInput)) );
	        logger.fine("=> addInput=" + (BytesUtil.bytes2hex(addInput)) );
	    }

	    IRequest request = new LabelDecryptAdditionalRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0,
	            algoType, iv, dataInput, addInput);
	    IResponse response = communicate(request);
	
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("encrypt_add error," + response.getErrorInfo());
	    }
	    byte[] macCode = response.getResponseData();
	    int macCheckCode = BytesUtil.bytes2int(macCode);
	    if (macCheckCode != 0) {
	        throw new CryptoException("decryptAdditional error, return macCode "
	                + Integer.toHexString(macCheckCode));
	    }
	    byte[] dataOutput = response.getResponseData2();
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.decryptAdditional() end");
	
	    return dataOutput;
	}
	
	/**
	 * Derives a key stored under keyLabel and returns responseData. The request takes the hash
	 * algorithm first, then salt before pwd, with iteration count and output length last.
	 */
	public byte[] genPBKDF2KeyExt(int algHash, int iteraCount, int outLength, byte[] pwd, byte[] salt, String keyLabel)
	         throws CryptoException {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.genPBKDF2KeyExt()...");
	
	    if (logger.isLoggable(Level.FINE)) {
	        logger.fine("=> hashAlg=" + algHash);
	        logger.fine("=> iteraCount=" + iteraCount);
	        logger.fine("=> outLength=" + outLength);
	        logger.fine("=> pwd=" + (pwd == null ? "null" : "<hidden>") );
	        logger.fine("=> salt=" + (BytesUtil.bytes2hex(salt)) );
	        logger.fine("=> keyLabel="+ keyLabel);
	    }
	    
	    IRequest request = new LabelGeneratePBKDF2KeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algHash, salt, pwd, iteraCount, outLength);
	    IResponse response = communicate(request);
	
	    if (response.getResponseCode() != 0) {
	        throw new CryptoException("genPBKDF2KeyExt error," + response.getErrorInfo());
	    }
	    byte[] dataOutput = response.getResponseData();
	
	    if (logger.isLoggable(Level.INFO))
	        logger.info("-> HSMCmd.genPBKDF2KeyExt() end");
	
	    return dataOutput;
	}
	

    /**
     * Generates a pair using fkixdex, logged as kekIndex, and fkalg, logged as keyAlg, and returns
     * a two-element list: index 0 is responseData, the public part, and index 1 is responseData2,
     * the private part.
     */
    public List<byte[]> generateEncKeyPairWithKEK(int algo, int bits,
    		                          int fkixdex, int fkalg) throws CryptoException {
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateEncKeyPairWithKEK()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> alg=" + algo);
            logger.fine("=> bits=" + bits);
            logger.fine("=> kekIndex=" + fkixdex);
            logger.fine("=> keyAlg=" + fkalg);
        }
        
        IRequest request = new BJCAGenerateEncKeyPairWithKEKRequest(algo, bits, fkixdex, fkalg);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateEncKeyPairWithKEK error," + response.getErrorInfo());
        }

        byte[] pubOutput = response.getResponseData();
        byte[] priOutput = response.getResponseData2();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateEncKeyPairWithKEK() end");
        
        List<byte[]> dataOutput = new ArrayList<byte[]>();
        dataOutput.add(pubOutput);
        dataOutput.add(priOutput);

        return dataOutput;
    }
    
    
    /**
     * Signs data using a private key supplied in encrypted form, sent together with kekAlg,
     * kekIndex, signAlg and hashAlg. The signature bytes are returned undecoded, unlike sm2Sign.
     */
    public byte[] signWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg,
			int kekIndex, byte[] encPrivateKey, byte[] data) throws CryptoException {
    	
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.signWithEncPrivateKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> signAlg=" + signAlg);
            logger.fine("=> hashAlg=" + hashAlg);
            logger.fine("=> kekAlg=" + kekAlg);
            logger.fine("=> kekIndex=" + kekIndex);
            logger.fine("=> encPrivateKey=" + (BytesUtil.bytes2hex(encPrivateKey)) );
            logger.fine("=> data=" + (BytesUtil.bytes2hex(data)) );
        }
        IRequest request = new BJCASignWithEncPrivateKeyRequest(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey, data);
        IResponse response = communicate(request);
        
        if (response.getResponseCode() != 0) {
            throw new CryptoException("signWithEncPrivateKey error," + response.getErrorInfo());
        }
        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.signWithEncPrivateKey() end");

	 	return dataOutput;
	}
    
    
    /**
     * Named generatSymEncKey while its log lines say generateSymEncKey, so searching logs needs
     * the second spelling. Sends alg, kekIndex and keyBits and returns the key bytes from
     * responseData.
     */
    public byte[] generatSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateSymEncKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> alg=" + alg);
            logger.fine("=> kekIndex=" + kekIndex);
            logger.fine("=> keyBits=" + keyBits);
        }
        IRequest request = new BJCAGenerateSymEncKeyRequest(alg, kekIndex, keyBits);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("generateSymEncKey error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.generateSymEncKey() end");

        return dataOutput;
    }
    
    /**
     * Encrypts data with the symmetric key given as encKey, which is sent with kekAlg and
     * kekIndex; paddingType and iv travel unchanged, and the log allows a null iv.
     */
    public byte[] symEncryptWithEncKey(int alg, byte[] encKey, int paddingType, 
            byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.symEncryptWithEncKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> alg=" + alg);
            logger.fine("=> encKey=" + (BytesUtil.bytes2hex(encKey)) );
            logger.fine("=> paddingType=" + paddingType);
            logger.fine("=> iv=" + ((iv == null) ? "null" : BytesUtil.bytes2hex(iv)) );
            logger.fine("=> kekAlg=" + kekAlg);
            logger.fine("=> kekIndex=" + kekIndex);
            logger.fine("=> data=" + (BytesUtil.bytes2hex(data)) );
        }
        IRequest request = new BJCASymEncryptWithEncKeyRequest(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("symEncryptWithEncKey error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.symEncryptWithEncKey() end");

        return dataOutput;
    }
    
    
    /**
     * Decrypting counterpart of symEncryptWithEncKey, taking the same seven values in the same
     * order and returning responseData.
     */
    public byte[] symDecryptWithEncKey(int alg, byte[] encKey, int paddingType,
                                 byte[] iv, int kekAlg, int kekIndex, byte[] data) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.symDecryptWithEncKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> alg=" + alg);
            logger.fine("=> encKey=" + (BytesUtil.bytes2hex(encKey)) );
            logger.fine("=> paddingType=" + paddingType);
            logger.fine("=> iv=" + ((iv == null ? "null" : BytesUtil.bytes2hex(iv))) );
            logger.fine("=> kekAlg=" + kekAlg);
            logger.fine("=> kekIndex=" + kekIndex);
            logger.fine("=> data=" + (BytesUtil.bytes2hex(data)) );
        }
        IRequest request = new BJCASymDecryptWithEncKeyRequest(alg, encKey, paddingType, iv, kekAlg, kekIndex, data);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("symDecryptWithEncKey error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.symDecryptWithEncKey() end");

        return dataOutput;
	}
    

    /**
     * Decrypts data with a private key supplied in encrypted form plus its kekAlg and kekIndex;
     * decDataAlg is the last request argument, and the result is responseData.
     */
    public byte[] decryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey,
			byte[] data, int decDataAlg) throws CryptoException {
    	if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decryptWithEncPrivateKey()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> kekAlg=" + kekAlg);
            logger.fine("=> kekIndex=" + kekIndex);
            logger.fine("=> encPrivateKey=" + (BytesUtil.bytes2hex(encPrivateKey)) );
            logger.fine("=> data=" + (BytesUtil.bytes2hex(data)) );
            logger.fine("=> decDataAlg=" + decDataAlg);
        }
        IRequest request = new BJCADecryptWithEncPrivateKeyRequest(kekAlg, kekIndex, encPrivateKey, data, decDataAlg);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("decryptWithEncPrivateKey error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.decryptWithEncPrivateKey() end");

        return dataOutput;
	}
    

	/**
	 * SM2 key agreement. All four key objects must be non-null, because each is encoded for the
	 * request without a check. The FINEST log shows the own temporary private key only as hidden
	 * and keyLen as keyBits. Returns the agreed data from responseData.
	 */
	public byte[] keyAgreement_SM2(int flag, int keyIdx, SM2refPublicKey pOwnRa,
								SM2refPrivateKey pOwnRb, SM2refPublicKey pOpPub, 
								SM2refPublicKey pOpRa, int keyLen, byte[] ownID, byte[] opID)
									throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> keyAgreement_SM2()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> flag="+flag);
			logger.finest("=> keyIndex="+keyIdx);
			logger.finest("=> ownTmpPubKey=" + BytesUtil.hexEncode(pOwnRa.encode()));
			logger.finest("=> ownTmpPriKey=" + (pOwnRb == null ? "null" : "<hidden>"));
			logger.finest("=> opPubKey=" + BytesUtil.hexEncode(pOpPub.encode()));
			logger.finest("=> opTmpPubKey=" + BytesUtil.hexEncode(pOpRa.encode()));
			logger.finest("=> keyBits="+keyLen);
			logger.finest("=> ownId="+BytesUtil.hexEncode(ownID));
			logger.finest("=> opId="+BytesUtil.hexEncode(opID));
		}

		IRequest request = new BJCAKeyAgreementSM2Request(flag, keyIdx, keyLen,
										pOwnRa.encode(), pOwnRb.encode(),
										pOpPub.encode(), pOpRa.encode(),
										ownID, opID);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("keyAgreement_SM2 error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- keyAgreement_SM2() end");

		return dataOutput;
	}
	
	/**
	 * The FINEST log renames the parameters, cl as i and keylen as j. The values go unchanged to
	 * V2XDerivativePubSignRequest in the order a, ks, cl, keylen, and the result bytes are
	 * returned undecoded.
	 */
	public byte[] derivativePubSign(byte[] a, byte[] ks, int cl, int keylen) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.derivativePubSign()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> a=" + BytesUtil.hexEncode(a));
			logger.finest("=> ks=" + BytesUtil.hexEncode(ks));
			logger.finest("=> i=" + cl);
			logger.finest("=> j=" + keylen);
		}

		IRequest request = new V2XDerivativePubSignRequest(a, ks, cl, keylen);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePubSign error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.derivativePubSign() end");

		return dataOutput;
	}
	
	
	/**
	 * Same shape as derivativePubSign, logging p as P and ke as kE; the request takes p, ke, cl,
	 * keylen and the result is responseData.
	 */
	public byte[] derivativePubEnc(byte[] p, byte[] ke, int cl, int keylen)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.derivativePubEnc()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> P=" + BytesUtil.hexEncode(p));
			logger.finest("=> kE=" + BytesUtil.hexEncode(ke));
			logger.finest("=> i=" + cl);
			logger.finest("=> j=" + keylen);
		}
		IRequest request = new V2XDerivativePubEncRequest(p, ke, cl, keylen);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePubEnc error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.derivativePubEnc() end");

		return dataOutput;
	}
	
	/**
	 * Same shape as derivativePubSign with a V2XDerivativePriSignRequest; all inputs are logged in
	 * hex at FINEST only.
	 */
	public byte[] derivativePriSign(byte[] a, byte[] ks, int cl, int keylen) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.derivativePriSign()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> A=" + BytesUtil.hexEncode(a));
			logger.finest("=> kS=" + BytesUtil.hexEncode(ks));
			logger.finest("=> i=" + cl);
			logger.finest("=> j=" + keylen);
		}
		IRequest request = new V2XDerivativePriSignRequest(a, ks, cl, keylen);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePriSign error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.derivativePriSign() end");

		return dataOutput;
	}
	
	/**
	 * Same shape as derivativePubEnc with a V2XDerivativePriEncRequest; values are sent in the
	 * order p, ke, cl, keylen.
	 */
	public byte[] derivativePriEnc(byte[] p, byte[] ke, int cl, int keylen) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.derivativePriEnc()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> P=" + BytesUtil.hexEncode(p));
			logger.finest("=> kE=" + BytesUtil.hexEncode(ke));
			logger.finest("=> i=" + cl);
			logger.finest("=> j=" + keylen);
		}
		IRequest request = new V2XDerivativePriEncRequest(p, ke, cl, keylen);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePriEnc error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.derivativePriEnc() end");

		return dataOutput;
	}
	
	
	/**
	 * Sends Bij and C to V2XMakeFullPubKeyRequest and returns responseData undecoded; both inputs
	 * are logged in hex at FINEST.
	 */
	public byte[] makeFullPubKey(byte[] Bij, byte[] C) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.makeFullPubKey()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
			logger.finest("=> C=" + BytesUtil.hexEncode(C));
		}
		IRequest request = new V2XMakeFullPubKeyRequest(Bij, C);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("makeFullPubKey error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.makeFullPubKey() end");

		return dataOutput;
	}
	
	/**
	 * Sends Bij and C to V2XMakeFullPriKeyRequest and returns responseData undecoded, following
	 * the same flow as makeFullPubKey.
	 */
	public byte[] makeFullPriKey(byte[] Bij, byte[] C) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.makeFullPriKey()...");

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
			logger.finest("=> C=" + BytesUtil.hexEncode(C));
		}
		IRequest request = new V2XMakeFullPriKeyRequest(Bij, C);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("makeFullPriKey error,"
					+ response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.makeFullPriKey() end");

		return dataOutput;
	}
	

	/**
	 * Only one key-pair type code is accepted; any other value raises CryptoException before a
	 * request is made. The request then takes type, bits and curve in that order, and the pair is
	 * built from responseData and responseData2.
	 */
	public ByteKeyPair generateEdDSAKeyPair(int keyBits,
			int kpTypeCode, int curetype) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.generateEdDSAKeyPair()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> curetype=" + curetype);
		}

        if (kpTypeCode != 2097408) {
            throw new CryptoException("only support SGD_EdDSA");
        }

		IRequest request = new EdDSAGenerateExternalKeyPairRequest(
				kpTypeCode, keyBits, curetype);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateEdDSAKeyPair error,"
					+ response.getErrorInfo());
		}
		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();

		ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);

		if (logger.isLoggable(Level.INFO))
			logger.info("<- HSMCmd.generateEDDSAKeyPair() end");

		return byteKeyPair;
	}
	
	
    /**
     * Signs hash with EdDSA using the device key or the given private key and decodes responseData
     * into EdDSArefSignature.
     */
    public EdDSArefSignature eddsaSign(int keyUsage, int keyIndex, 
    		EdDSArefPrivateKey privateKey, byte[] hash) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> eddsaSign()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> privateKey=" + ( privateKey == null ? "null" : "<hidden>" ));
            logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)) );
        }

        byte[] privateKeyData = null;
        if (privateKey != null) {
            privateKeyData = privateKey.encode();
        }

        IRequest request = new EdDSASignRequest(keyIndex, keyUsage, privateKeyData, hash);
        IResponse response = communicate(request);

        if(response.getResponseCode()!=0){
            throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
        }
       
        byte[] data = response.getResponseData();
        EdDSArefSignature sigData = new EdDSArefSignature();
        sigData.decode(data);

        if (logger.isLoggable(Level.INFO))
            logger.info("<- eddsaSign() end");
        return sigData;
    }

    /**
     * EdDSA verification; sigData is encoded unconditionally and must be non-null. Any non-zero
     * code is thrown, so true is the only value returned.
     */
    public boolean eddsaVerify(int keyUsage, int keyIndex,
    		EdDSArefPublicKey publicKey, byte[] hash, EdDSArefSignature sigData) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> eddsaVerify()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> publicKey=" + ( publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode()) ));
            logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
            logger.fine("=> sigData=" + (BytesUtil.hexEncode(sigData.encode())));
        }

        byte[] publicKeyData = null;
        if (publicKey != null) {
            publicKeyData = publicKey.encode();
        }

        IRequest request = new EdDSAVerifyRequest(keyIndex, keyUsage,
                publicKeyData, hash, sigData.encode());

        IResponse response = communicate(request);
        
        if(response.getResponseCode() != 0) {
            throw new CryptoException("EdDSA Verify: " + response.getErrorInfo());
        }

        if (logger.isLoggable(Level.INFO))
            logger.info("<- eddsaVerify() end");

        return true;
    }


	/**
	 * Imports a KEK on the device at ipAddress and returns the sync report decoded from the reply.
	 */
	public SyncInfoDataSt syncInputKEK(int keyIndex, byte[] key, String ipAddress) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.syncInputKEK()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "<hidden>") );
		}

		IRequest request = new SyncImportKEKRequest(keyIndex, key);
		IResponse response = communicate(request, ipAddress);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("syncInputKEK error,"
					+ response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		// The first 4 bytes of responseData are skipped before decoding: a 40-byte reply decodes
		// bytes 4 through 39.
		byte[] data_no_rv = getBytes(data, 4, data.length - 4);

        SyncInfoDataSt syncData = new SyncInfoDataSt();
		syncData.decode(data_no_rv);

		if (logger.isLoggable(Level.INFO))
			logger.info("-> HSMCmd.syncInputKEK() end");

		return syncData;
	}
	
	/**
	 * Imports a pair on the device at ipAddress and decodes the reply, after its first 4 bytes,
	 * into SyncInfoDataSt. The request takes type, size and index, while this method takes type,
	 * index, size.
	 */
	public SyncInfoDataSt syncImportKeyPair(int algoType, int keyIndex, int keysize, 
			byte[] pubkey, byte[] prikey, String ipAddress) throws CryptoException {
		
		if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.syncImportKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> algoType=" + algoType);
            logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keysize=" + keysize);
            logger.fine("=> pubkey=" + (BytesUtil.bytes2hex(pubkey)) );
            logger.fine("=> prikey=" + (prikey == null ? "null" : "<hidden>") );
        }

        IRequest request = new SyncImportKeyPairRequest(algoType, keysize, keyIndex, pubkey, prikey);
        IResponse response = communicate(request, ipAddress);
        if(logger.isLoggable(Level.FINE)){
        	logger.fine("=> IResponse:" + response.toString());
        }
        if (response.getResponseCode() != 0) {
            throw new CryptoException("syncImportKeyPair error," + response.getErrorInfo());
        }

        byte[] data = response.getResponseData();
        if(logger.isLoggable(Level.FINE)){
        	logger.fine("data---->" + BytesUtil.bytes2hex(data));
        }
        byte[] data_no_rv = getBytes(data, 4, data.length - 4);

        SyncInfoDataSt syncData = new SyncInfoDataSt();
        syncData.decode(data_no_rv);

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.syncImportKeyPair() end");

        return syncData;
	}


	/**
	 * Signs hash with the key at keyIndex or the given private key, sending mode and pin with the
	 * request. Unlike ecdsaSign, the signature is returned as raw bytes, and the pin is never
	 * logged.
	 */
	public byte[] ecdsaSign_BC(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, int mode, byte[] hash, byte[] pin) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaSign_BC()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + ( privateKey == null ? "null" : "<hidden>"));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)) );
		}
		
		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}

		IRequest request = new BCECDSASignRequest(keyIndex, keyUsage, mode, privateKeyData, hash, pin);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}
		byte[] data = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaSign_BC() end");
		
		return data;
	}

	/**
	 * Verifies a raw-byte signature with mode sent to BCECDSAVerifyRequest; a null publicKey sends
	 * null key bytes. Returns true or throws.
	 */
	public boolean ecdsaVerify_BC(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, int mode, byte[] hash, byte[] sigData) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaVerify_BC()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + ( publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode()) ));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
			logger.fine("=> sigData=" + (BytesUtil.hexEncode(sigData)));
		}
		
		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}

		IRequest request = new BCECDSAVerifyRequest(keyIndex, keyUsage, mode,
				publicKeyData, hash, sigData);
		IResponse response = communicate(request);
		
		if(response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaVerify_BC() end");

		return true;
	}

	/**
	 * Signs hash with the key identified by keyIndex and keyPath, sending mode and pin; the pin is
	 * not logged at all, and the signature bytes come back undecoded.
	 */
	public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] hash, byte[] pin) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaSign_BC_Bip()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)) );
		}
		
		IRequest request = new BCBipECDSASignRequest(keyIndex, mode, keyPath, hash, pin);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}
		byte[] data = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaSign_BC_Bip() end");
		
		return data;
	}

	/**
	 * Verifies sigData against hash for the key identified by keyIndex and keyPath; a zero code
	 * gives true and every other code throws.
	 */
	public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] hash, byte[] sigData) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> ecdsaVerify_BC_Bip()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + (BytesUtil.hexEncode(hash)));
			logger.fine("=> sigData=" + (BytesUtil.hexEncode(sigData)));
		}
		
		IRequest request = new BCBipECDSAVerifyRequest(keyIndex, mode, keyPath, hash, sigData);
		IResponse response = communicate(request);
		
		if(response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO))
			logger.info("<- ecdsaVerify_BC_Bip() end");

		return true;
	}

	/**
	 * Fetches the public key for keyIndex and keyPath and returns it undecoded from responseData.
	 */
	public byte[] getECDSAPubKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {

		if (logger.isLoggable(Level.INFO))
			logger.info("-> getECDSAPubKey_BC_Bip()...");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
		}
		
		IRequest request = new BCBipGetECDSAPubKeyRequest(keyIndex, keyPath);
		IResponse response = communicate(request);
		
		if(response.getResponseCode() != 0) {
			throw new CryptoException("Get ECDSA PubKey: " + response.getErrorInfo());
		}
		
		byte[] data = response.getResponseData();

		if (logger.isLoggable(Level.INFO))
			logger.info("<- getECDSAPubKey_BC_Bip() end");

		return data;
	}
	
    /**
     * Overload that generates an ECDSA pair kept on the device and returns nothing. The request
     * order is usage, bits, index, curve, then pin.
     */
    public void generateECDSAKeyPair(int keyIdx, int keyUsage, int keybits,
    		int curveType, byte[] pin) throws CryptoException {

        if (logger.isLoggable(Level.INFO))
            logger.info("-> generateECDSAKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("=> keyIndex=" + keyIdx);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> keySize="+keybits);
            logger.fine("=> curveType="+curveType);
            logger.fine("=> pin="+(pin == null ? "null" : "<hidden>"));
        }

        IRequest request = new  BCGenerateECDSAKeyPairRequest(keyUsage, keybits, keyIdx, curveType, pin);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0)
            throw new CryptoException("Generate ECDSA keyPair error:" + response.getErrorInfo());

        if (logger.isLoggable(Level.INFO))
            logger.info("<- generateECDSAKeyPair() end");
    }

	/**
	 * Deletes the pair at keyIndex for keyUsage, with the pin sent unchanged; the request takes
	 * usage before index.
	 */
	public void deleteECDSAKeyPair(int keyIndex, int keyUsage, byte[] pin) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
            logger.info("-> deleteECDSAKeyPair()...");

        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage=" + keyUsage);
            logger.fine("=> pin="+(pin == null ? "null" : "<hidden>"));
        }

        IRequest request = new  BCDeleteECDSAKeyPairRequest(keyUsage, keyIndex, pin );
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0)
            throw new CryptoException("Delete ECDSA keyPair error:" + response.getErrorInfo());

        if (logger.isLoggable(Level.INFO))
            logger.info("<- deleteECDSAKeyPair() end");
	}

	/**
	 * Unlike the index-only generateKey, keybits is passed to the request without converting it to
	 * bytes.
	 */
	public void generateKey(int keyIndex, int keybits, byte[] pin) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
            logger.info("-> generateKey()...");

        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keySize=" + keybits);
            logger.fine("=> pin="+(pin == null ? "null" : "<hidden>"));
        }

        IRequest request = new  BCGenerateKeyRequest(keyIndex, keybits, pin );
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0)
            throw new CryptoException("Generate kek error:" + response.getErrorInfo());

        if (logger.isLoggable(Level.INFO))
            logger.info("<- generateKey() end");
	}

	/**
	 * Deletes the key at keyIndex with the given pin; failures carry a Delete kek prefix.
	 */
	public void deleteKey(int keyIndex, byte[] pin) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
            logger.info("-> deleteKey()...");

        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> pin="+(pin == null ? "null" : "<hidden>"));
        }

        IRequest request = new BCDeleteKeyRequest(keyIndex, pin );
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0)
            throw new CryptoException("Delete kek error:" + response.getErrorInfo());

        if (logger.isLoggable(Level.INFO))
            logger.info("<- deleteKey() end");
	}

	/**
	 * Sends the old and new pin for the key at keyIndex and keyUsage; the request order is usage,
	 * index, old pin, new pin, and neither pin is logged.
	 */
	public void setKeyAccessRight(int keyIndex, int keyUsage, byte[] pinOld, byte[] pinNew) throws CryptoException{
		if (logger.isLoggable(Level.INFO))
            logger.info("-> setKeyAccessRight()...");

        if (logger.isLoggable(Level.FINE)) {
        	logger.fine("=> keyIndex=" + keyIndex);
            logger.fine("=> keyUsage="+keyUsage);
            logger.fine("=> pinOld="+(pinOld == null ? "null" : "<hidden>"));
            logger.fine("=> pinNew="+(pinNew == null ? "null" : "<hidden>"));
        }

        IRequest request = new  BCSetKeyAccessRightRequest(keyUsage, keyIndex, pinOld, pinNew );
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0)
            throw new CryptoException("Set KeyAccessRight error:" + response.getErrorInfo());

        if (logger.isLoggable(Level.INFO))
            logger.info("<- setKeyAccessRight() end");
	}

    /**
     * One-shot hash of data. pubKey and id may be null and are logged as null; the request takes
     * them in the order hashAlg, pubKey, id, data.
     */
    public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hash()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + hashAlg);
            logger.fine("=> pubKey=" + (pubKey == null ? null : BytesUtil.hexEncode(pubKey)));
            logger.fine("=> id=" + (id == null ? null : BytesUtil.hexEncode(id)));
            logger.fine("=> data=" + BytesUtil.hexEncode(data));
        }

        IRequest request = new HashRequest(hashAlg, pubKey, id, data);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("hash error," + response.getErrorInfo());
        }

        byte[] dataOutput = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hash() end");

        return dataOutput;
    }

    /**
     * Starts a multi-step hash and returns the handle that hashUpdate and hashFinal take. The
     * parameters come as id then pubKey, but the request takes pubKey then id.
     */
    public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashInit()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + hashAlg);
            logger.fine("=> pubKey=" + (pubKey == null ? null : BytesUtil.hexEncode(pubKey)));
            logger.fine("=> id=" + (id == null ? null : BytesUtil.hexEncode(id)));
        }

        IRequest request = new HashInitRequest(hashAlg, pubKey, id);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("hashInit error," + response.getErrorInfo());
        }

        byte[] hashHandle = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashInit() end");

        return hashHandle;
    }

    /**
     * Feeds data into the hash named by hashHandle and returns responseData as the handle for the
     * next step.
     */
    public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashUpdate()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + hashAlg);
            logger.fine("=> data=" + (data == null ? null : BytesUtil.hexEncode(data)));
            logger.fine("=> hashHandle=" + (hashHandle == null ? null : BytesUtil.hexEncode(hashHandle)));
        }

        IRequest request = new HashUpdateRequest(hashAlg, data, hashHandle);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("hashUpdate error," + response.getErrorInfo());
        }

        byte[] hashUpdateHandle = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashUpdate() end");

        return hashUpdateHandle;
    }

    /**
     * Ends the hash named by hashHandle and returns the digest from responseData.
     */
    public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashFinal()...");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("=> hashAlg=" + hashAlg);
            logger.fine("=> hashHandle=" + (hashHandle == null ? null : BytesUtil.hexEncode(hashHandle)));
        }

        IRequest request = new HashFinalRequest(hashAlg, hashHandle);
        IResponse response = communicate(request);

        if (response.getResponseCode() != 0) {
            throw new CryptoException("hashFinal error," + response.getErrorInfo());
        }

        byte[] data = response.getResponseData();

        if (logger.isLoggable(Level.INFO))
            logger.info("-> HSMCmd.hashFinal() end");

        return data;
    }

}

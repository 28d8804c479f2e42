/*
 * Drives a remote cryptographic device through a NetPool, with one public method per device
 * command: each logs its arguments, builds a request object, sends it, and turns the reply into
 * raw bytes, decoded key or signature structures, or a boolean. Every send goes through
 * communicate, which uses createResponse to pick the response class for the command and turns
 * NetException into CryptoException. Most callers then throw when getResponseCode is non-zero,
 * while the session-key methods return that code instead. Methods with an hsmIP or ipAddress
 * parameter pass that address to NetPool; the others send with a null address. The ecdsaVersion
 * field is written only by getDeviceInfo and read later by the ECDSA calls, so getDeviceInfo
 * should run before them.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm;

import com.quatetix.devicev4.api.CryptoException;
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
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSAGenerateExternalKeyPairRequestV3;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.ecdsa.ECDSAGenerateInternalKeyPairRequest;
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
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2ModMultAddRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2MultAddRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2MultAddRequest2;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2SignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm2.SM2VerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9DecryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9EncryptRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9ExportMasterPairGRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9ExportMasterPublicKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9GenerateMasterKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9GenerateUserPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9ImportUserPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9SignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.asymm.sm9.SM9VerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipECDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipECDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipGetECDSAPubKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCBipGetECDSAPubKeyRequestEx;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCDeleteECDSAKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCDeleteKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCECDSASignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCECDSAVerifyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCGenerateECDSAKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCGenerateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCImportECDSAKeyPairRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bc.BCSetKeyAccessRightRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCADecryptWithEncPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAGenerateEncKeyPairWithKEKRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAGenerateSymEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCAKeyAgreementSM2Request;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASignWithEncPrivateKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASymDecryptWithEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.bjca.BJCASymEncryptWithEncKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.cfca.SwcAmlEncryptGCMRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.GetDeviceInfoRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.GetKeyStatusRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common.GetSlaveNameIp;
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
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey.DestroySessionKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey.GenerateSessionKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.symm.sessionkey.ImportSessionKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePriEncRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePriSignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePubEncRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XDerivativePubSignRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XMakeFullPriKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.v2x.V2XMakeFullPubKeyRequest;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.Response;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.common.GetKeyStatusResponse;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm.DecryptAdditionalResponse;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm.sessionkey.GenerateSessionKeyResponse;
import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.response.symm.sessionkey.ImportSessionKeyResponse;
import com.quatetix.devicev4.gb.GBAlgorithmID_SGD;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;
import com.quatetix.devicev4.gb.struct.DeviceInfo;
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
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refCipher;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refEncMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterKeyPair;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPrivateKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignMasterPublicKey;
import com.quatetix.devicev4.gb.struct.key.sm9.SM9refSignature;
import com.quatetix.devicev4.log.CryptoLogger;
import com.quatetix.devicev4.util.BytesUtil;
import com.quatetix.net.NetException;
import com.quatetix.net.NetPool;
import com.quatetix.net.request.IRequest;
import com.quatetix.net.response.IResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public method makes one round trip: log the inputs, build a request, call communicate,
 * check the result code, then decode or copy the reply. The only mutable state is ecdsaVersion, so
 * every caller of one instance shares whatever value the last getDeviceInfo call set.
 */
public class HSMCmd {
	/**
	 * Shared logger from CryptoLogger. Every method checks isLoggable before it builds a message,
	 * so the hex encoding and encode() calls made only for logging run only when that level is
	 * enabled.
	 */
	Logger logger = CryptoLogger.logger;
	/**
	 * Pool passed in by the constructor. communicate is the only code here that uses it, handing
	 * it each request, its response object and an optional address.
	 */
	private NetPool netPool;
	/**
	 * Selects the ECDSA wire format. It is 0 until getDeviceInfo runs and 3, 4 or 5 afterwards.
	 * generateECDSAKeyPair picks its request class from it, and ecdsaEncrypt, ecdsaDecrypt,
	 * ecdsaSign and ecdsaVerify pass it to encode(int) on their key objects.
	 */
	private int ecdsaVersion;

	/**
	 * Stores the pool without checking it. A null pool is not rejected here and fails only at the
	 * first doCommunication call.
	 */
	public HSMCmd(NetPool hsmPool) {
		this.netPool = hsmPool;
	}

	/**
	 * Thin wrapper over BytesUtil.subbytes. The two sync methods use it to drop the first four
	 * bytes of a reply.
	 */
	private byte[] getBytes(byte[] bytes_response, int offset, int length) {
		return BytesUtil.subbytes(bytes_response, offset, length);
	}

	/** 根据命令类型创建响应对象 */
	private IResponse createResponse(IRequest request) {
		// Chooses the response class from the request's command code so that NetPool can fill
		// command-specific fields. Any command that is not listed gets the plain Response. A new
		// command whose reply has its own layout needs a case here, or it is read as a plain
		// Response.
		int command = request.getCommand();
		switch (command) {
			case GBCMDConst_SWC.SWC_GET_KEY_STATUS:
				return new GetKeyStatusResponse(command);
			case GBCMDConst_SWC.SWC_GEN_KEY_WITH_PUK:
				return new GenerateSessionKeyResponse(command);
			case GBCMDConst_SWC.SWC_IMP_KEY_WITH_PRK:
				return new ImportSessionKeyResponse(command);
			// These three decrypt commands fall through to one shared response type,
			// DecryptAdditionalResponse.
			case GBCMDConst_SWC.SWC_SYMM_DECRYPT_GCM:
			case GBCMDConst_SWC.SWC_SYMM_DECRYPT_CCM:
			case GBCMDConst_SWC.SWC_SYNC_KEY_DECRYPT_GCM:
				return new DecryptAdditionalResponse(command);
			default:
				return new Response(command);
		}
	}

	/**
	 * Sends with a null address. Every method without an address parameter comes through this
	 * overload, and what a null address selects is up to NetPool.
	 */
	private IResponse communicate(IRequest request) throws CryptoException {
		return communicate(request, null);
	}

	/**
	 * The response is created before sending because doCommunication fills it in place rather than
	 * returning one. Only NetException is translated into CryptoException here. A non-zero device
	 * code comes back as an ordinary response, and each caller decides whether to throw, return
	 * false or return the code.
	 */
	private IResponse communicate(IRequest request, String ip) throws CryptoException {
		IResponse response = createResponse(request);
		try {
			netPool.doCommunication(request, response, ip);
		} catch (NetException e) {
			throw new CryptoException(e);
		}
		return response;
	}

	/**
	 * Returns the first reply field as raw bytes without decoding, and sends with the default null
	 * address. Interpreting the name and address data is left to the caller.
	 */
	public byte[] getSlaveNameIp() throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getSlaveNameIp()...");
		}

		IRequest request = new GetSlaveNameIp();
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("getDeviceInfo error," + response.getErrorInfo());
		}
		byte[] info = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getSlaveNameIp() end");
		}
		return info;
	}

	/**
	 * Besides returning the decoded DeviceInfo, this call sets ecdsaVersion, which the later ECDSA
	 * methods depend on. Calling it again recomputes the value from the version the device reports
	 * at that time.
	 */
	public DeviceInfo getDeviceInfo() throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getDeviceInfo()...");
		}

		IRequest request = new GetDeviceInfoRequest();
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("getDeviceInfo error," + response.getErrorInfo());
		}
		byte[] info = response.getResponseData();

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.decode(info);
		// Maps deviceVersion to an ECDSA format by testing thresholds from the highest down, so
		// the first match wins. For example, 0x04030000 fails the 0x05000000 test and passes
		// 0x04000000, giving 4. A value of 0x03FFFFFF gives 3.
		if (deviceInfo.deviceVersion >= 0x05000000) {
			ecdsaVersion = 5;
		} else if (deviceInfo.deviceVersion >= 0x04000000) {
			ecdsaVersion = 4;
		} else if (deviceInfo.deviceVersion >= 0x03000000) {
			ecdsaVersion = 3;
		} else if (deviceInfo.deviceVersion >= 0x02000000) {
			// The mapping does not rise with the version. Values from 0x02000000 up to 0x02FFFFFF
			// give 5, values from 0x01000000 up to 0x01FFFFFF give 4, and anything below
			// 0x01000000 reaches the final else and also gives 5.
			ecdsaVersion = 5;
		} else if (deviceInfo.deviceVersion >= 0x01000000) {
			ecdsaVersion = 4;
		} else {
			ecdsaVersion = 5;
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getDeviceInfo() end");
		}
		return deviceInfo;
	}

	/** 生成随机数 */
	public byte[] generateRandom(int length, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateRandom()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> length:" + length);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// length is passed to the device unchanged, with no local range check. The returned array
		// is not compared against it, so the caller gets whatever length the device sends.
		IRequest request = new RandomRequest(length);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateRandom error," + response.getErrorInfo());
		}

		byte[] rnd = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateRandom() end");
		}
		return rnd;
	}

	/*============================== 对称算法 ===================================*/
	/** HMAC运算 */
	public byte[] generateHMAC(int algId, int keyIndex, byte[] key, byte[] input) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateHMAC()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algId=" + algId);
			logger.fine("=> keyIndex=" + keyIndex);
			// Secret inputs are logged as the fixed mask ****** or as null. A FINE log therefore
			// shows whether a key was supplied, but this line never prints its bytes.
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> input=" + BytesUtil.hexEncode(input));
		}

		// Both keyIndex and key travel in the request, and this method does not check that either
		// one is set. The MAC is the first reply field, returned unchanged.
		IRequest request = new GenerateHMACRequest(algId, keyIndex, key, input);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateHMAC error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateHMAC() end");
		}
		return dataOutput;
	}

	/** CMAC算法 */
	public byte[] generateCMAC(int algId, int keyIndex, byte[] key, byte[] input) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateCMAC()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algId=" + algId);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> input=" + BytesUtil.hexEncode(input));
		}

		// Same flow as generateHMAC, using a CMAC request. The MAC bytes from the first reply
		// field are returned with no length check.
		IRequest request = new GenerateCMACRequest(algId, keyIndex, key, input);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateCMAC error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateCMAC() end");
		}
		return dataOutput;
	}

	/*============================== RSA ===================================*/
	/** 生成rsa的key pair */
	public ByteKeyPair generateRSAKeyPairEx(int keyBits, int exponent, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateRSAKeyPairEx()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> exponent=" + exponent);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// keyBits and exponent go to the device as given. The reply holds the public key in the
		// first field and the private key in the second. Both are returned as raw bytes in a
		// ByteKeyPair, with no decoding into RSA structures.
		IRequest request = new RSAGeneratePairExRequest(keyBits, exponent);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateRSAKeyPairEx error," + response.getErrorInfo());
		}
		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateRSAKeyPairEx() end");
		}
		return new ByteKeyPair(pubKeyData, priKeyData);
	}

	/** 导出公钥 */
	public byte[] exportPublicKey(int keyIndex, int kpTypeCode, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportPublicKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex:" + keyIndex);
			logger.fine("=> kpTypeCode:" + kpTypeCode);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// keyIndex and kpTypeCode are forwarded together to the chosen address. The public key
		// comes back as raw bytes from the first reply field.
		IRequest request = new ExportPublicKeyRequest(keyIndex, kpTypeCode);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("exportPublicKey error," + response.getErrorInfo());
		}
		byte[] pubKeyData = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportPublicKey() end");
		}
		return pubKeyData;

	}

	/** 生成密钥对，返回给调用方 */
	public ByteKeyPair generateExternalKeyPair(int keyBits, int keyPairTypeCode, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + keyPairTypeCode);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request takes the type code first and the bit length second, the reverse of this
		// method's parameters, so keep that order if either signature changes. The public key is
		// read from the first reply field and the private key from the second.
		IRequest request = new GenerateExternalKeyPairRequest(keyPairTypeCode, keyBits);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateKeyPair error," + response.getErrorInfo());
		}
		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyPair() end");
		}
		return new ByteKeyPair(pubKeyData, priKeyData);
	}

	/** 生成密钥对，存在设备内部指定索引 */
	public void generateInternalKeyPair(int keyBits, int kpTypeCode, int keyIndex, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request order is type, bits, index, which differs from the parameter order here. No
		// key material comes back; a zero result code is the whole outcome.
		IRequest request = new GenerateInternalKeyPairRequest(kpTypeCode, keyBits, keyIndex);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateKeyPair error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyPair() end");
		}
	}

	/** 生成对称密钥，存在设备内部指定索引 */
	public void generateKey(int keyBits, int keyIndex, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request wants a byte length, so bits are rounded up to whole bytes. For example, 128
		// gives (128 + 7) / 8 = 16 and 129 gives 17. A keyBits of 0 gives 0, and negative values
		// are not rejected here.
		IRequest request = new GenerateKeyRequest(keyIndex, (keyBits + 7) / 8);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateKey error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKey() end");
		}
	}

	/** RSA公钥运算 */
	public byte[] rsaPublicKeyOperation(int keyIndex, int keyUsage, IRSArefPublicKey publicKey, byte[] dataInput,
										String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPublicKeyOperation()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// A null public key is forwarded as null key data, with keyIndex still sent. When a key is
		// given, it is encoded once for the request, separately from the encode made for logging.
		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}

		IRequest request = new RSAPublicKeyOperationRequest(keyIndex, keyUsage, publicKeyData, dataInput);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
		}
		return dataOutput;
	}

	/** RSA私钥运算 */
	public byte[] rsaPrivateKeyOperation(int keyIndex, int keyUsage, IRSArefPrivateKey privateKey, byte[] input,
										 String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> input=" + BytesUtil.bytes2hex(input));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// Same pattern as the public-key operation. The private key is encoded only when present,
		// and a null key sends null key data alongside keyIndex.
		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}
		IRequest request = new RSAPrivateKeyOperationRequest(keyIndex, keyUsage, privateKeyData, input);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
		}
		return dataOutput;
	}

	/* ============================== SM2 ===================================*/
	/** SM2非对称加密 */
	public SM2refCipher sm2Encrypt(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] dataInput, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Encrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}

		// The request takes keyIndex before keyUsage, the opposite of this method's parameter
		// order. This holds for all the SM2 calls in this class.
		IRequest request = new SM2EncryptRequest(keyIndex, keyUsage, publicKeyData, dataInput);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2Encrypt error," + response.getErrorInfo());
		}
		byte[] bytes = response.getResponseData();
		// The reply is decoded into an SM2refCipher, and its declared C length is compared with
		// the plaintext length, since the SM2 C part is as long as the message. For a 20-byte
		// input the check passes only when getCLength() returns 20. Any other value throws after
		// the device call has already been made.
		SM2refCipher refCipher = new SM2refCipher();
		refCipher.decode(bytes);
		if (refCipher.getCLength() != dataInput.length) {
			throw new CryptoException(
					"sm2Encrypt error,dataInput.length=" + dataInput.length + ",but cLength=" + refCipher.getCLength());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Encrypt() end");
		}
		return refCipher;
	}

	/** SM2非对称解密 */
	public byte[] sm2Decrypt(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Decrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			// cipher must not be null, because it is encoded here for logging and again for the
			// request.
			logger.fine("=> cipher=" + BytesUtil.bytes2hex(cipher.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}

		// The cipher is re-encoded to bytes for the wire, so SM2refCipher.encode must produce the
		// layout that sm2Encrypt's decode read. The plaintext comes back unparsed in the first
		// reply field.
		IRequest request = new SM2DecryptRequest(keyIndex, keyUsage, privateKeyData, cipher.encode());
		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2Decrypt error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Decrypt() end");
		}
		return dataOutput;
	}

	/** SM2签名 */
	public SM2refSignature sm2Sign(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, byte[] hash, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Sign()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}

		// hash is forwarded as given; this method does no hashing. The first reply field is
		// decoded into an SM2refSignature before it is returned.
		IRequest request = new SM2SignRequest(keyIndex, keyUsage, privateKeyData, hash);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2Sign error," + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		SM2refSignature sigData = new SM2refSignature();
		sigData.decode(data);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Sign() end");
		}

		return sigData;
	}

	/** SM2验签，签名不匹配时返回false */
	public boolean sm2Verify(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] hash,
							 SM2refSignature sigData, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Verify()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.bytes2hex(publicKey.encode())));
			// sigData must not be null, because it is encoded here for logging and again for the
			// request. The hash is not logged in this method.
			logger.fine("=> sigData=" + BytesUtil.bytes2hex(sigData.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}

		// The request receives the encoded public key (or null), the hash and the encoded
		// signature, with keyIndex before keyUsage.
		IRequest request = new SM2VerifyRequest(keyIndex, keyUsage, publicKeyData, hash, sigData.encode());
		IResponse response;
		// Transport failures are caught here rather than passed straight up, so that a particular
		// text in the CryptoException message can be turned into a false result.
		try {
			response = communicate(request, hsmIP);
		} catch (CryptoException e) {
			// If the message contains the text 100050e, the method returns false. Any other
			// failure is rethrown as a new CryptoException built from the message text only, so
			// the caught exception is not attached as its cause.
			if (e.getMessage().contains("100050e")) {
				return false;
			}
			throw new CryptoException("sm2Verify error," + e.getMessage());
		}

		if (response.getResponseCode() != 0) {
			// A device code of 0x0100000E is returned as false instead of raising. Every other
			// non-zero code throws with the device's error text, so only a zero code reaches the
			// final return of true.
			if (response.getResponseCode() == 0x0100000E) {
				return false;
			}

			throw new CryptoException("sm2Verify error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2Verify() end");
		}

		return true;

	}

	/* ============================== ECDSA ===================================*/
	/** 生成ECDSA密钥对，存在设备内部 */
	public void generateInternalECDSAKeyPair(int keyBits, int kpTypeCode, int keyIndex, int curveType, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateInternalECDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> curveType=" + curveType);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request order is type, bits, index, curve. Nothing is returned, so the result code
		// alone signals success. ecdsaVersion is not consulted here, unlike in
		// generateECDSAKeyPair.
		IRequest request = new ECDSAGenerateInternalKeyPairRequest(kpTypeCode, keyBits, keyIndex, curveType);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateInternalECDSAKeyPair error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateInternalECDSAKeyPair() end");
		}
	}

	/** 生成ECDSA key pair，请求格式随设备版本而定 */
	public ByteKeyPair generateECDSAKeyPair(int keyBits, int kpTypeCode, int curveType, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> generateECDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> curveType=" + curveType);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The default request is built first and replaced only when ecdsaVersion is 3 or 4, so 5
		// and the initial 0 both send the default form. With 4, the same constructor is called
		// with an extra true argument; with 3, the V3 request class is used.
		IRequest request = new ECDSAGenerateExternalKeyPairRequest(kpTypeCode, keyBits, curveType);
		if (ecdsaVersion == 3) {
			request = new ECDSAGenerateExternalKeyPairRequestV3(kpTypeCode, keyBits, curveType);
		} else if (ecdsaVersion == 4) {
			request = new ECDSAGenerateExternalKeyPairRequest(kpTypeCode, keyBits, curveType, true);
		}
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			// This exception carries only the device's error text, without the method-name prefix
			// that most other methods add.
			throw new CryptoException(response.getErrorInfo());
		}
		// The public key is read from the first reply field and the private key from the second,
		// and both are kept as raw bytes.
		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();

		ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- generateECDSAKeyPair() end");
		}
		return byteKeyPair;
	}

	/* ============================== ECIES ===================================*/
	public ECIESrefCipher ecdsaEncrypt(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, byte[] data,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaEncrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			// Keys sent to the device are encoded with ecdsaVersion, while the FINE log line uses
			// the plain encode(). The logged bytes can therefore differ from what is sent whenever
			// the two encodings differ.
			publicKeyData = publicKey.encode(ecdsaVersion);
		}

		// The request order is keyIndex then keyUsage, swapped from the parameters. A null public
		// key sends null key data.
		IRequest request = new ECDSAEncryptRequest(keyIndex, keyUsage, publicKeyData, data);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECIES Encrypt: " + response.getErrorInfo());
		}

		byte[] cipher = response.getResponseData();
		ECIESrefCipher eciesrefCipher = new ECIESrefCipher();
		// The first reply field is parsed into an ECIESrefCipher. ecdsaDecrypt takes this type
		// back and sends cipher.encode(), so decode and encode of ECIESrefCipher must agree for a
		// round trip.
		eciesrefCipher.decode(cipher);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaEncrypt() end");
		}

		return eciesrefCipher;
	}

	public byte[] ecdsaDecrypt(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, ECIESrefCipher cipher,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaDecrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			// cipher must not be null, because it is encoded here for logging and again for the
			// request.
			logger.fine("=> cipher=" + BytesUtil.hexEncode(cipher.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			// The private key is encoded with the current ecdsaVersion, so a call made before
			// getDeviceInfo passes 0.
			privateKeyData = privateKey.encode(ecdsaVersion);
		}

		IRequest request = new ECDSADecryptRequest(keyIndex, keyUsage, privateKeyData, cipher.encode());
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaDecrypt() end");
		}
		return dataOutput;
	}

	/* ============================== ECDSA ===================================*/
	/** ECDSA签名 */
	public ECDSArefSignature ecdsaSign(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, byte[] hash,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaSign()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			// Uses the same version-dependent key encoding as the other ECDSA calls. The hash is
			// forwarded unchanged.
			privateKeyData = privateKey.encode(ecdsaVersion);
		}

		IRequest request = new ECDSASignRequest(keyIndex, keyUsage, privateKeyData, hash);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		ECDSArefSignature sigData = new ECDSArefSignature();
		// The first reply field is parsed into an ECDSArefSignature, which ecdsaVerify accepts and
		// re-encodes.
		sigData.decode(data);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaSign() end");
		}

		return sigData;
	}

	/** ECDSA验签 */
	public boolean ecdsaVerify(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, byte[] hash,
			ECDSArefSignature sigData, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaVerify()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			// ecdsaVersion controls the public-key encoding here too, while the signature goes
			// through its own encode() with no version.
			publicKeyData = publicKey.encode(ecdsaVersion);
		}

		IRequest request = new ECDSAVerifyRequest(keyIndex, keyUsage, publicKeyData, hash, sigData.encode());

		IResponse response = communicate(request, hsmIP);

		// Any non-zero code throws, so this method returns true or throws and never returns false.
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaVerify() end");
		}
		return true;
	}

	/* ============================== DSA ===================================*/
	/** DSA签名 */
	public DSArefSignature dsaSign(int keyUsage, int keyIndex, IDSArefPrivateKey privateKey, byte[] hash, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.dsaSign()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hash=" + BytesUtil.bytes2hex(hash));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			// DSA keys are encoded without a version argument, unlike the ECDSA keys above. A null
			// key sends null key data.
			privateKeyData = privateKey.encode();
		}

		IRequest request = new DSASignRequest(keyIndex, keyUsage, privateKeyData, hash);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("dsaSign error," + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		DSArefSignature sigData = new DSArefSignature();
		// The first reply field is decoded into a DSArefSignature.
		sigData.decode(data);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.dsaSign() end");
		}

		return sigData;
	}

	/** dsa验签 */
	public boolean dsaVerify(int keyUsage, int keyIndex, IDSArefPublicKey publicKey, byte[] hash, DSArefSignature sigData,
							 String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> dsaVerify()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}

		// The public key, hash and encoded signature go in one request, with keyIndex before
		// keyUsage.
		IRequest request = new DSAVerifyRequest(keyIndex, keyUsage, publicKeyData, hash, sigData.encode());

		IResponse response = communicate(request, hsmIP);

		// As in ecdsaVerify, a non-zero code throws, so the method never returns false.
		if (response.getResponseCode() != 0) {
			throw new CryptoException("DSA Verify: " + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- dsaVerify() end");
		}
		return true;
	}

	/*============================== Block Data 对称 ===================================*/
	/** 对称加密 */
	public byte[] encrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request is typed as the concrete Request class but goes through the same communicate
		// path. Both keyIndex and key are passed, and iv may be null; none of them is checked
		// here.
		Request request = new EncryptRequest(algoType, keyIndex, key, iv, dataInput);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("encrypt error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt() end");
		}
		return dataOutput;
	}

	/** 对称解密 */
	public byte[] decrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// Mirrors encrypt with the same argument order. The plaintext is returned from the first
		// reply field, with no padding handling in this method.
		Request request = new DecryptRequest(algoType, keyIndex, key, iv, dataInput);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("decrypt error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt() end");
		}
		return dataOutput;
	}

	/** 带附加数据的对称加密，返回密文与MAC拼接结果 */
	public byte[] encryptAdditional(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput,
									String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptAdditional() ...");
		}

		// Only AES-GCM, SM4-CCM and SM4-GCM are accepted. The check runs before any request is
		// built, so an unsupported algorithm fails without contacting the device.
		if (algoType != GBAlgorithmID_SGD.SGD_AES_GCM && algoType != GBAlgorithmID_SGD.SGD_SM4_CCM && algoType != GBAlgorithmID_SGD.SGD_SM4_GCM) {
			throw new CryptoException("Algorithm identification error");
		}

		// The request takes addInput before dataInput, the reverse of this method's parameters, so
		// keep that order if either side changes.
		IRequest request = new EncryptAdditionalRequest(algoType, keyIndex, key, iv, addInput, dataInput);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("encryptAdditional error," + response.getErrorInfo());
		}
		// The ciphertext is the first reply field and the tag is the second, joined ciphertext
		// first. For example, a 32-byte ciphertext and a 16-byte tag give a 48-byte array with the
		// tag starting at offset 32.
		byte[] cipherData = response.getResponseData();
		byte[] macData = response.getResponseData2();

		byte[] allData = new byte[cipherData.length + macData.length];
		System.arraycopy(cipherData, 0, allData, 0, cipherData.length);
		System.arraycopy(macData, 0, allData, cipherData.length, macData.length);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptAdditional() end");
		}
		return allData;
	}

	/** 带附加数据的对称解密 */
	public byte[] decryptAdditional(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput, byte[] addInput,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptAdditional() ...");
		}

		// Same algorithm check as encryptAdditional, made before any device call.
		if (algoType != GBAlgorithmID_SGD.SGD_AES_GCM && algoType != GBAlgorithmID_SGD.SGD_SM4_CCM && algoType != GBAlgorithmID_SGD.SGD_SM4_GCM) {
			throw new CryptoException("Algorithm identification error");
		}

		// addInput again comes before dataInput in the request.
		IRequest request = new DecryptAdditionalRequest(algoType, keyIndex, key, iv, addInput, dataInput);

		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("decryptAdditional error," + response.getErrorInfo());
		}

		// Even when the result code is zero, the first reply field carries a separate check code,
		// read as an int. A non-zero value throws with it in hex; for example, 26 gives a message
		// ending in 1a. Only a zero check code lets the second field be returned as plaintext.
		byte[] macCode = response.getResponseData();
		int macCheckCode = BytesUtil.bytes2int(macCode);
		if (macCheckCode != 0) {
			throw new CryptoException("decryptAdditional error, return macCode " + Integer.toHexString(macCheckCode));
		}
		byte[] dataOutput = response.getResponseData2();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptAdditional() end");
		}
		return dataOutput;
	}

	/*============================== 密钥对管理 ===================================*/

	/** 导入密钥对到设备内部 */
	public void importKeyPair(int algoType, int keyIndex, int keySize, byte[] publicKey, byte[] privateKey, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keySize=" + keySize);
			logger.fine("=> publicKey=" + BytesUtil.bytes2hex(publicKey));
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// The request order is algoType, keySize, keyIndex, which differs from this method's
		// algoType, keyIndex, keySize. The public key is logged in full and the private key is
		// masked.
		IRequest request = new ImportKeyPairRequest(algoType, keySize, keyIndex, publicKey, privateKey);

		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("importKeyPair error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyPair() end");
		}
	}

	/** 查询密钥状态，响应首个整数为状态个数 */
	public int[] getKeyStatus(int keyType, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getKeyStatus()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// keyType is the only request argument, and the reply is read as a sequence of 4-byte
		// integers.
		IRequest request = new GetKeyStatusRequest(keyType);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("getKeyStatus error," + response.getErrorInfo());
		}
		byte[] allData = response.getResponseData();
		// The first int is the entry count, and entry i is read at offset (i + 1) * 4. A count of
		// 3 reads entries at offsets 4, 8 and 12, so the reply must hold at least 16 bytes. A
		// count of 0 returns an empty array.
		int keyStatusSize = BytesUtil.bytes2int(allData);
		int[] status = new int[keyStatusSize];
		for (int index = 0; index < keyStatusSize; index++) {
			status[index] = BytesUtil.bytes2int(allData, (index + 1) * 4);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.getKeyStatus() end");
		}
		return status;
	}

	/*============================== 密钥管理 ===================================*/

	/** 导入KEK */
	public void inputKEK(int keyIndex, byte[] key, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.inputKEK()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// ImportKeyRequest carries keyIndex and the key bytes to the given address. Nothing is
		// returned, and this method never logs the key bytes.
		IRequest request = new ImportKeyRequest(keyIndex, key);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("inputKEK error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.inputKEK() end");
		}
	}

	/**
	 * Sends an enveloped ECC key pair to the default device. The request takes encAlg,
	 * keyPriKeyIndex, keyType, keyIndex and then the blob, the reverse of this method's parameter
	 * order. A device error is raised with the error text alone.
	 */
	public void importEnvelopedKeyPair_ECC(int keyIndex, int keyType, int keyPriKeyIndex, int encAlg,
			byte[] eccPairEnvelopedKey) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> importEnvelopedKeyPair_ECC()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> keyPriKeyIndex=" + keyPriKeyIndex);
			logger.fine("=> encAlg=" + encAlg);
			logger.fine("=> eccPairEnvelopedKey=" + BytesUtil.hexEncode(eccPairEnvelopedKey));
		}
		IRequest request = new SM2ImportEnvelopedKeyPairRequest(encAlg, keyPriKeyIndex, keyType, keyIndex,
				eccPairEnvelopedKey);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- importKeyPair() end");
		}
	}

	/**
	 * 口令派生密钥
	 * 1. hashAlg 派生算法
	 * 2. iterationCount 迭代次数
	 * 3. keyLength 要产生的密钥长度
	 * 4. pwd 口令
	 * 5. salt 盐值
	 */
	public byte[] genPBKDF2Key(int hashAlg, int iterationCount, int keyLength, byte[] pwd, byte[] salt)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2Key()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> iterationCount =" + iterationCount);
			logger.fine("=> keyLength=" + keyLength);
			logger.fine("=> pwd=" + (pwd == null ? "null" : "******"));
			logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
		}
		// Derivation runs on the default device from pwd and salt, and the derived bytes from the
		// first reply field are returned. iterationCount and keyLength are not range-checked here.
		IRequest request = new GeneratePBKDF2KeyRequest(hashAlg, iterationCount, keyLength, pwd, salt);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("genPBKDF2Key error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2Key() end");
		}
		return dataOutput;
	}

	/**
	 * Variant of genPBKDF2Key that also sends keyIndex, using outLength as the output size.
	 * Arguments reach the request in parameter order, and the first reply field is returned.
	 */
	public byte[] genPBKDF2KeyExt(int hashAlg, int iterationCount, int outLength, byte[] pwd, byte[] salt, int keyIndex)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2KeyExt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> iterationCount=" + iterationCount);
			logger.fine("=> outLength=" + outLength);
			logger.fine("=> pwd=" + (pwd == null ? "null" : "******"));
			logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
			logger.fine("=> keyIndex=" + keyIndex);
		}
		IRequest request = new GeneratePBKDF2KeyExRequest(hashAlg, iterationCount, outLength, pwd, salt, keyIndex);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("genPBKDF2KeyExt error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2KeyExt() end");
		}
		return dataOutput;
	}

	/** ECDH密钥协商，使用设备内部私钥 */
	public byte[] ecdhAgreement(int ecdsaIndex, int keyType, byte[] pubKey) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.ecdhAgreement()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> ecdsaIndex=" + ecdsaIndex);
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
		}
		// null private-key data is sent together with ecdsaIndex and keyType. The agreed value is
		// returned raw from the first reply field.
		IRequest request = new ECDHAgreementRequest(ecdsaIndex, keyType, null, pubKey);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ecdhAgreement error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.ecdhAgreement() end");
		}
		return dataOutput;
	}

	/** ECDH密钥协商，使用外部传入的私钥 */
	public byte[] ecdhAgreement(byte[] priKey, byte[] pubKey) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.ecdhAgreement()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> priKey=" + (priKey == null ? "null" : "******"));
			logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
		}
		// The index is fixed at 0 and the key type at the constant 524544, so callers cannot
		// choose either. The caller's private key bytes are sent instead.
		IRequest request = new ECDHAgreementRequest(0, 524544, priKey, pubKey);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ecdhAgreement error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.ecdhAgreement() end");
		}
		return dataOutput;
	}

	/*============================== 文件操作 ===================================*/

	/** 创建文件 */
	public int hsmCreateFile(String fileName, int maxLength) throws CryptoException {
		if (logger.isLoggable(Level.INFO))
			logger.info("SDSCmd:hsmCreateFile(String  fileName, int  maxLength)......");
		ByteArrayOutputStream aclByte = new ByteArrayOutputStream();

		// The limit applies to fileName.length(), a count of UTF-16 chars, while the request
		// carries the UTF-8 bytes of the name. A null name fails with NullPointerException at this
		// check.
		if (fileName.length() > 128) {
			throw new CryptoException("hsmCreateFile, Error:fileName too long, length= " + fileName.length());
		}
		// maxLength is the first request argument, followed by a fixed 0 and the name bytes.
		IRequest request = new HSMCreateFileRequest(maxLength, 0, fileName.getBytes(StandardCharsets.UTF_8));
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hsmCreateFile, ErrorCode:" + response.getErrorInfo());
		}
		// Returns 0 on every success, and failures throw, so the int carries no further
		// information.
		return 0;
	}

	/**
	 * 读文件
	 *
	 * @param fileName 文件名
	 * @param startPosition 读取位置起始地址
	 * @param readLength 读取长度
	 */
	public byte[] hsmReadFile(String fileName, int startPosition, int readLength) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("SDSCmd:hsmReadFile()......");
		}

		// Same name-length rule as hsmCreateFile. startPosition and readLength are passed
		// unchecked, and the first reply field is returned as read.
		if (fileName.length() > 128) {
			throw new CryptoException("hsmReadFile, Error:fileName too long, length= " + fileName.length());
		}

		IRequest request = new HSMReadFileRequest(startPosition, readLength, fileName.getBytes(StandardCharsets.UTF_8));
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException(
					"hsmReadFile, ErrorCode:" + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		return data;
	}

	/** 写文件 */
	public int hsmWriteFile(String fileName, int startPosition, byte[] data) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("SDSCmd:hsmWriteFile()...");

		}
		// Same name check. The request order is position, name, data, and the method returns 0 or
		// throws.
		if (fileName.length() > 128) {
			throw new CryptoException("hsmWriteFile, Error:fileName too long, length= " + fileName.length());
		}

		IRequest request = new HSMWriteFileRequest(startPosition, fileName.getBytes(StandardCharsets.UTF_8), data);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hsmWriteFile, ErrorCode:" + response.getErrorInfo());

		}

		return 0;
	}

	/** 删除文件 */
	public int hsmDeleteFile(String fileName) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("SDSCmd:hsmDeleteFile()...");

		}
		if (fileName.length() > 128) {
			throw new CryptoException("hsmDeleteFile, Error:fileName too long, length= " + fileName.length());
		}

		// Only the UTF-8 name is sent. The method returns 0 or throws, like the other file calls.
		IRequest request = new HSMDeleteFileRequest(fileName.getBytes(StandardCharsets.UTF_8));
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException(
					"hsmDeleteFile, ErrorCode:" + response.getErrorInfo());
		}

		return 0;
	}

	/*============================== 标签密钥对 ===================================*/

	/** 按标签导出公钥 */
	public byte[] exportPublicKey(String keyLabel) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportPublicKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel:" + keyLabel);
		}

		// The label is sent as UTF-8 bytes with the fixed values 0 and 4. The export, import,
		// delete, public-operation and private-operation label calls all repeat these values. The
		// public key comes back raw.
		IRequest request = new LabelExportPublicKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("exportPublicKey error," + response.getErrorInfo());
		}
		byte[] pubKeyData = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportPublicKey() end");
		}
		return pubKeyData;
	}

	/** 按标签导入密钥对 */
	public void importKeyPair(String keyLabel, int keySize, byte[] pubKey, byte[] priKey)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> keySize=" + keySize);
			logger.fine("=> pubKey=" + BytesUtil.bytes2hex(pubKey));
			logger.fine("=> priKey=" + (priKey == null ? "null" : "******"));
		}

		// The request holds the label, the fixed 0 and 4, then the public and private key bytes.
		// The private key is masked in the log, and nothing is returned.
		IRequest request = new LabelImportKeyPairRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4, pubKey,
				priKey);

		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("importKeyPair error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyPair() end");
		}
	}

	/** 删除密钥对 */
	public void deleteKeyPair(String keyLabel) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.deleteKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
		}

		// Only the label, with the fixed 0 and 4, is sent. Success leaves nothing to return.
		IRequest request = new LabelDeleteKeyPairRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4);

		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("importKeyPair error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.deleteKeyPair() end");
		}
	}

	/** RSA公钥运算 */
	public byte[] rsaPublicKeyOperation(String keyLabel, byte[] dataInput) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPublicKeyOperation()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
		}

		// Label-addressed form of the RSA public operation. No key structure is encoded; only the
		// label bytes, the fixed values and the input travel.
		IRequest request = new LabelPublicKeyOperationRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4,
				dataInput);

		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("rsaPublicKeyOperation error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPublicKeyOperation() end");
		}
		return dataOutput;
	}

	/** RSA私钥运算 */
	public byte[] rsaPrivateKeyOperation(String keyLabel, byte[] input) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPrivateKeyOperation()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> input=" + BytesUtil.bytes2hex(input));
		}

		// Label-addressed form of the RSA private operation, with the same fixed values and the
		// output taken from the first reply field.
		IRequest request = new LabelPrivateKeyOperationRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, 4, input);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("rsaPrivateKeyOperation error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.rsaPrivateKeyOperation() end");
		}
		return dataOutput;
	}

	/*============================== 密钥管理 ===================================*/

	/** 导入密钥 */
	public void inputKey(String keyLabel, byte[] key) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.inputKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
		}

		// Sends the label bytes, a fixed 0 and the raw key bytes. The key is masked in the log.
		IRequest request = new LabelImportKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, key);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("inputKey error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.inputKey() end");
		}
	}

	/** 删除密钥 */
	public void deleteKey(String keyLabel) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.deleteKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyLabel=" + keyLabel);
		}

		// Sends the label with a fixed 0 and no second fixed value, like the other symmetric label
		// calls.
		IRequest request = new LabelDeleteKeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("deleteKey error," + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.deleteKey() end");
		}
	}

	/** 按标签生成密钥：只记录参数，不向设备发送请求 */
	public void generateKey(int keyBits, String keyLabel) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> keyLabel=" + keyLabel);
		}
	}

	/*============================== 对称 ===================================*/

	/** 对称加密 */
	public byte[] encrypt(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
		}

		// The request carries the label bytes, a fixed 0, algoType, iv and the data. The
		// ciphertext is the first reply field.
		IRequest request = new LabelEncryptRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType, iv,
				dataInput);

		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("encrypt error," + response.getErrorInfo());
		}

		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt() end");
		}
		return dataOutput;
	}

	/** 对称解密 */
	public byte[] decrypt(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
		}

		// Mirrors the label encrypt request field for field, and returns the first reply field as
		// plaintext.
		IRequest request = new LabelDecryptRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType, iv,
				dataInput);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("decrypt error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt() end");
		}
		return dataOutput;
	}

	/** 带附加数据的对称加密 */
	public byte[] encryptAdditional(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput,
			byte[] addInput) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptAdditional() ...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
		}

		// Accepts the same three algorithms as the index-based encryptAdditional, listed in a
		// different order. The check runs before the request is built.
		if (algoType != GBAlgorithmID_SGD.SGD_AES_GCM && algoType != GBAlgorithmID_SGD.SGD_SM4_GCM && algoType != GBAlgorithmID_SGD.SGD_SM4_CCM) {
			throw new CryptoException("Algorithm identification error");
		}

		// Here dataInput comes before addInput, the opposite of the index-based
		// EncryptAdditionalRequest, so each request class fixes its own order.
		IRequest request = new LabelEncryptAdditionalRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType, iv,
				dataInput, addInput);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("encryptAdditional error," + response.getErrorInfo());
		}

		// Ciphertext and tag are joined ciphertext first, as in the index-based form.
		byte[] cipherData = response.getResponseData();
		byte[] macData = response.getResponseData2();

		byte[] allData = new byte[cipherData.length + macData.length];
		System.arraycopy(cipherData, 0, allData, 0, cipherData.length);
		System.arraycopy(macData, 0, allData, cipherData.length, macData.length);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptAdditional() end");
		}
		return allData;
	}

	/** 带附加数据的对称解密*/
	public byte[] decryptAdditional(int algoType, String keyLabel, byte[] key, byte[] iv, byte[] dataInput,
			byte[] addInput) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptAdditional() ...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyLabel=" + keyLabel);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> dataInput=" + BytesUtil.bytes2hex(dataInput));
			logger.fine("=> addInput=" + BytesUtil.bytes2hex(addInput));
		}
		// No local algorithm check is made before this request; algoType goes to the device as
		// given, with dataInput before addInput.
		IRequest request = new LabelDecryptAdditionalRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, algoType,
				iv, dataInput, addInput);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("encrypt_add error," + response.getErrorInfo());
		}
		// The check code in the first field must be zero before the second field is returned as
		// plaintext. A non-zero value throws with the code in hex.
		byte[] macCode = response.getResponseData();
		int macCheckCode = BytesUtil.bytes2int(macCode);
		if (macCheckCode != 0) {
			throw new CryptoException("decryptAdditional error, return macCode " + Integer.toHexString(macCheckCode));
		}

		byte[] dataOutput = response.getResponseData2();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptAdditional() end");
		}
		return dataOutput;
	}

	/**
	 * Label form of genPBKDF2KeyExt. The label request puts salt before pwd and puts iteraCount
	 * and outLength last, so its order differs from the parameters. The derived bytes from the
	 * first reply field are returned.
	 */
	public byte[] genPBKDF2KeyExt(int hashAlg, int iteraCount, int outLength, byte[] pwd, byte[] salt, String keyLabel)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2KeyExt()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> iteraCount=" + iteraCount);
			logger.fine("=> outLength=" + outLength);
			logger.fine("=> pwd=" + (pwd == null ? "null" : "******"));
			logger.fine("=> salt=" + BytesUtil.bytes2hex(salt));
			logger.fine("=> keyLabel=" + keyLabel);
		}
		IRequest request = new LabelGeneratePBKDF2KeyRequest(keyLabel.getBytes(StandardCharsets.UTF_8), 0, hashAlg,
				salt, pwd, iteraCount, outLength);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("genPBKDF2KeyExt error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.genPBKDF2KeyExt() end");
		}
		return dataOutput;
	}

	/*============================== BJCA ===================================*/

	/** 生成受KEK保护的加密密钥对，返回[公钥, 加密私钥] */
	public List<byte[]> generateEncKeyPairWithKEK(int alg, int bits, int kekIndex, int kekAlg)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateEncKeyPairWithKEK()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> alg=" + alg);
			logger.fine("=> bits=" + bits);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> keyAlg=" + kekAlg);
		}
		// The request order matches the parameters. The public key is read from the first reply
		// field and the KEK-protected private key from the second.
		IRequest request = new BJCAGenerateEncKeyPairWithKEKRequest(alg, bits, kekIndex, kekAlg);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateEncKeyPairWithKEK error," + response.getErrorInfo());
		}
		byte[] pubOutput = response.getResponseData();
		byte[] priOutput = response.getResponseData2();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateEncKeyPairWithKEK() end");
		}
		// The list is built in a fixed order, index 0 public and index 1 private, so callers read
		// it by position.
		List<byte[]> dataOutput = new ArrayList<>();
		dataOutput.add(pubOutput);
		dataOutput.add(priOutput);
		return dataOutput;
	}

	/** 使用加密私钥签名 */
	public byte[] signWithEncPrivateKey(int signAlg, int hashAlg, int kekAlg, int kekIndex, byte[] encPrivateKey,
			byte[] data)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.signWithEncPrivateKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> signAlg=" + signAlg);
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> kekAlg=" + kekAlg);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> encPrivateKey=" + BytesUtil.bytes2hex(encPrivateKey));
			logger.fine("=> data=" + BytesUtil.bytes2hex(data));
		}
		// The encrypted private key goes together with signAlg, hashAlg, kekAlg and kekIndex in
		// parameter order. The signature comes back as raw bytes.
		IRequest request = new BJCASignWithEncPrivateKeyRequest(signAlg, hashAlg, kekAlg, kekIndex, encPrivateKey,
				data);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("signWithEncPrivateKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.signWithEncPrivateKey() end");
		}
		return dataOutput;
	}

	/** 生成受KEK保护的对称密钥 */
	public byte[] generatSymEncKey(int alg, int kekIndex, int keyBits) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateSymEncKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> alg=" + alg);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> keyBits=" + keyBits);
		}
		// The request order alg, kekIndex, keyBits matches the parameters. The returned bytes are
		// the first reply field, unchanged.
		IRequest request = new BJCAGenerateSymEncKeyRequest(alg, kekIndex, keyBits);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateSymEncKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateSymEncKey() end");
		}
		return dataOutput;
	}

	/** 使用加密的对称密钥加密 */
	public byte[] symEncryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex,
			byte[] data) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.symEncryptWithEncKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> alg=" + alg);
			logger.fine("=> encKey=" + BytesUtil.bytes2hex(encKey));
			logger.fine("=> paddingType=" + paddingType);
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> kekAlg=" + kekAlg);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> data=" + BytesUtil.bytes2hex(data));
		}
		// All seven arguments go to the request in parameter order, and iv may be null. The
		// ciphertext comes from the first reply field.
		IRequest request = new BJCASymEncryptWithEncKeyRequest(alg, encKey, paddingType, iv, kekAlg, kekIndex,
				data);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("symEncryptWithEncKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.symEncryptWithEncKey() end");
		}
		return dataOutput;
	}

	/** 使用加密的对称密钥解密 */
	public byte[] symDecryptWithEncKey(int alg, byte[] encKey, int paddingType, byte[] iv, int kekAlg, int kekIndex,
			byte[] data) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.symDecryptWithEncKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> alg=" + alg);
			logger.fine("=> encKey=" + BytesUtil.bytes2hex(encKey));
			logger.fine("=> paddingType=" + paddingType);
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> kekAlg=" + kekAlg);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> data=" + BytesUtil.bytes2hex(data));
		}
		// Same argument order as symEncryptWithEncKey. The plaintext comes from the first reply
		// field.
		IRequest request = new BJCASymDecryptWithEncKeyRequest(alg, encKey, paddingType, iv, kekAlg, kekIndex,
				data);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("symDecryptWithEncKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.symDecryptWithEncKey() end");
		}
		return dataOutput;
	}

	/** 使用加密私钥解密 */
	public byte[] decryptWithEncPrivateKey(int kekAlg, int kekIndex, byte[] encPrivateKey, byte[] data, int decDataAlg)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptWithEncPrivateKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> kekAlg=" + kekAlg);
			logger.fine("=> kekIndex=" + kekIndex);
			logger.fine("=> encPrivateKey=" + BytesUtil.bytes2hex(encPrivateKey));
			logger.fine("=> data=" + BytesUtil.bytes2hex(data));
			logger.fine("=> decDataAlg=" + decDataAlg);
		}
		// decDataAlg is the last request argument, after the data. The plaintext comes back from
		// the first reply field.
		IRequest request = new BJCADecryptWithEncPrivateKeyRequest(kekAlg, kekIndex, encPrivateKey, data, decDataAlg);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("decryptWithEncPrivateKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptWithEncPrivateKey() end");
		}
		return dataOutput;
	}

	/*============================== SM2 ===================================*/

	/** SM2密钥协商 */
	public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
								   SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits,
								   byte[] ownId, byte[] opId, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> keyAgreement_SM2()...");
		}
		// These arguments are logged at FINEST rather than FINE like most methods, so they do not
		// appear at FINE.
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> flag=" + flag);
			logger.finest("=> keyIndex=" + keyIndex);
			// The three public keys are encoded for the log without null checks, and the request
			// below encodes all four keys unconditionally. Each key must therefore be non-null
			// even when logging is off.
			logger.finest("=> ownTmpPubKey=" + BytesUtil.hexEncode(ownTmpPubKey.encode()));
			logger.finest("=> ownTmpPriKey=" + (ownTmpPriKey == null ? "null" : "******"));
			logger.finest("=> opPubKey=" + BytesUtil.hexEncode(opPubKey.encode()));
			logger.finest("=> opTmpPubKey=" + BytesUtil.hexEncode(opTmpPubKey.encode()));
			logger.finest("=> keyBits=" + keyBits);
			logger.finest("=> ownId=" + BytesUtil.hexEncode(ownId));
			logger.finest("=> opId=" + BytesUtil.hexEncode(opId));
			logger.finest("=> hsmIP=" + hsmIP);
		}

		// flag, keyIndex and keyBits lead the request. They are followed by the own temporary
		// public and private keys, the peer public key, the peer temporary public key, and both
		// ids. The agreed key material returns raw.
		IRequest request = new BJCAKeyAgreementSM2Request(flag, keyIndex, keyBits, ownTmpPubKey.encode(),
				ownTmpPriKey.encode(), opPubKey.encode(), opTmpPubKey.encode(), ownId, opId);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("keyAgreement_SM2 error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- keyAgreement_SM2() end");
		}
		return dataOutput;
	}

	/*============================== V2X ===================================*/

	/** V2X派生签名公钥 */
	public byte[] derivativePubSign(byte[] a, byte[] ks, int i, int j)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.derivativePubSign()...");
		}
		// The V2X methods log their inputs at FINEST and all send to the default address.
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> a=" + BytesUtil.hexEncode(a));
			logger.finest("=> ks=" + BytesUtil.hexEncode(ks));
			logger.finest("=> i=" + i);
			logger.finest("=> j=" + j);
		}

		// a and ks go to the request with i and j unchanged, and the derived public key is
		// returned raw.
		IRequest request = new V2XDerivativePubSignRequest(a, ks, i, j);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePubSign error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.derivativePubSign() end");
		}
		return dataOutput;
	}

	/** V2X派生加密公钥 */
	public byte[] derivativePubEnc(byte[] p, byte[] ke, int i, int j)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.derivativePubEnc()...");
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> P=" + BytesUtil.hexEncode(p));
			logger.finest("=> kE=" + BytesUtil.hexEncode(ke));
			logger.finest("=> i=" + i);
			logger.finest("=> j=" + j);
		}

		// Same shape as derivativePubSign, with p and ke in place of a and ks.
		IRequest request = new V2XDerivativePubEncRequest(p, ke, i, j);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePubEnc error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.derivativePubEnc() end");
		}
		return dataOutput;
	}

	/** V2X派生签名私钥 */
	public byte[] derivativePriSign(byte[] a, byte[] ks, int i, int j)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.derivativePriSign()...");
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> A=" + BytesUtil.hexEncode(a));
			logger.finest("=> kS=" + BytesUtil.hexEncode(ks));
			logger.finest("=> i=" + i);
			logger.finest("=> j=" + j);
		}

		// Private-key counterpart of derivativePubSign, with identical argument order.
		IRequest request = new V2XDerivativePriSignRequest(a, ks, i, j);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePriSign error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.derivativePriSign() end");
		}
		return dataOutput;
	}

	/** V2X派生加密私钥 */
	public byte[] derivativePriEnc(byte[] p, byte[] ke, int i, int j)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.derivativePriEnc()...");
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> P=" + BytesUtil.hexEncode(p));
			logger.finest("=> kE=" + BytesUtil.hexEncode(ke));
			logger.finest("=> i=" + i);
			logger.finest("=> j=" + j);
		}

		// Private-key counterpart of derivativePubEnc, with identical argument order.
		IRequest request = new V2XDerivativePriEncRequest(p, ke, i, j);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("derivativePriEnc error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.derivativePriEnc() end");
		}
		return dataOutput;
	}

	/** V2X组装公钥 */
	public byte[] makeFullPubKey(byte[] Bij, byte[] C) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.makeFullPubKey()...");
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
			logger.finest("=> C=" + BytesUtil.hexEncode(C));
		}

		// Bij and C are sent as given, and the combined public key bytes are returned raw.
		IRequest request = new V2XMakeFullPubKeyRequest(Bij, C);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("makeFullPubKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.makeFullPubKey() end");
		}
		return dataOutput;
	}

	/** V2X组装私钥 */
	public byte[] makeFullPriKey(byte[] Bij, byte[] C) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.makeFullPriKey()...");
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("=> Bij=" + BytesUtil.hexEncode(Bij));
			logger.finest("=> C=" + BytesUtil.hexEncode(C));
		}

		// Same as makeFullPubKey, except that the device's private-key request is used and its
		// bytes are returned.
		IRequest request = new V2XMakeFullPriKeyRequest(Bij, C);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("makeFullPriKey error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.makeFullPriKey() end");
		}
		return dataOutput;
	}

	/** EdDSA密钥对生成 */
	public ByteKeyPair generateEdDSAKeyPair(int keyBits, int kpTypeCode, int curveType, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateEdDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> kpTypeCode=" + kpTypeCode);
			logger.fine("=> curveType=" + curveType);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// Only SGD_EdDSA is accepted. The check runs before any request, so other type codes fail
		// locally.
		if (kpTypeCode != GBAlgorithmID_SGD.SGD_EdDSA) {
			throw new CryptoException("only support SGD_EdDSA");
		}

		// The request order is type, bits, curve. ecdsaVersion plays no part in EdDSA requests.
		IRequest request = new EdDSAGenerateExternalKeyPairRequest(kpTypeCode, keyBits, curveType);

		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateEdDSAKeyPair error," + response.getErrorInfo());
		}
		// The public key comes from the first reply field and the private key from the second,
		// both kept raw.
		byte[] pubKeyData = response.getResponseData();
		byte[] priKeyData = response.getResponseData2();

		ByteKeyPair byteKeyPair = new ByteKeyPair(pubKeyData, priKeyData);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- HSMCmd.generateEDDSAKeyPair() end");
		}
		return byteKeyPair;
	}

	/** EdDSA签名 */
	public EdDSArefSignature eddsaSign(int keyUsage, int keyIndex, EdDSArefPrivateKey privateKey, byte[] hash,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> eddsaSign()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] privateKeyData = null;
		if (privateKey != null) {
			// EdDSA keys use encode() with no version argument. A null key sends null key data.
			privateKeyData = privateKey.encode();
		}

		IRequest request = new EdDSASignRequest(keyIndex, keyUsage, privateKeyData, hash);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		EdDSArefSignature sigData = new EdDSArefSignature();
		// The first reply field is decoded into an EdDSArefSignature.
		sigData.decode(data);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- eddsaSign() end");
		}

		return sigData;
	}

	/** EdDSA验签 */
	public boolean eddsaVerify(int keyUsage, int keyIndex, EdDSArefPublicKey publicKey, byte[] hash,
			EdDSArefSignature sigData, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> eddsaVerify()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			// The public key is encoded without a version, and the hash and encoded signature
			// complete the request.
			publicKeyData = publicKey.encode();
		}

		IRequest request = new EdDSAVerifyRequest(keyIndex, keyUsage, publicKeyData, hash, sigData.encode());

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			// There is no false path: any non-zero code throws, and only a zero code returns true.
			throw new CryptoException("EdDSA Verify: " + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- eddsaVerify() end");
		}
		return true;
	}

	/*============================== 多机同步 ===================================*/

	/** 同步导入KEK，响应数据前4字节跳过 */
	public SyncInfoDataSt syncInputKEK(int keyIndex, byte[] key, String ipAddress) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.syncInputKEK()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> key=" + (key == null ? "null" : "******"));
		}
		// The request carries keyIndex and key and goes to the given ipAddress rather than the
		// default.
		IRequest request = new SyncImportKEKRequest(keyIndex, key);

		IResponse response = communicate(request, ipAddress);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("syncInputKEK error," + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		// The first four reply bytes are dropped before decoding, so the reply must hold at least
		// four bytes. An 8-byte reply leaves 4 bytes for SyncInfoDataSt.decode.
		byte[] dataNoRv = getBytes(data, 4, data.length - 4);
		SyncInfoDataSt syncData = new SyncInfoDataSt();
		syncData.decode(dataNoRv);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.syncInputKEK() end");
		}
		return syncData;
	}

	/** 同步导入密钥对 */
	public SyncInfoDataSt syncImportKeyPair(int algoType, int keyIndex, int keysize, byte[] pubkey, byte[] prikey,
			String ipAddress) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.syncImportKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> algoType=" + algoType);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keysize=" + keysize);
			logger.fine("=> pubkey=" + BytesUtil.bytes2hex(pubkey));
			logger.fine("=> prikey=" + (prikey == null ? "null" : "******"));
		}
		IRequest request = new SyncImportKeyPairRequest(algoType, keysize, keyIndex, pubkey, prikey);

		IResponse response = communicate(request, ipAddress);
		// The whole response object is logged through toString at FINE before its code is checked.
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> IResponse:" + response.toString());
		}
		if (response.getResponseCode() != 0) {
			throw new CryptoException("syncImportKeyPair error," + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.FINE)) {
			// The raw reply, including the four leading bytes, is logged in hex.
			logger.fine("data---->" + BytesUtil.bytes2hex(data));
		}
		// As in syncInputKEK, the bytes from offset 4 onward form the SyncInfoDataSt.
		byte[] dataNoRv = getBytes(data, 4, data.length - 4);
		SyncInfoDataSt syncData = new SyncInfoDataSt();
		syncData.decode(dataNoRv);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.syncImportKeyPair() end");
		}
		return syncData;
	}

	/*============================== BC ===================================*/

	/** BC-ECDSA签名 */
	public byte[] ecdsaSign_BC(int keyUsage, int keyIndex, ECDSArefPrivateKey privateKey, int mode, byte[] hash,
			byte[] pin) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaSign_BC()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
		}

		// The BC methods encode keys with encode() and no ecdsaVersion, unlike ecdsaSign, and all
		// of them send to the default address.
		byte[] privateKeyData = null;
		if (privateKey != null) {
			privateKeyData = privateKey.encode();
		}

		// mode and pin join the usual index, usage, key and hash. pin is not logged in this
		// method.
		IRequest request = new BCECDSASignRequest(keyIndex, keyUsage, mode, privateKeyData, hash, pin);

		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaSign_BC() end");
		}

		// The signature is returned as raw bytes, without decoding into ECDSArefSignature.
		return data;
	}

	/** BC-ECDSA验签 */
	public boolean ecdsaVerify_BC(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, int mode, byte[] hash,
			byte[] sigData) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaVerify_BC()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> publicKey=" + (publicKey == null ? "null" : BytesUtil.hexEncode(publicKey.encode())));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData));
		}

		byte[] publicKeyData = null;
		if (publicKey != null) {
			publicKeyData = publicKey.encode();
		}
		// sigData is sent as given rather than encoded from a structure, and mode sits between
		// usage and key.
		IRequest request = new BCECDSAVerifyRequest(keyIndex, keyUsage, mode, publicKeyData, hash, sigData);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaVerify_BC() end");
		}
		// No false path here either: a non-zero code throws.
		return true;
	}

	/** BC-BIP签名 */
	public byte[] ecdsaSign_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] hash, byte[] pin)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaSign_BC_Bip()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
		}

		// The key is named by keyIndex plus keyPath, and the request order is index, mode, path,
		// hash, pin.
		IRequest request = new BCBipECDSASignRequest(keyIndex, mode, keyPath, hash, pin);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Sign: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaSign_BC_Bip() end");
		}
		return data;
	}

	/** BC-BIP验签 */
	public boolean ecdsaVerify_BC_Bip(int keyIndex, byte[] keyPath, int mode, byte[] hash, byte[] sigData)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> ecdsaVerify_BC_Bip()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
			logger.fine("=> mode=" + mode);
			logger.fine("=> hash=" + BytesUtil.hexEncode(hash));
			logger.fine("=> sigData=" + BytesUtil.hexEncode(sigData));
		}

		// Same order as the BIP sign request, with sigData in place of pin. The method returns
		// true or throws.
		IRequest request = new BCBipECDSAVerifyRequest(keyIndex, mode, keyPath, hash, sigData);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("ECDSA Verify: " + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- ecdsaVerify_BC_Bip() end");
		}
		return true;
	}

	/** 获取BC-BIP公钥 */
	public byte[] getECDSAPubKey_BC_Bip(int keyIndex, byte[] keyPath) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> getECDSAPubKey_BC_Bip()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
		}

		// Returns the public key bytes for keyIndex and keyPath exactly as the device sends them.
		IRequest request = new BCBipGetECDSAPubKeyRequest(keyIndex, keyPath);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("Get ECDSA PubKey: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- getECDSAPubKey_BC_Bip() end");
		}
		return data;
	}

	/**
	 * Variant of getECDSAPubKey_BC_Bip that adds mod between keyIndex and keyPath in the request.
	 * The reply bytes are returned unchanged.
	 */
	public byte[] getECDSAPubKey_BC_Bip_Ex(int keyIndex,int mod, byte[] keyPath) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> getECDSAPubKey_BC_Bip_Ex()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> mod=" + mod);
			logger.fine("=> keyPath=" + BytesUtil.hexEncode(keyPath));
		}

		IRequest request = new BCBipGetECDSAPubKeyRequestEx(keyIndex,mod, keyPath);
		IResponse response = communicate(request);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("Get ECDSA PubKey: " + response.getErrorInfo());
		}

		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- getECDSAPubKey_BC_Bip_Ex() end");
		}
		return data;
	}
	/** BC-生成ECDSA密钥对 */
	public void generateECDSAKeyPair(int keyIndex, int keyUsage, int keySize, int curveType, byte[] pin)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> generateECDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> keySize=" + keySize);
			logger.fine("=> curveType=" + curveType);
			logger.fine("=> pin=" + (pin == null ? "null" : "******"));
		}
		// The request order is usage, size, index, curve, pin, unlike the parameter order. This
		// overload sends to the default device and returns nothing.
		IRequest request = new BCGenerateECDSAKeyPairRequest(keyUsage, keySize, keyIndex, curveType, pin);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Generate ECDSA keyPair error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- generateECDSAKeyPair() end");
		}
	}

	/** BC-删除ECDSA密钥对 */
	public void deleteECDSAKeyPair(int keyIndex, int keyUsage, byte[] pin) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> deleteECDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> pin=" + (pin == null ? "null" : "******"));
		}
		// The request order is usage, index, pin, and the pin is masked in the log.
		IRequest request = new BCDeleteECDSAKeyPairRequest(keyUsage, keyIndex, pin);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Delete ECDSA keyPair error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- deleteECDSAKeyPair() end");
		}
	}

	/** BC-生成密钥 */
	public void generateKey(int keyIndex, int keySize, byte[] pin) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> generateKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keySize=" + keySize);
			logger.fine("=> pin=" + (pin == null ? "null" : "******"));
		}
		// The request order matches the parameters, and only a zero code avoids the exception.
		IRequest request = new BCGenerateKeyRequest(keyIndex, keySize, pin);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Generate kek error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- generateKey() end");
		}
	}

	/** BC-删除密钥 */
	public void deleteKey(int keyIndex, byte[] pin) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> deleteKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> pin=" + (pin == null ? "null" : "******"));
		}
		IRequest request = new BCDeleteKeyRequest(keyIndex, pin);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Delete kek error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- deleteKey() end");
		}
	}

	/** BC-设置访问权限 */
	public void setKeyAccessRight(int keyIndex, int keyUsage, byte[] pinOld, byte[] pinNew) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> setKeyAccessRight()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyUsage=" + keyUsage);
			logger.fine("=> pinOld=" + (pinOld == null ? "null" : "******"));
			logger.fine("=> pinNew=" + (pinNew == null ? "null" : "******"));
		}
		// The request order is usage, index, old pin, new pin, and both pins are masked in the
		// log.
		IRequest request = new BCSetKeyAccessRightRequest(keyUsage, keyIndex, pinOld, pinNew);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Set KeyAccessRight error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- setKeyAccessRight() end");
		}
	}

	/** 导入ECDSA密钥对 */
	public void importECDSAKeyPair(int version, int rsaKeyIndex, int rsaKeyType, int ecdsaKeyIndex, int ecdsaKeyType,
								   byte[] pin, int symAlgorithm, byte[] symEncryptedECDSAPrivateKey, byte[] ecdsaPublicKey,
								   byte[] rsaEncryptedSymKey) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> importECDSAKeyPair()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> version=" + version);
			logger.fine("=> rsaKeyIndex=" + rsaKeyIndex);
			logger.fine("=> rsaKeyType=" + rsaKeyType);
			logger.fine("=> ecdsaKeyIndex=" + ecdsaKeyIndex);
			logger.fine("=> ecdsaKeyType=" + ecdsaKeyType);
			logger.fine("=> pin=" + (pin == null ? "null" : "******"));
			logger.fine("=> symAlgorithm=" + symAlgorithm);
			logger.fine("=> symEncryptedECDSAPrivateKey=" + BytesUtil.hexEncode(symEncryptedECDSAPrivateKey));
			logger.fine("=> ecdsaPublicKey=" + BytesUtil.hexEncode(ecdsaPublicKey));
			logger.fine("=> rsaEncryptedSymKey=" + BytesUtil.hexEncode(rsaEncryptedSymKey));
		}
		// All ten arguments reach the request in parameter order. The RSA key selectors, the ECDSA
		// target, the pin, the symmetric algorithm and the three byte blobs go in one call.
		IRequest request = new BCImportECDSAKeyPairRequest(version, rsaKeyIndex, rsaKeyType, ecdsaKeyIndex,
				ecdsaKeyType, pin, symAlgorithm, symEncryptedECDSAPrivateKey, ecdsaPublicKey, rsaEncryptedSymKey);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("Import ECDSA key pair error:" + response.getErrorInfo());
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("<- importECDSAKeyPair() end");
		}
	}

	/*============================== SWC ===================================*/

	/** 杂凑运算 */
	public byte[] hash(int hashAlg, byte[] pubKey, byte[] id, byte[] data) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hash()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> pubKey=" + ((pubKey == null) ? null : BytesUtil.hexEncode(pubKey)));
			logger.fine("=> id=" + ((id == null) ? null : BytesUtil.hexEncode(id)));
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
		}

		// The request order is algorithm, public key, id, data. pubKey and id may be null and are
		// then logged as null.
		IRequest request = new HashRequest(hashAlg, pubKey, id, data);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hash error," + response.getErrorInfo());
		}
		byte[] dataOutput = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hash() end");
		}
		return dataOutput;
	}

	/** 杂凑初始化，返回杂凑句柄 */
	public byte[] hashInit(int hashAlg, byte[] id, byte[] pubKey) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashInit()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> pubKey=" + ((pubKey == null) ? null : BytesUtil.hexEncode(pubKey)));
			logger.fine("=> id=" + ((id == null) ? null : BytesUtil.hexEncode(id)));
		}

		// hashInit takes id before pubKey, but the request, like the one in hash, wants pubKey
		// before id, so keep this swap when changing either.
		IRequest request = new HashInitRequest(hashAlg, pubKey, id);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hashInit error," + response.getErrorInfo());
		}
		// The calls run in the order hashInit, then hashUpdate any number of times, then
		// hashFinal, each passing a handle. This first handle is the raw first reply field.
		byte[] hashHandle = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashInit() end");
		}
		return hashHandle;
	}

	/** 杂凑更新 */
	public byte[] hashUpdate(int hashAlg, byte[] data, byte[] hashHandle) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashUpdate()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> data=" + ((data == null) ? null : BytesUtil.hexEncode(data)));
			logger.fine("=> hashHandle=" + ((hashHandle == null) ? null : BytesUtil.hexEncode(hashHandle)));
		}

		// The request order is algorithm, data, handle. The first reply field is returned as the
		// handle for the next step.
		IRequest request = new HashUpdateRequest(hashAlg, data, hashHandle);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hashUpdate error," + response.getErrorInfo());
		}
		byte[] hashUpdateHandle = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashUpdate() end");
		}
		return hashUpdateHandle;
	}

	/** 杂凑结束 */
	public byte[] hashFinal(int hashAlg, byte[] hashHandle) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashFinal()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hashAlg=" + hashAlg);
			logger.fine("=> hashHandle=" + ((hashHandle == null) ? null : BytesUtil.hexEncode(hashHandle)));
		}

		// Sends the algorithm and the handle, and returns the first reply field as the result.
		IRequest request = new HashFinalRequest(hashAlg, hashHandle);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hashFinal error," + response.getErrorInfo());
		}
		byte[] data = response.getResponseData();
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.hashFinal() end");
		}
		return data;
	}

	/**
	 * Builds one request from thirteen arguments in parameter order, sends it to the default
	 * device, and returns ciphertext and tag joined, ciphertext first. Both key arguments are
	 * logged only as a mask and only when present; the other arrays are hex-logged.
	 */
	public byte[] swcAmlEncryptGCM(int asymmetricAlg, int asymmetricKeyIndex, byte[] asymmetricPrivateKey, int mode,
			byte[] encryptedPin, byte[] encryptedRandomClient, byte[] randomServer, byte[] userName, int symmetricAlg,
			int symmetricKeyIndex, byte[] symmetricKey, byte[] iv, byte[] aad) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.swcAmlEncryptGCM()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> asymmetricAlg=" + asymmetricAlg);
			logger.fine("=> asymmetricKeyIndex=" + asymmetricKeyIndex);
			if (null != asymmetricPrivateKey)
				logger.fine("=> asymmetricPrivateKey=******");
			logger.fine("=> mode=" + mode);
			logger.fine("=> encryptedPin=" + BytesUtil.hexEncode(encryptedPin));
			logger.fine("=> encryptedRandomClient=" + BytesUtil.hexEncode(encryptedRandomClient));
			logger.fine("=> randomServer=" + BytesUtil.hexEncode(randomServer));
			logger.fine("=> userName=" + BytesUtil.hexEncode(userName));
			logger.fine("=> symmetricAlg=" + symmetricAlg);
			logger.fine("=> symmetricKeyIndex=" + symmetricKeyIndex);
			if (null != symmetricKey)
				logger.fine("=> symmetricKey=******");
			logger.fine("=> iv=" + BytesUtil.hexEncode(iv));
			logger.fine("=> aad=" + BytesUtil.hexEncode(aad));

		}
		IRequest request = new SwcAmlEncryptGCMRequest(asymmetricAlg, asymmetricKeyIndex, asymmetricPrivateKey, mode,
				encryptedPin, encryptedRandomClient, randomServer, userName, symmetricAlg, symmetricKeyIndex,
				symmetricKey, iv, aad);
		IResponse response = communicate(request);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("hashFinal error," + response.getErrorInfo());
		}

		// For example, a 64-byte ciphertext and a 16-byte tag give an 80-byte result with the tag
		// starting at offset 64.
		byte[] cipherData = response.getResponseData();
		byte[] macData = response.getResponseData2();

		byte[] allData = new byte[cipherData.length + macData.length];
		System.arraycopy(cipherData, 0, allData, 0, cipherData.length);
		System.arraycopy(macData, 0, allData, cipherData.length, macData.length);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.swcAmlEncryptGCM() end");
		}
		return allData;
	}

	/** 生成会话密钥并用内部公钥加密输出，返回设备响应码 */
	public int generateKeyWithIPK(int pubKeyType, int uiIPKIndex, int uiKeyBits, byte[] keyCipher, byte[] keyHandle)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyWithIPK()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> pubKeyType=0x" + Integer.toHexString(pubKeyType));
			logger.fine("=> uiIPKIndex=" + uiIPKIndex);
			logger.fine("=> uiKeyBits=" + uiKeyBits);
		}
		// Bits become bytes through a right shift, which truncates: 128 gives 16, and 130 also
		// gives 16.
		IRequest request = new GenerateSessionKeyRequest(pubKeyType, uiIPKIndex, uiKeyBits >> 3);

		IResponse response = communicate(request);
		// Device errors do not throw here. The output arrays are filled only on a zero code, and
		// the code is returned for the caller to check. A transport failure still throws from
		// communicate.
		if (response.getResponseCode() == 0) {
			// keyHandle must hold at least 4 bytes. keyCipher is filled to its own length, so the
			// caller sizes it to the expected cipher. A shorter reply field makes System.arraycopy
			// throw.
			System.arraycopy(response.getResponseData(), 0, keyHandle, 0, 4);
			System.arraycopy(response.getResponseData2(), 0, keyCipher, 0, keyCipher.length);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateKeyWithIPK() end");
		}
		return response.getResponseCode();
	}

	/** 用内部私钥导入会话密钥，返回设备响应码 */
	public int importKeyWithISK(int priKeyType, int uiISKIndex, byte[] keyCipher, byte[] keyHandle)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyWithISK()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> priKeyType=0x" + Integer.toHexString(priKeyType));
			logger.fine("=> uiISKIndex=" + uiISKIndex);
			logger.fine("=> keyCipher=" + BytesUtil.bytes2hex(keyCipher));
		}
		// The request order is key type, index, cipher.
		IRequest request = new ImportSessionKeyRequest(priKeyType, uiISKIndex, keyCipher);

		IResponse response = communicate(request);
		if (response.getResponseCode() == 0) {
			// On success, only the first 4 reply bytes are copied into keyHandle. On a non-zero
			// code, keyHandle is left untouched.
			System.arraycopy(response.getResponseData(), 0, keyHandle, 0, 4);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importKeyWithISK() end");
		}
		return response.getResponseCode();
	}

	/** 销毁会话密钥 */
	public int destroySessionKey(byte[] keyHandle) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.destroySessionKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyHandle=" + BytesUtil.bytes2hex(keyHandle));
		}
		// Only the first 4 bytes of keyHandle are sent, matching the 4 bytes filled by
		// generateKeyWithIPK and importKeyWithISK. The result code is returned without any check.
		IRequest request = new DestroySessionKeyRequest(BytesUtil.subbytes(keyHandle, 0, 4));
		IResponse response = communicate(request);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.destroySessionKey() end");
		}
		return response.getResponseCode();
	}

	/** 会话密钥对称加密 */
	public int encryptWithSessionKey(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] data, byte[] encData)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptWithSessionKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyHandle=" + BytesUtil.bytes2hex(keyHandle));
			logger.fine("=> uiAlgID=0x" + Integer.toHexString(uiAlgID));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> data=" + BytesUtil.bytes2hex(data));
		}
		// This EncryptRequest constructor takes a handle instead of an index and key. encData is
		// filled to its own length, and only when the code is zero.
		IRequest request = new EncryptRequest(uiAlgID, keyHandle, iv, data);
		IResponse response = communicate(request);

		if (response.getResponseCode() == 0) {
			System.arraycopy(response.getResponseData(), 0, encData, 0, encData.length);
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encryptWithSessionKey() end");
		}
		return response.getResponseCode();
	}

	/** 会话密钥对称解密 */
	public int decryptWithSessionKey(byte[] keyHandle, int uiAlgID, byte[] iv, byte[] encData, byte[] data)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptWithSessionKey()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyHandle=" + BytesUtil.bytes2hex(keyHandle));
			logger.fine("=> uiAlgID=0x" + Integer.toHexString(uiAlgID));
			logger.fine("=> iv=" + (iv == null ? "null" : BytesUtil.bytes2hex(iv)));
			logger.fine("=> encData=" + BytesUtil.bytes2hex(encData));
		}
		// Same handle-based shape as encryptWithSessionKey. data is filled to its own length, and
		// only when the code is zero.
		IRequest request = new DecryptRequest(uiAlgID, keyHandle, iv, encData);
		IResponse response = communicate(request);
		if (response.getResponseCode() == 0) {
			System.arraycopy(response.getResponseData(), 0, data, 0, data.length);
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decryptWithSessionKey() end");
		}
		return response.getResponseCode();
	}
	
	/*============================== SM9 ===================================*/

	public SM9refSignMasterKeyPair generateSignMasterPrivateKey_SM9(int keyBits, String hsmIP) throws CryptoException {
		// Generates an SM9 signing master pair using SGD_SM9_1. The public and private parts are
		// decoded from the first two reply fields. The third field is kept raw as pairG in the
		// returned pair.
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateSignMasterPrivateKey_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9GenerateMasterKeyPairRequest(GBAlgorithmID_SGD.SGD_SM9_1, keyBits);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateSignMasterPrivateKey_SM9 error," + response.getErrorInfo());
		}
		byte[] publicKeyData = response.getResponseData();
		byte[] privateKeyData = response.getResponseData2();
		byte[] pairG = response.getResponseData3();

		SM9refSignMasterPublicKey publicKey = new SM9refSignMasterPublicKey();
		publicKey.decode(publicKeyData);

		SM9refSignMasterPrivateKey privateKey = new SM9refSignMasterPrivateKey();
		privateKey.decode(privateKeyData);

		SM9refSignMasterKeyPair keyPair = new SM9refSignMasterKeyPair(publicKey, privateKey, pairG);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateSignMasterPrivateKey_SM9() end");
		}
		return keyPair;
	}

	/**
	 * Encryption counterpart of the signing master-pair call, using SGD_SM9_4. It reads the same
	 * three reply fields into the encryption key types.
	 */
	public SM9refEncMasterKeyPair generateEncMasterPrivateKey_SM9(int keyBits, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateEncMasterPrivateKey_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyBits=" + keyBits);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9GenerateMasterKeyPairRequest(GBAlgorithmID_SGD.SGD_SM9_4, keyBits);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateEncMasterPrivateKey_SM9 error," + response.getErrorInfo());
		}
		byte[] publicKeyData = response.getResponseData();
		byte[] privateKeyData = response.getResponseData2();
		byte[] pairG = response.getResponseData3();

		SM9refEncMasterPublicKey publicKey = new SM9refEncMasterPublicKey();
		publicKey.decode(publicKeyData);

		SM9refEncMasterPrivateKey privateKey = new SM9refEncMasterPrivateKey();
		privateKey.decode(privateKeyData);

		SM9refEncMasterKeyPair keyPair = new SM9refEncMasterKeyPair(publicKey, privateKey, pairG);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateEncMasterPrivateKey_SM9() end");
		}
		return keyPair;
	}

	/**
	 * keyIndex and keyType both go into the request. The public key bytes from the first reply
	 * field are returned undecoded.
	 */
	public byte[] exportMasterPublicKey_SM9(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportMasterPublicKey_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9ExportMasterPublicKeyRequest(keyIndex, keyType);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("exportMasterPublicKey_SM9 error," + response.getErrorInfo());
		}
		byte[] publicKeyData = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportMasterPublicKey_SM9() end");
		}
		return publicKeyData;
	}

	/**
	 * Sends keyIndex and keyType, and returns the first reply field as raw pairG bytes.
	 */
	public byte[] exportMasterKeyPairG_SM9(int keyIndex, int keyType, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportMasterKeyPairG_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9ExportMasterPairGRequest(keyIndex, keyType);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("exportMasterKeyPairG_SM9 error," + response.getErrorInfo());
		}
		byte[] pairG = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.exportMasterKeyPairG_SM9() end");
		}
		return pairG;
	}

	/**
	 * Both masterKeyIndex and masterKey are sent with hid and userId, in the order keyType, index,
	 * key, hid, id. The user private key returns raw.
	 */
	public byte[] generateUserPrivateKey_SM9(int masterKeyIndex, int keyType, byte[] masterKey, byte hid,
			byte[] userId, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateUserPrivateKey_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> masterKeyIndex=" + masterKeyIndex);
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> masterKey=" + (masterKey == null ? "null" : "******"));
			logger.fine("=> hid=" + hid);
			logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9GenerateUserPrivateKeyRequest(keyType, masterKeyIndex, masterKey, hid, userId);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("generateUserPrivateKey_SM9 error," + response.getErrorInfo());
		}

		byte[] privateKey = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.generateUserPrivateKey_SM9() end");
		}
		return privateKey;
	}

	/**
	 * The request order matches the parameters. Nothing is returned, and the private key is masked
	 * in the log.
	 */
	public void importUserPrivateKey_SM9(int keyIndex, int keyType, byte[] privateKey, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importUserPrivateKey_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> keyType=" + keyType);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9ImportUserPrivateKeyRequest(keyIndex, keyType, privateKey);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("importUserPrivateKey_SM9 error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.importUserPrivateKey_SM9() end");
		}
	}

	/**
	 * signMasterPublicKey must be non-null, since it is encoded for the log and for the request.
	 * The first reply field is decoded into an SM9refSignature.
	 */
	public SM9refSignature sign_SM9(int signUserKeyIndex, byte[] signUserPrivateKey,
			SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG, byte[] data, String hsmIP)
			throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sign_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> signUserKeyIndex=" + signUserKeyIndex);
			logger.fine("=> signUserPrivateKey=" + (signUserPrivateKey == null ? "null" : "******"));
			logger.fine("=> signMasterPublicKey=" + BytesUtil.hexEncode(signMasterPublicKey.encode()));
			logger.fine("=> pairG=" + BytesUtil.hexEncode(pairG));
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9SignRequest(signUserKeyIndex, signUserPrivateKey, signMasterPublicKey.encode(),
				pairG, data);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("sign_SM9 error," + response.getErrorInfo());
		}
		byte[] signatureData = response.getResponseData();
		SM9refSignature signature = new SM9refSignature();
		signature.decode(signatureData);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sign_SM9() end");
		}
		return signature;
	}

	/** SM9验签，签名不匹配时返回false */
	public boolean verify_SM9(byte hid, byte[] userId, SM9refSignMasterPublicKey signMasterPublicKey, byte[] pairG,
			byte[] data, SM9refSignature signature, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.verify_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hid=" + hid);
			logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
			logger.fine("=> signMasterPublicKey=" + BytesUtil.hexEncode(signMasterPublicKey.encode()));
			logger.fine("=> pairG=" + BytesUtil.hexEncode(pairG));
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
			logger.fine("=> signature=" + BytesUtil.hexEncode(signature.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// hid, userId, the encoded master public key, pairG, data and the encoded signature go in
		// that order.
		IRequest request = new SM9VerifyRequest(hid, userId, signMasterPublicKey.encode(), pairG, data,
				signature.encode());
		IResponse response;
		try {
			response = communicate(request, hsmIP);
		} catch (CryptoException e) {
			// A CryptoException whose message contains 1000559 returns false. Other failures are
			// rethrown as a new exception built from the message text only.
			if (e.getMessage().contains("1000559")) {
				return false;
			}

			throw new CryptoException("sm2Verify error," + e.getMessage());
		}
		// A device code of 0x01000559 also returns false. It is checked before the general
		// non-zero test, so it does not throw.
		if (response.getResponseCode() == 0x01000559) {
			return false;
		}
		if (response.getResponseCode() != 0) {
			throw new CryptoException("verify_SM9 error," + response.getErrorInfo());
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.verify_SM9() end");
		}
		return true;
	}

	/**
	 * Sends hid, userId, the encoded master public key, pairG and data, with encMode last even
	 * though it is the second parameter here. The reply is parsed with decodeFromServer, the
	 * counterpart of the encodeToServer used by decrypt_SM9.
	 */
	public SM9refCipher encrypt_SM9(byte hid, int encMode, byte[] userId,
			SM9refEncMasterPublicKey encMasterPublicKey, byte[] pairG, byte[] data, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> hid=" + hid);
			logger.fine("=> encMode=" + encMode);
			logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
			logger.fine("=> encMasterPublicKey=" + BytesUtil.hexEncode(encMasterPublicKey.encode()));
			logger.fine("=> pairG=" + BytesUtil.hexEncode(pairG));
			logger.fine("=> data=" + BytesUtil.hexEncode(data));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9EncryptRequest(hid, userId, encMasterPublicKey.encode(), pairG, data, encMode);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("encrypt_SM9 error," + response.getErrorInfo());
		}
		byte[] cipherData = response.getResponseData();
		SM9refCipher cipher = new SM9refCipher();
		cipher.decodeFromServer(cipherData);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.encrypt_SM9() end");
		}
		return cipher;
	}

	/**
	 * Both encUserKeyIndex and encUserPrivateKey are sent, with encMode last. The cipher goes out
	 * through encodeToServer while the log uses encode(), so the logged bytes need not match the
	 * sent ones.
	 */
	public byte[] decrypt_SM9(int encMode, byte[] userId, int encUserKeyIndex, byte[] encUserPrivateKey,
			SM9refCipher cipher, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt_SM9()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> encMode=" + encMode);
			logger.fine("=> userId=" + BytesUtil.hexEncode(userId));
			logger.fine("=> encUserKeyIndex=" + encUserKeyIndex);
			logger.fine("=> encUserPrivateKey=" + (encUserPrivateKey == null ? "null" : "******"));
			logger.fine("=> cipher=" + BytesUtil.hexEncode(cipher.encode()));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		IRequest request = new SM9DecryptRequest(userId, encUserKeyIndex, encUserPrivateKey, cipher.encodeToServer(), encMode);
		IResponse response = communicate(request, hsmIP);
		if (response.getResponseCode() != 0) {
			throw new CryptoException("decrypt_SM9 error," + response.getErrorInfo());
		}

		byte[] plain = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.decrypt_SM9() end");
		}
		return plain;
	}

	/*============================== SM2密钥分割 ===================================*/

	/** SM2点乘加运算 */
	public byte[] sm2MultAdd(int keyIndex, byte[] privateKey, byte[] publicKeyA, byte[] publicKeyB,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2MultAdd()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> keyIndex=" + keyIndex);
			logger.fine("=> privateKey=" + (privateKey == null ? "null" : "******"));
			logger.fine("=> publicKeyA=" + BytesUtil.hexEncode(publicKeyA));
			logger.fine("=> publicKeyB=" + BytesUtil.hexEncode(publicKeyB));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// keyIndex, the private key bytes and the two public keys go in parameter order. The
		// result bytes are returned raw.
		IRequest request = new SM2MultAddRequest(keyIndex, privateKey, publicKeyA, publicKeyB);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2MultAdd error," + response.getErrorInfo());
		}

		byte[] plain = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2MultAdd() end");
		}
		return plain;
	}

	/** SM2模乘模加运算 */
	public byte[] sm2ModMultAdd(byte[] privateKeyK, byte[] privateKeyA, byte[] privateKeyB,
			String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2ModMultAdd()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> privateKeyK=" + (privateKeyK == null ? "null" : "******"));
			logger.fine("=> privateKeyA=" + (privateKeyA == null ? "null" : "******"));
			logger.fine("=> privateKeyB=" + (privateKeyB == null ? "null" : "******"));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// Three private values are sent, each masked in the log, and the device's result is
		// returned raw.
		IRequest request = new SM2ModMultAddRequest(privateKeyK, privateKeyA, privateKeyB);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2ModMultAdd error," + response.getErrorInfo());
		}

		byte[] plain = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2ModMultAdd() end");
		}
		return plain;
	}

	/** SM2双点乘加运算 */
	public byte[] sm2MultAdd2(byte[] privateKeyE1, byte[] publicKeyA1, byte[] privateKeyE2,
			byte[] publicKeyA2, byte[] publicKeyB, String hsmIP) throws CryptoException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2MultAdd2()...");
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("=> privateKeyE1=" + (privateKeyE1 == null ? "null" : "******"));
			logger.fine("=> publicKeyA1=" + BytesUtil.hexEncode(publicKeyA1));
			logger.fine("=> privateKeyE2=" + (privateKeyE2 == null ? "null" : "******"));
			logger.fine("=> publicKeyA2=" + BytesUtil.hexEncode(publicKeyA2));
			logger.fine("=> publicKeyB=" + BytesUtil.hexEncode(publicKeyB));
			logger.fine("=> hsmIP=" + hsmIP);
		}

		// Two private values, each followed by its public key, then publicKeyB, all in parameter
		// order. The first reply field is returned raw.
		IRequest request = new SM2MultAddRequest2(privateKeyE1, publicKeyA1, privateKeyE2, publicKeyA2,
				publicKeyB);

		IResponse response = communicate(request, hsmIP);

		if (response.getResponseCode() != 0) {
			throw new CryptoException("sm2MultAdd2 error," + response.getErrorInfo());
		}

		byte[] plain = response.getResponseData();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("-> HSMCmd.sm2MultAdd2() end");
		}
		return plain;
	}

}

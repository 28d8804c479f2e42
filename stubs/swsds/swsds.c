/*
 * swsds.c - a STAND-IN for the device's SDF library (libswsds.so, the GM/T 0018 cryptographic
 * device application interface), so that the Security SDK's device LIB ([Device] device=LIB:
 * LIBCrypto calling SDFInterface through JNA) runs on a machine without the device.
 * It is no device and keeps no secret: its keys live in the memory of the process that loads it.
 *
 * Built by the Maven build (phase process-classes) with
 *     gcc -shared -fPIC -O2 -o target/classes/libswsds.so stubs/swsds/swsds.c -lcrypto
 * into target/classes, the folder LIBCrypto hands JNA (JarUtil.getJarPath()). It needs OpenSSL 3
 * (Debian libssl-dev).
 *
 * What it serves: the SDF_* / SWCSM_* functions that SDFInterface declares and LIBCrypto calls,
 * with the argument orders of LIBCrypto's calls (for a device that is no card: LIBCrypto takes
 * a device whose name starts with "SC" or "SJK" for a card, and this one is "SWSDS-STAND-IN").
 * Structures are the C structures that the SDK's gb.struct classes decode: ints in the machine's
 * (little-endian) order, numbers big-endian and right-aligned in their fields.
 * SM2 structures have 32-byte fields, or the 64-byte fields of GM/T 0018 when the environment has
 * SWSDS_GM0018=1 (set it together with [Device] gm0018=1 in the SDK's ini); in that mode the
 * algorithm ids are GM/T 0018's too (SM4 0x400 and AES 0x2000 change places, SM2 ids move up).
 *
 * Keys: internal indexes 1..64. Indexes 1..4 hold keys from the start (each made on its first
 * use): RSA 2048 sign and encryption pairs, SM2 pairs, ECDSA P-256 pairs, ECC pairs on the curve
 * in force (SDF_InitECC_Secp256k1), SM9 sign and encryption master keys, and 16-byte symmetric
 * keys, which also serve as the KEKs. Other indexes hold what is generated or imported into them.
 * Key handles (SDF_ImportKey, SDF_GetSymmKeyHandle, SDF_GenerateKeyWithIPK_ECC...) belong to the
 * device, not to a session, since LIBCrypto opens a session per call and hands handles on: they
 * live until SDF_DestroyKey or SDF_CloseDevice. The IV of SDF_Encrypt/SDF_Decrypt is read, not
 * written back: LIBCrypto's callers decrypt with the same IV array they encrypted with.
 *
 * Computed with OpenSSL's libcrypto: random; SM3, SHA-1/224/256/384/512, SHA3, MD5; HMAC;
 * SM4, AES, DES, 3DES (ECB from OpenSSL; CBC, CFB, OFB and CTR over it here); RSA (raw, no
 * padding, BN); SM2 sign/verify/encrypt/decrypt of GB/T 32918 on OpenSSL's EC and BN; ECDSA on
 * the NIST P, K and B curves, Brainpool r1/t1, secp256k1 and prime curves given by parameters;
 * ECIES (ECDH, X9.63 KDF with SHA-256, XOR, HMAC-SHA512).
 * STAND-IN computations, for what OpenSSL lacks (not the real algorithms; only round trips hold):
 * SM1 and SSF33 are SM4, and SM7 is 3DES, under keys derived from the given key with SM3; SM9
 * master and user keys, signatures and ciphertexts are derived with the SM3 KDF and HMAC-SM3
 * (the user keys follow from the master public key and the ID, so anyone could make them); the
 * vendor extension SDF_DecAndCalculateMAC* decrypts with an internal key (ECB) and returns the
 * CBC-MAC of the plaintext under the same key.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/params.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

/* ------------------------------------------------------------------ error codes (SDR_*) */
#define SDR_OK               0x0
#define SDR_BASE             0x01000000
#define SDR_UNKNOWERR        (SDR_BASE + 0x01)
#define SDR_OPENSESSION      (SDR_BASE + 0x06)
#define SDR_KEYNOTEXIST      (SDR_BASE + 0x08)
#define SDR_ALGNOTSUPPORT    (SDR_BASE + 0x09)
#define SDR_ALGMODNOTSUPPORT (SDR_BASE + 0x0A)
#define SDR_PKOPERR          (SDR_BASE + 0x0B)
#define SDR_SKOPERR          (SDR_BASE + 0x0C)
#define SDR_SIGNERR          (SDR_BASE + 0x0D)
#define SDR_VERIFYERR        (SDR_BASE + 0x0E)
#define SDR_SYMOPERR         (SDR_BASE + 0x0F)
#define SDR_STEPERR          (SDR_BASE + 0x10)
#define SDR_KEYERR           (SDR_BASE + 0x15)
#define SDR_ENCDATAERR       (SDR_BASE + 0x16)
#define SDR_RANDERR          (SDR_BASE + 0x17)
#define SDR_INARGERR         (SDR_BASE + 0x1D)
/* the code LIBCrypto reads as "SM9 signature does not verify" */
#define SDR_SM9_VERIFYERR    (SDR_BASE + 0x559)

/* ------------------------------------------------------------------ algorithm ids (GBAlgorithmID_SGD) */
#define SGD_SM1    0x00000100
#define SGD_SSF33  0x00000200
#define SGD_AES    0x00000400
#define SGD_3DES   0x00000800
#define SGD_SM4    0x00002000
#define SGD_DES    0x00004000
#define SGD_SM7    0x00008000
#define MODE_ECB   0x01
#define MODE_CBC   0x02
#define MODE_CFB   0x04
#define MODE_OFB   0x08
#define MODE_CTR   0x20

#define SGD_SM3      0x00000001
#define SGD_SHA1     0x00000002
#define SGD_SHA256   0x00000004
#define SGD_SHA512   0x00000008
#define SGD_SHA384   0x00000010
#define SGD_SHA224   0x00000020
#define SGD_MD5      0x00000080
#define SGD_SHA3_256 0x00001004
#define SGD_SHA3_512 0x00001008
#define SGD_SHA3_384 0x00001010
#define SGD_SHA3_224 0x00001020

#define SGD_RSA_ENC    0x00010200
#define SGD_SM2_ENC    0x00020400 /* SGD_SM2_3 0x00020800 in GM/T 0018 numbering */
#define SGD_SM2_3_GM   0x00020800
#define SGD_ECDSA      0x00080000
#define SGD_ECDSA_ENC  0x00080200
#define ECDSA_P        0x00080001
#define ECDSA_K        0x00080002
#define ECDSA_B        0x00080003
#define ECDSA_BP_R1    0x00080004
#define ECDSA_BP_T1    0x00080005
#define ECDSA_SECPK1   0x00080008

/* ------------------------------------------------------------------ structures */
typedef struct {
	unsigned char IssuerName[40];
	unsigned char DeviceName[16];
	unsigned char DeviceSerial[16];
	unsigned int DeviceVersion;
	unsigned int StandardVersion;
	unsigned int AsymAlgAbility[2];
	unsigned int SymAlgAbility;
	unsigned int HashAlgAbility;
	unsigned int BufferSize;
} DEVICEINFO;

/* RSA up to 2048 bits (Lite) and up to 4096 bits (Ex) */
typedef struct { unsigned int bits; unsigned char m[256], e[256]; } RSArefPublicKey;
typedef struct {
	unsigned int bits;
	unsigned char m[256], e[256], d[256], prime[2][128], pexp[2][128], coef[128];
} RSArefPrivateKey;
typedef struct { unsigned int bits; unsigned char m[512], e[512]; } RSArefPublicKeyEx;
typedef struct {
	unsigned int bits;
	unsigned char m[512], e[512], d[512], prime[2][256], pexp[2][256], coef[256];
} RSArefPrivateKeyEx;

/* SM2, and the same with the 64-byte fields of GM/T 0018 (SWSDS_GM0018=1) */
typedef struct { unsigned int bits; unsigned char x[32], y[32]; } ECCrefPublicKey;
typedef struct { unsigned int bits; unsigned char K[32]; } ECCrefPrivateKey;
typedef struct { unsigned char x[32], y[32], M[32]; unsigned int L; unsigned char C[136]; } ECCCipher;
typedef struct { unsigned char r[32], s[32]; } ECCSignature;
typedef struct { unsigned int bits; unsigned char x[64], y[64]; } ECCrefPublicKey_GM;
typedef struct { unsigned int bits; unsigned char K[64]; } ECCrefPrivateKey_GM;
typedef struct { unsigned char x[64], y[64], M[32]; unsigned int L; unsigned char C[136]; } ECCCipher_GM;
typedef struct { unsigned char r[64], s[64]; } ECCSignature_GM;

/* a prime curve y^2 = x^3 + ax + b by its parameters, and len, the key bits */
typedef struct { unsigned char p[32], a[32], b[32], gx[32], gy[32], n[32]; unsigned int len; } ECCrefCurveParam;

/* ECDSA on named curves; ECIES ciphertext (232 bytes, then L bytes of C) */
typedef struct { unsigned int bits, curvetype; unsigned char x[80], y[80]; } ECDSArefPublicKey;
typedef struct { unsigned int bits, curvetype; unsigned char D[80]; } ECDSArefPrivateKey;
typedef struct { unsigned int mode; unsigned char x[80], y[80], M[64]; unsigned int L; unsigned char C[]; } ECIESrefCipher;

/* SM9: points of G2 are xa[32] xb[32] ya[32] yb[32], points of G1 x[32] y[32] */
typedef struct { unsigned int bits; unsigned char s[32]; } SM9refMasterPrivateKey;
typedef struct { unsigned int bits; unsigned char P[128]; } SM9refSignMasterPublicKey; /* G2 */
typedef struct { unsigned int bits; unsigned char P[64]; } SM9refEncMasterPublicKey;   /* G1 */
typedef struct { unsigned int bits; unsigned char d[64]; } SM9refSignUserPrivateKey;   /* G1 */
typedef struct { unsigned int bits; unsigned char d[128]; } SM9refEncUserPrivateKey;   /* G2 */
typedef struct { unsigned char h[32], S[64]; } SM9Signature;                           /* h, S = x y */
typedef struct { unsigned char C1[64], h[32]; unsigned int L; unsigned char C[1024]; } SM9Cipher; /* C1 = x y */

_Static_assert(sizeof(DEVICEINFO) == 100, "DEVICEINFO");
_Static_assert(sizeof(RSArefPublicKey) == 516 && sizeof(RSArefPrivateKey) == 1412, "RSA Lite");
_Static_assert(sizeof(RSArefPublicKeyEx) == 1028 && sizeof(RSArefPrivateKeyEx) == 2820, "RSA Ex");
_Static_assert(sizeof(ECCrefPublicKey) == 68 && sizeof(ECCrefPrivateKey) == 36, "SM2 keys");
_Static_assert(sizeof(ECCCipher) == 236 && sizeof(ECCSignature) == 64, "SM2 cipher, signature");
_Static_assert(sizeof(ECCrefPublicKey_GM) == 132 && sizeof(ECCrefPrivateKey_GM) == 68, "SM2 keys GM");
_Static_assert(sizeof(ECCCipher_GM) == 300 && sizeof(ECCSignature_GM) == 128, "SM2 cipher, signature GM");
_Static_assert(sizeof(ECCrefCurveParam) == 196, "ECCrefCurveParam");
_Static_assert(sizeof(ECDSArefPublicKey) == 168 && sizeof(ECDSArefPrivateKey) == 88, "ECDSA keys");
_Static_assert(sizeof(ECIESrefCipher) == 232, "ECIESrefCipher");
_Static_assert(sizeof(SM9refSignMasterPublicKey) == 132 && sizeof(SM9refEncMasterPublicKey) == 68, "SM9 master");
_Static_assert(sizeof(SM9refSignUserPrivateKey) == 68 && sizeof(SM9refEncUserPrivateKey) == 132, "SM9 user");
_Static_assert(sizeof(SM9Signature) == 96 && sizeof(SM9Cipher) == 1124, "SM9 signature, cipher");

/* ------------------------------------------------------------------ state */
#define MAX_KEYS   64   /* internal key indexes 1..MAX_KEYS */
#define PRELOADED  4    /* indexes that hold keys from the start */
#define SYM_LEN    16   /* internal symmetric keys */
#define KEY_MAX    1024 /* longest key a handle holds */

typedef struct device_st { struct device_st *next; } DEVICE;

typedef struct session_st {
	struct session_st *next;
	DEVICE *dev;
	EVP_MD_CTX *md;     /* SDF_HashInit .. SDF_HashFinal */
	EVP_MAC_CTX *hmac;  /* SDF_HMAC_Init .. SDF_HMAC_Final */
	int decmac;         /* SDF_DecAndCalculateMAC_Init .. _Final */
	unsigned int decmac_family;
	unsigned char decmac_key[SYM_LEN], decmac_chain[16];
} SESSION;

typedef struct keyh_st {
	struct keyh_st *next;
	DEVICE *dev;
	unsigned int len;
	unsigned char key[KEY_MAX];
} KEYHANDLE;

/* an EC key: the curve (a NID, or the prime curve in param), its size and the private key */
typedef struct {
	int present;
	int nid;
	ECCrefCurveParam param;
	unsigned int curvetype, bits;
	unsigned char d[80];
} ECSLOT;

typedef struct { int present; RSArefPrivateKeyEx key; } RSASLOT;

static pthread_mutex_t g_mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static int g_gm;                         /* GM/T 0018 layouts and ids */
static DEVICE *g_devices;
static SESSION *g_sessions;
static KEYHANDLE *g_keys;
static RSASLOT g_rsa[MAX_KEYS + 1][2];   /* [index][0 sign, 1 encryption] */
static ECSLOT g_sm2[MAX_KEYS + 1][2];
static ECSLOT g_ecdsa[MAX_KEYS + 1][2];
static ECSLOT g_ecc[MAX_KEYS + 1][2];    /* SWCSM_GenerateECCKeyPair_ECDSA, SDF_*_ECDSA_Ex */
static ECSLOT g_curve = { .nid = NID_sm2, .bits = 256 }; /* curve in force for the ECC calls */
static struct { int present; unsigned char key[SYM_LEN]; } g_sym[MAX_KEYS + 1];
static struct { int present; unsigned char s[32]; } g_sm9_master[MAX_KEYS + 1][2]; /* [0 sign, 1 enc] */
static struct { int present; unsigned char k[128]; } g_sm9_user[MAX_KEYS + 1][2];   /* 64 / 128 bytes */

#define LOCK() pthread_mutex_lock(&g_mu)
#define UNLOCK() pthread_mutex_unlock(&g_mu)

/* ------------------------------------------------------------------ small helpers */
static int in_range(unsigned int index) { return index >= 1 && index <= MAX_KEYS; }

static int all_zero(const unsigned char *p, size_t n)
{
	unsigned char acc = 0;
	for (size_t i = 0; i < n; i++) acc |= p[i];
	return acc == 0;
}

/* copies a right-aligned number into a field of another length (keeps its low bytes) */
static void ralign(unsigned char *dst, size_t dlen, const unsigned char *src, size_t slen)
{
	if (slen >= dlen) {
		memcpy(dst, src + (slen - dlen), dlen);
	} else {
		memset(dst, 0, dlen - slen);
		memcpy(dst + (dlen - slen), src, slen);
	}
}

static int bn_out(const BIGNUM *x, unsigned char *out, int len) { return BN_bn2binpad(x, out, len) == len; }

/* a random number in [1, n-1] */
static int rand_range1(BIGNUM *k, const BIGNUM *n)
{
	do {
		if (!BN_priv_rand_range(k, n)) return 0;
	} while (BN_is_zero(k));
	return 1;
}

static const EVP_MD *digest_of(unsigned int alg)
{
	switch (alg) {
	case SGD_SM3: return EVP_sm3();
	case SGD_SHA1: return EVP_sha1();
	case SGD_SHA224: return EVP_sha224();
	case SGD_SHA256: return EVP_sha256();
	case SGD_SHA384: return EVP_sha384();
	case SGD_SHA512: return EVP_sha512();
	case SGD_MD5: return EVP_md5();
	case SGD_SHA3_224: return EVP_sha3_224();
	case SGD_SHA3_256: return EVP_sha3_256();
	case SGD_SHA3_384: return EVP_sha3_384();
	case SGD_SHA3_512: return EVP_sha3_512();
	default: return NULL;
	}
}

/* the KDF of GB/T 32918 and ANSI X9.63: H(z || counter) for counter 1, 2, ... */
static int kdf(const EVP_MD *md, const unsigned char *z, size_t zlen, unsigned char *out, size_t outlen)
{
	unsigned char block[EVP_MAX_MD_SIZE];
	unsigned int counter = 1, blen;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int ok = ctx != NULL;
	while (ok && outlen > 0) {
		unsigned char ct[4] = { counter >> 24, counter >> 16, counter >> 8, counter };
		ok = EVP_DigestInit_ex(ctx, md, NULL) && EVP_DigestUpdate(ctx, z, zlen)
			&& EVP_DigestUpdate(ctx, ct, 4) && EVP_DigestFinal_ex(ctx, block, &blen);
		size_t n = outlen < blen ? outlen : blen;
		memcpy(out, block, n);
		out += n;
		outlen -= n;
		counter++;
	}
	EVP_MD_CTX_free(ctx);
	return ok;
}

/* a buffer holding the given (pointer, length) pairs one after another */
static unsigned char *concat(size_t *len, int count, ...)
{
	va_list ap;
	size_t total = 0;
	va_start(ap, count);
	for (int i = 0; i < count; i++) {
		(void) va_arg(ap, const void *);
		total += va_arg(ap, size_t);
	}
	va_end(ap);
	unsigned char *buf = malloc(total ? total : 1), *p = buf;
	if (buf == NULL) return NULL;
	va_start(ap, count);
	for (int i = 0; i < count; i++) {
		const void *part = va_arg(ap, const void *);
		size_t n = va_arg(ap, size_t);
		if (n) memcpy(p, part, n);
		p += n;
	}
	va_end(ap);
	*len = total;
	return buf;
}

static EVP_MAC_CTX *hmac_new(const EVP_MD *md, const unsigned char *key, size_t keylen)
{
	static const unsigned char nokey[1];
	EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
	EVP_MAC_CTX *ctx = mac ? EVP_MAC_CTX_new(mac) : NULL;
	OSSL_PARAM params[] = {
		OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *) EVP_MD_get0_name(md), 0),
		OSSL_PARAM_construct_end()
	};
	EVP_MAC_free(mac);
	if (ctx != NULL && !EVP_MAC_init(ctx, key ? key : nokey, keylen, params)) {
		EVP_MAC_CTX_free(ctx);
		ctx = NULL;
	}
	return ctx;
}

static int hmac(const EVP_MD *md, const unsigned char *key, size_t keylen, const unsigned char *data, size_t len,
		unsigned char *out, unsigned int *outlen)
{
	size_t n = 0;
	EVP_MAC_CTX *ctx = hmac_new(md, key, keylen);
	int ok = ctx != NULL && EVP_MAC_update(ctx, data, len) && EVP_MAC_final(ctx, out, &n, EVP_MAX_MD_SIZE);
	EVP_MAC_CTX_free(ctx);
	*outlen = (unsigned int) n;
	return ok;
}

/* ------------------------------------------------------------------ handles */
static SESSION *session_of(void *h)
{
	SESSION *s;
	LOCK();
	for (s = g_sessions; s != NULL && s != h; s = s->next)
		;
	UNLOCK();
	return s;
}

#define SESSION_OR_FAIL(h) \
	SESSION *sess = session_of(h); \
	if (sess == NULL) return SDR_OPENSESSION

static void session_free(SESSION *s)
{
	EVP_MD_CTX_free(s->md);
	EVP_MAC_CTX_free(s->hmac);
	OPENSSL_cleanse(s, sizeof(*s));
	free(s);
}

static int key_new(SESSION *sess, const unsigned char *key, unsigned int len, void **phKey)
{
	if (phKey == NULL || len == 0 || len > KEY_MAX) return SDR_INARGERR;
	KEYHANDLE *k = calloc(1, sizeof(*k));
	if (k == NULL) return SDR_UNKNOWERR;
	k->dev = sess->dev;
	k->len = len;
	memcpy(k->key, key, len);
	LOCK();
	k->next = g_keys;
	g_keys = k;
	UNLOCK();
	*phKey = k;
	return SDR_OK;
}

/* copies the key of a handle */
static int key_of(void *h, unsigned char *key, unsigned int *len)
{
	KEYHANDLE *k;
	LOCK();
	for (k = g_keys; k != NULL && k != h; k = k->next)
		;
	if (k != NULL) {
		memcpy(key, k->key, k->len);
		*len = k->len;
	}
	UNLOCK();
	return k != NULL ? SDR_OK : SDR_KEYNOTEXIST;
}

/* ------------------------------------------------------------------ symmetric ciphers */
/* the algorithm id in this file's numbering (GM/T 0018 swaps the SM4 and AES families) */
static unsigned int sym_alg(unsigned int alg)
{
	if (g_gm) {
		unsigned int family = alg & ~0xFFu;
		if (family == SGD_AES) return SGD_SM4 | (alg & 0xFF);
		if (family == SGD_SM4) return SGD_AES | (alg & 0xFF);
	}
	return alg;
}

typedef struct { EVP_CIPHER_CTX *enc, *dec; int block; } BLOCK;

static void block_free(BLOCK *b)
{
	EVP_CIPHER_CTX_free(b->enc);
	EVP_CIPHER_CTX_free(b->dec);
}

/* ECB of one algorithm family with a key; SM1, SSF33 and SM7 are stand-ins (see the top) */
static int block_init(BLOCK *b, unsigned int family, const unsigned char *key, unsigned int keylen)
{
	unsigned char k[32];
	const EVP_CIPHER *c;
	const char *tag = NULL;
	memset(b, 0, sizeof(*b));
	switch (family) {
	case SGD_SM4:
	case SGD_SM1:
	case SGD_SSF33:
		if (keylen != 16) return SDR_KEYERR;
		c = EVP_sm4_ecb();
		tag = family == SGD_SM1 ? "SM1 stand-in" : family == SGD_SSF33 ? "SSF33 stand-in" : NULL;
		if (tag != NULL) {
			unsigned char *z;
			size_t zlen;
			if ((z = concat(&zlen, 2, tag, strlen(tag), key, (size_t) keylen)) == NULL) return SDR_UNKNOWERR;
			kdf(EVP_sm3(), z, zlen, k, 16);
			free(z);
		} else {
			memcpy(k, key, 16);
		}
		break;
	case SGD_AES:
		if (keylen == 16) c = EVP_aes_128_ecb();
		else if (keylen == 24) c = EVP_aes_192_ecb();
		else if (keylen == 32) c = EVP_aes_256_ecb();
		else return SDR_KEYERR;
		memcpy(k, key, keylen);
		break;
	case SGD_DES: /* single DES is 3DES with three equal keys */
		if (keylen < 8) return SDR_KEYERR;
		c = EVP_des_ede3_ecb();
		memcpy(k, key, 8);
		memcpy(k + 8, key, 8);
		memcpy(k + 16, key, 8);
		break;
	case SGD_3DES:
		c = EVP_des_ede3_ecb();
		if (keylen == 8) {
			memcpy(k, key, 8);
			memcpy(k + 8, key, 8);
			memcpy(k + 16, key, 8);
		} else if (keylen == 16) {
			memcpy(k, key, 16);
			memcpy(k + 16, key, 8);
		} else if (keylen == 24) {
			memcpy(k, key, 24);
		} else {
			return SDR_KEYERR;
		}
		break;
	case SGD_SM7: {
		unsigned char *z;
		size_t zlen;
		if (keylen != 16) return SDR_KEYERR;
		c = EVP_des_ede3_ecb();
		if ((z = concat(&zlen, 2, "SM7 stand-in", (size_t) 12, key, (size_t) keylen)) == NULL) return SDR_UNKNOWERR;
		kdf(EVP_sm3(), z, zlen, k, 24);
		free(z);
		break;
	}
	default:
		return SDR_ALGNOTSUPPORT;
	}
	b->block = EVP_CIPHER_get_block_size(c);
	b->enc = EVP_CIPHER_CTX_new();
	b->dec = EVP_CIPHER_CTX_new();
	int ok = b->enc && b->dec && EVP_EncryptInit_ex(b->enc, c, NULL, k, NULL) && EVP_DecryptInit_ex(b->dec, c, NULL, k, NULL)
		&& EVP_CIPHER_CTX_set_padding(b->enc, 0) && EVP_CIPHER_CTX_set_padding(b->dec, 0);
	OPENSSL_cleanse(k, sizeof(k));
	if (!ok) {
		block_free(b);
		return SDR_SYMOPERR;
	}
	return SDR_OK;
}

static int block_run(EVP_CIPHER_CTX *ctx, const unsigned char *in, unsigned char *out, int n)
{
	int outl = 0;
	return EVP_CipherUpdate(ctx, out, &outl, in, n) && outl == n;
}

/* ECB, CBC, CFB (full block), OFB, CTR (big-endian counter) over the ECB of the family */
static int sym_crypt(unsigned int alg, const unsigned char *key, unsigned int keylen, const unsigned char *iv,
		const unsigned char *in, unsigned int len, unsigned char *out, int encrypt)
{
	BLOCK b;
	unsigned char fb[16], blk[16], tmp[16];
	alg = sym_alg(alg);
	unsigned int mode = alg & 0xFF;
	int rc = block_init(&b, alg & ~0xFFu, key, keylen);
	if (rc != SDR_OK) return rc;
	int n = b.block;
	if (in == NULL || out == NULL || len == 0 || len % n != 0) {
		rc = SDR_INARGERR;
		goto end;
	}
	if (mode != MODE_ECB) {
		if (iv == NULL) {
			rc = SDR_INARGERR;
			goto end;
		}
		memcpy(fb, iv, n);
	}
	for (unsigned int off = 0; off < len; off += n) {
		int ok = 1;
		memcpy(blk, in + off, n);
		switch (mode) {
		case MODE_ECB:
			ok = block_run(encrypt ? b.enc : b.dec, blk, out + off, n);
			break;
		case MODE_CBC:
			if (encrypt) {
				for (int i = 0; i < n; i++) tmp[i] = blk[i] ^ fb[i];
				ok = block_run(b.enc, tmp, fb, n);
				memcpy(out + off, fb, n);
			} else {
				ok = block_run(b.dec, blk, tmp, n);
				for (int i = 0; i < n; i++) out[off + i] = tmp[i] ^ fb[i];
				memcpy(fb, blk, n);
			}
			break;
		case MODE_CFB:
			ok = block_run(b.enc, fb, tmp, n);
			for (int i = 0; i < n; i++) out[off + i] = blk[i] ^ tmp[i];
			memcpy(fb, encrypt ? out + off : blk, n);
			break;
		case MODE_OFB:
			ok = block_run(b.enc, fb, tmp, n);
			memcpy(fb, tmp, n);
			for (int i = 0; i < n; i++) out[off + i] = blk[i] ^ tmp[i];
			break;
		case MODE_CTR:
			ok = block_run(b.enc, fb, tmp, n);
			for (int i = 0; i < n; i++) out[off + i] = blk[i] ^ tmp[i];
			for (int i = n - 1; i >= 0 && ++fb[i] == 0; i--)
				;
			break;
		default:
			rc = SDR_ALGMODNOTSUPPORT;
			goto end;
		}
		if (!ok) {
			rc = SDR_SYMOPERR;
			goto end;
		}
	}
end:
	block_free(&b);
	return rc;
}

/* ------------------------------------------------------------------ internal keys */
static int rsa_generate(unsigned int bits, RSArefPrivateKeyEx *k)
{
	static const struct { const char *name; size_t off, len; } parts[] = {
		{ OSSL_PKEY_PARAM_RSA_N, offsetof(RSArefPrivateKeyEx, m), 512 },
		{ OSSL_PKEY_PARAM_RSA_E, offsetof(RSArefPrivateKeyEx, e), 512 },
		{ OSSL_PKEY_PARAM_RSA_D, offsetof(RSArefPrivateKeyEx, d), 512 },
		{ OSSL_PKEY_PARAM_RSA_FACTOR1, offsetof(RSArefPrivateKeyEx, prime[0]), 256 },
		{ OSSL_PKEY_PARAM_RSA_FACTOR2, offsetof(RSArefPrivateKeyEx, prime[1]), 256 },
		{ OSSL_PKEY_PARAM_RSA_EXPONENT1, offsetof(RSArefPrivateKeyEx, pexp[0]), 256 },
		{ OSSL_PKEY_PARAM_RSA_EXPONENT2, offsetof(RSArefPrivateKeyEx, pexp[1]), 256 },
		{ OSSL_PKEY_PARAM_RSA_COEFFICIENT1, offsetof(RSArefPrivateKeyEx, coef), 256 },
	};
	EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	EVP_PKEY *pk = NULL;
	int ok = pc != NULL && EVP_PKEY_keygen_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(pc, (int) bits) > 0
		&& EVP_PKEY_keygen(pc, &pk) > 0;
	memset(k, 0, sizeof(*k));
	k->bits = bits;
	for (size_t i = 0; ok && i < sizeof(parts) / sizeof(parts[0]); i++) {
		BIGNUM *v = NULL;
		ok = EVP_PKEY_get_bn_param(pk, parts[i].name, &v) && bn_out(v, (unsigned char *) k + parts[i].off, (int) parts[i].len);
		BN_clear_free(v);
	}
	EVP_PKEY_free(pk);
	EVP_PKEY_CTX_free(pc);
	return ok ? SDR_OK : SDR_UNKNOWERR;
}

static int rsa_slot(unsigned int index, int usage, RSArefPrivateKeyEx *out)
{
	int rc = SDR_OK;
	if (!in_range(index)) return SDR_INARGERR;
	LOCK();
	RSASLOT *s = &g_rsa[index][usage];
	if (!s->present && index <= PRELOADED && rsa_generate(2048, &s->key) == SDR_OK) s->present = 1;
	if (s->present) memcpy(out, &s->key, sizeof(*out));
	else rc = SDR_KEYNOTEXIST;
	UNLOCK();
	return rc;
}

/* the named curve of an ECDSA curve type and key size; curve type 0 is NIST P, as the device names it */
static int ecdsa_nid(unsigned int curvetype, unsigned int bits)
{
	static const struct { unsigned int type, bits; int nid; } curves[] = {
		{ ECDSA_P, 192, NID_X9_62_prime192v1 }, { ECDSA_P, 224, NID_secp224r1 }, { ECDSA_P, 256, NID_X9_62_prime256v1 },
		{ ECDSA_P, 384, NID_secp384r1 }, { ECDSA_P, 521, NID_secp521r1 },
		{ ECDSA_K, 163, NID_sect163k1 }, { ECDSA_K, 233, NID_sect233k1 }, { ECDSA_K, 283, NID_sect283k1 },
		{ ECDSA_K, 409, NID_sect409k1 }, { ECDSA_K, 571, NID_sect571k1 },
		{ ECDSA_B, 163, NID_sect163r2 }, { ECDSA_B, 233, NID_sect233r1 }, { ECDSA_B, 283, NID_sect283r1 },
		{ ECDSA_B, 409, NID_sect409r1 }, { ECDSA_B, 571, NID_sect571r1 },
		{ ECDSA_BP_R1, 160, NID_brainpoolP160r1 }, { ECDSA_BP_R1, 192, NID_brainpoolP192r1 },
		{ ECDSA_BP_R1, 224, NID_brainpoolP224r1 }, { ECDSA_BP_R1, 256, NID_brainpoolP256r1 },
		{ ECDSA_BP_R1, 320, NID_brainpoolP320r1 }, { ECDSA_BP_R1, 384, NID_brainpoolP384r1 },
		{ ECDSA_BP_R1, 512, NID_brainpoolP512r1 },
		{ ECDSA_BP_T1, 160, NID_brainpoolP160t1 }, { ECDSA_BP_T1, 192, NID_brainpoolP192t1 },
		{ ECDSA_BP_T1, 224, NID_brainpoolP224t1 }, { ECDSA_BP_T1, 256, NID_brainpoolP256t1 },
		{ ECDSA_BP_T1, 320, NID_brainpoolP320t1 }, { ECDSA_BP_T1, 384, NID_brainpoolP384t1 },
		{ ECDSA_BP_T1, 512, NID_brainpoolP512t1 },
		{ ECDSA_SECPK1, 256, NID_secp256k1 },
	};
	if (curvetype == 0) curvetype = ECDSA_P;
	for (size_t i = 0; i < sizeof(curves) / sizeof(curves[0]); i++) {
		if (curves[i].type == curvetype && curves[i].bits == bits) return curves[i].nid;
	}
	return NID_undef;
}

/* a prime curve from its parameters, with cofactor 1 */
static EC_GROUP *group_of_param(const ECCrefCurveParam *cp)
{
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *p = BN_bin2bn(cp->p, 32, NULL), *a = BN_bin2bn(cp->a, 32, NULL), *b = BN_bin2bn(cp->b, 32, NULL);
	BIGNUM *gx = BN_bin2bn(cp->gx, 32, NULL), *gy = BN_bin2bn(cp->gy, 32, NULL), *n = BN_bin2bn(cp->n, 32, NULL);
	EC_GROUP *g = NULL;
	EC_POINT *G = NULL;
	if (ctx && p && a && b && gx && gy && n && !BN_is_zero(n) && (g = EC_GROUP_new_curve_GFp(p, a, b, ctx)) != NULL) {
		G = EC_POINT_new(g);
		if (G == NULL || !EC_POINT_set_affine_coordinates(g, G, gx, gy, ctx)
				|| !EC_GROUP_set_generator(g, G, n, BN_value_one())) {
			EC_GROUP_free(g);
			g = NULL;
		}
	}
	EC_POINT_free(G);
	BN_free(p), BN_free(a), BN_free(b), BN_free(gx), BN_free(gy), BN_free(n);
	BN_CTX_free(ctx);
	return g;
}

static EC_GROUP *group_of(const ECSLOT *s)
{
	return s->nid != NID_undef ? EC_GROUP_new_by_curve_name(s->nid) : group_of_param(&s->param);
}

/* fills an ECCrefCurveParam with a curve of up to 256 bits */
static int param_of(const EC_GROUP *g, unsigned int bits, ECCrefCurveParam *cp)
{
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *p = BN_new(), *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
	int ok = ctx && p && a && b && x && y && EC_GROUP_get_curve(g, p, a, b, ctx)
		&& EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), x, y, ctx)
		&& bn_out(p, cp->p, 32) && bn_out(a, cp->a, 32) && bn_out(b, cp->b, 32) && bn_out(x, cp->gx, 32)
		&& bn_out(y, cp->gy, 32) && bn_out(EC_GROUP_get0_order(g), cp->n, 32);
	cp->len = bits;
	BN_free(p), BN_free(a), BN_free(b), BN_free(x), BN_free(y);
	BN_CTX_free(ctx);
	return ok;
}

/* a new private key on the slot's curve */
static int ec_slot_generate(ECSLOT *s)
{
	EC_GROUP *g = group_of(s);
	BIGNUM *d = BN_new();
	int ok = g != NULL && d != NULL && rand_range1(d, EC_GROUP_get0_order(g)) && bn_out(d, s->d, 80);
	s->present = ok;
	BN_clear_free(d);
	EC_GROUP_free(g);
	return ok ? SDR_OK : SDR_UNKNOWERR;
}

enum { EC_SM2, EC_ECDSA, EC_ECC };

static int ec_slot(int kind, unsigned int index, int usage, ECSLOT *out)
{
	static ECSLOT (*const tables[])[2] = { g_sm2, g_ecdsa, g_ecc };
	int rc = SDR_OK;
	if (!in_range(index)) return SDR_INARGERR;
	LOCK();
	ECSLOT *s = &tables[kind][index][usage];
	if (!s->present && index <= PRELOADED) {
		if (kind == EC_SM2) {
			s->nid = NID_sm2;
			s->bits = 256;
		} else if (kind == EC_ECDSA) {
			s->nid = NID_X9_62_prime256v1;
			s->curvetype = 0;
			s->bits = 256;
		} else {
			*s = g_curve;
		}
		ec_slot_generate(s);
	}
	if (s->present) *out = *s;
	else rc = SDR_KEYNOTEXIST;
	UNLOCK();
	return rc;
}

/* an EC key to compute with */
typedef struct { EC_GROUP *g; BIGNUM *d; EC_POINT *q; BN_CTX *ctx; } ECK;

static void eck_free(ECK *k)
{
	EC_GROUP_free(k->g);
	BN_clear_free(k->d);
	EC_POINT_free(k->q);
	BN_CTX_free(k->ctx);
	memset(k, 0, sizeof(*k));
}

/* a key on group g (taken over) from a private key d (taken over), or a public key q (taken over) */
static int eck_make(ECK *k, EC_GROUP *g, BIGNUM *d, EC_POINT *q)
{
	k->g = g;
	k->d = d;
	k->q = q;
	k->ctx = BN_CTX_new();
	if (g == NULL || k->ctx == NULL || (d == NULL && q == NULL)) return 0;
	if (d != NULL) {
		const BIGNUM *n = EC_GROUP_get0_order(g);
		if (BN_is_zero(d) || BN_is_negative(d) || BN_cmp(d, n) >= 0) return 0;
		if (q == NULL && ((k->q = EC_POINT_new(g)) == NULL || !EC_POINT_mul(g, k->q, d, NULL, NULL, k->ctx))) return 0;
	}
	return !EC_POINT_is_at_infinity(g, k->q);
}

static int eck_slot(ECK *k, const ECSLOT *s)
{
	memset(k, 0, sizeof(*k));
	return eck_make(k, group_of(s), BN_bin2bn(s->d, 80, NULL), NULL) ? SDR_OK : SDR_KEYERR;
}

/* a point from big-endian coordinates; NULL when it is not on the curve */
static EC_POINT *point_in(const EC_GROUP *g, const unsigned char *x, int xl, const unsigned char *y, int yl, BN_CTX *ctx)
{
	BIGNUM *bx = BN_bin2bn(x, xl, NULL), *by = BN_bin2bn(y, yl, NULL);
	EC_POINT *p = EC_POINT_new(g);
	if (bx == NULL || by == NULL || p == NULL || !EC_POINT_set_affine_coordinates(g, p, bx, by, ctx)) {
		EC_POINT_free(p);
		p = NULL;
	}
	BN_free(bx);
	BN_free(by);
	return p;
}

static int point_out(const EC_GROUP *g, const EC_POINT *p, unsigned char *x, unsigned char *y, int len, BN_CTX *ctx)
{
	BIGNUM *bx = BN_new(), *by = BN_new();
	int ok = bx && by && EC_POINT_get_affine_coordinates(g, p, bx, by, ctx) && bn_out(bx, x, len) && bn_out(by, y, len);
	BN_free(bx);
	BN_free(by);
	return ok;
}

static int field_len(const EC_GROUP *g) { return (EC_GROUP_get_degree(g) + 7) / 8; }
static int order_len(const EC_GROUP *g) { return BN_num_bytes(EC_GROUP_get0_order(g)); }

/* ------------------------------------------------------------------ SM2 (GB/T 32918) */
static int sm2_enc_usage(unsigned int alg) { return alg == SGD_SM2_ENC || alg == SGD_SM2_3_GM; }

static int sm2_w(void) { return g_gm ? 64 : 32; }

static void sm2_pub_out(void *out, const ECK *k)
{
	if (g_gm) {
		ECCrefPublicKey_GM *p = out;
		p->bits = 256;
		point_out(k->g, k->q, p->x, p->y, 64, k->ctx);
	} else {
		ECCrefPublicKey *p = out;
		p->bits = 256;
		point_out(k->g, k->q, p->x, p->y, 32, k->ctx);
	}
}

static void sm2_priv_out(void *out, const BIGNUM *d)
{
	if (g_gm) {
		ECCrefPrivateKey_GM *p = out;
		p->bits = 256;
		bn_out(d, p->K, 64);
	} else {
		ECCrefPrivateKey *p = out;
		p->bits = 256;
		bn_out(d, p->K, 32);
	}
}

static EC_POINT *sm2_pub_point(const EC_GROUP *g, const void *in, BN_CTX *ctx)
{
	if (g_gm) {
		const ECCrefPublicKey_GM *p = in;
		return point_in(g, p->x, 64, p->y, 64, ctx);
	}
	const ECCrefPublicKey *p = in;
	return point_in(g, p->x, 32, p->y, 32, ctx);
}

static BIGNUM *sm2_priv_bn(const void *in)
{
	return g_gm ? BN_bin2bn(((const ECCrefPrivateKey_GM *) in)->K, 64, NULL)
		: BN_bin2bn(((const ECCrefPrivateKey *) in)->K, 32, NULL);
}

/* an SM2 key from an ECCrefPublicKey or an ECCrefPrivateKey passed in */
static int sm2_key_in(ECK *k, const void *pub, const void *priv)
{
	memset(k, 0, sizeof(*k));
	if (pub == NULL && priv == NULL) return SDR_INARGERR;
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	if (priv != NULL) return eck_make(k, g, sm2_priv_bn(priv), NULL) ? SDR_OK : SDR_KEYERR;
	BN_CTX *ctx = BN_CTX_new();
	EC_POINT *q = g ? sm2_pub_point(g, pub, ctx) : NULL;
	BN_CTX_free(ctx);
	return eck_make(k, g, NULL, q) ? SDR_OK : SDR_KEYERR;
}

/* the fields of an ECCCipher (the layout in force) */
typedef struct { unsigned char *x, *y, *M, *C; unsigned int *L; } SM2CIPHER;

static SM2CIPHER sm2_cipher_at(void *buf)
{
	SM2CIPHER c;
	if (g_gm) {
		ECCCipher_GM *p = buf;
		c = (SM2CIPHER) { p->x, p->y, p->M, p->C, &p->L };
	} else {
		ECCCipher *p = buf;
		c = (SM2CIPHER) { p->x, p->y, p->M, p->C, &p->L };
	}
	return c;
}

static int sm2_encrypt(const ECK *k, const unsigned char *m, unsigned int len, void *cipher)
{
	if (m == NULL || cipher == NULL || len == 0 || len > 136) return SDR_INARGERR;
	SM2CIPHER c = sm2_cipher_at(cipher);
	const EC_GROUP *g = k->g;
	BIGNUM *r = BN_new();
	EC_POINT *C1 = EC_POINT_new(g), *S = EC_POINT_new(g);
	unsigned char xy[64], t[136];
	int rc = SDR_PKOPERR, w = sm2_w();
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	for (int tries = 0; r && C1 && S && md && tries < 16; tries++) {
		if (!rand_range1(r, EC_GROUP_get0_order(g)) || !EC_POINT_mul(g, C1, r, NULL, NULL, k->ctx)
				|| !EC_POINT_mul(g, S, NULL, k->q, r, k->ctx) || !point_out(g, S, xy, xy + 32, 32, k->ctx)
				|| !kdf(EVP_sm3(), xy, 64, t, len))
			break;
		if (all_zero(t, len)) continue;
		unsigned int hl;
		memset(cipher, 0, g_gm ? sizeof(ECCCipher_GM) : sizeof(ECCCipher));
		for (unsigned int i = 0; i < len; i++) c.C[i] = m[i] ^ t[i];
		*c.L = len;
		if (point_out(g, C1, c.x, c.y, w, k->ctx) && EVP_DigestInit_ex(md, EVP_sm3(), NULL)
				&& EVP_DigestUpdate(md, xy, 32) && EVP_DigestUpdate(md, m, len) && EVP_DigestUpdate(md, xy + 32, 32)
				&& EVP_DigestFinal_ex(md, c.M, &hl))
			rc = SDR_OK;
		break;
	}
	EVP_MD_CTX_free(md);
	BN_clear_free(r);
	EC_POINT_free(C1);
	EC_POINT_free(S);
	OPENSSL_cleanse(t, sizeof(t));
	return rc;
}

static int sm2_decrypt(const ECK *k, const void *cipher, unsigned char *out, unsigned int *outlen)
{
	if (cipher == NULL || out == NULL) return SDR_INARGERR;
	SM2CIPHER c = sm2_cipher_at((void *) cipher);
	unsigned int len = *c.L, hl;
	int w = sm2_w(), rc = SDR_ENCDATAERR;
	if (len == 0 || len > 136) return SDR_INARGERR;
	unsigned char xy[64], t[136], m[136], u[32];
	EC_POINT *C1 = point_in(k->g, c.x, w, c.y, w, k->ctx), *S = EC_POINT_new(k->g);
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	if (C1 != NULL && S != NULL && md != NULL && EC_POINT_mul(k->g, S, NULL, C1, k->d, k->ctx)
			&& point_out(k->g, S, xy, xy + 32, 32, k->ctx) && kdf(EVP_sm3(), xy, 64, t, len) && !all_zero(t, len)) {
		for (unsigned int i = 0; i < len; i++) m[i] = c.C[i] ^ t[i];
		if (EVP_DigestInit_ex(md, EVP_sm3(), NULL) && EVP_DigestUpdate(md, xy, 32) && EVP_DigestUpdate(md, m, len)
				&& EVP_DigestUpdate(md, xy + 32, 32) && EVP_DigestFinal_ex(md, u, &hl) && CRYPTO_memcmp(u, c.M, 32) == 0) {
			memcpy(out, m, len);
			if (outlen) *outlen = len;
			rc = SDR_OK;
		}
	}
	EVP_MD_CTX_free(md);
	EC_POINT_free(C1);
	EC_POINT_free(S);
	OPENSSL_cleanse(t, sizeof(t));
	OPENSSL_cleanse(m, sizeof(m));
	return rc;
}

static void sm2_sig_out(void *out, const BIGNUM *r, const BIGNUM *s)
{
	if (g_gm) {
		ECCSignature_GM *p = out;
		bn_out(r, p->r, 64);
		bn_out(s, p->s, 64);
	} else {
		ECCSignature *p = out;
		bn_out(r, p->r, 32);
		bn_out(s, p->s, 32);
	}
}

static void sm2_sig_in(const void *in, BIGNUM *r, BIGNUM *s)
{
	int w = sm2_w();
	BN_bin2bn(in, w, r);
	BN_bin2bn((const unsigned char *) in + w, w, s);
}

/* signs e, the 32-byte hash (Z already in it) */
static int sm2_sign(const ECK *k, const unsigned char *e32, unsigned int len, void *sig)
{
	if (e32 == NULL || sig == NULL || len != 32) return SDR_INARGERR;
	const BIGNUM *n = EC_GROUP_get0_order(k->g);
	BIGNUM *e = BN_bin2bn(e32, 32, NULL), *kk = BN_new(), *x = BN_new(), *r = BN_new(), *s = BN_new(), *t = BN_new();
	EC_POINT *P = EC_POINT_new(k->g);
	int rc = SDR_SIGNERR;
	for (int tries = 0; e && kk && x && r && s && t && P && tries < 16; tries++) {
		if (!rand_range1(kk, n) || !EC_POINT_mul(k->g, P, kk, NULL, NULL, k->ctx)
				|| !EC_POINT_get_affine_coordinates(k->g, P, x, NULL, k->ctx) || !BN_mod_add(r, e, x, n, k->ctx))
			break;
		if (BN_is_zero(r) || !BN_add(t, r, kk)) continue;
		if (BN_cmp(t, n) == 0) continue;
		/* s = (1 + d)^-1 (k - r d) mod n */
		if (!BN_add(t, k->d, BN_value_one()) || !BN_mod_inverse(t, t, n, k->ctx) || !BN_mod_mul(s, r, k->d, n, k->ctx)
				|| !BN_mod_sub(s, kk, s, n, k->ctx) || !BN_mod_mul(s, s, t, n, k->ctx))
			break;
		if (BN_is_zero(s)) continue;
		sm2_sig_out(sig, r, s);
		rc = SDR_OK;
		break;
	}
	BN_free(e), BN_clear_free(kk), BN_free(x), BN_free(r), BN_free(s), BN_free(t);
	EC_POINT_free(P);
	return rc;
}

static int sm2_verify(const ECK *k, const unsigned char *e32, unsigned int len, const void *sig)
{
	if (e32 == NULL || sig == NULL || len != 32) return SDR_INARGERR;
	const BIGNUM *n = EC_GROUP_get0_order(k->g);
	BIGNUM *e = BN_bin2bn(e32, 32, NULL), *r = BN_new(), *s = BN_new(), *t = BN_new(), *x = BN_new();
	EC_POINT *P = EC_POINT_new(k->g);
	int rc = SDR_VERIFYERR;
	if (e && r && s && t && x && P) {
		sm2_sig_in(sig, r, s);
		if (!BN_is_zero(r) && BN_cmp(r, n) < 0 && !BN_is_zero(s) && BN_cmp(s, n) < 0 && BN_mod_add(t, r, s, n, k->ctx)
				&& !BN_is_zero(t) && EC_POINT_mul(k->g, P, s, k->q, t, k->ctx)
				&& EC_POINT_get_affine_coordinates(k->g, P, x, NULL, k->ctx) && BN_mod_add(t, e, x, n, k->ctx)
				&& BN_cmp(t, r) == 0)
			rc = SDR_OK;
	}
	BN_free(e), BN_free(r), BN_free(s), BN_free(t), BN_free(x);
	EC_POINT_free(P);
	return rc;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GB/T 32918.2 */
static int sm2_z(const void *pub, const unsigned char *id, unsigned int idlen, unsigned char z[32])
{
	ECK k;
	unsigned char buf[32 * 6], entl[2] = { (unsigned char) (idlen * 8 >> 8), (unsigned char) (idlen * 8) };
	unsigned int zl;
	memset(&k, 0, sizeof(k));
	if (pub == NULL || idlen > 8191 || sm2_key_in(&k, pub, NULL) != SDR_OK) {
		eck_free(&k);
		return 0;
	}
	BIGNUM *a = BN_new(), *b = BN_new();
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	int ok = a && b && md && EC_GROUP_get_curve(k.g, NULL, a, b, k.ctx) && bn_out(a, buf, 32) && bn_out(b, buf + 32, 32)
		&& point_out(k.g, EC_GROUP_get0_generator(k.g), buf + 64, buf + 96, 32, k.ctx)
		&& point_out(k.g, k.q, buf + 128, buf + 160, 32, k.ctx) && EVP_DigestInit_ex(md, EVP_sm3(), NULL)
		&& EVP_DigestUpdate(md, entl, 2) && EVP_DigestUpdate(md, id, idlen) && EVP_DigestUpdate(md, buf, sizeof(buf))
		&& EVP_DigestFinal_ex(md, z, &zl);
	EVP_MD_CTX_free(md);
	BN_free(a);
	BN_free(b);
	eck_free(&k);
	return ok;
}

/* ------------------------------------------------------------------ ECDSA and ECIES */
/* e: the leftmost bits of the digest, as many as the order has */
static BIGNUM *ecdsa_e(const EC_GROUP *g, const unsigned char *dgst, unsigned int len)
{
	int nbits = BN_num_bits(EC_GROUP_get0_order(g));
	BIGNUM *e = BN_bin2bn(dgst, (int) len, NULL);
	if (e != NULL && (int) len * 8 > nbits) BN_rshift(e, e, (int) len * 8 - nbits);
	return e;
}

/* r || s, each as long as the order */
static int ecdsa_sign(const ECK *k, const unsigned char *dgst, unsigned int len, unsigned char *sig, unsigned int *siglen)
{
	if (dgst == NULL || sig == NULL || len == 0) return SDR_INARGERR;
	const BIGNUM *n = EC_GROUP_get0_order(k->g);
	BIGNUM *e = ecdsa_e(k->g, dgst, len), *kk = BN_new(), *r = BN_new(), *s = BN_new();
	EC_POINT *P = EC_POINT_new(k->g);
	int rc = SDR_SIGNERR, ol = order_len(k->g);
	for (int tries = 0; e && kk && r && s && P && tries < 16; tries++) {
		if (!rand_range1(kk, n) || !EC_POINT_mul(k->g, P, kk, NULL, NULL, k->ctx)
				|| !EC_POINT_get_affine_coordinates(k->g, P, r, NULL, k->ctx) || !BN_nnmod(r, r, n, k->ctx))
			break;
		if (BN_is_zero(r)) continue;
		/* s = k^-1 (e + r d) mod n */
		if (!BN_mod_mul(s, r, k->d, n, k->ctx) || !BN_mod_add(s, s, e, n, k->ctx)
				|| !BN_mod_inverse(kk, kk, n, k->ctx) || !BN_mod_mul(s, s, kk, n, k->ctx))
			break;
		if (BN_is_zero(s)) continue;
		if (bn_out(r, sig, ol) && bn_out(s, sig + ol, ol)) {
			if (siglen) *siglen = 2 * ol;
			rc = SDR_OK;
		}
		break;
	}
	BN_free(e), BN_clear_free(kk), BN_free(r), BN_free(s);
	EC_POINT_free(P);
	return rc;
}

static int ecdsa_verify(const ECK *k, const unsigned char *dgst, unsigned int len, const unsigned char *sig, unsigned int siglen)
{
	if (dgst == NULL || sig == NULL || len == 0 || siglen == 0 || siglen % 2) return SDR_INARGERR;
	const BIGNUM *n = EC_GROUP_get0_order(k->g);
	BIGNUM *e = ecdsa_e(k->g, dgst, len), *r = BN_bin2bn(sig, siglen / 2, NULL), *s = BN_bin2bn(sig + siglen / 2, siglen / 2, NULL);
	BIGNUM *w = BN_new(), *u1 = BN_new(), *u2 = BN_new(), *v = BN_new();
	EC_POINT *P = EC_POINT_new(k->g);
	int rc = SDR_VERIFYERR;
	if (e && r && s && w && u1 && u2 && v && P && !BN_is_zero(r) && BN_cmp(r, n) < 0 && !BN_is_zero(s) && BN_cmp(s, n) < 0
			&& BN_mod_inverse(w, s, n, k->ctx) && BN_mod_mul(u1, e, w, n, k->ctx) && BN_mod_mul(u2, r, w, n, k->ctx)
			&& EC_POINT_mul(k->g, P, u1, k->q, u2, k->ctx) && !EC_POINT_is_at_infinity(k->g, P)
			&& EC_POINT_get_affine_coordinates(k->g, P, v, NULL, k->ctx) && BN_nnmod(v, v, n, k->ctx) && BN_cmp(v, r) == 0)
		rc = SDR_OK;
	BN_free(e), BN_free(r), BN_free(s), BN_free(w), BN_free(u1), BN_free(u2), BN_free(v);
	EC_POINT_free(P);
	return rc;
}

static int ecdsa_pub_out(ECDSArefPublicKey *p, const ECK *k, unsigned int bits, unsigned int curvetype)
{
	memset(p, 0, sizeof(*p));
	p->bits = bits;
	p->curvetype = curvetype;
	return point_out(k->g, k->q, p->x, p->y, 80, k->ctx);
}

static int ecdsa_key_in(ECK *k, const ECDSArefPublicKey *pub, const ECDSArefPrivateKey *priv)
{
	memset(k, 0, sizeof(*k));
	unsigned int bits = pub ? pub->bits : priv ? priv->bits : 0, type = pub ? pub->curvetype : priv ? priv->curvetype : 0;
	int nid = ecdsa_nid(type, bits);
	if (pub == NULL && priv == NULL) return SDR_INARGERR;
	if (nid == NID_undef) return SDR_ALGNOTSUPPORT;
	EC_GROUP *g = EC_GROUP_new_by_curve_name(nid);
	if (priv != NULL) return eck_make(k, g, BN_bin2bn(priv->D, 80, NULL), NULL) ? SDR_OK : SDR_KEYERR;
	BN_CTX *ctx = BN_CTX_new();
	EC_POINT *q = g ? point_in(g, pub->x, 80, pub->y, 80, ctx) : NULL;
	BN_CTX_free(ctx);
	return eck_make(k, g, NULL, q) ? SDR_OK : SDR_KEYERR;
}

/* ECIES: R = rG, S = rQ, KDF-SHA256(S.x) = kEnc (L) || kMac (32), C = M ^ kEnc, M = HMAC-SHA512(kMac, C) */
static int ecies_keys(const ECK *k, const EC_POINT *S, unsigned char *keys, unsigned int len)
{
	unsigned char x[80], y[80];
	int fl = field_len(k->g);
	return point_out(k->g, S, x, y, fl, k->ctx) && kdf(EVP_sha256(), x, fl, keys, len + 32);
}

static int ecies_encrypt(const ECK *k, const unsigned char *data, unsigned int len, ECIESrefCipher *c, unsigned int *clen)
{
	if (data == NULL || c == NULL || len == 0) return SDR_INARGERR;
	BIGNUM *r = BN_new();
	EC_POINT *R = EC_POINT_new(k->g), *S = EC_POINT_new(k->g);
	unsigned char *keys = malloc(len + 32);
	unsigned int ml;
	int rc = SDR_PKOPERR;
	memset(c, 0, sizeof(*c));
	if (r && R && S && keys && rand_range1(r, EC_GROUP_get0_order(k->g)) && EC_POINT_mul(k->g, R, r, NULL, NULL, k->ctx)
			&& EC_POINT_mul(k->g, S, NULL, k->q, r, k->ctx) && ecies_keys(k, S, keys, len)
			&& point_out(k->g, R, c->x, c->y, 80, k->ctx)) {
		for (unsigned int i = 0; i < len; i++) c->C[i] = data[i] ^ keys[i];
		c->L = len;
		if (hmac(EVP_sha512(), keys + len, 32, c->C, len, c->M, &ml)) {
			if (clen) *clen = sizeof(ECIESrefCipher) + len;
			rc = SDR_OK;
		}
	}
	if (keys) OPENSSL_cleanse(keys, len + 32);
	free(keys);
	BN_clear_free(r);
	EC_POINT_free(R);
	EC_POINT_free(S);
	return rc;
}

static int ecies_decrypt(const ECK *k, const ECIESrefCipher *c, unsigned int clen, unsigned char *out, unsigned int *outlen)
{
	if (c == NULL || out == NULL || clen < sizeof(ECIESrefCipher) || c->L == 0 || c->L > clen - sizeof(ECIESrefCipher))
		return SDR_INARGERR;
	unsigned int len = c->L, ml;
	unsigned char *keys = malloc(len + 32), mac[EVP_MAX_MD_SIZE];
	EC_POINT *R = point_in(k->g, c->x, 80, c->y, 80, k->ctx), *S = EC_POINT_new(k->g);
	int rc = SDR_ENCDATAERR;
	if (keys && R && S && EC_POINT_mul(k->g, S, NULL, R, k->d, k->ctx) && ecies_keys(k, S, keys, len)
			&& hmac(EVP_sha512(), keys + len, 32, c->C, len, mac, &ml) && CRYPTO_memcmp(mac, c->M, 64) == 0) {
		for (unsigned int i = 0; i < len; i++) out[i] = c->C[i] ^ keys[i];
		if (outlen) *outlen = len;
		rc = SDR_OK;
	}
	if (keys) OPENSSL_cleanse(keys, len + 32);
	free(keys);
	EC_POINT_free(R);
	EC_POINT_free(S);
	return rc;
}

/* ------------------------------------------------------------------ device, sessions */
int SDF_OpenDevice(void **phDeviceHandle)
{
	if (phDeviceHandle == NULL) return SDR_INARGERR;
	DEVICE *d = calloc(1, sizeof(*d));
	if (d == NULL) return SDR_UNKNOWERR;
	const char *gm = getenv("SWSDS_GM0018");
	LOCK();
	g_gm = gm != NULL && (strcmp(gm, "1") == 0 || strcasecmp(gm, "true") == 0);
	d->next = g_devices;
	g_devices = d;
	UNLOCK();
	*phDeviceHandle = d;
	return SDR_OK;
}

int SDF_CloseDevice(void *hDeviceHandle)
{
	DEVICE **pd;
	LOCK();
	for (pd = &g_devices; *pd != NULL && *pd != hDeviceHandle; pd = &(*pd)->next)
		;
	if (*pd == NULL) {
		UNLOCK();
		return SDR_INARGERR;
	}
	*pd = (*pd)->next;
	for (SESSION **ps = &g_sessions; *ps != NULL;) {
		SESSION *s = *ps;
		if (s->dev == hDeviceHandle) {
			*ps = s->next;
			session_free(s);
		} else {
			ps = &s->next;
		}
	}
	for (KEYHANDLE **pk = &g_keys; *pk != NULL;) {
		KEYHANDLE *k = *pk;
		if (k->dev == hDeviceHandle) {
			*pk = k->next;
			OPENSSL_cleanse(k, sizeof(*k));
			free(k);
		} else {
			pk = &k->next;
		}
	}
	UNLOCK();
	free(hDeviceHandle);
	return SDR_OK;
}

int SDF_OpenSession(void *hDeviceHandle, void **phSessionHandle)
{
	DEVICE *d;
	if (phSessionHandle == NULL) return SDR_INARGERR;
	SESSION *s = calloc(1, sizeof(*s));
	if (s == NULL) return SDR_UNKNOWERR;
	LOCK();
	for (d = g_devices; d != NULL && d != hDeviceHandle; d = d->next)
		;
	if (d != NULL) {
		s->dev = d;
		s->next = g_sessions;
		g_sessions = s;
	}
	UNLOCK();
	if (d == NULL) {
		free(s);
		return SDR_OPENSESSION;
	}
	*phSessionHandle = s;
	return SDR_OK;
}

int SDF_CloseSession(void *hSessionHandle)
{
	SESSION **ps;
	LOCK();
	for (ps = &g_sessions; *ps != NULL && *ps != hSessionHandle; ps = &(*ps)->next)
		;
	SESSION *s = *ps;
	if (s != NULL) *ps = s->next;
	UNLOCK();
	if (s == NULL) return SDR_OPENSESSION;
	session_free(s);
	return SDR_OK;
}

int SDF_GetDeviceInfo(void *hSessionHandle, DEVICEINFO *pstDeviceInfo)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (pstDeviceInfo == NULL) return SDR_INARGERR;
	memset(pstDeviceInfo, 0, sizeof(*pstDeviceInfo));
	memcpy(pstDeviceInfo->IssuerName, "Security SDF stand-in (libswsds)", 32);
	memcpy(pstDeviceInfo->DeviceName, "SWSDS-STAND-IN", 14);
	memcpy(pstDeviceInfo->DeviceSerial, "0000000000000001", 16);
	pstDeviceInfo->DeviceVersion = 0x01000000;
	pstDeviceInfo->StandardVersion = 1;
	pstDeviceInfo->AsymAlgAbility[0] = 0x00010000 | 0x00020000 | 0x00080000 | 0x00100000; /* RSA, SM2, ECDSA, SM9 */
	pstDeviceInfo->AsymAlgAbility[1] = 4096;
	pstDeviceInfo->SymAlgAbility = SGD_SM1 | SGD_SSF33 | SGD_AES | SGD_3DES | SGD_SM4 | SGD_DES | SGD_SM7;
	pstDeviceInfo->HashAlgAbility = SGD_SM3 | SGD_SHA1 | SGD_SHA256 | SGD_SHA512 | SGD_SHA384 | SGD_SHA224 | SGD_MD5;
	pstDeviceInfo->BufferSize = 0;
	return SDR_OK;
}

int SDF_GenerateRandom(void *hSessionHandle, unsigned int uiLength, unsigned char *pucRandom)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (pucRandom == NULL || uiLength == 0) return SDR_INARGERR;
	return RAND_bytes(pucRandom, (int) uiLength) == 1 ? SDR_OK : SDR_RANDERR;
}

/*
 * Key status by type, one int per slot (1: a key is there): 1 symmetric keys (KEKs) by index;
 * 3 SM2, 4 RSA, 6 DSA, 7 ECDSA, 8 EdDSA, 9 SM9 master, 10 SM9 user keys: slot 2i-1 the signing
 * key of index i, slot 2i its encryption key; 11-13 (types of a card) hold none here.
 */
int SDF_GetKeyStatus(void *hSessionHandle, unsigned int uiKeyType, unsigned int *puiKeyStatus, unsigned int *puiKeyCount)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (puiKeyStatus == NULL || puiKeyCount == NULL) return SDR_INARGERR;
	unsigned int count = uiKeyType == 1 || uiKeyType >= 11 ? MAX_KEYS : 2 * MAX_KEYS;
	if (uiKeyType != 1 && (uiKeyType < 3 || uiKeyType > 13 || uiKeyType == 5)) return SDR_INARGERR;
	if (count > *puiKeyCount) count = *puiKeyCount;
	LOCK();
	for (unsigned int slot = 0; slot < count; slot++) {
		unsigned int index = uiKeyType == 1 ? slot + 1 : slot / 2 + 1;
		int usage = slot % 2, held = 0, pre = index <= PRELOADED;
		switch (uiKeyType) {
		case 1: held = pre || g_sym[index].present; break;
		case 3: held = pre || g_sm2[index][usage].present; break;
		case 4: held = pre || g_rsa[index][usage].present; break;
		case 7: held = pre || g_ecdsa[index][usage].present; break;
		case 9: held = pre || g_sm9_master[index][usage].present; break;
		case 10: held = g_sm9_user[index][usage].present; break;
		default: held = 0;
		}
		puiKeyStatus[slot] = held ? 1 : 0;
	}
	UNLOCK();
	*puiKeyCount = count;
	return SDR_OK;
}

/* ------------------------------------------------------------------ RSA */
static int rsa_usage(unsigned int alg) { return alg == SGD_RSA_ENC; }

static void rsa_pub_out(void *out, const RSArefPrivateKeyEx *k, int ex)
{
	if (ex) {
		RSArefPublicKeyEx *p = out;
		p->bits = k->bits;
		memcpy(p->m, k->m, 512);
		memcpy(p->e, k->e, 512);
	} else {
		RSArefPublicKey *p = out;
		p->bits = k->bits;
		ralign(p->m, 256, k->m, 512);
		ralign(p->e, 256, k->e, 512);
	}
}

static void rsa_priv_out(void *out, const RSArefPrivateKeyEx *k, int ex)
{
	if (ex) {
		memcpy(out, k, sizeof(*k));
		return;
	}
	RSArefPrivateKey *p = out;
	p->bits = k->bits;
	ralign(p->m, 256, k->m, 512);
	ralign(p->e, 256, k->e, 512);
	ralign(p->d, 256, k->d, 512);
	for (int i = 0; i < 2; i++) {
		ralign(p->prime[i], 128, k->prime[i], 256);
		ralign(p->pexp[i], 128, k->pexp[i], 256);
	}
	ralign(p->coef, 128, k->coef, 256);
}

/* a key passed in (Lite up to 2048 bits, else Ex, or always Ex), into the Ex form */
static int rsa_key_in(const void *in, int private_key, int force_ex, RSArefPrivateKeyEx *k)
{
	unsigned int bits;
	if (in == NULL) return SDR_INARGERR;
	memcpy(&bits, in, 4);
	if (bits < 512 || bits > 4096) return SDR_KEYERR;
	memset(k, 0, sizeof(*k));
	k->bits = bits;
	if (force_ex || bits > 2048) {
		if (private_key) memcpy(k, in, sizeof(*k));
		else memcpy(k, in, sizeof(RSArefPublicKeyEx));
	} else if (private_key) {
		const RSArefPrivateKey *p = in;
		ralign(k->m, 512, p->m, 256);
		ralign(k->e, 512, p->e, 256);
		ralign(k->d, 512, p->d, 256);
	} else {
		const RSArefPublicKey *p = in;
		ralign(k->m, 512, p->m, 256);
		ralign(k->e, 512, p->e, 256);
	}
	return SDR_OK;
}

/* raw RSA: the input one number below the modulus, as long as the modulus; so is the output */
static int rsa_op(const RSArefPrivateKeyEx *k, int private_op, const unsigned char *in, unsigned int len,
		unsigned char *out, unsigned int *outlen)
{
	if (in == NULL || out == NULL) return SDR_INARGERR;
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *n = BN_bin2bn(k->m, 512, NULL), *x = BN_bin2bn(in, (int) len, NULL), *y = BN_new();
	BIGNUM *exp = BN_bin2bn(private_op ? k->d : k->e, 512, NULL);
	int rc = private_op ? SDR_SKOPERR : SDR_PKOPERR;
	if (ctx && n && x && y && exp && !BN_is_zero(n) && !BN_is_zero(exp)) {
		int mlen = BN_num_bytes(n);
		if ((int) len != mlen || BN_cmp(x, n) >= 0) {
			rc = SDR_INARGERR;
		} else {
			BN_set_flags(exp, private_op ? BN_FLG_CONSTTIME : 0);
			if ((private_op ? BN_mod_exp_mont_consttime(y, x, exp, n, ctx, NULL) : BN_mod_exp(y, x, exp, n, ctx))
					&& bn_out(y, out, mlen)) {
				if (outlen) *outlen = (unsigned int) mlen;
				rc = SDR_OK;
			}
		}
	}
	BN_free(n), BN_free(x), BN_free(y), BN_clear_free(exp);
	BN_CTX_free(ctx);
	return rc;
}

static int export_rsa(void *hSessionHandle, unsigned int uiKeyIndex, int usage, void *pucPublicKey, int force_ex)
{
	RSArefPrivateKeyEx k;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL) return SDR_INARGERR;
	int rc = rsa_slot(uiKeyIndex, usage, &k);
	if (rc == SDR_OK) rsa_pub_out(pucPublicKey, &k, force_ex || k.bits > 2048);
	OPENSSL_cleanse(&k, sizeof(k));
	return rc;
}

int SDF_ExportSignPublicKey_RSA(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_rsa(hSessionHandle, uiKeyIndex, 0, pucPublicKey, 0);
}

int SDF_ExportEncPublicKey_RSA(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_rsa(hSessionHandle, uiKeyIndex, 1, pucPublicKey, 0);
}

int SDF_ExportSignPublicKey_RSAEx(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_rsa(hSessionHandle, uiKeyIndex, 0, pucPublicKey, 1);
}

int SDF_ExportEncPublicKey_RSAEx(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_rsa(hSessionHandle, uiKeyIndex, 1, pucPublicKey, 1);
}

static int generate_rsa(void *hSessionHandle, unsigned int uiKeyBits, void *pucPublicKey, void *pucPrivateKey, int force_ex)
{
	RSArefPrivateKeyEx k;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL || pucPrivateKey == NULL || uiKeyBits < 512 || uiKeyBits > 4096) return SDR_INARGERR;
	int rc = rsa_generate(uiKeyBits, &k);
	if (rc == SDR_OK) {
		rsa_pub_out(pucPublicKey, &k, force_ex || uiKeyBits > 2048);
		rsa_priv_out(pucPrivateKey, &k, force_ex || uiKeyBits > 2048);
	}
	OPENSSL_cleanse(&k, sizeof(k));
	return rc;
}

int SDF_GenerateKeyPair_RSA(void *hSessionHandle, unsigned int uiKeyBits, void *pucPublicKey, void *pucPrivateKey)
{
	return generate_rsa(hSessionHandle, uiKeyBits, pucPublicKey, pucPrivateKey, 0);
}

int SDF_GenerateKeyPair_RSAEx(void *hSessionHandle, unsigned int uiKeyBits, void *pucPublicKey, void *pucPrivateKey)
{
	return generate_rsa(hSessionHandle, uiKeyBits, pucPublicKey, pucPrivateKey, 1);
}

static int external_rsa(void *hSessionHandle, const void *key, int private_op, int force_ex, const unsigned char *in,
		unsigned int len, unsigned char *out, unsigned int *outlen)
{
	RSArefPrivateKeyEx k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = rsa_key_in(key, private_op, force_ex, &k);
	if (rc == SDR_OK) rc = rsa_op(&k, private_op, in, len, out, outlen);
	OPENSSL_cleanse(&k, sizeof(k));
	return rc;
}

int SDF_ExternalPublicKeyOperation_RSA(void *hSessionHandle, void *pucPublicKey, unsigned char *pucDataInput,
		unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return external_rsa(hSessionHandle, pucPublicKey, 0, 0, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

int SDF_ExternalPrivateKeyOperation_RSA(void *hSessionHandle, void *pucPrivateKey, unsigned char *pucDataInput,
		unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return external_rsa(hSessionHandle, pucPrivateKey, 1, 0, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

int SDF_ExternalPublicKeyOperation_RSAEx(void *hSessionHandle, void *pucPublicKey, unsigned char *pucDataInput,
		unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return external_rsa(hSessionHandle, pucPublicKey, 0, 1, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

int SDF_ExternalPrivateKeyOperation_RSAEx(void *hSessionHandle, void *pucPrivateKey, unsigned char *pucDataInput,
		unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return external_rsa(hSessionHandle, pucPrivateKey, 1, 1, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

/* uiKeyUsage: SGD_RSA_SIGN or SGD_RSA_ENC, the pair of the index to use */
static int internal_rsa(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiKeyUsage, int private_op,
		const unsigned char *in, unsigned int len, unsigned char *out, unsigned int *outlen)
{
	RSArefPrivateKeyEx k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = rsa_slot(uiKeyIndex, rsa_usage(uiKeyUsage), &k);
	if (rc == SDR_OK) rc = rsa_op(&k, private_op, in, len, out, outlen);
	OPENSSL_cleanse(&k, sizeof(k));
	return rc;
}

int SDF_InternalPublicKeyOperation_RSA_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiKeyUsage,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return internal_rsa(hSessionHandle, uiKeyIndex, uiKeyUsage, 0, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

int SDF_InternalPrivateKeyOperation_RSA_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiKeyUsage,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return internal_rsa(hSessionHandle, uiKeyIndex, uiKeyUsage, 1, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

/* ------------------------------------------------------------------ SM2 */
static int sm2_internal(ECK *k, unsigned int uiKeyIndex, int usage)
{
	ECSLOT s;
	memset(k, 0, sizeof(*k));
	int rc = ec_slot(EC_SM2, uiKeyIndex, usage, &s);
	if (rc == SDR_OK) rc = eck_slot(k, &s);
	OPENSSL_cleanse(&s, sizeof(s));
	return rc;
}

static int export_sm2(void *hSessionHandle, unsigned int uiKeyIndex, int usage, void *pucPublicKey)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL) return SDR_INARGERR;
	int rc = sm2_internal(&k, uiKeyIndex, usage);
	if (rc == SDR_OK) sm2_pub_out(pucPublicKey, &k);
	eck_free(&k);
	return rc;
}

int SDF_ExportSignPublicKey_ECC(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_sm2(hSessionHandle, uiKeyIndex, 0, pucPublicKey);
}

int SDF_ExportEncPublicKey_ECC(void *hSessionHandle, unsigned int uiKeyIndex, void *pucPublicKey)
{
	return export_sm2(hSessionHandle, uiKeyIndex, 1, pucPublicKey);
}

int SDF_GenerateKeyPair_ECC(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyBits, void *pucPublicKey,
		void *pucPrivateKey)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL || pucPrivateKey == NULL || uiKeyBits != 256) return SDR_INARGERR;
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *d = BN_new();
	memset(&k, 0, sizeof(k));
	int rc = g && d && rand_range1(d, EC_GROUP_get0_order(g)) && eck_make(&k, g, d, NULL) ? SDR_OK : SDR_UNKNOWERR;
	if (rc == SDR_OK) {
		sm2_pub_out(pucPublicKey, &k);
		sm2_priv_out(pucPrivateKey, k.d);
	} else if (k.g == NULL) {
		EC_GROUP_free(g);
		BN_free(d);
	}
	eck_free(&k);
	return rc;
}

int SDF_InternalEncrypt_ECC(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, void *pucEncData)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_internal(&k, uiKeyIndex, sm2_enc_usage(uiAlgID));
	if (rc == SDR_OK) rc = sm2_encrypt(&k, pucData, uiDataLength, pucEncData);
	eck_free(&k);
	return rc;
}

int SDF_InternalDecrypt_ECC(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, void *pucEncData,
		unsigned char *pucData, unsigned int *puiDataLength)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_internal(&k, uiKeyIndex, sm2_enc_usage(uiAlgID));
	if (rc == SDR_OK) rc = sm2_decrypt(&k, pucEncData, pucData, puiDataLength);
	eck_free(&k);
	return rc;
}

int SDF_ExternalEncrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, void *pucPublicKey, unsigned char *pucData,
		unsigned int uiDataLength, void *pucEncData)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_key_in(&k, pucPublicKey, NULL);
	if (rc == SDR_OK) rc = sm2_encrypt(&k, pucData, uiDataLength, pucEncData);
	eck_free(&k);
	return rc;
}

int SDF_ExternalDecrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, void *pucPrivateKey, void *pucEncData,
		unsigned char *pucData, unsigned int *puiDataLength)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_key_in(&k, NULL, pucPrivateKey);
	if (rc == SDR_OK) rc = sm2_decrypt(&k, pucEncData, pucData, puiDataLength);
	eck_free(&k);
	return rc;
}

int SDF_InternalSign_ECC_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, void *pucSignature)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_internal(&k, uiKeyIndex, sm2_enc_usage(uiAlgID));
	if (rc == SDR_OK) rc = sm2_sign(&k, pucData, uiDataLength, pucSignature);
	eck_free(&k);
	return rc;
}

int SDF_InternalVerify_ECC_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, void *pucSignature)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_internal(&k, uiKeyIndex, sm2_enc_usage(uiAlgID));
	if (rc == SDR_OK) rc = sm2_verify(&k, pucData, uiDataLength, pucSignature);
	eck_free(&k);
	return rc;
}

int SDF_ExternalSign_ECC(void *hSessionHandle, unsigned int uiAlgID, void *pucPrivateKey, unsigned char *pucData,
		unsigned int uiDataLength, void *pucSignature)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_key_in(&k, NULL, pucPrivateKey);
	if (rc == SDR_OK) rc = sm2_sign(&k, pucData, uiDataLength, pucSignature);
	eck_free(&k);
	return rc;
}

int SDF_ExternalVerify_ECC(void *hSessionHandle, unsigned int uiAlgID, void *pucPublicKey, unsigned char *pucData,
		unsigned int uiDataLength, void *pucSignature)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_key_in(&k, pucPublicKey, NULL);
	if (rc == SDR_OK) rc = sm2_verify(&k, pucData, uiDataLength, pucSignature);
	eck_free(&k);
	return rc;
}

/* a session key of uiKeyBits, enveloped with the SM2 encryption public key of an index */
int SDF_GenerateKeyWithIPK_ECC(void *hSessionHandle, unsigned int uiIPKIndex, unsigned int uiKeyBits, void *pucKey,
		void **phKeyHandle)
{
	ECK k;
	unsigned char key[136];
	SESSION_OR_FAIL(hSessionHandle);
	if (pucKey == NULL || phKeyHandle == NULL || uiKeyBits == 0 || uiKeyBits % 8 || uiKeyBits / 8 > sizeof(key))
		return SDR_INARGERR;
	int rc = sm2_internal(&k, uiIPKIndex, 1);
	if (rc == SDR_OK) rc = RAND_bytes(key, (int) uiKeyBits / 8) == 1 ? SDR_OK : SDR_RANDERR;
	if (rc == SDR_OK) rc = sm2_encrypt(&k, key, uiKeyBits / 8, pucKey);
	if (rc == SDR_OK) rc = key_new(sess, key, uiKeyBits / 8, phKeyHandle);
	OPENSSL_cleanse(key, sizeof(key));
	eck_free(&k);
	return rc;
}

int SDF_ImportKeyWithISK_ECC(void *hSessionHandle, unsigned int uiISKIndex, void *pucKey, void **phKeyHandle)
{
	ECK k;
	unsigned char key[136];
	unsigned int len = 0;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm2_internal(&k, uiISKIndex, 1);
	if (rc == SDR_OK) rc = sm2_decrypt(&k, pucKey, key, &len);
	if (rc == SDR_OK) rc = key_new(sess, key, len, phKeyHandle);
	OPENSSL_cleanse(key, sizeof(key));
	eck_free(&k);
	return rc;
}

/* C = [k]A + B: k the SM2 signing private key of kIndex (kIndex > 0), else e; A alone when neither; B may be absent */
int SDF_ECCMultAdd(void *hSessionHandle, unsigned int kIndex, void *e, void *A, void *B, void *C)
{
	ECK scalar, a, b;
	SESSION_OR_FAIL(hSessionHandle);
	memset(&scalar, 0, sizeof(scalar));
	memset(&b, 0, sizeof(b));
	if (A == NULL || C == NULL) return SDR_INARGERR;
	int rc = sm2_key_in(&a, A, NULL);
	if (rc == SDR_OK && kIndex > 0) rc = sm2_internal(&scalar, kIndex, 0);
	else if (rc == SDR_OK && e != NULL) rc = sm2_key_in(&scalar, NULL, e);
	if (rc == SDR_OK && B != NULL) rc = sm2_key_in(&b, B, NULL);
	if (rc == SDR_OK) {
		EC_POINT *R = EC_POINT_new(a.g);
		rc = SDR_PKOPERR;
		if (R && (scalar.d ? EC_POINT_mul(a.g, R, NULL, a.q, scalar.d, a.ctx) : EC_POINT_copy(R, a.q))
				&& (b.q == NULL || EC_POINT_add(a.g, R, R, b.q, a.ctx)) && !EC_POINT_is_at_infinity(a.g, R)) {
			EC_POINT_free(a.q);
			a.q = R;
			R = NULL;
			sm2_pub_out(C, &a);
			rc = SDR_OK;
		}
		EC_POINT_free(R);
	}
	eck_free(&scalar);
	eck_free(&a);
	eck_free(&b);
	return rc;
}

/* C = [e1]A1 + [e2]A2 + B, each term present when its parts are */
int SDF_ECCMultAdd2(void *hSessionHandle, void *e1, void *A1, void *e2, void *A2, void *B, void *C)
{
	void *es[3] = { e1, e2, NULL }, *as[3] = { A1, A2, B };
	ECK sum;
	SESSION_OR_FAIL(hSessionHandle);
	if (C == NULL) return SDR_INARGERR;
	memset(&sum, 0, sizeof(sum));
	sum.g = EC_GROUP_new_by_curve_name(NID_sm2);
	sum.ctx = BN_CTX_new();
	sum.q = sum.g ? EC_POINT_new(sum.g) : NULL;
	EC_POINT *term = sum.g ? EC_POINT_new(sum.g) : NULL;
	int rc = sum.ctx && sum.q && term && EC_POINT_set_to_infinity(sum.g, sum.q) ? SDR_OK : SDR_UNKNOWERR;
	for (int i = 0; rc == SDR_OK && i < 3; i++) {
		ECK e, a;
		memset(&e, 0, sizeof(e));
		memset(&a, 0, sizeof(a));
		if (as[i] == NULL || (i < 2 && es[i] == NULL)) continue;
		rc = sm2_key_in(&a, as[i], NULL);
		if (rc == SDR_OK && i < 2) rc = sm2_key_in(&e, NULL, es[i]);
		if (rc == SDR_OK && (!EC_POINT_mul(sum.g, term, NULL, a.q, i < 2 ? e.d : BN_value_one(), sum.ctx)
				|| !EC_POINT_add(sum.g, sum.q, sum.q, term, sum.ctx)))
			rc = SDR_PKOPERR;
		eck_free(&e);
		eck_free(&a);
	}
	if (rc == SDR_OK && EC_POINT_is_at_infinity(sum.g, sum.q)) rc = SDR_PKOPERR;
	if (rc == SDR_OK) sm2_pub_out(C, &sum);
	EC_POINT_free(term);
	eck_free(&sum);
	return rc;
}

/* c = k a + b mod n (k a alone, or a + b, when k or b is absent) */
int SDF_ECCModMultAdd(void *hSessionHandle, void *k, void *a, void *b, void *c)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (a == NULL || c == NULL) return SDR_INARGERR;
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *bk = k ? sm2_priv_bn(k) : NULL, *ba = sm2_priv_bn(a), *bb = b ? sm2_priv_bn(b) : NULL, *r = BN_new();
	const BIGNUM *n = g ? EC_GROUP_get0_order(g) : NULL;
	int rc = SDR_SKOPERR;
	if (n && ctx && ba && r && (k == NULL || bk) && (b == NULL || bb) && (bk ? BN_mod_mul(r, bk, ba, n, ctx) : BN_nnmod(r, ba, n, ctx))
			&& (bb == NULL || BN_mod_add(r, r, bb, n, ctx))) {
		sm2_priv_out(c, r);
		rc = SDR_OK;
	}
	BN_clear_free(bk), BN_clear_free(ba), BN_clear_free(bb), BN_clear_free(r);
	BN_CTX_free(ctx);
	EC_GROUP_free(g);
	return rc;
}

/* ------------------------------------------------------------------ ECDSA (named curves) */
static int ecdsa_usage(unsigned int alg) { return alg == SGD_ECDSA_ENC; }

static int ecdsa_internal(ECK *k, unsigned int uiKeyIndex, int usage, ECSLOT *s)
{
	memset(k, 0, sizeof(*k));
	int rc = ec_slot(EC_ECDSA, uiKeyIndex, usage, s);
	if (rc == SDR_OK) rc = eck_slot(k, s);
	return rc;
}

static int export_ecdsa(void *hSessionHandle, unsigned int uiKeyIndex, int usage, ECDSArefPublicKey *pucPublicKey)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL) return SDR_INARGERR;
	int rc = ecdsa_internal(&k, uiKeyIndex, usage, &s);
	if (rc == SDR_OK && !ecdsa_pub_out(pucPublicKey, &k, s.bits, s.curvetype)) rc = SDR_UNKNOWERR;
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_ExportSignPublicKey_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, ECDSArefPublicKey *pucPublicKey)
{
	return export_ecdsa(hSessionHandle, uiKeyIndex, 0, pucPublicKey);
}

int SDF_ExportEncPublicKey_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, ECDSArefPublicKey *pucPublicKey)
{
	return export_ecdsa(hSessionHandle, uiKeyIndex, 1, pucPublicKey);
}

/* the prime curve given by param, or the curve in force when param is all zero */
static int curve_in(const ECCrefCurveParam *param, ECSLOT *curve)
{
	LOCK();
	*curve = g_curve;
	UNLOCK();
	if (param != NULL && !all_zero((const unsigned char *) param, sizeof(*param) - 4)) {
		EC_GROUP *g = group_of_param(param);
		if (g == NULL) return SDR_INARGERR;
		EC_GROUP_free(g);
		curve->nid = NID_undef;
		curve->param = *param;
		curve->bits = param->len ? param->len : 256;
	}
	return SDR_OK;
}

static void curve_set(const ECSLOT *curve)
{
	LOCK();
	g_curve.nid = curve->nid;
	g_curve.param = curve->param;
	g_curve.bits = curve->bits;
	UNLOCK();
}

/*
 * Two calls share this name. ECDSA on a named curve: (uiAlgID SGD_ECDSA, key bits, the curve type
 * passed in place of pCurve, ECDSArefPublicKey, ECDSArefPrivateKey); ECDSA on the curve of an
 * ECCrefCurveParam (all zero: the curve in force), which becomes the curve in force: (uiAlgID an
 * SM2 id, key bits, ECCrefCurveParam, ECCrefPublicKey, ECCrefPrivateKey).
 */
int SDF_GenerateKeyPair_ECDSA(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyBits, void *pCurve,
		void *pucPublicKey, void *pucPrivateKey)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucPublicKey == NULL || pucPrivateKey == NULL) return SDR_INARGERR;
	memset(&s, 0, sizeof(s));
	memset(&k, 0, sizeof(k));
	int rc;
	if (uiAlgID == SGD_ECDSA) {
		s.curvetype = (unsigned int) (uintptr_t) pCurve;
		s.bits = uiKeyBits;
		s.nid = ecdsa_nid(s.curvetype, uiKeyBits);
		rc = s.nid == NID_undef ? SDR_ALGNOTSUPPORT : ec_slot_generate(&s);
		if (rc == SDR_OK) rc = eck_slot(&k, &s);
		if (rc == SDR_OK) {
			ECDSArefPrivateKey *priv = pucPrivateKey;
			ecdsa_pub_out(pucPublicKey, &k, s.bits, s.curvetype);
			memset(priv, 0, sizeof(*priv));
			priv->bits = s.bits;
			priv->curvetype = s.curvetype;
			memcpy(priv->D, s.d, 80);
		}
	} else {
		rc = curve_in(pCurve, &s);
		if (rc == SDR_OK) rc = ec_slot_generate(&s);
		if (rc == SDR_OK) rc = eck_slot(&k, &s);
		if (rc == SDR_OK && field_len(k.g) > 32) rc = SDR_ALGNOTSUPPORT;
		if (rc == SDR_OK) {
			ECCrefPublicKey *pub = pucPublicKey;
			ECCrefPrivateKey *priv = pucPrivateKey;
			pub->bits = priv->bits = uiKeyBits;
			point_out(k.g, k.q, pub->x, pub->y, 32, k.ctx);
			bn_out(k.d, priv->K, 32);
			curve_set(&s);
		}
	}
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_InternalEncrypt_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, ECIESrefCipher *pucEncData, unsigned int *puiEncDataLength)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_internal(&k, uiKeyIndex, ecdsa_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = ecies_encrypt(&k, pucData, uiDataLength, pucEncData, puiEncDataLength);
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_InternalDecrypt_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, ECIESrefCipher *pucEncData,
		unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_internal(&k, uiKeyIndex, ecdsa_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = ecies_decrypt(&k, pucEncData, uiEncDataLength, pucData, puiDataLength);
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_ExternalEncrypt_ECDSA(void *hSessionHandle, unsigned int uiAlgID, ECDSArefPublicKey *pucPublicKey,
		unsigned char *pucData, unsigned int uiDataLength, ECIESrefCipher *pucEncData, unsigned int *puiEncDataLength)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_key_in(&k, pucPublicKey, NULL);
	if (rc == SDR_OK) rc = ecies_encrypt(&k, pucData, uiDataLength, pucEncData, puiEncDataLength);
	eck_free(&k);
	return rc;
}

int SDF_ExternalDecrypt_ECDSA(void *hSessionHandle, unsigned int uiAlgID, ECDSArefPrivateKey *pucPrivateKey,
		ECIESrefCipher *pucEncData, unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
	ECK k;
	(void) uiAlgID;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_key_in(&k, NULL, pucPrivateKey);
	if (rc == SDR_OK) rc = ecies_decrypt(&k, pucEncData, uiEncDataLength, pucData, puiDataLength);
	eck_free(&k);
	return rc;
}

int SDF_InternalSign_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, unsigned char *pucSignature, unsigned int *puiSignatureLength)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_internal(&k, uiKeyIndex, ecdsa_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = ecdsa_sign(&k, pucData, uiDataLength, pucSignature, puiSignatureLength);
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_InternalVerify_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, unsigned char *pucSignature, unsigned int uiSignatureLength)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = ecdsa_internal(&k, uiKeyIndex, ecdsa_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = ecdsa_verify(&k, pucData, uiDataLength, pucSignature, uiSignatureLength);
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

/* an ECC key on the curve in force: an ECCrefPublicKey or an ECCrefPrivateKey (32-byte fields) */
static int ecc_key_in(ECK *k, const ECCrefPublicKey *pub, const ECCrefPrivateKey *priv)
{
	ECSLOT curve;
	memset(k, 0, sizeof(*k));
	curve_in(NULL, &curve);
	EC_GROUP *g = group_of(&curve);
	if (priv != NULL) return eck_make(k, g, BN_bin2bn(priv->K, 32, NULL), NULL) ? SDR_OK : SDR_KEYERR;
	BN_CTX *ctx = BN_CTX_new();
	EC_POINT *q = g && pub ? point_in(g, pub->x, 32, pub->y, 32, ctx) : NULL;
	BN_CTX_free(ctx);
	return eck_make(k, g, NULL, q) ? SDR_OK : SDR_KEYERR;
}

/* r and s as long as the ECCSignature's fields (32 bytes) */
static int ecc_sign(const ECK *k, const unsigned char *data, unsigned int len, ECCSignature *sig)
{
	unsigned char rs[160];
	unsigned int rl = 0;
	if (sig == NULL) return SDR_INARGERR;
	if (order_len(k->g) > 32) return SDR_ALGNOTSUPPORT;
	int rc = ecdsa_sign(k, data, len, rs, &rl);
	if (rc == SDR_OK) {
		ralign(sig->r, 32, rs, rl / 2);
		ralign(sig->s, 32, rs + rl / 2, rl / 2);
	}
	return rc;
}

/*
 * Two calls share this name: ECDSA with an ECDSArefPrivateKey (uiAlgID SGD_ECDSA_SIGN; the
 * signature r || s and its length), and with an ECCrefPrivateKey on the curve in force (uiAlgID
 * an SM2 id; an ECCSignature, no length).
 */
int SDF_ExternalSign_ECDSA(void *hSessionHandle, unsigned int uiAlgID, void *pucPrivateKey, unsigned char *pucData,
		unsigned int uiDataLength, unsigned char *pucSignature, unsigned int *puiSignatureLength)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int ecdsa = (uiAlgID & 0xFFFF0000u) == SGD_ECDSA;
	int rc = ecdsa ? ecdsa_key_in(&k, NULL, pucPrivateKey) : ecc_key_in(&k, NULL, pucPrivateKey);
	if (rc == SDR_OK) {
		rc = ecdsa ? ecdsa_sign(&k, pucData, uiDataLength, pucSignature, puiSignatureLength)
			: ecc_sign(&k, pucData, uiDataLength, (ECCSignature *) pucSignature);
	}
	eck_free(&k);
	return rc;
}

/* Two calls, as SDF_ExternalSign_ECDSA: (SGD_ECDSA_SIGN, ECDSArefPublicKey, data, r || s, its length), (SM2 id, ECCrefPublicKey, data, ECCSignature) */
int SDF_ExternalVerify_ECDSA(void *hSessionHandle, unsigned int uiAlgID, void *pucPublicKey, unsigned char *pucData,
		unsigned int uiDataLength, unsigned char *pucSignature, unsigned int uiSignatureLength)
{
	ECK k;
	SESSION_OR_FAIL(hSessionHandle);
	int ecdsa = (uiAlgID & 0xFFFF0000u) == SGD_ECDSA;
	int rc = ecdsa ? ecdsa_key_in(&k, pucPublicKey, NULL) : ecc_key_in(&k, pucPublicKey, NULL);
	if (rc == SDR_OK) rc = ecdsa_verify(&k, pucData, uiDataLength, pucSignature, ecdsa ? uiSignatureLength : 64);
	eck_free(&k);
	return rc;
}

int SDF_InitECC_Secp256k1(void *hSessionHandle)
{
	SESSION_OR_FAIL(hSessionHandle);
	LOCK();
	g_curve.nid = NID_secp256k1;
	g_curve.bits = 256;
	UNLOCK();
	return SDR_OK;
}

/* new sign and encryption pairs at an index, on the curve of pECCParam (all zero: the curve in force, written back) */
int SWCSM_GenerateECCKeyPair_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, ECCrefCurveParam *pECCParam)
{
	ECSLOT curve, pair[2];
	SESSION_OR_FAIL(hSessionHandle);
	if (!in_range(uiKeyIndex) || pECCParam == NULL) return SDR_INARGERR;
	int rc = curve_in(pECCParam, &curve);
	for (int i = 0; rc == SDR_OK && i < 2; i++) {
		pair[i] = curve;
		rc = ec_slot_generate(&pair[i]);
	}
	if (rc == SDR_OK) {
		EC_GROUP *g = group_of(&curve);
		if (g == NULL || field_len(g) > 32 || !param_of(g, curve.bits, pECCParam)) rc = SDR_ALGNOTSUPPORT;
		EC_GROUP_free(g);
	}
	if (rc == SDR_OK) {
		LOCK();
		g_ecc[uiKeyIndex][0] = pair[0];
		g_ecc[uiKeyIndex][1] = pair[1];
		UNLOCK();
		curve_set(&curve);
	}
	OPENSSL_cleanse(pair, sizeof(pair));
	return rc;
}

int SDF_InternalSign_ECDSA_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, ECCSignature *pucSignature)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	memset(&k, 0, sizeof(k));
	int rc = ec_slot(EC_ECC, uiKeyIndex, sm2_enc_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = eck_slot(&k, &s);
	if (rc == SDR_OK) rc = ecc_sign(&k, pucData, uiDataLength, pucSignature);
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

int SDF_InternalVerify_ECDSA_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
		unsigned int uiDataLength, ECCSignature *pucSignature)
{
	ECK k;
	ECSLOT s;
	SESSION_OR_FAIL(hSessionHandle);
	memset(&k, 0, sizeof(k));
	int rc = ec_slot(EC_ECC, uiKeyIndex, sm2_enc_usage(uiAlgID), &s);
	if (rc == SDR_OK) rc = eck_slot(&k, &s);
	if (rc == SDR_OK) rc = pucSignature ? ecdsa_verify(&k, pucData, uiDataLength, (unsigned char *) pucSignature, 64) : SDR_INARGERR;
	OPENSSL_cleanse(&s, sizeof(s));
	eck_free(&k);
	return rc;
}

/* ------------------------------------------------------------------ symmetric keys and ciphers */
static int sym_slot(unsigned int index, unsigned char key[SYM_LEN])
{
	int rc = SDR_OK;
	if (!in_range(index)) return SDR_INARGERR;
	LOCK();
	if (!g_sym[index].present && index <= PRELOADED && RAND_bytes(g_sym[index].key, SYM_LEN) == 1) g_sym[index].present = 1;
	if (g_sym[index].present) memcpy(key, g_sym[index].key, SYM_LEN);
	else rc = SDR_KEYNOTEXIST;
	UNLOCK();
	return rc;
}

int SDF_ImportKey(void *hSessionHandle, unsigned char *pucKey, unsigned int uiKeyLength, void **phKeyHandle)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (pucKey == NULL) return SDR_INARGERR;
	return key_new(sess, pucKey, uiKeyLength, phKeyHandle);
}

int SDF_GetSymmKeyHandle(void *hSessionHandle, unsigned int uiKeyIndex, void **phKeyHandle)
{
	unsigned char key[SYM_LEN];
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sym_slot(uiKeyIndex, key);
	if (rc == SDR_OK) rc = key_new(sess, key, SYM_LEN, phKeyHandle);
	OPENSSL_cleanse(key, sizeof(key));
	return rc;
}

int SDF_GetSymmKeyHandle_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, void **phKeyHandle)
{
	(void) uiAlgID;
	return SDF_GetSymmKeyHandle(hSessionHandle, uiKeyIndex, phKeyHandle);
}

int SDF_DestroyKey(void *hSessionHandle, void *hKeyHandle)
{
	KEYHANDLE **pk;
	SESSION_OR_FAIL(hSessionHandle);
	LOCK();
	for (pk = &g_keys; *pk != NULL && *pk != hKeyHandle; pk = &(*pk)->next)
		;
	KEYHANDLE *k = *pk;
	if (k != NULL) *pk = k->next;
	UNLOCK();
	if (k == NULL) return SDR_KEYNOTEXIST;
	OPENSSL_cleanse(k, sizeof(*k));
	free(k);
	return SDR_OK;
}

static int crypt_with_handle(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV,
		unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucOut, unsigned int *puiOutLength, int encrypt)
{
	unsigned char key[KEY_MAX];
	unsigned int keylen;
	SESSION_OR_FAIL(hSessionHandle);
	int rc = key_of(hKeyHandle, key, &keylen);
	if (rc == SDR_OK) rc = sym_crypt(uiAlgID, key, keylen, pucIV, pucData, uiDataLength, pucOut, encrypt);
	if (rc == SDR_OK && puiOutLength) *puiOutLength = uiDataLength;
	OPENSSL_cleanse(key, sizeof(key));
	return rc;
}

int SDF_Encrypt(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucData,
		unsigned int uiDataLength, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
	return crypt_with_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength, 1);
}

int SDF_Decrypt(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucEncData,
		unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
	return crypt_with_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength, 0);
}

/* ------------------------------------------------------------------ hash and HMAC */
int SDF_HashInit(void *hSessionHandle, unsigned int uiAlgID, void *pucPublicKey, unsigned char *pucID, unsigned int uiIDLength)
{
	unsigned char z[32];
	SESSION_OR_FAIL(hSessionHandle);
	const EVP_MD *md = digest_of(uiAlgID);
	if (md == NULL) return SDR_ALGNOTSUPPORT;
	int with_z = uiAlgID == SGD_SM3 && pucID != NULL && uiIDLength > 0;
	if (with_z && !sm2_z(pucPublicKey, pucID, uiIDLength, z)) return SDR_INARGERR;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	if (ctx == NULL || !EVP_DigestInit_ex(ctx, md, NULL) || (with_z && !EVP_DigestUpdate(ctx, z, 32))) {
		EVP_MD_CTX_free(ctx);
		return SDR_UNKNOWERR;
	}
	EVP_MD_CTX_free(sess->md);
	sess->md = ctx;
	return SDR_OK;
}

int SDF_HashUpdate(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (sess->md == NULL) return SDR_STEPERR;
	if (pucData == NULL && uiDataLength) return SDR_INARGERR;
	return EVP_DigestUpdate(sess->md, pucData, uiDataLength) ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_HashFinal(void *hSessionHandle, unsigned char *pucHash, unsigned int *puiHashLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (sess->md == NULL) return SDR_STEPERR;
	if (pucHash == NULL || puiHashLength == NULL) return SDR_INARGERR;
	int ok = EVP_DigestFinal_ex(sess->md, pucHash, puiHashLength);
	EVP_MD_CTX_free(sess->md);
	sess->md = NULL;
	return ok ? SDR_OK : SDR_UNKNOWERR;
}

/* HMAC with the key of a handle (the whole key, any length) */
int SDF_HMAC(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucData, unsigned int uiDataLength,
		unsigned char *pucHMAC, unsigned int *puiHMACLength)
{
	unsigned char key[KEY_MAX];
	unsigned int keylen;
	SESSION_OR_FAIL(hSessionHandle);
	const EVP_MD *md = digest_of(uiAlgID);
	if (md == NULL) return SDR_ALGNOTSUPPORT;
	if (pucData == NULL || pucHMAC == NULL || puiHMACLength == NULL) return SDR_INARGERR;
	int rc = key_of(hKeyHandle, key, &keylen);
	if (rc == SDR_OK && !hmac(md, key, keylen, pucData, uiDataLength, pucHMAC, puiHMACLength)) rc = SDR_UNKNOWERR;
	OPENSSL_cleanse(key, sizeof(key));
	return rc;
}

/* HMAC with a key passed in, as LIBCrypto calls it: (algorithm, key, key length, data, length, HMAC, its length) */
int SDF_CalculateHMAC(void *hSessionHandle, unsigned int uiAlgID, unsigned char *pucKey, unsigned int uiKeyLength,
		unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucHMAC, unsigned int *puiHMACLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	const EVP_MD *md = digest_of(uiAlgID);
	if (md == NULL) return SDR_ALGNOTSUPPORT;
	if (pucKey == NULL || pucData == NULL || pucHMAC == NULL || puiHMACLength == NULL) return SDR_INARGERR;
	return hmac(md, pucKey, uiKeyLength, pucData, uiDataLength, pucHMAC, puiHMACLength) ? SDR_OK : SDR_UNKNOWERR;
}

/* HMAC in steps with the internal symmetric key of an index; the IV is not used */
int SDF_HMAC_Init(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucIV, unsigned int uiIVLength)
{
	unsigned char key[SYM_LEN];
	(void) pucIV, (void) uiIVLength;
	SESSION_OR_FAIL(hSessionHandle);
	const EVP_MD *md = digest_of(uiAlgID);
	if (md == NULL) return SDR_ALGNOTSUPPORT;
	int rc = sym_slot(uiKeyIndex, key);
	if (rc == SDR_OK) {
		EVP_MAC_CTX *ctx = hmac_new(md, key, SYM_LEN);
		if (ctx == NULL) {
			rc = SDR_UNKNOWERR;
		} else {
			EVP_MAC_CTX_free(sess->hmac);
			sess->hmac = ctx;
		}
	}
	OPENSSL_cleanse(key, sizeof(key));
	return rc;
}

int SDF_HMAC_Update(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (sess->hmac == NULL) return SDR_STEPERR;
	if (pucData == NULL && uiDataLength) return SDR_INARGERR;
	return EVP_MAC_update(sess->hmac, pucData, uiDataLength) ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_HMAC_Final(void *hSessionHandle, unsigned char *pucHMAC, unsigned int *puiHMACLength)
{
	size_t n = 0;
	SESSION_OR_FAIL(hSessionHandle);
	if (sess->hmac == NULL) return SDR_STEPERR;
	if (pucHMAC == NULL || puiHMACLength == NULL) return SDR_INARGERR;
	int ok = EVP_MAC_final(sess->hmac, pucHMAC, &n, EVP_MAX_MD_SIZE);
	*puiHMACLength = (unsigned int) n;
	EVP_MAC_CTX_free(sess->hmac);
	sess->hmac = NULL;
	return ok ? SDR_OK : SDR_UNKNOWERR;
}

/* ------------------------------------------------------------------ vendor extension: decrypt and MAC (stand-in) */
/* uiMACFlag: 0 SM4, 1 AES, 2 3DES, with the internal symmetric key of the index */
static unsigned int decmac_family(unsigned int flag)
{
	return flag == 0 ? SGD_SM4 : flag == 1 ? SGD_AES : flag == 2 ? SGD_3DES : 0;
}

/* decrypts each block (ECB) and chains the plaintext into the CBC-MAC */
static int decmac_run(unsigned int family, const unsigned char *key, unsigned char *chain, const unsigned char *data, unsigned int len)
{
	BLOCK b;
	unsigned char plain[16], x[16];
	int rc = block_init(&b, family, key, SYM_LEN);
	if (rc != SDR_OK) return rc;
	if (data == NULL || len % b.block != 0) rc = SDR_INARGERR;
	for (unsigned int off = 0; rc == SDR_OK && off < len; off += b.block) {
		if (!block_run(b.dec, data + off, plain, b.block)) rc = SDR_SYMOPERR;
		for (int i = 0; i < b.block; i++) x[i] = chain[i] ^ plain[i];
		if (rc == SDR_OK && !block_run(b.enc, x, chain, b.block)) rc = SDR_SYMOPERR;
	}
	OPENSSL_cleanse(plain, sizeof(plain));
	block_free(&b);
	return rc;
}

int SDF_DecAndCalculateMAC_Init(void *hSessionHandle, unsigned int uiKEKIndex, unsigned int uiMACFlag)
{
	SESSION_OR_FAIL(hSessionHandle);
	unsigned int family = decmac_family(uiMACFlag);
	if (family == 0) return SDR_INARGERR;
	int rc = sym_slot(uiKEKIndex, sess->decmac_key);
	if (rc == SDR_OK) {
		sess->decmac = 1;
		sess->decmac_family = family;
		memset(sess->decmac_chain, 0, sizeof(sess->decmac_chain));
	}
	return rc;
}

int SDF_DecAndCalculateMAC_Update(void *hSessionHandle, unsigned char *pucEncData, unsigned int uiEncDataLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (!sess->decmac) return SDR_STEPERR;
	return decmac_run(sess->decmac_family, sess->decmac_key, sess->decmac_chain, pucEncData, uiEncDataLength);
}

int SDF_DecAndCalculateMAC_Final(void *hSessionHandle, unsigned char *pucMAC, unsigned int *puiMACLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (!sess->decmac) return SDR_STEPERR;
	if (pucMAC == NULL || puiMACLength == NULL) return SDR_INARGERR;
	unsigned int n = sess->decmac_family == SGD_3DES ? 8 : 16;
	memcpy(pucMAC, sess->decmac_chain, n);
	*puiMACLength = n;
	sess->decmac = 0;
	OPENSSL_cleanse(sess->decmac_key, sizeof(sess->decmac_key));
	return SDR_OK;
}

/* one call: (KEK index, encrypted data, its length, MAC flag, MAC, its length) */
int SDF_DecAndCalculateMAC(void *hSessionHandle, unsigned int uiKEKIndex, unsigned char *pucEncData, unsigned int uiEncDataLength,
		unsigned int uiMACFlag, unsigned char *pucMAC, unsigned int *puiMACLength)
{
	unsigned char key[SYM_LEN], chain[16] = { 0 };
	SESSION_OR_FAIL(hSessionHandle);
	unsigned int family = decmac_family(uiMACFlag);
	if (family == 0 || pucMAC == NULL || puiMACLength == NULL) return SDR_INARGERR;
	int rc = sym_slot(uiKEKIndex, key);
	if (rc == SDR_OK) rc = decmac_run(family, key, chain, pucEncData, uiEncDataLength);
	if (rc == SDR_OK) {
		*puiMACLength = family == SGD_3DES ? 8 : 16;
		memcpy(pucMAC, chain, *puiMACLength);
	}
	OPENSSL_cleanse(key, sizeof(key));
	return rc;
}

/* ------------------------------------------------------------------ SM9 (stand-in, see the top) */
/* out = KDF-SM3(tag || a || b || c) */
static int sm9_kdf(const char *tag, const void *a, size_t alen, const void *b, size_t blen, const void *c, size_t clen,
		unsigned char *out, size_t outlen)
{
	size_t zlen;
	unsigned char *z = concat(&zlen, 4, tag, strlen(tag), a, alen, b, blen, c, clen);
	int ok = z != NULL && kdf(EVP_sm3(), z, zlen, out, outlen);
	free(z);
	return ok;
}

/* master public keys (sign: 128 bytes, enc: 64 bytes) follow from the master private key s */
static void sm9_sign_mpk(const unsigned char s[32], SM9refSignMasterPublicKey *p)
{
	p->bits = 256;
	sm9_kdf("SM9 sign master", s, 32, NULL, 0, NULL, 0, p->P, 128);
}

static void sm9_enc_mpk(const unsigned char s[32], SM9refEncMasterPublicKey *p)
{
	p->bits = 256;
	sm9_kdf("SM9 enc master", s, 32, NULL, 0, NULL, 0, p->P, 64);
}

static void sm9_pairg(const unsigned char *mpk, size_t len, unsigned char *g, unsigned int *glen)
{
	sm9_kdf("SM9 pairing", mpk, len, NULL, 0, NULL, 0, g, 384);
	if (glen) *glen = 384;
}

/* user keys follow from the master public key, hid and ID (so do the stand-in's results) */
static void sm9_sign_user(const SM9refSignMasterPublicKey *mpk, unsigned char hid, const unsigned char *id, unsigned int idlen,
		SM9refSignUserPrivateKey *u)
{
	u->bits = 256;
	sm9_kdf("SM9 sign user", mpk->P, 128, &hid, 1, id, idlen, u->d, 64);
}

static void sm9_enc_user(const SM9refEncMasterPublicKey *mpk, unsigned char hid, const unsigned char *id, unsigned int idlen,
		SM9refEncUserPrivateKey *u)
{
	u->bits = 256;
	sm9_kdf("SM9 enc user", mpk->P, 64, &hid, 1, id, idlen, u->d, 128);
}

static int sm9_master(unsigned int index, int usage, unsigned char s[32])
{
	int rc = SDR_OK;
	if (!in_range(index)) return SDR_INARGERR;
	LOCK();
	if (!g_sm9_master[index][usage].present && index <= PRELOADED && RAND_bytes(g_sm9_master[index][usage].s, 32) == 1)
		g_sm9_master[index][usage].present = 1;
	if (g_sm9_master[index][usage].present) memcpy(s, g_sm9_master[index][usage].s, 32);
	else rc = SDR_KEYNOTEXIST;
	UNLOCK();
	return rc;
}

static int sm9_user(unsigned int index, int usage, unsigned char *k, size_t len)
{
	int rc = SDR_OK;
	if (!in_range(index)) return SDR_INARGERR;
	LOCK();
	if (g_sm9_user[index][usage].present) memcpy(k, g_sm9_user[index][usage].k, len);
	else rc = SDR_KEYNOTEXIST;
	UNLOCK();
	return rc;
}

static int sm9_generate_master(void *hSessionHandle, int usage, unsigned int uiKeyBits, void *pub, SM9refMasterPrivateKey *priv,
		unsigned char *pairG, unsigned int *puiPairGLength)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (pub == NULL || priv == NULL || uiKeyBits != 256) return SDR_INARGERR;
	priv->bits = 256;
	if (RAND_bytes(priv->s, 32) != 1) return SDR_RANDERR;
	if (usage == 0) sm9_sign_mpk(priv->s, pub);
	else sm9_enc_mpk(priv->s, pub);
	if (pairG != NULL) sm9_pairg(usage == 0 ? ((SM9refSignMasterPublicKey *) pub)->P : ((SM9refEncMasterPublicKey *) pub)->P,
			usage == 0 ? 128 : 64, pairG, puiPairGLength);
	return SDR_OK;
}

int SDF_GenerateSignMasterPrivateKey_SM9(void *hSessionHandle, unsigned int uiKeyBits, SM9refSignMasterPublicKey *pPublicKey,
		SM9refMasterPrivateKey *pPrivateKey, unsigned char *pPairG, unsigned int *puiPairGLength)
{
	return sm9_generate_master(hSessionHandle, 0, uiKeyBits, pPublicKey, pPrivateKey, pPairG, puiPairGLength);
}

int SDF_GenerateEncMasterPrivateKey_SM9(void *hSessionHandle, unsigned int uiKeyBits, SM9refEncMasterPublicKey *pPublicKey,
		SM9refMasterPrivateKey *pPrivateKey, unsigned char *pPairG, unsigned int *puiPairGLength)
{
	return sm9_generate_master(hSessionHandle, 1, uiKeyBits, pPublicKey, pPrivateKey, pPairG, puiPairGLength);
}

int SDF_ExportSignMasterPublicKey_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refSignMasterPublicKey *pPublicKey)
{
	unsigned char s[32];
	SESSION_OR_FAIL(hSessionHandle);
	if (pPublicKey == NULL) return SDR_INARGERR;
	int rc = sm9_master(uiKeyIndex, 0, s);
	if (rc == SDR_OK) sm9_sign_mpk(s, pPublicKey);
	OPENSSL_cleanse(s, sizeof(s));
	return rc;
}

int SDF_ExportEncMasterPublicKey_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refEncMasterPublicKey *pPublicKey)
{
	unsigned char s[32];
	SESSION_OR_FAIL(hSessionHandle);
	if (pPublicKey == NULL) return SDR_INARGERR;
	int rc = sm9_master(uiKeyIndex, 1, s);
	if (rc == SDR_OK) sm9_enc_mpk(s, pPublicKey);
	OPENSSL_cleanse(s, sizeof(s));
	return rc;
}

int SDF_ExportSignMasterKeyPairG_SM9(void *hSessionHandle, unsigned int uiKeyIndex, unsigned char *pPairG, unsigned int *puiPairGLength)
{
	unsigned char s[32];
	SM9refSignMasterPublicKey mpk;
	SESSION_OR_FAIL(hSessionHandle);
	if (pPairG == NULL) return SDR_INARGERR;
	int rc = sm9_master(uiKeyIndex, 0, s);
	if (rc == SDR_OK) {
		sm9_sign_mpk(s, &mpk);
		sm9_pairg(mpk.P, 128, pPairG, puiPairGLength);
	}
	OPENSSL_cleanse(s, sizeof(s));
	return rc;
}

int SDF_ExportEncMasterKeyPairG_SM9(void *hSessionHandle, unsigned int uiKeyIndex, unsigned char *pPairG, unsigned int *puiPairGLength)
{
	unsigned char s[32];
	SM9refEncMasterPublicKey mpk;
	SESSION_OR_FAIL(hSessionHandle);
	if (pPairG == NULL) return SDR_INARGERR;
	int rc = sm9_master(uiKeyIndex, 1, s);
	if (rc == SDR_OK) {
		sm9_enc_mpk(s, &mpk);
		sm9_pairg(mpk.P, 64, pPairG, puiPairGLength);
	}
	OPENSSL_cleanse(s, sizeof(s));
	return rc;
}

/* a user key from a master private key s: usage 0 sign (SM9refSignUserPrivateKey), 1 encryption */
static int sm9_user_of(int usage, const unsigned char s[32], unsigned char hid, const unsigned char *id, unsigned int idlen, void *out)
{
	if (out == NULL || id == NULL || idlen == 0) return SDR_INARGERR;
	if (usage == 0) {
		SM9refSignMasterPublicKey mpk;
		sm9_sign_mpk(s, &mpk);
		sm9_sign_user(&mpk, hid, id, idlen, out);
	} else {
		SM9refEncMasterPublicKey mpk;
		sm9_enc_mpk(s, &mpk);
		sm9_enc_user(&mpk, hid, id, idlen, out);
	}
	return SDR_OK;
}

static int sm9_user_by_index(void *hSessionHandle, int usage, unsigned int uiMasterIndex, unsigned char hid, unsigned char *id,
		unsigned int idlen, void *out)
{
	unsigned char s[32];
	SESSION_OR_FAIL(hSessionHandle);
	int rc = sm9_master(uiMasterIndex, usage, s);
	if (rc == SDR_OK) rc = sm9_user_of(usage, s, hid, id, idlen, out);
	OPENSSL_cleanse(s, sizeof(s));
	return rc;
}

static int sm9_user_by_key(void *hSessionHandle, int usage, const SM9refMasterPrivateKey *master, unsigned char hid,
		unsigned char *id, unsigned int idlen, void *out)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (master == NULL) return SDR_INARGERR;
	return sm9_user_of(usage, master->s, hid, id, idlen, out);
}

int SDF_GenerateSignUserPrivateKey_SM9(void *hSessionHandle, unsigned int uiMasterIndex, unsigned char hid, unsigned char *pucUserID,
		unsigned int uiUserIDLen, SM9refSignUserPrivateKey *pUserPrivateKey)
{
	return sm9_user_by_index(hSessionHandle, 0, uiMasterIndex, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

int SDF_GenerateEncUserPrivateKey_SM9(void *hSessionHandle, unsigned int uiMasterIndex, unsigned char hid, unsigned char *pucUserID,
		unsigned int uiUserIDLen, SM9refEncUserPrivateKey *pUserPrivateKey)
{
	return sm9_user_by_index(hSessionHandle, 1, uiMasterIndex, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

int SDF_GenerateSignUserPrivateKey_SM9_Ex(void *hSessionHandle, SM9refMasterPrivateKey *pMasterPrivateKey, unsigned char hid,
		unsigned char *pucUserID, unsigned int uiUserIDLen, SM9refSignUserPrivateKey *pUserPrivateKey)
{
	return sm9_user_by_key(hSessionHandle, 0, pMasterPrivateKey, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

int SDF_GenerateEncUserPrivateKey_SM9_Ex(void *hSessionHandle, SM9refMasterPrivateKey *pMasterPrivateKey, unsigned char hid,
		unsigned char *pucUserID, unsigned int uiUserIDLen, SM9refEncUserPrivateKey *pUserPrivateKey)
{
	return sm9_user_by_key(hSessionHandle, 1, pMasterPrivateKey, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

/* the card's form (an index first, then the master private key); the same result */
int SDF_GenerateSignUserPrivateKeyEx_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refMasterPrivateKey *pMasterPrivateKey,
		unsigned char hid, unsigned char *pucUserID, unsigned int uiUserIDLen, SM9refSignUserPrivateKey *pUserPrivateKey)
{
	(void) uiKeyIndex;
	return sm9_user_by_key(hSessionHandle, 0, pMasterPrivateKey, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

int SDF_GenerateEncUserPrivateKeyEx_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refMasterPrivateKey *pMasterPrivateKey,
		unsigned char hid, unsigned char *pucUserID, unsigned int uiUserIDLen, SM9refEncUserPrivateKey *pUserPrivateKey)
{
	(void) uiKeyIndex;
	return sm9_user_by_key(hSessionHandle, 1, pMasterPrivateKey, hid, pucUserID, uiUserIDLen, pUserPrivateKey);
}

static int sm9_import_user(void *hSessionHandle, int usage, unsigned int uiKeyIndex, const void *key)
{
	SESSION_OR_FAIL(hSessionHandle);
	if (key == NULL || !in_range(uiKeyIndex)) return SDR_INARGERR;
	LOCK();
	memcpy(g_sm9_user[uiKeyIndex][usage].k, (const unsigned char *) key + 4, usage == 0 ? 64 : 128);
	g_sm9_user[uiKeyIndex][usage].present = 1;
	UNLOCK();
	return SDR_OK;
}

int SDF_ImportUserSignPrivateKey_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refSignUserPrivateKey *pUserPrivateKey)
{
	return sm9_import_user(hSessionHandle, 0, uiKeyIndex, pUserPrivateKey);
}

int SDF_ImportUserEncPrivateKey_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refEncUserPrivateKey *pUserPrivateKey)
{
	return sm9_import_user(hSessionHandle, 1, uiKeyIndex, pUserPrivateKey);
}

/* h = HMAC-SM3(user key, master public key || x || y || data), x || y random */
static int sm9_tag(const unsigned char du[64], const SM9refSignMasterPublicKey *mpk, const unsigned char xy[64],
		const unsigned char *data, unsigned int len, unsigned char h[32])
{
	size_t blen;
	unsigned int hl;
	unsigned char *buf = concat(&blen, 3, mpk->P, (size_t) 128, xy, (size_t) 64, data, (size_t) len);
	int ok = buf != NULL && hmac(EVP_sm3(), du, 64, buf, blen, h, &hl);
	free(buf);
	return ok;
}

static int sm9_sign(unsigned int uiKeyIndex, const SM9refSignUserPrivateKey *user, const SM9refSignMasterPublicKey *mpk,
		const unsigned char *data, unsigned int len, SM9Signature *sig)
{
	unsigned char du[64];
	if (mpk == NULL || sig == NULL || (data == NULL && len)) return SDR_INARGERR;
	int rc = user != NULL ? SDR_OK : sm9_user(uiKeyIndex, 0, du, 64);
	if (user != NULL) memcpy(du, user->d, 64);
	if (rc == SDR_OK) rc = RAND_bytes(sig->S, 64) == 1 ? SDR_OK : SDR_RANDERR;
	if (rc == SDR_OK && !sm9_tag(du, mpk, sig->S, data, len, sig->h)) rc = SDR_SIGNERR;
	OPENSSL_cleanse(du, sizeof(du));
	return rc;
}

static int sm9_verify(unsigned char hid, const unsigned char *id, unsigned int idlen, const SM9refSignMasterPublicKey *mpk,
		const unsigned char *data, unsigned int len, const SM9Signature *sig)
{
	SM9refSignUserPrivateKey user;
	unsigned char h[32];
	if (id == NULL || mpk == NULL || sig == NULL || (data == NULL && len)) return SDR_INARGERR;
	sm9_sign_user(mpk, hid, id, idlen, &user);
	int rc = sm9_tag(user.d, mpk, sig->S, data, len, h) && CRYPTO_memcmp(h, sig->h, 32) == 0 ? SDR_OK : SDR_SM9_VERIFYERR;
	OPENSSL_cleanse(&user, sizeof(user));
	return rc;
}

/* (index of the user key, or 0 and the user key; master public key; data; signature) */
int SDF_Sign_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refSignUserPrivateKey *pUserPrivateKey,
		SM9refSignMasterPublicKey *pMasterPublicKey, unsigned char *pucData, unsigned int uiDataLength, SM9Signature *pSignature)
{
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_sign(uiKeyIndex, pUserPrivateKey, pMasterPublicKey, pucData, uiDataLength, pSignature);
}

int SDF_SignEx_SM9(void *hSessionHandle, unsigned int uiKeyIndex, SM9refSignUserPrivateKey *pUserPrivateKey,
		SM9refSignMasterPublicKey *pMasterPublicKey, unsigned char *pPairG, unsigned int uiPairGLen, unsigned char *pucData,
		unsigned int uiDataLength, SM9Signature *pSignature)
{
	(void) pPairG, (void) uiPairGLen;
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_sign(uiKeyIndex, pUserPrivateKey, pMasterPublicKey, pucData, uiDataLength, pSignature);
}

int SDF_Verify_SM9(void *hSessionHandle, unsigned char hid, unsigned char *pucUserID, unsigned int uiUserIDLen,
		SM9refSignMasterPublicKey *pMasterPublicKey, unsigned char *pucData, unsigned int uiDataLength, SM9Signature *pSignature)
{
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_verify(hid, pucUserID, uiUserIDLen, pMasterPublicKey, pucData, uiDataLength, pSignature);
}

int SDF_VerifyEx_SM9(void *hSessionHandle, unsigned char hid, unsigned char *pucUserID, unsigned int uiUserIDLen,
		SM9refSignMasterPublicKey *pMasterPublicKey, unsigned char *pPairG, unsigned int uiPairGLen, unsigned char *pucData,
		unsigned int uiDataLength, SM9Signature *pSignature)
{
	(void) pPairG, (void) uiPairGLen;
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_verify(hid, pucUserID, uiUserIDLen, pMasterPublicKey, pucData, uiDataLength, pSignature);
}

/* K = KDF(mode || user key || x || y || ID), C = M ^ K[0, L), h = HMAC-SM3(K[L, L + 32), C) */
static int sm9_keys(unsigned int mode, const SM9refEncUserPrivateKey *user, const unsigned char xy[64], const unsigned char *id,
		unsigned int idlen, unsigned char *k, size_t len)
{
	unsigned char m = (unsigned char) mode;
	size_t zlen;
	unsigned char *z = concat(&zlen, 2, xy, (size_t) 64, id, (size_t) idlen);
	int ok = z != NULL && sm9_kdf("SM9 encrypt", &m, 1, user->d, 128, z, zlen, k, len + 32);
	free(z);
	return ok;
}

static int sm9_encrypt(unsigned int mode, unsigned char hid, const unsigned char *id, unsigned int idlen,
		const SM9refEncMasterPublicKey *mpk, const unsigned char *data, unsigned int len, SM9Cipher *c)
{
	SM9refEncUserPrivateKey user;
	unsigned int hl;
	if (id == NULL || mpk == NULL || c == NULL || data == NULL || len == 0 || len > sizeof(c->C) || mode > 1) return SDR_INARGERR;
	unsigned char *k = malloc(len + 32);
	int rc = k != NULL && RAND_bytes(c->C1, 64) == 1 ? SDR_OK : SDR_RANDERR;
	sm9_enc_user(mpk, hid, id, idlen, &user);
	if (rc == SDR_OK && sm9_keys(mode, &user, c->C1, id, idlen, k, len)) {
		memset(c->C, 0, sizeof(c->C));
		for (unsigned int i = 0; i < len; i++) c->C[i] = data[i] ^ k[i];
		c->L = len;
		if (!hmac(EVP_sm3(), k + len, 32, c->C, len, c->h, &hl)) rc = SDR_PKOPERR;
	} else if (rc == SDR_OK) {
		rc = SDR_PKOPERR;
	}
	if (k) OPENSSL_cleanse(k, len + 32);
	free(k);
	OPENSSL_cleanse(&user, sizeof(user));
	return rc;
}

/* (mode, hid, ID, its length, SM9refEncMasterPublicKey, data, its length, SM9Cipher) */
int SDF_Encrypt_SM9(void *hSessionHandle, unsigned int uiEncMode, unsigned char hid, unsigned char *pucUserID,
		unsigned int uiUserIDLen, SM9refEncMasterPublicKey *pMasterPublicKey, unsigned char *pucData, unsigned int uiDataLength,
		SM9Cipher *pCipher)
{
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_encrypt(uiEncMode, hid, pucUserID, uiUserIDLen, pMasterPublicKey, pucData, uiDataLength, pCipher);
}

int SDF_EncryptEx_SM9(void *hSessionHandle, unsigned int uiEncMode, unsigned char hid, unsigned char *pucUserID,
		unsigned int uiUserIDLen, SM9refEncMasterPublicKey *pMasterPublicKey, unsigned char *pPairG, unsigned int uiPairGLen,
		unsigned char *pucData, unsigned int uiDataLength, SM9Cipher *pCipher)
{
	(void) pPairG, (void) uiPairGLen;
	SESSION_OR_FAIL(hSessionHandle);
	return sm9_encrypt(uiEncMode, hid, pucUserID, uiUserIDLen, pMasterPublicKey, pucData, uiDataLength, pCipher);
}

/* (mode, ID, its length, index of the user key, or 0 and the user key, SM9Cipher, data, its length) */
int SDF_Decrypt_SM9(void *hSessionHandle, unsigned int uiEncMode, unsigned char *pucUserID, unsigned int uiUserIDLen,
		unsigned int uiKeyIndex, SM9refEncUserPrivateKey *pUserPrivateKey, SM9Cipher *pCipher, unsigned char *pucData,
		unsigned int *puiDataLength)
{
	SM9refEncUserPrivateKey user;
	unsigned char h[32];
	unsigned int hl;
	SESSION_OR_FAIL(hSessionHandle);
	if (pucUserID == NULL || pCipher == NULL || pucData == NULL || pCipher->L == 0 || pCipher->L > sizeof(pCipher->C) || uiEncMode > 1) return SDR_INARGERR;
	int rc = SDR_OK;
	if (pUserPrivateKey != NULL) memcpy(&user, pUserPrivateKey, sizeof(user));
	else rc = sm9_user(uiKeyIndex, 1, user.d, 128);
	unsigned int len = pCipher->L;
	unsigned char *k = malloc(len + 32);
	if (rc == SDR_OK) {
		rc = SDR_ENCDATAERR;
		if (k != NULL && sm9_keys(uiEncMode, &user, pCipher->C1, pucUserID, uiUserIDLen, k, len)
				&& hmac(EVP_sm3(), k + len, 32, pCipher->C, len, h, &hl) && CRYPTO_memcmp(h, pCipher->h, 32) == 0) {
			for (unsigned int i = 0; i < len; i++) pucData[i] = pCipher->C[i] ^ k[i];
			if (puiDataLength) *puiDataLength = len;
			rc = SDR_OK;
		}
	}
	if (k) OPENSSL_cleanse(k, len + 32);
	free(k);
	OPENSSL_cleanse(&user, sizeof(user));
	return rc;
}

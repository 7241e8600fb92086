/*
 * Stand-in for the vendor's native basic API, core part: random, SM3 digest, HMAC-SM3, SM4
 * encryption (CBC/PKCS#7, CTR for the offset updates), keys (generate, preset, export, import,
 * destroy) and SM2 signatures (64 bytes r||s over SM3 with the signer's Z value).
 */
#include "standin.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/params.h>
#include <openssl/rand.h>

/* SmsKeyUsageTypeEnum values */
enum { USAGE_ENCRYPT = 1, USAGE_MAC = 2, USAGE_KEK = 3 };

/* ---- random ---- */

API int SMSBA_GenRandom(void *service, int len, unsigned char *out)
{
    if (sb_svc(service) == NULL)
        return SB_ERR_HANDLE;
    if (len <= 0 || out == NULL)
        return sb_fail(SB_ERR_PARAM, "invalid random length");
    if (RAND_bytes(out, len) != 1)
        return sb_crypto_fail("random generation");
    return SB_OK;
}

/* ---- SM3 digest ---- */

API int SMSBA_Digest(void *service, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    unsigned char md[32];
    if (sb_svc(service) == NULL)
        return SB_ERR_HANDLE;
    int r = sb_room(out, outlen, 32);
    if (r || (r = sb_sm3(in, (size_t)inl, md)))
        return r;
    return sb_out(out, outlen, md, 32);
}

API int SMSBA_DigestInit(void *service, void **ctx)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "context is NULL");
    sb_ctx *c = sb_ctx_new(SB_OP_DIGEST, s);
    c->md = EVP_MD_CTX_new();
    if (!EVP_DigestInit_ex(c->md, EVP_sm3(), NULL)) {
        sb_ctx_free(c);
        return sb_crypto_fail("SM3 init");
    }
    *ctx = c;
    return SB_OK;
}

API int SMSBA_DigestUpdate(void *ctx, const unsigned char *in, int inl)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_DIGEST);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl > 0 && !EVP_DigestUpdate(c->md, in, (size_t)inl))
        return sb_crypto_fail("SM3 update");
    return SB_OK;
}

API int SMSBA_DigestFinal(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_DIGEST);
    unsigned char md[32];
    if (c == NULL)
        return SB_ERR_HANDLE;
    int r = sb_room(out, outlen, 32);
    if (r)
        return r;
    if ((inl > 0 && !EVP_DigestUpdate(c->md, in, (size_t)inl)) || !EVP_DigestFinal_ex(c->md, md, NULL))
        return sb_crypto_fail("SM3 final");
    sb_ctx_free(c);
    return sb_out(out, outlen, md, 32);
}

/* ---- HMAC-SM3 under a symmetric key ---- */

static EVP_MAC_CTX *hmac_new(const unsigned char key[16])
{
    EVP_MAC *m = EVP_MAC_fetch(NULL, "HMAC", NULL);
    EVP_MAC_CTX *c = EVP_MAC_CTX_new(m);
    OSSL_PARAM p[] = { OSSL_PARAM_utf8_string("digest", "SM3", 0), OSSL_PARAM_END };
    EVP_MAC_free(m);
    if (!EVP_MAC_init(c, key, 16, p)) {
        EVP_MAC_CTX_free(c);
        sb_crypto_fail("HMAC init");
        return NULL;
    }
    return c;
}

API int SMSBA_HMAC(void *key, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_key *k = sb_symkeyh(key);
    unsigned char mac[32];
    size_t l = 0;
    if (k == NULL)
        return SB_ERR_KEYTYPE;
    int r = sb_room(out, outlen, 32);
    if (r)
        return r;
    if (!EVP_Q_mac(NULL, "HMAC", NULL, "SM3", NULL, k->sym, 16, in, (size_t)inl, mac, sizeof mac, &l))
        return sb_crypto_fail("HMAC");
    return sb_out(out, outlen, mac, l);
}

API int SMSBA_HMACInit(void *key, void **ctx)
{
    sb_key *k = sb_symkeyh(key);
    if (k == NULL)
        return SB_ERR_KEYTYPE;
    if (ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "context is NULL");
    sb_ctx *c = sb_ctx_new(SB_OP_HMAC, NULL);
    if ((c->mac = hmac_new(k->sym)) == NULL) {
        sb_ctx_free(c);
        return SB_ERR_CRYPTO;
    }
    *ctx = c;
    return SB_OK;
}

API int SMSBA_HMACUpdate(void *ctx, const unsigned char *in, int inl)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_HMAC);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl > 0 && !EVP_MAC_update(c->mac, in, (size_t)inl))
        return sb_crypto_fail("HMAC update");
    return SB_OK;
}

API int SMSBA_HMACFinal(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_HMAC);
    unsigned char mac[32];
    size_t l = 0;
    if (c == NULL)
        return SB_ERR_HANDLE;
    int r = sb_room(out, outlen, 32);
    if (r)
        return r;
    if ((inl > 0 && !EVP_MAC_update(c->mac, in, (size_t)inl)) || !EVP_MAC_final(c->mac, mac, &l, sizeof mac))
        return sb_crypto_fail("HMAC final");
    sb_ctx_free(c);
    return sb_out(out, outlen, mac, l);
}

/* ---- SM4: one-shot and streams (CBC with PKCS#7; the V2 updates are CTR at an offset) ---- */

static int sym_once(int enc, void *key, const unsigned char *iv, int ivl, const unsigned char *in, int inl,
                    unsigned char *out, unsigned int *outlen)
{
    sb_key *k = sb_symkeyh(key);
    if (k == NULL)
        return SB_ERR_KEYTYPE;
    if (iv == NULL || ivl != 16 || inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "IV must be 16 bytes");
    if (enc) {
        int r = sb_room(out, outlen, (size_t)inl / 16 * 16 + 16);
        if (r)
            return r;
    }
    unsigned char *tmp = malloc((size_t)inl + 32);
    size_t l = 0;
    int r = sb_sm4(enc, "CBC", k->sym, iv, 1, in, (size_t)inl, tmp, &l);
    if (!r)
        r = sb_out(out, outlen, tmp, l);
    OPENSSL_clear_free(tmp, (size_t)inl + 32);
    return r;
}

API int SMSBA_SymEncrypt(void *key, const unsigned char *iv, int ivl, const unsigned char *in, int inl,
                         unsigned char *out, unsigned int *outlen)
{
    return sym_once(1, key, iv, ivl, in, inl, out, outlen);
}

API int SMSBA_SymDecrypt(void *key, const unsigned char *iv, int ivl, const unsigned char *in, int inl,
                         unsigned char *out, unsigned int *outlen)
{
    return sym_once(0, key, iv, ivl, in, inl, out, outlen);
}

static int sym_init(int enc, void *key, const unsigned char *iv, int ivl, void **ctx)
{
    sb_key *k = sb_symkeyh(key);
    if (k == NULL)
        return SB_ERR_KEYTYPE;
    if (iv == NULL || ivl != 16 || ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "IV must be 16 bytes");
    sb_ctx *c = sb_ctx_new(enc ? SB_OP_SYM_ENC : SB_OP_SYM_DEC, NULL);
    c->key = *k;
    c->key.pkey = NULL;
    memcpy(c->iv, iv, 16);
    c->cip = EVP_CIPHER_CTX_new();
    if (!EVP_CipherInit_ex(c->cip, EVP_sm4_cbc(), NULL, k->sym, iv, enc)) {
        sb_ctx_free(c);
        return sb_crypto_fail("SM4 init");
    }
    *ctx = c;
    return SB_OK;
}

#define PLAIN_UPDATES 1   /* sb_ctx.flags: Update was used */
#define OFFSET_UPDATES 2  /* sb_ctx.flags: UpdateV2 was used */

/* runs an update (and the final step if fin) on a copy of the cipher state, kept only if the output fits */
static int sym_step(int op, void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen, int fin)
{
    sb_ctx *c = sb_ctx_op(ctx, op);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    if (fin && (c->flags & OFFSET_UPDATES)) {
        /* a stream run at offsets has no trailing block */
        if (inl > 0)
            return sb_fail(SB_ERR_STATE, "the final step of an offset stream takes no data");
        int r = sb_room(out, outlen, 0);
        if (!r)
            sb_ctx_free(c);
        return r;
    }
    if (c->flags & OFFSET_UPDATES)
        return sb_fail(SB_ERR_STATE, "stream already runs at offsets");
    EVP_CIPHER_CTX *t = EVP_CIPHER_CTX_new();
    unsigned char *tmp = malloc((size_t)inl + 32);
    int l1 = 0, l2 = 0, r = SB_OK;
    if (!EVP_CIPHER_CTX_copy(t, c->cip) || !EVP_CipherUpdate(t, tmp, &l1, in, inl)
        || (fin && !EVP_CipherFinal_ex(t, tmp + l1, &l2)))
        r = sb_crypto_fail(op == SB_OP_SYM_ENC ? "SM4 encryption" : "SM4 decryption");
    if (!r)
        r = sb_out(out, outlen, tmp, (size_t)(l1 + l2));
    OPENSSL_clear_free(tmp, (size_t)inl + 32);
    if (r) {
        EVP_CIPHER_CTX_free(t);
        return r;
    }
    EVP_CIPHER_CTX_free(c->cip);
    c->cip = t;
    c->flags |= PLAIN_UPDATES;
    if (fin)
        sb_ctx_free(c);
    return SB_OK;
}

/* SM4-CTR from the context's IV, counter advanced to offset */
static int sym_offset(int op, void *ctx, int64_t offset, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_ctx *c = sb_ctx_op(ctx, op);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (offset < 0 || inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid offset or input");
    if (c->flags & PLAIN_UPDATES)
        return sb_fail(SB_ERR_STATE, "stream already runs without offsets");
    int r = sb_room(out, outlen, (size_t)inl);
    if (r)
        return r;
    unsigned char ctr[16], skip[16] = { 0 };
    uint64_t blocks = (uint64_t)offset / 16;
    memcpy(ctr, c->iv, 16);
    for (int i = 15; i >= 0 && blocks; i--) {
        blocks += ctr[i];
        ctr[i] = (unsigned char)blocks;
        blocks >>= 8;
    }
    EVP_CIPHER_CTX *t = EVP_CIPHER_CTX_new();
    int l = 0, ok = EVP_EncryptInit_ex(t, EVP_sm4_ctr(), NULL, c->key.sym, ctr)
                    && EVP_EncryptUpdate(t, skip, &l, skip, (int)(offset % 16))
                    && EVP_EncryptUpdate(t, out, &l, in, inl);
    EVP_CIPHER_CTX_free(t);
    if (!ok)
        return sb_crypto_fail("SM4-CTR");
    *outlen = (unsigned int)inl;
    c->flags |= OFFSET_UPDATES;
    return SB_OK;
}

API int SMSBA_SymEncryptInit(void *key, const unsigned char *iv, int ivl, void **ctx) { return sym_init(1, key, iv, ivl, ctx); }
API int SMSBA_SymDecryptInit(void *key, const unsigned char *iv, int ivl, void **ctx) { return sym_init(0, key, iv, ivl, ctx); }

API int SMSBA_SymEncryptUpdate(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_step(SB_OP_SYM_ENC, ctx, in, inl, out, outlen, 0);
}

API int SMSBA_SymDecryptUpdate(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_step(SB_OP_SYM_DEC, ctx, in, inl, out, outlen, 0);
}

API int SMSBA_SymEncryptFinal(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_step(SB_OP_SYM_ENC, ctx, in, inl, out, outlen, 1);
}

API int SMSBA_SymDecryptFinal(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_step(SB_OP_SYM_DEC, ctx, in, inl, out, outlen, 1);
}

API int SMSBA_SymEncryptUpdateV2(void *ctx, int64_t offset, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_offset(SB_OP_SYM_ENC, ctx, offset, in, inl, out, outlen);
}

API int SMSBA_SymDecryptUpdateV2(void *ctx, int64_t offset, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return sym_offset(SB_OP_SYM_DEC, ctx, offset, in, inl, out, outlen);
}

/* ---- keys ---- */

API int SMSBA_GenKey(void *service, int usage, void **key)
{
    if (sb_svc(service) == NULL)
        return SB_ERR_HANDLE;
    if (key == NULL || usage < USAGE_ENCRYPT || usage > USAGE_KEK)
        return sb_fail(SB_ERR_PARAM, "unknown key usage %d", usage);
    sb_key *k = sb_key_new(SB_KEY_SYM, usage);
    RAND_bytes(k->sym, 16);
    *key = k;
    return SB_OK;
}

static sb_key *pub_key_of(EVP_PKEY *pair, int usage)
{
    unsigned char pub[65];
    EVP_PKEY *p;
    if (sb_sm2_pub_bytes(pair, pub) || (p = sb_sm2_from_pub(pub, 65)) == NULL)
        return NULL;
    sb_key *k = sb_key_new(SB_KEY_SM2_PUB, usage);
    k->pkey = p;
    return k;
}

static sb_key *pri_key_of(EVP_PKEY *pair, int usage)
{
    sb_key *k = sb_key_new(SB_KEY_SM2_PRI, usage);
    EVP_PKEY_up_ref(pair);
    k->pkey = pair;
    return k;
}

API int SMSBA_GenAsymKeyPair(void *service, void **pub, void **pri)
{
    if (sb_svc(service) == NULL)
        return SB_ERR_HANDLE;
    if (pub == NULL || pri == NULL)
        return sb_fail(SB_ERR_PARAM, "key pointer is NULL");
    EVP_PKEY *pair = sb_sm2_gen();
    sb_key *p = pair ? pub_key_of(pair, 0) : NULL;
    if (p == NULL) {
        EVP_PKEY_free(pair);
        return SB_ERR_CRYPTO;
    }
    *pub = p;
    *pri = pri_key_of(pair, 0);
    EVP_PKEY_free(pair);
    return SB_OK;
}

API int SMSBA_DestroyHandle(void *handle)
{
    if (handle && ((sb_hdr *)handle)->magic == SB_MAGIC && ((sb_hdr *)handle)->kind == SB_CTX) {
        sb_ctx_free(handle);
        return SB_OK;
    }
    sb_key *k = sb_keyh(handle);
    if (k == NULL)
        return SB_ERR_HANDLE;
    sb_key_free(k);
    return SB_OK;
}

/* SmsPreResourceEnum 1-7: sign pri/pub, wrap pri/pub, KEK, data storage, MAC */
API int SMSBA_GetPresetkeyHandle(void *service, int index, void **key)
{
    sb_service *s = sb_svc(service);
    sb_key *k = NULL;
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (key == NULL)
        return sb_fail(SB_ERR_PARAM, "key pointer is NULL");
    switch (index) {
    case 1: k = pri_key_of(s->sign, index); break;
    case 2: k = pub_key_of(s->sign, index); break;
    case 3: k = pri_key_of(s->wrap, index); break;
    case 4: k = pub_key_of(s->wrap, index); break;
    case 5: case 6: case 7:
        k = sb_key_new(SB_KEY_SYM, index);
        memcpy(k->sym, index == 5 ? s->kek : index == 6 ? s->storage : s->mac, 16);
        break;
    default:
        return sb_fail(SB_ERR_NOTFOUND, "preset resource %d has no key handle", index);
    }
    if (k == NULL)
        return SB_ERR_CRYPTO;
    *key = k;
    return SB_OK;
}

/* SmsAsymKeyUsage: 0 signature, 1 encryption; 65 bytes 04||X||Y */
API int SMSBA_ExportPubkey(void *service, int type, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    unsigned char pub[65];
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (type != 0 && type != 1)
        return sb_fail(SB_ERR_PARAM, "unknown public key type %d", type);
    int r = sb_room(out, outlen, 65);
    if (r || (r = sb_sm2_pub_bytes(type == 0 ? s->sign : s->wrap, pub)))
        return r;
    return sb_out(out, outlen, pub, 65);
}

/*
 * A public key leaves as its point (no protection key); a symmetric key only under a protection
 * key: SM4-ECB under a symmetric one, SM2 encryption under an SM2 one.
 */
API int SMSBA_ExportKey(void *service, void *protect, void *key, unsigned char *out, unsigned int *outlen)
{
    sb_key *k = sb_keyh(key), *p = NULL;
    unsigned char buf[65];
    size_t l = 0;
    int r;
    if (sb_svc(service) == NULL || k == NULL || (protect && (p = sb_keyh(protect)) == NULL))
        return SB_ERR_HANDLE;
    if (k->cls == SB_KEY_SM2_PRI)
        return sb_fail(SB_ERR_KEYTYPE, "private keys are not exported");
    if (k->cls == SB_KEY_SM2_PUB) {
        if ((r = sb_room(out, outlen, 65)) || (r = sb_sm2_pub_bytes(k->pkey, buf)))
            return r;
        return sb_out(out, outlen, buf, 65);
    }
    if (p == NULL)
        return sb_fail(SB_ERR_PARAM, "a symmetric key is exported only under a protection key");
    if (p->cls == SB_KEY_SYM) {
        if ((r = sb_room(out, outlen, 16)) || (r = sb_sm4(1, "ECB", p->sym, NULL, 0, k->sym, 16, buf, &l)))
            return r;
        return sb_out(out, outlen, buf, l);
    }
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(p->pkey, NULL);
    if (EVP_PKEY_encrypt_init(c) <= 0 || EVP_PKEY_encrypt(c, NULL, &l, k->sym, 16) <= 0) {
        EVP_PKEY_CTX_free(c);
        return sb_crypto_fail("SM2 encryption");
    }
    /* the room asked for is the bound, the length returned the real one */
    if (!(r = sb_room(out, outlen, l)) && EVP_PKEY_encrypt(c, out, &l, k->sym, 16) <= 0)
        r = sb_crypto_fail("SM2 encryption");
    if (!r)
        *outlen = (unsigned int)l;
    EVP_PKEY_CTX_free(c);
    return r;
}

/* reverses SMSBA_ExportKey; with no protection key a 65-byte point or a 16-byte plain key */
API int SMSBA_ImportKey(void *service, void *protect, const unsigned char *data, int len, void **key)
{
    sb_key *p = NULL, *k;
    unsigned char sym[256];
    size_t l = 0;
    if (sb_svc(service) == NULL || (protect && (p = sb_keyh(protect)) == NULL))
        return SB_ERR_HANDLE;
    if (data == NULL || len <= 0 || key == NULL)
        return sb_fail(SB_ERR_PARAM, "no key data");
    if (p == NULL && len == 65) {
        EVP_PKEY *pk = sb_sm2_from_pub(data, 65);
        if (pk == NULL)
            return SB_ERR_PARAM;
        k = sb_key_new(SB_KEY_SM2_PUB, 0);
        k->pkey = pk;
        *key = k;
        return SB_OK;
    }
    if (p == NULL && len == 16) {
        memcpy(sym, data, 16);
        l = 16;
    } else if (p && p->cls == SB_KEY_SYM && len == 16) {
        int r = sb_sm4(0, "ECB", p->sym, NULL, 0, data, 16, sym, &l);
        if (r)
            return r;
    } else if (p && p->cls == SB_KEY_SM2_PRI) {
        EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(p->pkey, NULL);
        l = sizeof sym;
        int ok = EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, sym, &l, data, (size_t)len) > 0;
        EVP_PKEY_CTX_free(c);
        if (!ok)
            return sb_crypto_fail("SM2 decryption");
    } else {
        return sb_fail(SB_ERR_KEYTYPE, "key data does not fit the protection key");
    }
    if (l != 16)
        return sb_fail(SB_ERR_CRYPTO, "unwrapped key is not 16 bytes");
    k = sb_key_new(SB_KEY_SYM, 0);
    memcpy(k->sym, sym, 16);
    OPENSSL_cleanse(sym, sizeof sym);
    *key = k;
    return SB_OK;
}

/* ---- SM2 signatures ---- */

API int SMSBA_Signture(void *key, const unsigned char *in, int inl, unsigned char *sig, unsigned int *siglen)
{
    sb_key *k = sb_keyh(key);
    unsigned char der[128], rs[64];
    size_t l = sizeof der;
    if (k == NULL)
        return SB_ERR_HANDLE;
    if (k->cls != SB_KEY_SM2_PRI)
        return sb_fail(SB_ERR_KEYTYPE, "not an SM2 private key");
    int r = sb_room(sig, siglen, 64);
    if (r)
        return r;
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    int ok = EVP_DigestSignInit(m, NULL, EVP_sm3(), NULL, k->pkey) > 0
             && EVP_DigestSign(m, der, &l, in, (size_t)inl) > 0;
    EVP_MD_CTX_free(m);
    const unsigned char *p = der;
    ECDSA_SIG *s = ok ? d2i_ECDSA_SIG(NULL, &p, (long)l) : NULL;
    if (s == NULL)
        return sb_crypto_fail("SM2 signature");
    BN_bn2binpad(ECDSA_SIG_get0_r(s), rs, 32);
    BN_bn2binpad(ECDSA_SIG_get0_s(s), rs + 32, 32);
    ECDSA_SIG_free(s);
    return sb_out(sig, siglen, rs, 64);
}

API int SMSBA_Verify(void *key, const unsigned char *in, int inl, const unsigned char *sig, int siglen)
{
    sb_key *k = sb_keyh(key);
    unsigned char *der = NULL;
    if (k == NULL)
        return SB_ERR_HANDLE;
    if (k->cls == SB_KEY_SYM)
        return sb_fail(SB_ERR_KEYTYPE, "not an SM2 key");
    if (sig == NULL || siglen != 64)
        return sb_fail(SB_ERR_PARAM, "signature must be 64 bytes r||s");
    ECDSA_SIG *s = ECDSA_SIG_new();
    ECDSA_SIG_set0(s, BN_bin2bn(sig, 32, NULL), BN_bin2bn(sig + 32, 32, NULL));
    int l = i2d_ECDSA_SIG(s, &der);
    ECDSA_SIG_free(s);
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    int ok = l > 0 && EVP_DigestVerifyInit(m, NULL, EVP_sm3(), NULL, k->pkey) > 0
             && EVP_DigestVerify(m, der, (size_t)l, in, (size_t)inl) == 1;
    EVP_MD_CTX_free(m);
    OPENSSL_free(der);
    ERR_clear_error();
    return ok ? SB_OK : sb_fail(SB_ERR_VERIFY, "signature does not verify");
}

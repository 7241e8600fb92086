/*
 * Stand-in for the vendor's native HSM library, re-encryption and transforms:
 * SMSBA_SymTransform* (SM4-CBC under the old key and IV to SM4-CBC under the new ones),
 * SMSBA_SymEncTransform* (the same with the old key given as bytes, plain or under the preset KEK),
 * SMSBA_HashTransform* (an old digest, MD5 / SHA-1 / SHA-256 / SHA-512 by its length, checked
 * against the data, then SM3 of the data) and SMSBA_SignTransform* (an old r||s signature of the
 * data by the service's signing key checked, then a new one made).
 */
#include "more.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>

static void cip_free(void *p) { EVP_CIPHER_CTX_free(p); }

/* a two-stage stream: decrypt under c->cip, encrypt the result under c->priv */
static sb_ctx *chain_new(int op, sb_service *s, const u8 *okey, const u8 *oiv, const u8 *nkey, const u8 *niv)
{
    sb_ctx *c = sb_ctx_new(op, s);
    c->cip = x_cipher(EVP_sm4_cbc(), okey, oiv, 0);
    c->priv = x_cipher(EVP_sm4_cbc(), nkey, niv, 1);
    c->priv_free = cip_free;
    if (!c->cip || !c->priv) {
        sb_ctx_free(c);
        return NULL;
    }
    return c;
}

/* runs on copies of both ciphers, kept only if the output fits; the final step frees the context */
static int chain_step(sb_ctx *c, const u8 *in, int n, int fin, u8 *out, unsigned int *outl)
{
    if (n < 0 || (n && in == NULL))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    EVP_CIPHER_CTX *a = EVP_CIPHER_CTX_new(), *b = EVP_CIPHER_CTX_new();
    u8 *mid = malloc((size_t)n + 32), *res = malloc((size_t)n + 64);
    int l1 = 0, l2 = 0, l3 = 0, l4 = 0, r;
    if (!EVP_CIPHER_CTX_copy(a, c->cip) || !EVP_CIPHER_CTX_copy(b, c->priv)
        || (n && !EVP_DecryptUpdate(a, mid, &l1, in, n)))
        r = sb_crypto_fail("SM4 decryption");
    else if (fin && !EVP_DecryptFinal_ex(a, mid + l1, &l2))
        r = sb_fail(SB_ERR_CRYPTO, "data does not decrypt under the old key and IV");
    else if ((l1 + l2 && !EVP_EncryptUpdate(b, res, &l3, mid, l1 + l2)) || (fin && !EVP_EncryptFinal_ex(b, res + l3, &l4)))
        r = sb_crypto_fail("SM4 encryption");
    else
        r = sb_out(out, outl, res, (size_t)(l3 + l4));
    ERR_clear_error();
    if (!r) {
        EVP_CIPHER_CTX_free(c->cip), c->cip = a, a = NULL;
        EVP_CIPHER_CTX_free(c->priv), c->priv = b, b = NULL;
    }
    EVP_CIPHER_CTX_free(a), EVP_CIPHER_CTX_free(b);
    OPENSSL_clear_free(mid, (size_t)n + 32);
    OPENSSL_clear_free(res, (size_t)n + 64);
    if (fin && r != SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

/* ---- SymTransform: both keys are handles ---- */

API int SMSBA_SymTransformInit(void *okey, const u8 *oiv, int oivl, void *nkey, const u8 *niv, int nivl, void **ctx)
{
    sb_key *o, *n;
    if (!(o = sb_symkeyh(okey)) || !(n = sb_symkeyh(nkey)))
        return SB_ERR_HANDLE;
    if (!oiv || oivl != 16 || !niv || nivl != 16 || !ctx)
        return sb_fail(SB_ERR_PARAM, "IVs must be 16 bytes");
    sb_ctx *c = chain_new(X_TRANS, NULL, o->sym, oiv, n->sym, niv);
    if (c == NULL)
        return SB_ERR_CRYPTO;
    *ctx = c;
    return SB_OK;
}

static int trans_step(void *ctx, int op, const u8 *in, int n, int fin, u8 *out, unsigned int *outl)
{
    sb_ctx *c = sb_ctx_op(ctx, op);
    return c ? chain_step(c, in, n, fin, out, outl) : SB_ERR_HANDLE;
}

API int SMSBA_SymTransformUpdate(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return trans_step(ctx, X_TRANS, in, n, 0, out, outl); }
API int SMSBA_SymTransformFinal(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return trans_step(ctx, X_TRANS, in, n, 1, out, outl); }

API int SMSBA_SymTransform(void *okey, const u8 *oiv, int oivl, void *nkey, const u8 *niv, int nivl,
                           const u8 *in, int n, u8 *out, unsigned int *outl)
{
    void *c;
    int r = SMSBA_SymTransformInit(okey, oiv, oivl, nkey, niv, nivl, &c);
    if (r)
        return r;
    if ((r = SMSBA_SymTransformFinal(c, in, n, out, outl)) == SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

/* ---- SymEncTransform: old key as bytes (OldKeyFromEnum 0 plain, 1 under the preset KEK) ---- */

static int old_key(sb_service *s, int from, const u8 *p, int pl, u8 key[16])
{
    size_t l = 0;
    if (p == NULL || pl != 16)
        return sb_fail(SB_ERR_PARAM, "old key must be 16 bytes");
    if (from == 0) {
        memcpy(key, p, 16);
        return SB_OK;
    }
    if (from == 1)
        return sb_sm4(0, "ECB", s->kek, NULL, 0, p, 16, key, &l);
    return sb_fail(SB_ERR_PARAM, "unknown old key source %d", from);
}

/* the two contexts of the Java side are one stream here: the second handle names the first */
API int SMSBA_SymEncTransform_Init(void *svc, const u8 *oiv, int oivl, int from, const u8 *okey, int okl,
                                   const u8 *niv, int nivl, void *nkey, void **octx, void **nctx)
{
    sb_service *s = sb_svc(svc);
    sb_key *n;
    u8 k[16];
    if (!s || !(n = sb_symkeyh(nkey)))
        return SB_ERR_HANDLE;
    if (!oiv || oivl != 16 || !niv || nivl != 16 || !octx || !nctx)
        return sb_fail(SB_ERR_PARAM, "IVs must be 16 bytes");
    int r = old_key(s, from, okey, okl, k);
    if (r)
        return r;
    sb_ctx *c = chain_new(X_SYMT, s, k, oiv, n->sym, niv);
    OPENSSL_cleanse(k, 16);
    if (c == NULL)
        return SB_ERR_CRYPTO;
    *octx = *nctx = c;
    return SB_OK;
}

API int SMSBA_SymEncTransform_Update(void *octx, void *nctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{
    return octx != nctx ? sb_fail(SB_ERR_STATE, "contexts of two streams") : trans_step(octx, X_SYMT, in, n, 0, out, outl);
}

API int SMSBA_SymEncTransform_Final(void *octx, void *nctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{
    return octx != nctx ? sb_fail(SB_ERR_STATE, "contexts of two streams") : trans_step(octx, X_SYMT, in, n, 1, out, outl);
}

/* argument order as BasicApiSdkImpl passes it */
API int SMSBA_SymEncTransform(void *svc, const u8 *oiv, int oivl, int from, const u8 *okey, int okl,
                              const u8 *in, int n, const u8 *niv, int nivl, void *nkey, u8 *out, unsigned int *outl)
{
    void *c, *c2;
    int r = SMSBA_SymEncTransform_Init(svc, oiv, oivl, from, okey, okl, niv, nivl, nkey, &c, &c2);
    if (r)
        return r;
    if ((r = SMSBA_SymEncTransform_Final(c, c2, in, n, out, outl)) == SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

/* ---- HashTransform and SignTransform: the data is kept until the final step ---- */

static int two_init(void *svc, int op, void **octx, void **nctx)
{
    sb_service *s = sb_svc(svc);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (!octx || !nctx)
        return sb_fail(SB_ERR_PARAM, "context pointer is NULL");
    *octx = *nctx = sb_ctx_new(op, s);
    return SB_OK;
}

static sb_ctx *two_ctx(void *octx, void *nctx, int op)
{
    if (octx != nctx) {
        sb_fail(SB_ERR_STATE, "contexts of two streams");
        return NULL;
    }
    return sb_ctx_op(octx, op);
}

static int two_update(void *octx, void *nctx, int op, const u8 *in, int n)
{
    sb_ctx *c = two_ctx(octx, nctx, op);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (n < 0 || (n && !in))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    return sb_append(c, in, (size_t)n);
}

static const EVP_MD *old_md(int len)
{
    return len == 16 ? EVP_md5() : len == 20 ? EVP_sha1() : len == 32 ? EVP_sha256() : len == 64 ? EVP_sha512() : NULL;
}

/* the whole data is buf || in */
static int hash_final(sb_ctx *c, const u8 *in, int n, const u8 *old, int ol, u8 *out, unsigned int *outl)
{
    const EVP_MD *md = old_md(ol);
    u8 d[64], z[32];
    unsigned int dl = 0;
    EVP_MD_CTX *m = EVP_MD_CTX_new(), *s = EVP_MD_CTX_new();
    int r = sb_room(out, outl, 32);
    if (!r && (old == NULL || md == NULL))
        r = sb_fail(SB_ERR_PARAM, "old digest of %d bytes: none of MD5, SHA-1, SHA-256, SHA-512", ol);
    if (!r && !(EVP_DigestInit_ex(m, md, NULL) && EVP_DigestInit_ex(s, EVP_sm3(), NULL)
                && EVP_DigestUpdate(m, c->buf, c->buflen) && EVP_DigestUpdate(s, c->buf, c->buflen)
                && EVP_DigestUpdate(m, in, (size_t)n) && EVP_DigestUpdate(s, in, (size_t)n)
                && EVP_DigestFinal_ex(m, d, &dl) && EVP_DigestFinal_ex(s, z, NULL)))
        r = sb_crypto_fail("digest");
    if (!r && (dl != (unsigned int)ol || memcmp(d, old, dl)))
        r = sb_fail(SB_ERR_VERIFY, "old digest does not match the data");
    if (!r)
        r = sb_out(out, outl, z, 32);
    EVP_MD_CTX_free(m), EVP_MD_CTX_free(s);
    return r;
}

static int sign_final(sb_ctx *c, const u8 *in, int n, const u8 *old, int ol, u8 *out, unsigned int *outl)
{
    u8 rs[64];
    int r = sb_room(out, outl, 64);
    if (!r && !(r = sb_append(c, in, (size_t)n)) && !(r = x_verify(c->svc->sign, c->buf, c->buflen, old, (size_t)ol))
        && !(r = x_sign(c->svc->sign, c->buf, c->buflen, rs)))
        r = sb_out(out, outl, rs, 64);
    return r;
}

static int two_final(void *octx, void *nctx, int op, const u8 *in, int n, const u8 *old, int ol, u8 *out, unsigned int *outl)
{
    sb_ctx *c = two_ctx(octx, nctx, op);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (n < 0 || (n && !in))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    int r = op == X_HASHT ? hash_final(c, in, n, old, ol, out, outl) : sign_final(c, in, n, old, ol, out, outl);
    if (r != SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

API int SMSBA_HashTransform_Init(void *svc, void **o, void **n) { return two_init(svc, X_HASHT, o, n); }
API int SMSBA_HashTransform_Update(void *o, void *n, const u8 *in, int l) { return two_update(o, n, X_HASHT, in, l); }
API int SMSBA_HashTransform_Final(void *o, void *n, const u8 *in, int l, const u8 *old, int ol, u8 *out, unsigned int *outl)
{ return two_final(o, n, X_HASHT, in, l, old, ol, out, outl); }

API int SMSBA_SignTransform_Init(void *svc, void **o, void **n) { return two_init(svc, X_SIGNT, o, n); }
API int SMSBA_SignTransform_Update(void *o, void *n, const u8 *in, int l) { return two_update(o, n, X_SIGNT, in, l); }
API int SMSBA_SignTransform_Final(void *o, void *n, const u8 *in, int l, const u8 *old, int ol, u8 *out, unsigned int *outl)
{ return two_final(o, n, X_SIGNT, in, l, old, ol, out, outl); }

static int two_once(void *svc, int op, const u8 *in, int l, const u8 *old, int ol, u8 *out, unsigned int *outl)
{
    void *c, *c2;
    int r = two_init(svc, op, &c, &c2);
    if (r)
        return r;
    if ((r = two_final(c, c2, op, in, l, old, ol, out, outl)) == SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

API int SMSBA_HashTransform(void *svc, const u8 *in, int l, const u8 *old, int ol, u8 *out, unsigned int *outl)
{ return two_once(svc, X_HASHT, in, l, old, ol, out, outl); }
API int SMSBA_SignTransform(void *svc, const u8 *in, int l, const u8 *old, int ol, u8 *out, unsigned int *outl)
{ return two_once(svc, X_SIGNT, in, l, old, ol, out, outl); }

/*
 * Stand-in for the vendor's digital-safe library (libSMSApi_function.so), the SMS_* calls of
 * HSMInterfaces: sealed data for file and item storage (by key label, under the service's storage
 * key), file transfer (to one user id), data isolation (to user ids and a tag) and message transfer
 * (by user id, under the machine's platform secret); SM3 digest; SM2 wrap sign and verify with
 * the service's preset signing pair.
 *
 * Sealed data: "SDS1" | kind | name length (2) | name | key check (8) | IV (16) | SM4-CBC(PKCS#7).
 * The key is HMAC-SM3(secret, kind || name)[0..16], the key check SM3(key || kind)[0..8].
 */
#include "more.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>

#define HDR_FIXED 7

static int is_storage(int kind) { return kind == 'F' || kind == 'I'; }

static int seal_key(sb_service *s, int kind, const char *name, u8 key[16], u8 kcv[8])
{
    u8 sec[32], md[32], *b;
    size_t nl = strlen(name);
    int r = SB_OK;
    if (is_storage(kind))
        memcpy(sec, s->storage, 16), memset(sec + 16, 0, 16);
    else if ((r = x_platform_secret(sec)))
        return r;
    b = malloc(nl + 1);
    b[0] = (u8)kind;
    memcpy(b + 1, name, nl);
    x_hmac(sec, is_storage(kind) ? 16 : 32, b, nl + 1, md);
    memcpy(key, md, 16);
    memcpy(md, key, 16);
    md[16] = (u8)kind;
    sb_sm3(md, 17, md);
    memcpy(kcv, md, 8);
    free(b);
    return r;
}

/* a sealing context with its header waiting in buf */
static int seal_init(void *h, int kind, const char *name, void **out)
{
    sb_service *s = sb_svc(h);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (name == NULL || out == NULL || strlen(name) > 4000)
        return sb_fail(SB_ERR_PARAM, "key label or user id missing");
    sb_ctx *c = sb_ctx_new(X_SEAL, s);
    size_t nl = strlen(name);
    u8 kcv[8];
    int r = seal_key(s, kind, name, c->key.sym, kcv);
    c->buflen = HDR_FIXED + nl + 8 + 16;
    c->buf = malloc(c->buflen);
    memcpy(c->buf, "SDS1", 4);
    c->buf[4] = (u8)kind;
    x_put16(c->buf + 5, nl);
    memcpy(c->buf + HDR_FIXED, name, nl);
    memcpy(c->buf + HDR_FIXED + nl, kcv, 8);
    RAND_bytes(c->iv, 16);
    memcpy(c->buf + HDR_FIXED + nl + 8, c->iv, 16);
    if (!r && !(c->cip = x_cipher(EVP_sm4_cbc(), c->key.sym, c->iv, 1)))
        r = SB_ERR_CRYPTO;
    if (r) {
        sb_ctx_free(c);
        return r;
    }
    *out = c;
    return SB_OK;
}

/* kind and, for storage and messages, the label are fixed at init (key.usage, key.sym) */
static int unseal_open(sb_ctx *c, const u8 *p, size_t n, size_t *used, EVP_CIPHER_CTX **cip)
{
    if (n < HDR_FIXED)
        return X_MORE;
    if (memcmp(p, "SDS1", 4) || p[4] != c->key.usage)
        return sb_fail(SB_ERR_PARAM, "not data sealed by this call family");
    size_t nl = x_get16(p + 5);
    if (n < HDR_FIXED + nl + 24)
        return X_MORE;
    char *name = strndup((const char *)p + HDR_FIXED, nl);
    u8 key[16], kcv[8];
    int r = SB_OK;
    if (c->key.usage == 'T' || c->key.usage == 'D') {
        /* only a listed user opens it: T names one user, D "u1#u2#...\ntag" */
        int found = 0;
        size_t sl = strlen(c->svc->name);
        for (const char *q = name; *q && *q != '\n';) {
            size_t l = strcspn(q, c->key.usage == 'D' ? "#\n" : "");
            if (l == sl && !memcmp(q, c->svc->name, sl))
                found = 1;
            q += l;
            if (*q == '#')
                q++;
        }
        if (!found)
            r = sb_fail(SB_ERR_VERIFY, "user %s is not a receiver of this data", c->svc->name);
        else
            r = seal_key(c->svc, c->key.usage, name, key, kcv);
    } else {
        memcpy(key, c->key.sym, 16);
        memcpy(kcv, c->iv, 8);
    }
    free(name);
    if (r)
        return r;
    if (memcmp(kcv, p + HDR_FIXED + nl, 8))
        return sb_fail(SB_ERR_VERIFY, "wrong key label or user id for this data");
    if (!(*cip = x_cipher(EVP_sm4_cbc(), key, p + HDR_FIXED + nl + 8, 0)))
        return SB_ERR_CRYPTO;
    *used = HDR_FIXED + nl + 24;
    return SB_OK;
}

static int unseal_init(void *h, int kind, const char *label, void **out)
{
    sb_service *s = sb_svc(h);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (out == NULL || (kind != 'T' && kind != 'D' && label == NULL))
        return sb_fail(SB_ERR_PARAM, "key label or user id missing");
    sb_ctx *c = sb_ctx_new(X_UNSEAL, s);
    c->key.usage = kind;
    int r = label ? seal_key(s, kind, label, c->key.sym, c->iv) : SB_OK;
    if (r) {
        sb_ctx_free(c);
        return r;
    }
    *out = c;
    return SB_OK;
}

static int step(void *h, int op, const u8 *in, unsigned int n, int fin, u8 *out, unsigned int *outl)
{
    sb_ctx *c = sb_ctxh(h);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (c->op != op)
        return sb_fail(SB_ERR_STATE, "context of another call family");
    int r = x_stream(c, unseal_open, in, n, fin, out, outl);
    if (fin && r != SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

/* one-shot: a context for one final step */
static int once(void *c, int op, const u8 *in, unsigned int n, u8 *out, unsigned int *outl)
{
    int r = step(c, op, in, n, 1, out, outl);
    if (r == SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

static int seal(void *h, int kind, const char *name, const u8 *in, unsigned int n, u8 *out, unsigned int *outl)
{
    void *c = NULL;
    int r = seal_init(h, kind, name, &c);
    return r ? r : once(c, X_SEAL, in, n, out, outl);
}

static int unseal(void *h, int kind, const char *label, const u8 *in, unsigned int n, u8 *out, unsigned int *outl)
{
    void *c = NULL;
    int r = unseal_init(h, kind, label, &c);
    return r ? r : once(c, X_UNSEAL, in, n, out, outl);
}

/* "u1#u2#" and the tag as one name */
static char *iso_name(const char *users, const char *tag)
{
    if (users == NULL || tag == NULL || !*users || strchr(tag, '\n'))
        return NULL;
    size_t ul = strlen(users), tl = strlen(tag);
    char *n = malloc(ul + tl + 2);
    memcpy(n, users, ul);
    n[ul] = '\n';
    memcpy(n + ul + 1, tag, tl + 1);
    return n;
}

#define SEAL_CALLS(P, K)                                                                              \
    API int P##_EncryptInit(void *s, const char *id, void **c) { return seal_init(s, K, id, c); }  \
    API int P##_EncryptUpdate(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)    \
    { return step(c, X_SEAL, in, n, 0, out, ol); }                                                 \
    API int P##_EncryptFinal(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)     \
    { return step(c, X_SEAL, in, n, 1, out, ol); }                                                 \
    API int P##_DecryptUpdate(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)    \
    { return step(c, X_UNSEAL, in, n, 0, out, ol); }                                               \
    API int P##_DecryptFinal(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)     \
    { return step(c, X_UNSEAL, in, n, 1, out, ol); }

SEAL_CALLS(SMS_FileDataStorage, 'F')
SEAL_CALLS(SMS_FileDataTransfer, 'T')

API int SMS_FileDataStorage_Encrypt(void *s, const char *label, const u8 *in, int n, u8 *out, unsigned int *ol)
{
    return n < 0 ? sb_fail(SB_ERR_PARAM, "negative length") : seal(s, 'F', label, in, (unsigned int)n, out, ol);
}
API int SMS_FileDataStorage_Decrypt(void *s, const char *label, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return unseal(s, 'F', label, in, n, out, ol); }
API int SMS_FileDataStorage_DecryptInit(void *s, const char *label, void **c) { return unseal_init(s, 'F', label, c); }

API int SMS_ItemDataStorage_Encrypt(void *s, const char *label, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return seal(s, 'I', label, in, n, out, ol); }
API int SMS_ItemDataStorage_Decrypt(void *s, const char *label, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return unseal(s, 'I', label, in, n, out, ol); }

API int SMS_FileDataTransfer_Encrypt(void *s, const char *user, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return seal(s, 'T', user, in, n, out, ol); }
API int SMS_FileDataTransfer_Decrypt(void *s, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return unseal(s, 'T', NULL, in, n, out, ol); }
API int SMS_FileDataTransfer_DecryptInit(void *s, void **c) { return unseal_init(s, 'T', NULL, c); }

API int SMS_DataIsolation_Encrypt(void *s, const char *users, const char *tag, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{
    char *name = iso_name(users, tag);
    int r = name ? seal(s, 'D', name, in, n, out, ol) : sb_fail(SB_ERR_PARAM, "user ids or data tag missing");
    free(name);
    return r;
}
API int SMS_DataIsolation_EncryptInit(void *s, const char *users, const char *tag, void **c)
{
    char *name = iso_name(users, tag);
    int r = name ? seal_init(s, 'D', name, c) : sb_fail(SB_ERR_PARAM, "user ids or data tag missing");
    free(name);
    return r;
}
API int SMS_DataIsolation_EncryptUpdate(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return step(c, X_SEAL, in, n, 0, out, ol); }
API int SMS_DataIsolation_EncryptFinal(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return step(c, X_SEAL, in, n, 1, out, ol); }
API int SMS_DataIsolation_Decrypt(void *s, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return unseal(s, 'D', NULL, in, n, out, ol); }
API int SMS_DataIsolation_DecryptInit(void *s, void **c) { return unseal_init(s, 'D', NULL, c); }
API int SMS_DataIsolation_DecryptUpdate(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return step(c, X_UNSEAL, in, n, 0, out, ol); }
API int SMS_DataIsolation_DecryptFinal(void *c, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return step(c, X_UNSEAL, in, n, 1, out, ol); }

API int SMS_MsgDataTransfer_Encrypt(void *s, const char *user, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return seal(s, 'M', user, in, n, out, ol); }
API int SMS_MsgDataTransfer_Decrypt(void *s, const char *user, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{ return unseal(s, 'M', user, in, n, out, ol); }

/* ---- digest and wrap signature ---- */

static sb_ctx *ctx_of(void *h, int op)
{
    sb_ctx *c = sb_ctxh(h);
    if (c && c->op != op) {
        sb_fail(SB_ERR_STATE, "context of another call family");
        return NULL;
    }
    return c;
}

API int SMS_DigestInit(void *h, void **out)
{
    sb_service *s = sb_svc(h);
    if (s == NULL || out == NULL)
        return s ? sb_fail(SB_ERR_PARAM, "context pointer is NULL") : SB_ERR_HANDLE;
    sb_ctx *c = sb_ctx_new(X_DIGEST, s);
    c->md = EVP_MD_CTX_new();
    if (!EVP_DigestInit_ex(c->md, EVP_sm3(), NULL)) {
        sb_ctx_free(c);
        return sb_crypto_fail("SM3");
    }
    *out = c;
    return SB_OK;
}

API int SMS_DigestUpdate(void *h, const u8 *in, unsigned int n)
{
    sb_ctx *c = ctx_of(h, X_DIGEST);
    if (c == NULL)
        return SB_ERR_HANDLE;
    return EVP_DigestUpdate(c->md, in, n) ? SB_OK : sb_crypto_fail("SM3");
}

API int SMS_DigestFinal(void *h, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{
    sb_ctx *c = ctx_of(h, X_DIGEST);
    if (c == NULL)
        return SB_ERR_HANDLE;
    int r = sb_room(out, ol, 32);
    if (r)
        return r;
    u8 md[32];
    unsigned int l = 32;
    if (!EVP_DigestUpdate(c->md, in, n) || !EVP_DigestFinal_ex(c->md, md, &l))
        r = sb_crypto_fail("SM3");
    else
        r = sb_out(out, ol, md, 32);
    sb_ctx_free(c);
    return r;
}

API int SMS_Digest(void *h, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{
    void *c = NULL;
    int r = SMS_DigestInit(h, &c);
    if (r)
        return r;
    if ((r = sb_room(out, ol, 32))) {
        sb_ctx_free(c);
        return r;
    }
    return SMS_DigestFinal(c, in, n, out, ol);
}

static int wrap_init(void *h, int op, const u8 *sig, unsigned int sl, void **out)
{
    sb_service *s = sb_svc(h);
    if (s == NULL || out == NULL)
        return s ? sb_fail(SB_ERR_PARAM, "context pointer is NULL") : SB_ERR_HANDLE;
    if (op == X_WVERIFY && (sig == NULL || sl != 64))
        return sb_fail(SB_ERR_PARAM, "signature must be 64 bytes r||s");
    sb_ctx *c = sb_ctx_new(op, s);
    if (sig) {
        c->priv = malloc(64);
        memcpy(c->priv, sig, 64);
        c->priv_free = free;
    }
    *out = c;
    return SB_OK;
}

API int SMS_WrapSignInit(void *h, void **out) { return wrap_init(h, X_WSIGN, NULL, 0, out); }
API int SMS_WrapVerifyInit(void *h, const u8 *sig, unsigned int sl, void **out) { return wrap_init(h, X_WVERIFY, sig, sl, out); }

static int wrap_update(void *h, int op, const u8 *in, unsigned int n)
{
    sb_ctx *c = ctx_of(h, op);
    return c ? sb_append(c, in, n) : SB_ERR_HANDLE;
}

API int SMS_WrapSignUpdate(void *h, const u8 *in, unsigned int n) { return wrap_update(h, X_WSIGN, in, n); }
API int SMS_WrapVerifyUpdate(void *h, const u8 *in, unsigned int n) { return wrap_update(h, X_WVERIFY, in, n); }

API int SMS_WrapSignFinal(void *h, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{
    sb_ctx *c = ctx_of(h, X_WSIGN);
    if (c == NULL)
        return SB_ERR_HANDLE;
    int r = sb_room(out, ol, 64);
    u8 rs[64];
    if (r)
        return r;
    if (!(r = sb_append(c, in, n)) && !(r = x_sign(c->svc->sign, c->buf, c->buflen, rs)))
        r = sb_out(out, ol, rs, 64);
    sb_ctx_free(c);
    return r;
}

/* the last data chunk comes as the final argument */
API int SMS_WrapVerifyFinal(void *h, const u8 *in, unsigned int n)
{
    sb_ctx *c = ctx_of(h, X_WVERIFY);
    if (c == NULL)
        return SB_ERR_HANDLE;
    int r = sb_append(c, in, n);
    if (!r)
        r = x_verify(c->svc->sign, c->buf, c->buflen, c->priv, 64);
    sb_ctx_free(c);
    return r;
}

API int SMS_WrapSign(void *h, const u8 *in, unsigned int n, u8 *out, unsigned int *ol)
{
    sb_service *s = sb_svc(h);
    u8 rs[64];
    int r;
    if (s == NULL)
        return SB_ERR_HANDLE;
    if ((r = sb_room(out, ol, 64)) || (r = x_sign(s->sign, in, n, rs)))
        return r;
    return sb_out(out, ol, rs, 64);
}

API int SMS_WrapVerify(void *h, const u8 *in, unsigned int n, const u8 *sig, unsigned int sl)
{
    sb_service *s = sb_svc(h);
    return s ? x_verify(s->sign, in, n, sig, sl) : SB_ERR_HANDLE;
}

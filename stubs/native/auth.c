/*
 * Stand-in for the vendor's native HSM library, mutual authentication and secure channel:
 * SMSBA_Client/Server_Auth_Hello, _Finish, Client_Auth_Verify, then SMSBA_Auth_Hmac(_Verify),
 * Auth_Encrypt/Decrypt and Auth_Destroy over the agreed keys.
 *
 * ClientHello = Rc(32) | client signing key(65) | client ephemeral key(65)
 * ServerHello = Rs(32) | server signing key(65) | server ephemeral key(65) | SM2 sig of ClientHello..Es(64)
 * keys        = KDF(ECDH(ephemeral keys) | Rc | Rs): SM4 key(16) | HMAC key(32) | finish key(32)
 * ClientFinish = SM2 sig of both hellos(64) | HMAC(finish key, "client" | both hellos)(32)
 * ServerFinish = HMAC(finish key, "server" | both hellos)(32)
 * Channel: HMAC-SM3 tags; ciphertext = IV(16) | SM4-CBC(PKCS#7).
 */
#include "more.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/rand.h>

#define CH_LEN 162
#define SH_LEN 226

typedef struct auth {
    int server, ready;
    EVP_PKEY *eph;
    u8 hellos[CH_LEN + SH_LEN];
    u8 enc[16], mac[32], fin[32];
} auth;

static void auth_free(void *p)
{
    auth *a = p;
    EVP_PKEY_free(a->eph);
    OPENSSL_clear_free(a, sizeof *a);
}

static sb_ctx *auth_new(sb_service *s, int server)
{
    sb_ctx *c = sb_ctx_new(X_AUTH, s);
    auth *a = OPENSSL_zalloc(sizeof *a);
    a->server = server;
    c->priv = a;
    c->priv_free = auth_free;
    if ((a->eph = sb_sm2_gen()) == NULL) {
        sb_ctx_free(c);
        return NULL;
    }
    return c;
}

static auth *auth_of(void *h, sb_ctx **cp)
{
    sb_ctx *c = sb_ctx_op(h, X_AUTH);
    if (cp)
        *cp = c;
    return c ? c->priv : NULL;
}

/* Rc or Rs, the signing key and the ephemeral key */
static int hello_part(sb_service *s, auth *a, u8 *p)
{
    RAND_bytes(p, 32);
    int r = sb_sm2_pub_bytes(s->sign, p + 32);
    return r ? r : sb_sm2_pub_bytes(a->eph, p + 97);
}

static int keys(auth *a)
{
    const u8 *ch = a->hellos, *sh = a->hellos + CH_LEN;
    EVP_PKEY *peer = sb_sm2_from_pub(a->server ? ch + 97 : sh + 97, 65);
    u8 z[96], k[80];
    int r = peer ? x_ecdh(a->eph, peer, z) : SB_ERR_PARAM;
    EVP_PKEY_free(peer);
    if (r)
        return r;
    memcpy(z + 32, ch, 32);
    memcpy(z + 64, sh, 32);
    x_kdf(z, sizeof z, k, sizeof k);
    memcpy(a->enc, k, 16);
    memcpy(a->mac, k + 16, 32);
    memcpy(a->fin, k + 48, 32);
    OPENSSL_cleanse(k, sizeof k);
    OPENSSL_cleanse(z, sizeof z);
    return SB_OK;
}

static int finish_mac(auth *a, const char *who, u8 md[32])
{
    u8 b[6 + sizeof a->hellos];
    memcpy(b, who, 6);
    memcpy(b + 6, a->hellos, sizeof a->hellos);
    return x_hmac(a->fin, 32, b, sizeof b, md);
}

static int verify_by(const u8 *pub, const u8 *p, size_t n, const u8 *sig)
{
    EVP_PKEY *k = sb_sm2_from_pub(pub, 65);
    int r = k ? x_verify(k, p, n, sig, 64) : SB_ERR_PARAM;
    EVP_PKEY_free(k);
    return r ? sb_fail(SB_ERR_VERIFY, "peer's signature does not verify: not authenticated") : SB_OK;
}

API int SMSBA_Client_Auth_Hello(void *svc, u8 *out, unsigned int *outl, void **ctx)
{
    sb_service *s = sb_svc(svc);
    sb_ctx *c;
    if (s == NULL)
        return SB_ERR_HANDLE;
    int r = ctx ? sb_room(out, outl, CH_LEN) : sb_fail(SB_ERR_PARAM, "context pointer is NULL");
    if (r)
        return r;
    if ((c = auth_new(s, 0)) == NULL)
        return SB_ERR_CRYPTO;
    auth *a = c->priv;
    if ((r = hello_part(s, a, a->hellos))) {
        sb_ctx_free(c);
        return r;
    }
    *ctx = c;
    return sb_out(out, outl, a->hellos, CH_LEN);
}

API int SMSBA_Server_Auth_Hello(void *svc, const u8 *ch, int chl, u8 *out, unsigned int *outl, void **ctx)
{
    sb_service *s = sb_svc(svc);
    sb_ctx *c;
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (ch == NULL || chl != CH_LEN || ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "client hello must be %d bytes", CH_LEN);
    int r = sb_room(out, outl, SH_LEN);
    if (r)
        return r;
    if ((c = auth_new(s, 1)) == NULL)
        return SB_ERR_CRYPTO;
    auth *a = c->priv;
    u8 *sh = a->hellos + CH_LEN;
    memcpy(a->hellos, ch, CH_LEN);
    if ((r = hello_part(s, a, sh)) || (r = x_sign(s->sign, a->hellos, CH_LEN + 162, sh + 162)) || (r = keys(a))) {
        sb_ctx_free(c);
        return r;
    }
    *ctx = c;
    return sb_out(out, outl, sh, SH_LEN);
}

API int SMSBA_Client_Auth_Finish(void *ctx, const u8 *sh, int shl, u8 *out, unsigned int *outl)
{
    sb_ctx *c;
    auth *a = auth_of(ctx, &c);
    u8 f[96];
    if (a == NULL)
        return SB_ERR_HANDLE;
    if (a->server || sh == NULL || shl != SH_LEN)
        return sb_fail(SB_ERR_PARAM, "a client context and a %d-byte server hello are needed", SH_LEN);
    int r = sb_room(out, outl, sizeof f);
    if (r)
        return r;
    memcpy(a->hellos + CH_LEN, sh, SH_LEN);
    if ((r = verify_by(sh + 32, a->hellos, CH_LEN + 162, sh + 162)) || (r = keys(a))
        || (r = x_sign(c->svc->sign, a->hellos, sizeof a->hellos, f)) || (r = finish_mac(a, "client", f + 64)))
        return r;
    return sb_out(out, outl, f, sizeof f);
}

API int SMSBA_Server_Auth_Finish(void *ctx, const u8 *cf, int cfl, u8 *out, unsigned int *outl)
{
    auth *a = auth_of(ctx, NULL);
    u8 md[32];
    if (a == NULL)
        return SB_ERR_HANDLE;
    if (!a->server || cf == NULL || cfl != 96)
        return sb_fail(SB_ERR_PARAM, "a server context and a 96-byte client finish are needed");
    int r = sb_room(out, outl, 32);
    if (r || (r = verify_by(a->hellos + 32, a->hellos, sizeof a->hellos, cf)) || (r = finish_mac(a, "client", md)))
        return r;
    if (CRYPTO_memcmp(md, cf + 64, 32))
        return sb_fail(SB_ERR_VERIFY, "client finish does not match: not authenticated");
    if ((r = finish_mac(a, "server", md)))
        return r;
    a->ready = 1;
    return sb_out(out, outl, md, 32);
}

API int SMSBA_Client_Auth_Verify(void *ctx, const u8 *sf, int sfl)
{
    auth *a = auth_of(ctx, NULL);
    u8 md[32];
    if (a == NULL)
        return SB_ERR_HANDLE;
    if (a->server || sf == NULL || sfl != 32)
        return sb_fail(SB_ERR_PARAM, "a client context and a 32-byte server finish are needed");
    int r = finish_mac(a, "server", md);
    if (!r && CRYPTO_memcmp(md, sf, 32))
        r = sb_fail(SB_ERR_VERIFY, "server finish does not match: not authenticated");
    if (!r)
        a->ready = 1;
    return r;
}

API int SMSBA_Auth_Destroy(void *ctx)
{
    sb_ctx *c;
    if (auth_of(ctx, &c) == NULL)
        return SB_ERR_HANDLE;
    sb_ctx_free(c);
    return SB_OK;
}

static auth *ready(void *h, int *r)
{
    auth *a = auth_of(h, NULL);
    *r = a ? SB_OK : SB_ERR_HANDLE;
    if (a && !a->ready) {
        *r = sb_fail(SB_ERR_STATE, "authentication not finished");
        return NULL;
    }
    return a;
}

API int SMSBA_Auth_Hmac(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{
    int r;
    auth *a = ready(ctx, &r);
    u8 md[32];
    if (a == NULL)
        return r;
    if (n < 0 || (n && !in))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    if ((r = sb_room(out, outl, 32)) || (r = x_hmac(a->mac, 32, in, (size_t)n, md)))
        return r;
    return sb_out(out, outl, md, 32);
}

API int SMSBA_Auth_Hmac_Verify(void *ctx, const u8 *in, int n, const u8 *mac, int ml)
{
    int r;
    auth *a = ready(ctx, &r);
    u8 md[32];
    if (a == NULL)
        return r;
    if (n < 0 || (n && !in) || mac == NULL)
        return sb_fail(SB_ERR_PARAM, "invalid input");
    r = x_hmac(a->mac, 32, in, (size_t)n, md);
    if (!r && (ml != 32 || CRYPTO_memcmp(md, mac, 32)))
        r = sb_fail(SB_ERR_VERIFY, "MAC does not verify");
    return r;
}

API int SMSBA_Auth_Encrypt(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{
    int r;
    auth *a = ready(ctx, &r);
    if (a == NULL)
        return r;
    if (n < 0 || (n && !in))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    size_t need = 16 + (size_t)n / 16 * 16 + 16, l = 0;
    r = sb_room(out, outl, need);
    if (r)
        return r;
    u8 *t = malloc(need);
    RAND_bytes(t, 16);
    if (!(r = sb_sm4(1, "CBC", a->enc, t, 1, in, (size_t)n, t + 16, &l)))
        r = sb_out(out, outl, t, 16 + l);
    free(t);
    return r;
}

API int SMSBA_Auth_Decrypt(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{
    int r;
    auth *a = ready(ctx, &r);
    size_t l = 0;
    if (a == NULL)
        return r;
    if (in == NULL || n < 32 || n % 16)
        return sb_fail(SB_ERR_PARAM, "not a channel ciphertext");
    u8 *t = malloc((size_t)n);
    r = sb_sm4(0, "CBC", a->enc, in, 1, in + 16, (size_t)n - 16, t, &l);
    if (r)
        r = sb_fail(SB_ERR_CRYPTO, "channel data does not decrypt");
    else
        r = sb_out(out, outl, t, l);
    OPENSSL_clear_free(t, (size_t)n);
    return r;
}

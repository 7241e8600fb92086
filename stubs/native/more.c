/*
 * Stand-in for the vendor's native HSM libraries, second part: helpers of more.h (cipher streams,
 * SM2 r||s signatures, HMAC-SM3, SM2 ECDH and KDF, certificate and key parsing, platform secret).
 */
#include "more.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

EVP_CIPHER_CTX *x_cipher(const EVP_CIPHER *ciph, const u8 *key, const u8 *iv, int enc)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    if (c && EVP_CipherInit_ex(c, ciph, NULL, key, iv, enc))
        return c;
    EVP_CIPHER_CTX_free(c);
    sb_crypto_fail("cipher setup");
    return NULL;
}

int x_stream(sb_ctx *c, x_opener open, const u8 *in, size_t n, int fin, u8 *out, unsigned int *outl)
{
    EVP_CIPHER_CTX *cip = NULL;
    u8 *hold = NULL, *tmp = NULL;
    const u8 *p = in;
    size_t pn = n, pre = 0, used = 0;
    int rc, l1 = 0, l2 = 0;
    if (n && in == NULL)
        return sb_fail(SB_ERR_PARAM, "input is NULL");
    if (c->cip == NULL) {
        size_t hn = c->buflen + n;
        hold = malloc(hn + 1);
        if (c->buflen)
            memcpy(hold, c->buf, c->buflen);
        if (n)
            memcpy(hold + c->buflen, in, n);
        rc = open(c, hold, hn, &used, &cip);
        if (rc == X_MORE) {
            if (fin)
                rc = sb_fail(SB_ERR_PARAM, "data ends inside its header");
            else if ((rc = sb_out(out, outl, NULL, 0)) == SB_OK) {
                free(c->buf);
                c->buf = hold;
                c->buflen = hn;
                hold = NULL;
            }
            free(hold);
            return rc;
        }
        if (rc) {
            free(hold);
            return rc;
        }
        p = hold + used;
        pn = hn - used;
    } else {
        cip = EVP_CIPHER_CTX_new();
        if (!cip || !EVP_CIPHER_CTX_copy(cip, c->cip)) {
            EVP_CIPHER_CTX_free(cip);
            return sb_crypto_fail("cipher copy");
        }
        pre = c->buflen;
    }
    tmp = malloc(pre + pn + 64);
    if (pre)
        memcpy(tmp, c->buf, pre);
    if (pn && !EVP_CipherUpdate(cip, tmp + pre, &l1, p, (int)pn))
        rc = sb_crypto_fail("cipher update");
    else if (fin && !EVP_CipherFinal_ex(cip, tmp + pre + l1, &l2))
        rc = sb_fail(SB_ERR_CRYPTO, "data does not decrypt: wrong key or damaged data");
    else if ((rc = sb_out(out, outl, tmp, pre + (size_t)l1 + (size_t)l2)) == SB_OK) {
        EVP_CIPHER_CTX_free(c->cip);
        c->cip = cip;
        cip = NULL;
        if (c->buf)
            OPENSSL_clear_free(c->buf, c->buflen);
        c->buf = NULL;
        c->buflen = 0;
    }
    ERR_clear_error();
    EVP_CIPHER_CTX_free(cip);
    free(tmp);
    free(hold);
    return rc;
}

int x_sign(EVP_PKEY *k, const u8 *p, size_t n, u8 rs[64])
{
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    u8 der[80];
    size_t dl = sizeof der;
    const u8 *q = der;
    ECDSA_SIG *s = NULL;
    int ok = EVP_DigestSignInit(m, NULL, EVP_sm3(), NULL, k) > 0 && EVP_DigestSign(m, der, &dl, p, n) > 0
             && (s = d2i_ECDSA_SIG(NULL, &q, (long)dl)) != NULL
             && BN_bn2binpad(ECDSA_SIG_get0_r(s), rs, 32) == 32 && BN_bn2binpad(ECDSA_SIG_get0_s(s), rs + 32, 32) == 32;
    ECDSA_SIG_free(s);
    EVP_MD_CTX_free(m);
    return ok ? SB_OK : sb_crypto_fail("SM2 signature");
}

int x_verify(EVP_PKEY *k, const u8 *p, size_t n, const u8 *sig, size_t sign)
{
    if (sig == NULL || sign != 64)
        return sb_fail(SB_ERR_VERIFY, "signature must be 64 bytes r||s, got %zu", sign);
    ECDSA_SIG *s = ECDSA_SIG_new();
    ECDSA_SIG_set0(s, BN_bin2bn(sig, 32, NULL), BN_bin2bn(sig + 32, 32, NULL));
    u8 *der = NULL;
    int dl = i2d_ECDSA_SIG(s, &der);
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    int ok = dl > 0 && EVP_DigestVerifyInit(m, NULL, EVP_sm3(), NULL, k) > 0
             && EVP_DigestVerify(m, der, (size_t)dl, p, n) == 1;
    EVP_MD_CTX_free(m);
    OPENSSL_free(der);
    ECDSA_SIG_free(s);
    ERR_clear_error();
    return ok ? SB_OK : sb_fail(SB_ERR_VERIFY, "signature does not verify");
}

int x_hmac(const u8 *key, size_t kl, const u8 *p, size_t n, u8 md[32])
{
    unsigned int l = 32;
    return HMAC(EVP_sm3(), key, (int)kl, p, n, md, &l) ? SB_OK : sb_crypto_fail("HMAC-SM3");
}

/* x coordinate of [d]Q on the SM2 curve */
int x_ecdh(EVP_PKEY *pri, EVP_PKEY *pub, u8 x[32])
{
    u8 q[65];
    BIGNUM *d = NULL, *bx = BN_new();
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    EC_POINT *P = EC_POINT_new(g), *R = EC_POINT_new(g);
    int ok = sb_sm2_pub_bytes(pub, q) == SB_OK && EVP_PKEY_get_bn_param(pri, "priv", &d)
             && EC_POINT_oct2point(g, P, q, 65, NULL) && EC_POINT_mul(g, R, NULL, P, d, NULL)
             && EC_POINT_get_affine_coordinates(g, R, bx, NULL, NULL) && BN_bn2binpad(bx, x, 32) == 32;
    EC_POINT_free(P);
    EC_POINT_free(R);
    EC_GROUP_free(g);
    BN_clear_free(d);
    BN_free(bx);
    return ok ? SB_OK : sb_crypto_fail("SM2 key agreement");
}

/* the SM2 key derivation function (SM3, 32-bit big-endian counter from 1) */
int x_kdf(const u8 *z, size_t zl, u8 *out, size_t n)
{
    u8 *b = malloc(zl + 4), md[32];
    for (uint32_t ct = 1; n; ct++) {
        memcpy(b, z, zl);
        b[zl] = (u8)(ct >> 24), b[zl + 1] = (u8)(ct >> 16), b[zl + 2] = (u8)(ct >> 8), b[zl + 3] = (u8)ct;
        sb_sm3(b, zl + 4, md);
        size_t t = n < 32 ? n : 32;
        memcpy(out, md, t);
        out += t;
        n -= t;
    }
    free(b);
    return SB_OK;
}

X509 *x_cert(const u8 *p, size_t n)
{
    const u8 *q = p;
    X509 *x = p ? d2i_X509(NULL, &q, (long)n) : NULL;
    if (x == NULL && p) {
        BIO *b = BIO_new_mem_buf(p, (int)n);
        x = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    ERR_clear_error();
    if (x == NULL)
        sb_fail(SB_ERR_PARAM, "not a certificate (DER or PEM)");
    return x;
}

EVP_PKEY *x_load_pub(const u8 *p, size_t n)
{
    if (p && n == 65 && p[0] == 4)
        return sb_sm2_from_pub(p, n);
    X509 *x = x_cert(p, n);
    EVP_PKEY *k = x ? X509_get_pubkey(x) : NULL;
    X509_free(x);
    return k;
}

/* 32 random bytes kept in the device root, shared by every service of this machine */
int x_platform_secret(u8 out[32])
{
    char path[PATH_MAX + 16];
    u8 *d;
    size_t n;
    snprintf(path, sizeof path, "%s/platform.key", sb_root());
    if (sb_read_file(path, &d, &n) == SB_OK) {
        int ok = n == 32;
        if (ok)
            memcpy(out, d, 32);
        free(d);
        if (ok)
            return SB_OK;
    }
    RAND_bytes(out, 32);
    return sb_write_file(path, out, 32);
}

void x_put16(u8 *p, size_t v) { p[0] = (u8)(v >> 8), p[1] = (u8)v; }
size_t x_get16(const u8 *p) { return (size_t)p[0] << 8 | p[1]; }

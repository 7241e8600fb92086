/*
 * Stand-in for the vendor's native HSM library, key selection, derivation and agreement:
 * SMSBA_SelectKey, SMSBA_DeriveKey, SMSBA_DeriveKeyList (HMAC-SM3 of the keys, data and usage)
 * and SMSBA_ECCKAA (the SM2 key exchange of GB/T 32918.3, 16-byte agreed key).
 */
#include "more.h"

#include <string.h>
#include <openssl/ec.h>

static int usage_ok(int u) { return u >= 1 && u <= 3; }  /* SmsKeyUsageTypeEnum */

/* HMAC-SM3(base, label || other || data || usage)[0..16] as a new key of that usage */
static int derive(const char *label, int usage, sb_key *base, sb_key *other, const u8 *data, int dl, void **out)
{
    size_t ll = strlen(label), n = ll + 16 + (size_t)dl + 1;
    u8 *b = malloc(n), md[32];
    memcpy(b, label, ll);
    memcpy(b + ll, other->sym, 16);
    if (dl)
        memcpy(b + ll + 16, data, (size_t)dl);
    b[n - 1] = (u8)usage;
    int r = x_hmac(base->sym, 16, b, n, md);
    free(b);
    if (r)
        return r;
    sb_key *k = sb_key_new(SB_KEY_SYM, usage);
    memcpy(k->sym, md, 16);
    *out = k;
    return SB_OK;
}

API int SMSBA_SelectKey(void *svc, int usage, void *seed, void *kb, void **out)
{
    sb_key *s, *b;
    if (!sb_svc(svc) || !(s = sb_symkeyh(seed)) || !(b = sb_symkeyh(kb)))
        return SB_ERR_HANDLE;
    if (!usage_ok(usage) || out == NULL)
        return sb_fail(SB_ERR_PARAM, "unknown key usage %d", usage);
    return derive("select", usage, b, s, NULL, 0, out);
}

API int SMSBA_DeriveKey(void *svc, int usage, void *in, void *seed, const u8 *data, int dl, void **out)
{
    sb_key *k, *s;
    if (!sb_svc(svc) || !(k = sb_symkeyh(in)) || !(s = sb_symkeyh(seed)))
        return SB_ERR_HANDLE;
    if (!usage_ok(usage) || out == NULL || dl < 0 || (dl && data == NULL))
        return sb_fail(SB_ERR_PARAM, "unknown key usage %d or bad derive data", usage);
    return derive("derive", usage, k, s, data, dl, out);
}

API int SMSBA_DeriveKeyList(void *svc, const int *usages, int count, void *in, void *seed, const u8 *data, int dl, void **out)
{
    if (usages == NULL || out == NULL || count <= 0)
        return sb_fail(SB_ERR_PARAM, "no key usages");
    for (int i = 0; i < count; i++) {
        int r = SMSBA_DeriveKey(svc, usages[i], in, seed, data, dl, &out[i]);
        if (r) {
            while (i--)
                sb_key_free(out[i]), out[i] = NULL;
            return r;
        }
    }
    return SB_OK;
}

/* ---- SM2 key exchange ---- */

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
static int sm2_z(const EC_GROUP *g, const u8 *id, size_t il, const u8 pub[65], u8 z[32])
{
    u8 b[2 + 1024 + 32 * 6];
    BIGNUM *a = BN_new(), *bb = BN_new(), *x = BN_new(), *y = BN_new();
    if (il > 1024)
        il = 1024;
    b[0] = (u8)(il * 8 >> 8), b[1] = (u8)(il * 8);
    memcpy(b + 2, id, il);
    u8 *p = b + 2 + il;
    int ok = EC_GROUP_get_curve(g, NULL, a, bb, NULL)
             && EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), x, y, NULL)
             && BN_bn2binpad(a, p, 32) == 32 && BN_bn2binpad(bb, p + 32, 32) == 32
             && BN_bn2binpad(x, p + 64, 32) == 32 && BN_bn2binpad(y, p + 96, 32) == 32;
    memcpy(p + 128, pub + 1, 64);
    BN_free(a), BN_free(bb), BN_free(x), BN_free(y);
    return ok ? sb_sm3(b, (size_t)(p + 192 - b), z) : sb_crypto_fail("SM2 Z");
}

/* x̄ = 2^127 + (x mod 2^127) */
static BIGNUM *xbar(const u8 *pt)
{
    BIGNUM *x = BN_bin2bn(pt + 1, 32, NULL);
    BN_mask_bits(x, 127);
    BN_set_bit(x, 127);
    return x;
}

static sb_key *pair_of(void *h)
{
    sb_key *k = sb_keyh(h);
    if (k && k->cls == SB_KEY_SYM) {
        sb_fail(SB_ERR_KEYTYPE, "not an SM2 key");
        return NULL;
    }
    return k;
}

/* argument order as BasicApiSdkImpl passes it */
API int SMSBA_ECCKAA(void *svc, int sponsor, int usage, const u8 *selfId, int sil, void *selfPri, void *tmpPri,
                     void *tmpPub, const u8 *peerPub, int ppl, const u8 *peerTmp, int ptl, const u8 *peerId, int pil,
                     void **out)
{
    sb_key *dk, *rk;
    if (!sb_svc(svc) || !(dk = pair_of(selfPri)) || !(rk = pair_of(tmpPri)) || (tmpPub && !pair_of(tmpPub)))
        return SB_ERR_HANDLE;
    if (dk->cls != SB_KEY_SM2_PRI || rk->cls != SB_KEY_SM2_PRI)
        return sb_fail(SB_ERR_KEYTYPE, "own key and temporary key must be SM2 private keys");
    if (!selfId || sil <= 0 || !peerId || pil <= 0 || !peerPub || ppl != 65 || !peerTmp || ptl != 65 || !out)
        return sb_fail(SB_ERR_PARAM, "ids and 65-byte peer public keys (04||X||Y) are needed");
    u8 pa[65], ra[65], za[32], zb[32], kin[64 + 64];
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BIGNUM *d = NULL, *r = NULL, *t = BN_new(), *n = BN_new(), *x1 = NULL, *x2 = NULL, *ux = BN_new(), *uy = BN_new();
    EC_POINT *PB = EC_POINT_new(g), *RB = EC_POINT_new(g), *U = EC_POINT_new(g);
    BN_CTX *bc = BN_CTX_new();
    int ok = sb_sm2_pub_bytes(dk->pkey, pa) == SB_OK && sb_sm2_pub_bytes(rk->pkey, ra) == SB_OK
             && EVP_PKEY_get_bn_param(dk->pkey, "priv", &d) && EVP_PKEY_get_bn_param(rk->pkey, "priv", &r)
             && EC_GROUP_get_order(g, n, bc)
             && EC_POINT_oct2point(g, PB, peerPub, 65, bc) && EC_POINT_oct2point(g, RB, peerTmp, 65, bc);
    if (ok) {
        /* t = (d + x̄1 r) mod n; U = [t](PB + [x̄2]RB) */
        x1 = xbar(ra), x2 = xbar(peerTmp);
        ok = BN_mod_mul(t, x1, r, n, bc) && BN_mod_add(t, t, d, n, bc)
             && EC_POINT_mul(g, U, NULL, RB, x2, bc) && EC_POINT_add(g, U, U, PB, bc)
             && EC_POINT_mul(g, U, NULL, U, t, bc) && !EC_POINT_is_at_infinity(g, U)
             && EC_POINT_get_affine_coordinates(g, U, ux, uy, bc)
             && BN_bn2binpad(ux, kin, 32) == 32 && BN_bn2binpad(uy, kin + 32, 32) == 32;
    }
    int rc = ok ? SB_OK : sb_fail(SB_ERR_CRYPTO, "SM2 key exchange failed (bad peer key?)");
    if (!rc)
        rc = sm2_z(g, selfId, (size_t)sil, pa, sponsor ? za : zb);
    if (!rc)
        rc = sm2_z(g, peerId, (size_t)pil, peerPub, sponsor ? zb : za);
    if (!rc) {
        /* K = KDF(xU || yU || ZA || ZB), ZA the sponsor's */
        memcpy(kin + 64, za, 32);
        memcpy(kin + 96, zb, 32);
        sb_key *k = sb_key_new(SB_KEY_SYM, usage);
        x_kdf(kin, sizeof kin, k->sym, 16);
        *out = k;
    }
    OPENSSL_cleanse(kin, sizeof kin);
    BN_clear_free(d), BN_clear_free(r), BN_clear_free(t), BN_free(n), BN_free(x1), BN_free(x2), BN_free(ux), BN_free(uy);
    EC_POINT_free(PB), EC_POINT_free(RB), EC_POINT_free(U);
    EC_GROUP_free(g);
    BN_CTX_free(bc);
    return rc;
}

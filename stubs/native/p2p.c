/*
 * Stand-in for the vendor's native HSM library, point-to-point encryption to a receiver
 * certificate: a fresh SM4 key, SM2-encrypted to the certificate's key, heads the data
 * (SMSBA_P2P_DataEncrypt_*, SMSBA_P2P_FileEncrypt_* reading a file in 4096-byte chunks); the
 * receiver's service opens it with its preset wrap (encryption) key (SMSBA_P2P_DataDecrypt_*,
 * SMSBA_P2P_FileDecrypt_* writing a file).
 *
 * Header (182 bytes): "P2P1" | SM3 of the receiver certificate (32) | SM2 ciphertext length (2) |
 * SM2 ciphertext of the key, zero-padded (128) | IV (16); then SM4-CBC(PKCS#7).
 */
#include "more.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/rand.h>

#define HDR_LEN 182
#define CHUNK 4096

/* a stream to the receiver's certificate (PEM or DER text) with its header made */
static int enc_init(void *svc, const char *cert, void **ctx, u8 hdr[HDR_LEN])
{
    sb_service *s = sb_svc(svc);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (cert == NULL || ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "receiver certificate missing");
    X509 *x = x_cert((const u8 *)cert, strlen(cert));
    if (x == NULL)
        return SB_ERR_PARAM;
    u8 key[16], *der = NULL;
    size_t l = 128;
    int dl = i2d_X509(x, &der), r = SB_OK;
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(X509_get0_pubkey(x), NULL);
    memset(hdr, 0, HDR_LEN);
    memcpy(hdr, "P2P1", 4);
    sb_sm3(der, (size_t)dl, hdr + 4);
    RAND_bytes(key, 16);
    RAND_bytes(hdr + 166, 16);
    if (!pc || EVP_PKEY_encrypt_init(pc) <= 0 || EVP_PKEY_encrypt(pc, hdr + 38, &l, key, 16) <= 0)
        r = sb_fail(SB_ERR_PARAM, "receiver certificate has no SM2 encryption key");
    x_put16(hdr + 36, l);
    ERR_clear_error();
    EVP_PKEY_CTX_free(pc);
    OPENSSL_free(der);
    X509_free(x);
    if (!r) {
        sb_ctx *c = sb_ctx_new(X_P2P_ENC, s);
        if (!(c->cip = x_cipher(EVP_sm4_cbc(), key, hdr + 166, 1))) {
            sb_ctx_free(c);
            r = SB_ERR_CRYPTO;
        } else
            *ctx = c;
    }
    OPENSSL_cleanse(key, 16);
    return r;
}

/* the receiver side: the key opens only with this service's wrap key */
static int p2p_open(sb_ctx *c, const u8 *p, size_t n, size_t *used, EVP_CIPHER_CTX **cip)
{
    if (n < 4 || (memcmp(p, "P2P1", 4)))
        return n < 4 && !memcmp(p, "P2P1", n) ? X_MORE : sb_fail(SB_ERR_PARAM, "not point-to-point data");
    if (n < HDR_LEN)
        return X_MORE;
    u8 key[64];
    size_t kl = sizeof key, cl = x_get16(p + 36);
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(c->svc->wrap, NULL);
    int ok = cl <= 128 && pc && EVP_PKEY_decrypt_init(pc) > 0 && EVP_PKEY_decrypt(pc, key, &kl, p + 38, cl) > 0 && kl == 16;
    EVP_PKEY_CTX_free(pc);
    ERR_clear_error();
    if (!ok)
        return sb_fail(SB_ERR_VERIFY, "data is not for %s: its key does not open with this wrap key", c->svc->name);
    *cip = x_cipher(EVP_sm4_cbc(), key, p + 166, 0);
    OPENSSL_cleanse(key, sizeof key);
    *used = HDR_LEN;
    return *cip ? SB_OK : SB_ERR_CRYPTO;
}

/* the receiver argument is read up to its NUL; the char count passed beside it is not needed */
API int SMSBA_P2P_DataEncrypt_Init(void *svc, const char *cert, int certLen, void **ctx, u8 *hdr, unsigned int *hl)
{
    u8 h[HDR_LEN];
    int r = sb_room(hdr, hl, HDR_LEN);
    if (r || (r = enc_init(svc, cert, ctx, h)))
        return r;
    return sb_out(hdr, hl, h, HDR_LEN);
}

static int data_step(void *ctx, int op, const u8 *in, int n, int fin, u8 *out, unsigned int *outl)
{
    sb_ctx *c = sb_ctx_op(ctx, op);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (n < 0)
        return sb_fail(SB_ERR_PARAM, "negative length");
    int r = x_stream(c, p2p_open, in, (size_t)n, fin, out, outl);
    if (fin && r != SB_ERR_LENGTH)
        sb_ctx_free(c);
    return r;
}

API int SMSBA_P2P_DataEncrypt_Update(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return data_step(ctx, X_P2P_ENC, in, n, 0, out, outl); }
API int SMSBA_P2P_DataEncrypt_Final(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return data_step(ctx, X_P2P_ENC, in, n, 1, out, outl); }

static int dec_init(void *svc, int op, void **ctx)
{
    sb_service *s = sb_svc(svc);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "context pointer is NULL");
    *ctx = sb_ctx_new(op, s);
    return SB_OK;
}

API int SMSBA_P2P_DataDecrypt_Init(void *svc, void **ctx) { return dec_init(svc, X_P2P_DEC, ctx); }
API int SMSBA_P2P_DataDecrypt_Update(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return data_step(ctx, X_P2P_DEC, in, n, 0, out, outl); }
API int SMSBA_P2P_DataDecrypt_Final(void *ctx, const u8 *in, int n, u8 *out, unsigned int *outl)
{ return data_step(ctx, X_P2P_DEC, in, n, 1, out, outl); }

/* ---- files ---- */

static void file_close(void *f) { if (f) fclose(f); }

API int SMSBA_P2P_FileEncrypt_Init(void *svc, const char *cert, int certLen, const char *path, int pathLen,
                                   void **ctx, u8 *hdr, unsigned int *hl)
{
    u8 h[HDR_LEN];
    FILE *f;
    int r = sb_room(hdr, hl, HDR_LEN);
    if (r)
        return r;
    if (path == NULL || (f = fopen(path, "rb")) == NULL)
        return sb_fail(SB_ERR_NOTFOUND, "cannot read %s", path ? path : "(null)");
    if ((r = enc_init(svc, cert, ctx, h))) {
        fclose(f);
        return r;
    }
    sb_ctx *c = *ctx;
    c->op = X_P2P_FENC;
    c->priv = f;
    c->priv_free = file_close;
    return sb_out(hdr, hl, h, HDR_LEN);
}

/* the next chunk of the file; the last one also ends the stream and frees the context */
API int SMSBA_P2P_FileEncrypt_Update(void *ctx, u8 *out, unsigned int *outl, unsigned int *last)
{
    sb_ctx *c = sb_ctx_op(ctx, X_P2P_FENC);
    u8 buf[CHUNK];
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (last == NULL)
        return sb_fail(SB_ERR_PARAM, "last-chunk flag is NULL");
    FILE *f = c->priv;
    long pos = ftell(f);
    size_t n = fread(buf, 1, CHUNK, f);
    int ch = n == CHUNK ? getc(f) : EOF, fin = ch == EOF;
    if (ch != EOF)
        ungetc(ch, f);
    if (ferror(f))
        return sb_fail(SB_ERR_IO, "cannot read the file");
    int r = x_stream(c, NULL, buf, n, fin, out, outl);
    if (r) {
        fseek(f, pos, SEEK_SET);
        return r;
    }
    *last = (unsigned int)fin;
    if (fin)
        sb_ctx_free(c);
    return SB_OK;
}

API int SMSBA_P2P_FileDecrypt_Init(void *svc, const char *path, int pathLen, void **ctx)
{
    FILE *f;
    if (sb_svc(svc) == NULL)
        return SB_ERR_HANDLE;
    if (path == NULL || (f = fopen(path, "wb")) == NULL)
        return sb_fail(SB_ERR_IO, "cannot write %s", path ? path : "(null)");
    int r = dec_init(svc, X_P2P_FDEC, ctx);
    if (r) {
        fclose(f);
        return r;
    }
    ((sb_ctx *)*ctx)->priv = f;
    ((sb_ctx *)*ctx)->priv_free = file_close;
    return SB_OK;
}

static int file_step(void *ctx, const u8 *in, int n, int fin)
{
    sb_ctx *c = sb_ctx_op(ctx, X_P2P_FDEC);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (n < 0)
        return sb_fail(SB_ERR_PARAM, "negative length");
    unsigned int l = (unsigned int)n + 32;
    u8 *out = malloc(l);
    int r = x_stream(c, p2p_open, in, (size_t)n, fin, out, &l);
    if (!r && l && fwrite(out, 1, l, c->priv) != l)
        r = sb_fail(SB_ERR_IO, "cannot write the file");
    OPENSSL_clear_free(out, (size_t)n + 32);
    if (fin)
        sb_ctx_free(c);
    return r;
}

API int SMSBA_P2P_FileDecrypt_Update(void *ctx, const u8 *in, int n) { return file_step(ctx, in, n, 0); }
API int SMSBA_P2P_FileDecrypt_Final(void *ctx, const u8 *in, int n) { return file_step(ctx, in, n, 1); }

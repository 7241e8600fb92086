/*
 * Stand-in for the vendor's native protected-storage calls, under the service's preset storage
 * key. Item: IV(16) || SM4-CBC. File: header || SM4-CTR, the 60-byte header being
 * "SMSF" || IV(16) || plaintext length (8, big-endian) || SM3 of the plaintext (32), which is
 * known only at the end, so the stream hands it back at EncryptFinal and expects it first when
 * decrypting.
 */
#include "standin.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>

#define HDR 60

API int SMSBA_DataItemStorage_Encrypt(void *service, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    size_t need = 16 + (size_t)inl / 16 * 16 + 16, l = 0;
    int r = sb_room(out, outlen, need);
    if (r)
        return r;
    RAND_bytes(out, 16);
    if ((r = sb_sm4(1, "CBC", s->storage, out, 1, in, (size_t)inl, out + 16, &l)))
        return r;
    *outlen = (unsigned int)(16 + l);
    return SB_OK;
}

API int SMSBA_DataItemStorage_Decrypt(void *service, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (in == NULL || inl < 32 || inl % 16)
        return sb_fail(SB_ERR_PARAM, "not a stored item");
    unsigned char *tmp = malloc((size_t)inl);
    size_t l = 0;
    int r = sb_sm4(0, "CBC", s->storage, in, 1, in + 16, (size_t)inl - 16, tmp, &l);
    if (!r)
        r = sb_out(out, outlen, tmp, l);
    OPENSSL_clear_free(tmp, (size_t)inl);
    return r;
}

/* ---- file streams; the one-shot calls run the same steps ---- */

static sb_ctx *file_ctx(sb_service *s, int enc)
{
    sb_ctx *c = sb_ctx_new(enc ? SB_OP_FILE_ENC : SB_OP_FILE_DEC, s);
    c->md = EVP_MD_CTX_new();
    c->cip = EVP_CIPHER_CTX_new();
    EVP_DigestInit_ex(c->md, EVP_sm3(), NULL);
    if (enc) {
        RAND_bytes(c->iv, 16);
        EVP_EncryptInit_ex(c->cip, EVP_sm4_ctr(), NULL, s->storage, c->iv);
    }
    return c;
}

static int file_enc(sb_ctx *c, const unsigned char *in, size_t n, unsigned char *out)
{
    int l = 0;
    if (n && (!EVP_DigestUpdate(c->md, in, n) || !EVP_EncryptUpdate(c->cip, out, &l, in, (int)n)))
        return sb_crypto_fail("file encryption");
    c->total += n;
    return SB_OK;
}

static void file_header(sb_ctx *c, unsigned char *hdr)
{
    memcpy(hdr, "SMSF", 4);
    memcpy(hdr + 4, c->iv, 16);
    for (int i = 0; i < 8; i++)
        hdr[20 + i] = (unsigned char)(c->total >> (56 - 8 * i));
    EVP_DigestFinal_ex(c->md, hdr + 28, NULL);
}

/* plaintext bytes that n more input bytes give */
static size_t file_dec_size(sb_ctx *c, size_t n)
{
    size_t have = c->buflen < HDR ? c->buflen : HDR;
    return have + n > HDR ? have + n - HDR : 0;
}

static int file_dec(sb_ctx *c, const unsigned char *in, size_t n, unsigned char *out)
{
    if (c->buflen < HDR) {
        size_t take = n < HDR - c->buflen ? n : HDR - c->buflen;
        sb_append(c, in, take);
        in += take;
        n -= take;
        if (c->buflen < HDR)
            return SB_OK;
        if (memcmp(c->buf, "SMSF", 4))
            return sb_fail(SB_ERR_PARAM, "not a stored file");
        memcpy(c->iv, c->buf + 4, 16);
        EVP_DecryptInit_ex(c->cip, EVP_sm4_ctr(), NULL, c->svc->storage, c->iv);
    }
    int l = 0;
    if (n && (!EVP_DecryptUpdate(c->cip, out, &l, in, (int)n) || !EVP_DigestUpdate(c->md, out, n)))
        return sb_crypto_fail("file decryption");
    c->total += n;
    return SB_OK;
}

static int file_dec_check(sb_ctx *c)
{
    unsigned char md[32];
    uint64_t len = 0;
    if (c->buflen < HDR)
        return sb_fail(SB_ERR_PARAM, "stored file is shorter than its header");
    for (int i = 0; i < 8; i++)
        len = len << 8 | c->buf[20 + i];
    EVP_DigestFinal_ex(c->md, md, NULL);
    if (len != c->total || memcmp(md, c->buf + 28, 32))
        return sb_fail(SB_ERR_VERIFY, "file data does not match its header");
    return SB_OK;
}

API int SMSBA_FileDataStorage_Encrypt(void *service, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    int r = sb_room(out, outlen, HDR + (size_t)inl);
    if (r)
        return r;
    sb_ctx *c = file_ctx(s, 1);
    if (!(r = file_enc(c, in, (size_t)inl, out + HDR))) {
        file_header(c, out);
        *outlen = HDR + (unsigned int)inl;
    }
    sb_ctx_free(c);
    return r;
}

API int SMSBA_FileDataStorage_Decrypt(void *service, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (in == NULL || inl < HDR)
        return sb_fail(SB_ERR_PARAM, "not a stored file");
    size_t n = (size_t)inl - HDR;
    unsigned char *tmp = malloc(n + 1);
    sb_ctx *c = file_ctx(s, 0);
    int r = file_dec(c, in, (size_t)inl, tmp);
    if (!r)
        r = file_dec_check(c);
    if (!r)
        r = sb_out(out, outlen, tmp, n);
    sb_ctx_free(c);
    OPENSSL_clear_free(tmp, n + 1);
    return r;
}

API int SMSBA_FileDataStorage_EncryptInit(void *service, void **ctx, unsigned int *hdrlen)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (ctx == NULL || hdrlen == NULL)
        return sb_fail(SB_ERR_PARAM, "context or header length is NULL");
    *ctx = file_ctx(s, 1);
    *hdrlen = HDR;
    return SB_OK;
}

API int SMSBA_FileDataStorage_EncryptUpdate(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_FILE_ENC);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    int r = sb_room(out, outlen, (size_t)inl);
    if (r || (r = file_enc(c, in, (size_t)inl, out)))
        return r;
    *outlen = (unsigned int)inl;
    return SB_OK;
}

/* the header comes back in the first buffer, the last ciphertext in the second */
API int SMSBA_FileDataStorage_EncryptFinal(void *ctx, const unsigned char *in, int inl, unsigned char *hdr,
                                           unsigned int *hdrlen, unsigned char *out, unsigned int *outlen)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_FILE_ENC);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    int r1 = sb_room(hdr, hdrlen, HDR), r2 = sb_room(out, outlen, (size_t)inl);
    if (r1 || r2)
        return r1 ? r1 : r2;
    int r = file_enc(c, in, (size_t)inl, out);
    if (r)
        return r;
    file_header(c, hdr);
    *hdrlen = HDR;
    *outlen = (unsigned int)inl;
    sb_ctx_free(c);
    return SB_OK;
}

API int SMSBA_FileDataStorage_DecryptInit(void *service, void **ctx)
{
    sb_service *s = sb_svc(service);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (ctx == NULL)
        return sb_fail(SB_ERR_PARAM, "context is NULL");
    *ctx = file_ctx(s, 0);
    return SB_OK;
}

/* input: the header first, then the ciphertext, in any chunks */
static int file_dec_step(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen, int fin)
{
    sb_ctx *c = sb_ctx_op(ctx, SB_OP_FILE_DEC);
    if (c == NULL)
        return SB_ERR_HANDLE;
    if (inl < 0 || (in == NULL && inl > 0))
        return sb_fail(SB_ERR_PARAM, "invalid input");
    size_t need = file_dec_size(c, (size_t)inl);
    int r = sb_room(out, outlen, need);
    if (r || (r = file_dec(c, in, (size_t)inl, out)) || (fin && (r = file_dec_check(c))))
        return r;
    *outlen = (unsigned int)need;
    if (fin)
        sb_ctx_free(c);
    return SB_OK;
}

API int SMSBA_FileDataStorage_DecryptUpdate(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return file_dec_step(ctx, in, inl, out, outlen, 0);
}

API int SMSBA_FileDataStorage_DecryptFinal(void *ctx, const unsigned char *in, int inl, unsigned char *out, unsigned int *outlen)
{
    return file_dec_step(ctx, in, inl, out, outlen, 1);
}

/*
 * Stand-in for the vendor's native HSM libraries, second part: declarations shared by the C files
 * of the digital-safe API, key exchange, transforms, secure channel, P2P, certificates and LDAP.
 */
#ifndef SMS_STANDIN_MORE_H
#define SMS_STANDIN_MORE_H

#include "standin.h"
#include <openssl/x509.h>

typedef unsigned char u8;

/* context kinds of the second part (sb_ctx.op) */
enum { X_SEAL = 101, X_UNSEAL, X_DIGEST, X_WSIGN, X_WVERIFY, X_TRANS, X_HASHT, X_SIGNT, X_SYMT,
       X_AUTH, X_P2P_ENC, X_P2P_DEC, X_P2P_FENC, X_P2P_FDEC };

/* opens a decryption stream once the header is whole: X_MORE while it isn't */
#define X_MORE (-1)
typedef int (*x_opener)(sb_ctx *c, const u8 *p, size_t n, size_t *used, EVP_CIPHER_CTX **cip);

/*
 * One step of a cipher stream (c->cip set: bytes in c->buf go out first; unset: c->buf holds the
 * header read so far and open makes the cipher). Runs on copies and keeps them only when the
 * output fits, so an SB_ERR_LENGTH answer leaves the context as it was.
 */
int x_stream(sb_ctx *c, x_opener open, const u8 *in, size_t n, int fin, u8 *out, unsigned int *outl);
EVP_CIPHER_CTX *x_cipher(const EVP_CIPHER *ciph, const u8 *key, const u8 *iv, int enc);

/* SM2 with SM3 and the default id; signatures as r || s (64 bytes) */
int x_sign(EVP_PKEY *k, const u8 *p, size_t n, u8 rs[64]);
int x_verify(EVP_PKEY *k, const u8 *p, size_t n, const u8 *sig, size_t sign);
int x_hmac(const u8 *key, size_t kl, const u8 *p, size_t n, u8 md[32]);
int x_ecdh(EVP_PKEY *pri, EVP_PKEY *pub, u8 x[32]);
int x_kdf(const u8 *z, size_t zl, u8 *out, size_t n);
EVP_PKEY *x_load_pub(const u8 *p, size_t n);    /* 04||X||Y, or a certificate (DER or PEM) */
X509 *x_cert(const u8 *p, size_t n);            /* DER or PEM */
int x_platform_secret(u8 out[32]);
void x_put16(u8 *p, size_t v);
size_t x_get16(const u8 *p);

#endif

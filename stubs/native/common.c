/*
 * Stand-in for the vendor's native HSM libraries: shared helpers (last error, handles, output
 * buffers, libcrypto wrappers, device directory) and the service calls both libraries export.
 */
#include "standin.h"

#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/core_names.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

static __thread char last_error[1024];

int sb_fail(int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    return code;
}

int sb_crypto_fail(const char *what)
{
    unsigned long e = ERR_get_error();
    char why[256] = "";
    if (e)
        ERR_error_string_n(e, why, sizeof why);
    ERR_clear_error();
    return sb_fail(SB_ERR_CRYPTO, "%s failed %s", what, why);
}

/* ---- handles ---- */

void *sb_get(void *h, int kind)
{
    static const char *names[] = { "", "service", "key", "context" };
    if (h == NULL || ((sb_hdr *)h)->magic != SB_MAGIC || ((sb_hdr *)h)->kind != kind) {
        sb_fail(SB_ERR_HANDLE, "invalid %s handle", names[kind]);
        return NULL;
    }
    return h;
}

sb_service *sb_svc(void *h) { return sb_get(h, SB_SERVICE); }
sb_key *sb_keyh(void *h) { return sb_get(h, SB_KEY); }

sb_key *sb_symkeyh(void *h)
{
    sb_key *k = sb_keyh(h);
    if (k && k->cls != SB_KEY_SYM) {
        sb_fail(SB_ERR_KEYTYPE, "not a symmetric key");
        return NULL;
    }
    return k;
}
sb_ctx *sb_ctxh(void *h) { return sb_get(h, SB_CTX); }

sb_ctx *sb_ctx_op(void *h, int op)
{
    sb_ctx *c = sb_ctxh(h);
    if (c && c->op != op) {
        sb_fail(SB_ERR_HANDLE, "context belongs to another kind of call");
        return NULL;
    }
    return c;
}

sb_key *sb_key_new(int cls, int usage)
{
    sb_key *k = calloc(1, sizeof *k);
    k->h.magic = SB_MAGIC;
    k->h.kind = SB_KEY;
    k->cls = cls;
    k->usage = usage;
    return k;
}

void sb_key_free(sb_key *k)
{
    EVP_PKEY_free(k->pkey);
    OPENSSL_cleanse(k, sizeof *k);
    free(k);
}

sb_ctx *sb_ctx_new(int op, sb_service *svc)
{
    sb_ctx *c = calloc(1, sizeof *c);
    c->h.magic = SB_MAGIC;
    c->h.kind = SB_CTX;
    c->op = op;
    c->svc = svc;
    return c;
}

void sb_ctx_free(sb_ctx *c)
{
    EVP_MD_CTX_free(c->md);
    EVP_MAC_CTX_free(c->mac);
    EVP_CIPHER_CTX_free(c->cip);
    if (c->buf)
        OPENSSL_clear_free(c->buf, c->buflen);
    if (c->priv_free)
        c->priv_free(c->priv);
    OPENSSL_cleanse(c, sizeof *c);
    free(c);
}

/* ---- output buffers ---- */

int sb_room(const unsigned char *out, const unsigned int *outlen, size_t need)
{
    if (outlen == NULL)
        return sb_fail(SB_ERR_PARAM, "output length is NULL");
    if (out == NULL || *outlen < need) {
        *(unsigned int *)outlen = (unsigned int)need;
        return sb_fail(SB_ERR_LENGTH, "output buffer too small, %zu bytes needed", need);
    }
    return SB_OK;
}

int sb_out(unsigned char *out, unsigned int *outlen, const unsigned char *data, size_t need)
{
    int r = sb_room(out, outlen, need);
    if (r)
        return r;
    if (need)
        memcpy(out, data, need);
    *outlen = (unsigned int)need;
    return SB_OK;
}

int sb_append(sb_ctx *c, const unsigned char *p, size_t n)
{
    if (n == 0)
        return SB_OK;
    unsigned char *b = realloc(c->buf, c->buflen + n);
    if (b == NULL)
        return sb_fail(SB_ERR_PARAM, "out of memory");
    memcpy(b + c->buflen, p, n);
    c->buf = b;
    c->buflen += n;
    return SB_OK;
}

/* ---- libcrypto ---- */

int sb_sm3(const unsigned char *p, size_t n, unsigned char md[32])
{
    unsigned int l = 32;
    if (!EVP_Digest(p, n, md, &l, EVP_sm3(), NULL))
        return sb_crypto_fail("SM3");
    return SB_OK;
}

/* SM4 in one go; mode is "CBC", "ECB" or "CTR"; out needs inl + 16 bytes */
int sb_sm4(int enc, const char *mode, const unsigned char key[16], const unsigned char *iv,
           int pad, const unsigned char *in, size_t inl, unsigned char *out, size_t *outl)
{
    const EVP_CIPHER *ciph = !strcmp(mode, "CBC") ? EVP_sm4_cbc() : !strcmp(mode, "ECB") ? EVP_sm4_ecb() : EVP_sm4_ctr();
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l1 = 0, l2 = 0;
    int ok = EVP_CipherInit_ex(c, ciph, NULL, key, iv, enc) && EVP_CIPHER_CTX_set_padding(c, pad)
             && EVP_CipherUpdate(c, out, &l1, in, (int)inl) && EVP_CipherFinal_ex(c, out + l1, &l2);
    EVP_CIPHER_CTX_free(c);
    if (!ok)
        return sb_crypto_fail(enc ? "SM4 encryption" : "SM4 decryption");
    *outl = (size_t)(l1 + l2);
    return SB_OK;
}

EVP_PKEY *sb_sm2_gen(void)
{
    EVP_PKEY *k = EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
    if (k == NULL)
        sb_crypto_fail("SM2 key generation");
    return k;
}

/* public point as 04 || X || Y */
int sb_sm2_pub_bytes(EVP_PKEY *k, unsigned char out[65])
{
    size_t l = 0;
    if (!EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, out, 65, &l) || l != 65)
        return sb_crypto_fail("SM2 public key export");
    return SB_OK;
}

EVP_PKEY *sb_sm2_from_pub(const unsigned char *p, size_t n)
{
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    OSSL_PARAM prm[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *)p, n),
        OSSL_PARAM_END
    };
    if (n != 65 || p[0] != 4 || EVP_PKEY_fromdata_init(c) <= 0
        || EVP_PKEY_fromdata(c, &k, EVP_PKEY_PUBLIC_KEY, prm) <= 0) {
        EVP_PKEY_free(k);
        k = NULL;
        sb_fail(SB_ERR_PARAM, "not an SM2 public key (65 bytes 04||X||Y)");
    }
    EVP_PKEY_CTX_free(c);
    return k;
}

/* ---- device directory ---- */

const char *sb_root(void)
{
    static char root[PATH_MAX];
    const char *mw = getenv("CETC30_MW_DIR");
    snprintf(root, sizeof root, "%s/device", mw && *mw ? mw : "/opt/cetc30/mwService");
    return root;
}

int sb_name_ok(const char *s)
{
    return s && *s && strlen(s) < 128 && !strchr(s, '/') && strcmp(s, ".") && strcmp(s, "..");
}

int sb_read_file(const char *path, unsigned char **data, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return sb_fail(errno == ENOENT ? SB_ERR_NOTFOUND : SB_ERR_IO, "cannot read %s", path);
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    *data = malloc(n > 0 ? (size_t)n : 1);
    *len = fread(*data, 1, (size_t)n, f);
    fclose(f);
    return SB_OK;
}

int sb_write_file(const char *path, const unsigned char *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL || fwrite(data, 1, len, f) != len) {
        if (f)
            fclose(f);
        return sb_fail(SB_ERR_IO, "cannot write %s", path);
    }
    fclose(f);
    return SB_OK;
}

static int mkdirs(const char *dir)
{
    char p[PATH_MAX];
    snprintf(p, sizeof p, "%s", dir);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0700);
            *s = '/';
        }
    if (mkdir(p, 0700) && errno != EEXIST)
        return sb_fail(SB_ERR_IO, "cannot create %s", dir);
    return SB_OK;
}

/* a preset SM2 pair kept as PEM in the service directory, made on first use */
static EVP_PKEY *preset_pair(const char *dir, const char *file)
{
    char path[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/%s", dir, file);
    FILE *f = fopen(path, "r");
    EVP_PKEY *k = NULL;
    if (f) {
        k = PEM_read_PrivateKey(f, NULL, NULL, NULL);
        fclose(f);
        return k;
    }
    if ((k = sb_sm2_gen()) && (f = fopen(path, "w"))) {
        PEM_write_PrivateKey(f, k, NULL, NULL, 0, NULL, NULL);
        fclose(f);
    }
    return k;
}

/* a preset 16-byte secret kept in the service directory, made on first use */
static int preset_secret(const char *dir, const char *file, unsigned char out[16])
{
    char path[PATH_MAX + 16];
    unsigned char *d;
    size_t n;
    snprintf(path, sizeof path, "%s/%s", dir, file);
    if (sb_read_file(path, &d, &n) == SB_OK) {
        int ok = n == 16;
        if (ok)
            memcpy(out, d, 16);
        free(d);
        return ok ? SB_OK : sb_fail(SB_ERR_IO, "damaged key file %s", path);
    }
    RAND_bytes(out, 16);
    return sb_write_file(path, out, 16);
}

static void svc_free(sb_service *s)
{
    EVP_PKEY_free(s->sign);
    EVP_PKEY_free(s->wrap);
    OPENSSL_cleanse(s, sizeof *s);
    free(s);
}

static int open_service(const char *name, void **out)
{
    if (out == NULL || !sb_name_ok(name))
        return sb_fail(SB_ERR_PARAM, "invalid service name");
    sb_service *s = calloc(1, sizeof *s);
    s->h.magic = SB_MAGIC;
    s->h.kind = SB_SERVICE;
    snprintf(s->name, sizeof s->name, "%s", name);
    snprintf(s->dir, sizeof s->dir, "%s/%s", sb_root(), name);
    int r = mkdirs(s->dir);
    if (!r && (!(s->sign = preset_pair(s->dir, "sign.pem")) || !(s->wrap = preset_pair(s->dir, "wrap.pem"))))
        r = sb_fail(SB_ERR_IO, "cannot load the preset key pairs of %s", name);
    if (!r)
        r = preset_secret(s->dir, "kek.key", s->kek);
    if (!r)
        r = preset_secret(s->dir, "storage.key", s->storage);
    if (!r)
        r = preset_secret(s->dir, "mac.key", s->mac);
    if (r) {
        svc_free(s);
        return r;
    }
    *out = s;
    return SB_OK;
}

static int close_service(void *h)
{
    sb_service *s = sb_svc(h);
    if (s == NULL)
        return SB_ERR_HANDLE;
    svc_free(s);
    return SB_OK;
}

API int SMS_OpenService(const char *info, void **service) { return open_service(info, service); }
API int SMS_CloseService(void *service) { return close_service(service); }
API int SMSBA_OpenService(const char *info, void **service) { return open_service(info, service); }
API int SMSBA_CloseService(void *service) { return close_service(service); }

static int get_last_error(char *buf, int len)
{
    if (buf && len > 0)
        snprintf(buf, (size_t)len, "%s", last_error);
    return SB_OK;
}

API int SMSBA_GetLastError(char *buf, int len) { return get_last_error(buf, len); }
API int SMS_GetLastError(char *buf, int len) { return get_last_error(buf, len); }

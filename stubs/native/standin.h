/*
 * Stand-in for the vendor's native HSM / digital-safe / USB-key libraries (libsms_basicApi.so,
 * libSMSApi_function.so), which can't be had here. Shared declarations of the C files in this
 * directory: handles, the output-buffer contract, the last-error text and the device directory.
 * Crypto is done by OpenSSL's libcrypto (SM2, SM3, SM4, HMAC-SM3).
 */
#ifndef SMS_STANDIN_H
#define SMS_STANDIN_H

#include <stddef.h>
#include <stdint.h>
#include <limits.h>
#include <openssl/evp.h>

#define API __attribute__((visibility("default")))

/* return codes */
#define SB_OK            0
#define SB_ERR_LENGTH    80000   /* output buffer NULL or short: *len holds the needed size */
#define SB_ERR_PARAM     80001   /* NULL or malformed argument */
#define SB_ERR_HANDLE    80002   /* not a handle of the expected kind */
#define SB_ERR_CRYPTO    80003   /* libcrypto failed, or the data did not decrypt/verify */
#define SB_ERR_KEYTYPE   80004   /* key of the wrong kind for this operation */
#define SB_ERR_NOTFOUND  80005   /* unknown key index, file or device */
#define SB_ERR_IO        80006   /* device directory could not be read or written */
#define SB_ERR_VERIFY    80007   /* signature or MAC did not verify */
#define SB_ERR_STATE     80008   /* call out of order for this context */
#define SB_ERR_PIN       80080   /* wrong PIN, *retry holds the remaining tries */
#define SB_ERR_LOCKED    80081   /* no PIN tries left */

/* handle kinds; every handle starts with sb_hdr */
enum { SB_SERVICE = 1, SB_KEY, SB_CTX };
#define SB_MAGIC 0x534d5348u

typedef struct sb_hdr {
    uint32_t magic;
    int kind;
} sb_hdr;

/* key classes (sb_key.cls) */
enum { SB_KEY_SYM = 1, SB_KEY_SM2_PUB, SB_KEY_SM2_PRI };

typedef struct sb_key {
    sb_hdr h;
    int cls;
    int usage;                  /* SmsKeyUsageTypeEnum / SmsPreResourceEnum value, 0 if none */
    unsigned char sym[16];      /* SB_KEY_SYM */
    EVP_PKEY *pkey;             /* SB_KEY_SM2_*; owned */
} sb_key;

/* a service: one device user, with its preset keys kept in dir */
typedef struct sb_service {
    sb_hdr h;
    char name[128];
    char dir[PATH_MAX];         /* <device root>/<name> */
    EVP_PKEY *sign;             /* preset SM2 signing pair */
    EVP_PKEY *wrap;             /* preset SM2 encryption (key wrapping) pair */
    unsigned char kek[16], storage[16], mac[16];
} sb_service;

/* stream context families (sb_ctx.op); other files add theirs from 100 on */
enum { SB_OP_DIGEST = 1, SB_OP_HMAC, SB_OP_SYM_ENC, SB_OP_SYM_DEC, SB_OP_FILE_ENC, SB_OP_FILE_DEC };

/* a stream context; op names the call family, the fields below hold its state */
typedef struct sb_ctx {
    sb_hdr h;
    int op;
    sb_service *svc;
    sb_key key;                 /* copy of the key the stream runs under (pkey not owned) */
    unsigned char iv[16];
    EVP_MD_CTX *md;
    EVP_MAC_CTX *mac;
    EVP_CIPHER_CTX *cip;
    unsigned char *buf;         /* bytes held back between calls */
    size_t buflen;
    uint64_t total;
    int flags;
    void *priv;                 /* extra state of other families, freed by priv_free */
    void (*priv_free)(void *);
} sb_ctx;

/* last error: every failing call records its text; returns code */
int sb_fail(int code, const char *fmt, ...);
int sb_crypto_fail(const char *what);

/* handles */
void *sb_get(void *h, int kind);              /* NULL (and last error) if h isn't one of kind */
sb_service *sb_svc(void *h);
sb_key *sb_keyh(void *h);
sb_key *sb_symkeyh(void *h);                  /* a symmetric key, else NULL (and last error) */
sb_ctx *sb_ctxh(void *h);
sb_ctx *sb_ctx_op(void *h, int op);             /* a context of family op, else NULL (and last error) */
sb_key *sb_key_new(int cls, int usage);
sb_ctx *sb_ctx_new(int op, sb_service *svc);
void sb_key_free(sb_key *k);
void sb_ctx_free(sb_ctx *c);

/*
 * Output contract: returns SB_ERR_LENGTH with *outlen = need when out is NULL or *outlen < need
 * (the caller changes no state then), else copies need bytes and sets *outlen.
 */
int sb_room(const unsigned char *out, const unsigned int *outlen, size_t need);
int sb_out(unsigned char *out, unsigned int *outlen, const unsigned char *data, size_t need);
int sb_append(sb_ctx *c, const unsigned char *p, size_t n);

/* crypto helpers (libcrypto) */
int sb_sm3(const unsigned char *p, size_t n, unsigned char md[32]);
int sb_sm4(int enc, const char *mode, const unsigned char key[16], const unsigned char *iv,
           int pad, const unsigned char *in, size_t inl, unsigned char *out, size_t *outl);
EVP_PKEY *sb_sm2_gen(void);
int sb_sm2_pub_bytes(EVP_PKEY *k, unsigned char out[65]);
EVP_PKEY *sb_sm2_from_pub(const unsigned char *p, size_t n);

/* device directory: $CETC30_MW_DIR/device (or /opt/cetc30/mwService/device) */
const char *sb_root(void);
int sb_name_ok(const char *s);                /* a single path element */
int sb_read_file(const char *path, unsigned char **data, size_t *len);
int sb_write_file(const char *path, const unsigned char *data, size_t len);

#endif

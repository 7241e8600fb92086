/*
 * Stand-in for the vendor's native HSM library, certificates: SMSBA_ExportCert (the service's
 * signing certificate, self-signed, and its wrap certificate, issued by it; made on first use and
 * kept in the service directory), public key / serial number / DN / validity from a certificate,
 * SMSBA_VerifyCert (chain to the given issuer certificates, with the CRL when one is given) and
 * SMSBA_VerifyCertFromOCSP (asks the OCSP responder at the URL, answer checked against the issuer).
 */
#include "more.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/err.h>
#include <openssl/ocsp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509v3.h>

static int add_ext(X509 *x, X509 *issuer, int nid, const char *v)
{
    X509V3_CTX v3;
    X509V3_set_ctx(&v3, issuer, x, NULL, NULL, 0);
    X509_EXTENSION *e = X509V3_EXT_conf_nid(NULL, &v3, nid, v);
    int ok = e && X509_add_ext(x, e, -1);
    X509_EXTENSION_free(e);
    return ok;
}

/* a certificate of key, issued by issuer (NULL: self-signed), signed with signer */
static X509 *make_cert(sb_service *s, EVP_PKEY *key, const char *cn, X509 *issuer, EVP_PKEY *signer)
{
    X509 *x = X509_new();
    X509_NAME *n = X509_NAME_new();
    u8 sn[8];
    RAND_bytes(sn, sizeof sn);
    sn[0] &= 0x7f;
    BIGNUM *b = BN_bin2bn(sn, sizeof sn, NULL);
    X509_NAME_add_entry_by_txt(n, "O", MBSTRING_UTF8, (const u8 *)"SMS stand-in", -1, -1, 0);
    X509_NAME_add_entry_by_txt(n, "OU", MBSTRING_UTF8, (const u8 *)s->name, -1, -1, 0);
    X509_NAME_add_entry_by_txt(n, "CN", MBSTRING_UTF8, (const u8 *)cn, -1, -1, 0);
    int ok = X509_set_version(x, 2) && BN_to_ASN1_INTEGER(b, X509_get_serialNumber(x))
             && X509_gmtime_adj(X509_getm_notBefore(x), 0) && X509_gmtime_adj(X509_getm_notAfter(x), 3650L * 86400)
             && X509_set_subject_name(x, n) && X509_set_issuer_name(x, issuer ? X509_get_subject_name(issuer) : n)
             && X509_set_pubkey(x, key)
             && add_ext(x, issuer ? issuer : x, NID_basic_constraints, issuer ? "critical,CA:FALSE" : "critical,CA:TRUE")
             && add_ext(x, issuer ? issuer : x, NID_key_usage,
                        issuer ? "critical,keyEncipherment,dataEncipherment" : "critical,digitalSignature,keyCertSign,cRLSign")
             && X509_sign(x, signer, EVP_sm3()) > 0;
    BN_free(b);
    X509_NAME_free(n);
    if (!ok) {
        X509_free(x);
        sb_crypto_fail("certificate creation");
        return NULL;
    }
    return x;
}

static X509 *load_or_make(sb_service *s, const char *file, X509 *issuer)
{
    char path[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/%s", s->dir, file);
    FILE *f = fopen(path, "r");
    X509 *x = NULL;
    if (f) {
        x = PEM_read_X509(f, NULL, NULL, NULL);
        fclose(f);
        return x;
    }
    x = issuer ? make_cert(s, s->wrap, "wrap", issuer, s->sign) : make_cert(s, s->sign, "sign", NULL, s->sign);
    if (x && (f = fopen(path, "w"))) {
        PEM_write_X509(f, x);
        fclose(f);
    }
    return x;
}

/* SmsPreResourceEnum: 52 the signing certificate, 53 the wrap (encryption) certificate; DER */
API int SMSBA_ExportCert(void *svc, int type, u8 *out, unsigned int *outl)
{
    sb_service *s = sb_svc(svc);
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (type != 52 && type != 53)
        return sb_fail(SB_ERR_NOTFOUND, "preset resource %d is no certificate", type);
    X509 *sign = load_or_make(s, "sign.crt", NULL), *x = sign;
    if (sign && type == 53)
        x = load_or_make(s, "wrap.crt", sign);
    u8 *der = NULL;
    int l = x ? i2d_X509(x, &der) : -1;
    int r = l > 0 ? sb_out(out, outl, der, (size_t)l) : sb_fail(SB_ERR_IO, "certificate of %s not available", s->name);
    OPENSSL_free(der);
    if (x != sign)
        X509_free(x);
    X509_free(sign);
    return r;
}

/* certificate calls: a service, a certificate, then the answer */
static X509 *cert_arg(void *svc, const u8 *p, int n, int *r)
{
    *r = SB_OK;
    if (sb_svc(svc) == NULL) {
        *r = SB_ERR_HANDLE;
        return NULL;
    }
    X509 *x = n > 0 ? x_cert(p, (size_t)n) : NULL;
    if (x == NULL)
        *r = sb_fail(SB_ERR_PARAM, "not a certificate (DER or PEM)");
    return x;
}

/* an SM2 or EC key as its point 04||X||Y (what SMSBA_ImportKey takes), any other as DER SubjectPublicKeyInfo */
API int SMSBA_GetPubKeyFromCert(void *svc, const u8 *cert, int n, u8 *out, unsigned int *outl)
{
    int r;
    X509 *x = cert_arg(svc, cert, n, &r);
    if (x == NULL)
        return r;
    EVP_PKEY *k = X509_get0_pubkey(x);
    u8 pt[133], *der = NULL;
    size_t pl = 0;
    if (k && EVP_PKEY_get_octet_string_param(k, "encoded-pub-key", pt, sizeof pt, &pl) && pl && pt[0] == 4)
        r = sb_out(out, outl, pt, pl);
    else {
        int l = k ? i2d_PUBKEY(k, &der) : -1;
        r = l > 0 ? sb_out(out, outl, der, (size_t)l) : sb_crypto_fail("public key");
        OPENSSL_free(der);
    }
    ERR_clear_error();
    X509_free(x);
    return r;
}

API int SMSBA_GetSnFromCert(void *svc, const u8 *cert, int n, u8 *out, unsigned int *outl)
{
    int r;
    X509 *x = cert_arg(svc, cert, n, &r);
    if (x == NULL)
        return r;
    BIGNUM *b = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    char *h = b ? BN_bn2hex(b) : NULL;
    r = h ? sb_out(out, outl, (u8 *)h, strlen(h)) : sb_crypto_fail("serial number");
    OPENSSL_free(h);
    BN_free(b);
    X509_free(x);
    return r;
}

/* RFC 2253 form, UTF-8 */
API int SMSBA_GetDnFromCert(void *svc, const u8 *cert, int n, u8 *out, unsigned int *outl)
{
    int r;
    X509 *x = cert_arg(svc, cert, n, &r);
    if (x == NULL)
        return r;
    BIO *b = BIO_new(BIO_s_mem());
    char *p;
    X509_NAME_print_ex(b, X509_get_subject_name(x), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    long l = BIO_get_mem_data(b, &p);
    r = sb_out(out, outl, (u8 *)p, (size_t)l);
    BIO_free(b);
    X509_free(x);
    return r;
}

/* "yyyy-MM-dd HH:mm:ss" in UTC */
static int time_text(const ASN1_TIME *t, char s[32])
{
    struct tm tm;
    if (!ASN1_TIME_to_tm(t, &tm))
        return 0;
    return strftime(s, 32, "%Y-%m-%d %H:%M:%S", &tm) > 0;
}

API int SMSBA_GetValidDateFromCert(void *svc, const u8 *cert, int n, u8 *nb, unsigned int *nbl, u8 *na, unsigned int *nal)
{
    int r;
    char b[32], a[32];
    X509 *x = cert_arg(svc, cert, n, &r);
    if (x == NULL)
        return r;
    if (!time_text(X509_get0_notBefore(x), b) || !time_text(X509_get0_notAfter(x), a))
        r = sb_fail(SB_ERR_PARAM, "certificate has an unreadable validity");
    X509_free(x);
    if (r)
        return r;
    if (nbl == NULL || nal == NULL)
        return sb_fail(SB_ERR_PARAM, "output length is NULL");
    /* both lengths are answered together when either buffer is short */
    if (!nb || !na || *nbl < strlen(b) || *nal < strlen(a)) {
        *nbl = (unsigned int)strlen(b);
        *nal = (unsigned int)strlen(a);
        return sb_fail(SB_ERR_LENGTH, "output buffers too small");
    }
    sb_out(nb, nbl, (u8 *)b, strlen(b));
    return sb_out(na, nal, (u8 *)a, strlen(a));
}

/* every certificate of p: one DER, or PEM blocks */
static STACK_OF(X509) *certs_of(const u8 *p, size_t n)
{
    STACK_OF(X509) *sk = sk_X509_new_null();
    const u8 *q = p;
    X509 *x = d2i_X509(NULL, &q, (long)n);
    if (x)
        sk_X509_push(sk, x);
    else {
        BIO *b = BIO_new_mem_buf(p, (int)n);
        while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL)
            sk_X509_push(sk, x);
        BIO_free(b);
    }
    ERR_clear_error();
    return sk;
}

static X509_CRL *crl_of(const u8 *p, size_t n)
{
    const u8 *q = p;
    X509_CRL *c = d2i_X509_CRL(NULL, &q, (long)n);
    if (c == NULL) {
        BIO *b = BIO_new_mem_buf(p, (int)n);
        c = PEM_read_bio_X509_CRL(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    ERR_clear_error();
    return c;
}

API int SMSBA_VerifyCert(void *svc, const u8 *cert, int n, const u8 *chain, int cl, const u8 *crl, int crll)
{
    int r;
    X509 *x = cert_arg(svc, cert, n, &r);
    if (x == NULL)
        return r;
    STACK_OF(X509) *ca = chain && cl > 0 ? certs_of(chain, (size_t)cl) : sk_X509_new_null();
    X509_CRL *c = crl && crll > 0 ? crl_of(crl, (size_t)crll) : NULL;
    X509_STORE *st = X509_STORE_new();
    X509_STORE_CTX *sc = X509_STORE_CTX_new();
    if (sk_X509_num(ca) == 0)
        r = sb_fail(SB_ERR_PARAM, "no issuer certificate");
    else if (crl && crll > 0 && c == NULL)
        r = sb_fail(SB_ERR_PARAM, "not a CRL (DER or PEM)");
    else {
        for (int i = 0; i < sk_X509_num(ca); i++)
            X509_STORE_add_cert(st, sk_X509_value(ca, i));
        if (c) {
            X509_STORE_add_crl(st, c);
            X509_STORE_set_flags(st, X509_V_FLAG_CRL_CHECK);
        }
        X509_STORE_CTX_init(sc, st, x, NULL);
        if (X509_verify_cert(sc) != 1)
            r = sb_fail(SB_ERR_VERIFY, "certificate does not verify: %s",
                        X509_verify_cert_error_string(X509_STORE_CTX_get_error(sc)));
    }
    ERR_clear_error();
    X509_STORE_CTX_free(sc);
    X509_STORE_free(st);
    X509_CRL_free(c);
    sk_X509_pop_free(ca, X509_free);
    X509_free(x);
    return r;
}

/* asks the responder at url (http) about cert; its answer must be signed for issuer */
API int SMSBA_VerifyCertFromOCSP(void *svc, const char *url, const u8 *cert, int n, const u8 *iss, int il)
{
    int r, ssl = 0, status = -1, reason = 0;
    X509 *x = cert_arg(svc, cert, n, &r), *ix = NULL;
    if (x == NULL)
        return r;
    if (!iss || il <= 0 || !(ix = x_cert(iss, (size_t)il))) {
        X509_free(x);
        return sb_fail(SB_ERR_PARAM, "issuer certificate missing");
    }
    char *host = NULL, *port = NULL, *path = NULL;
    OCSP_CERTID *id = OCSP_cert_to_id(NULL, x, ix);
    OCSP_REQUEST *req = OCSP_REQUEST_new();
    OCSP_RESPONSE *resp = NULL;
    OCSP_BASICRESP *bs = NULL;
    BIO *b = NULL;
    X509_STORE *st = X509_STORE_new();
    STACK_OF(X509) *sk = sk_X509_new_null();
    X509_STORE_add_cert(st, ix);
    sk_X509_push(sk, ix);
    if (url == NULL || !OCSP_parse_url(url, &host, &port, &path, &ssl) || ssl)
        r = sb_fail(SB_ERR_PARAM, "OCSP URL must be http://host:port/path");
    else if (!id || !OCSP_request_add0_id(req, OCSP_CERTID_dup(id)) || !OCSP_request_add1_nonce(req, NULL, -1))
        r = sb_crypto_fail("OCSP request");
    else if (!(b = BIO_new_connect(host)) || !BIO_set_conn_port(b, port) || BIO_do_connect(b) <= 0)
        r = sb_fail(SB_ERR_IO, "cannot reach the OCSP responder at %s", url);
    else if (!(resp = OCSP_sendreq_bio(b, path, req)))
        r = sb_fail(SB_ERR_IO, "no OCSP answer from %s", url);
    else if (OCSP_response_status(resp) != OCSP_RESPONSE_STATUS_SUCCESSFUL || !(bs = OCSP_response_get1_basic(resp)))
        r = sb_fail(SB_ERR_VERIFY, "OCSP responder refused: %s", OCSP_response_status_str(OCSP_response_status(resp)));
    else if (OCSP_check_nonce(req, bs) <= 0 || OCSP_basic_verify(bs, sk, st, 0) <= 0)
        r = sb_fail(SB_ERR_VERIFY, "OCSP answer is not signed for this issuer or has the wrong nonce");
    else if (!OCSP_resp_find_status(bs, id, &status, &reason, NULL, NULL, NULL))
        r = sb_fail(SB_ERR_VERIFY, "OCSP answer does not name the certificate");
    else if (status != V_OCSP_CERTSTATUS_GOOD)
        r = sb_fail(SB_ERR_VERIFY, "certificate status %s%s%s", OCSP_cert_status_str(status),
                    status == V_OCSP_CERTSTATUS_REVOKED && reason >= 0 ? ", reason " : "",
                    status == V_OCSP_CERTSTATUS_REVOKED && reason >= 0 ? OCSP_crl_reason_str(reason) : "");
    ERR_clear_error();
    OPENSSL_free(host), OPENSSL_free(port), OPENSSL_free(path);
    BIO_free_all(b);
    OCSP_BASICRESP_free(bs);
    OCSP_RESPONSE_free(resp);
    OCSP_REQUEST_free(req);
    OCSP_CERTID_free(id);
    sk_X509_free(sk);
    X509_STORE_free(st);
    X509_free(ix);
    X509_free(x);
    return r;
}

/*
 * Stand-in for the vendor's native HSM library, certificates from an LDAP directory (libldap):
 * SMSBA_GetCertFromLDAP gives the userCertificate (DER) of the entry cn=<user name> under the base
 * DN; SMSBA_EnumCertFromLDAP the cn of every entry there that holds one, each ended by a NUL.
 * Both bind with the given DN and password (simple bind; an empty DN binds anonymously).
 */
#include "more.h"

#include <stdlib.h>
#include <string.h>
#include <ldap.h>

static const char *ATTR = "userCertificate;binary";

/* connects, binds and searches base for filter; *res holds the entries */
static int search(const char *url, const char *dn, const char *pw, const char *base, const char *filter,
                  char **attrs, LDAP **ld, LDAPMessage **res)
{
    struct berval cred = { pw ? strlen(pw) : 0, (char *)(pw ? pw : "") };
    struct timeval tv = { 10, 0 };
    int v = LDAP_VERSION3, rc;
    *res = NULL;
    if (!url || !dn || !pw || !base)
        return sb_fail(SB_ERR_PARAM, "LDAP URL, bind DN, password and base DN are needed");
    if ((rc = ldap_initialize(ld, url)) != LDAP_SUCCESS)
        return sb_fail(SB_ERR_PARAM, "bad LDAP URL %s: %s", url, ldap_err2string(rc));
    ldap_set_option(*ld, LDAP_OPT_PROTOCOL_VERSION, &v);
    ldap_set_option(*ld, LDAP_OPT_NETWORK_TIMEOUT, &tv);
    if ((rc = ldap_sasl_bind_s(*ld, *dn ? dn : NULL, LDAP_SASL_SIMPLE, &cred, NULL, NULL, NULL)) != LDAP_SUCCESS)
        return sb_fail(rc == LDAP_INVALID_CREDENTIALS ? SB_ERR_VERIFY : SB_ERR_IO, "LDAP bind to %s failed: %s",
                       url, ldap_err2string(rc));
    if ((rc = ldap_search_ext_s(*ld, base, LDAP_SCOPE_SUBTREE, filter, attrs, 0, NULL, NULL, &tv, 0, res)) != LDAP_SUCCESS)
        return sb_fail(rc == LDAP_NO_SUCH_OBJECT ? SB_ERR_NOTFOUND : SB_ERR_IO, "LDAP search under %s failed: %s",
                       base, ldap_err2string(rc));
    return SB_OK;
}

static void done(LDAP *ld, LDAPMessage *res)
{
    if (res)
        ldap_msgfree(res);
    if (ld)
        ldap_unbind_ext_s(ld, NULL, NULL);
}

/* cert: a buffer of *certLen bytes; *certLen gets the certificate's length */
API int SMSBA_GetCertFromLDAP(const char *url, const char *dn, const char *pw, const char *base, const char *user,
                              u8 *cert, unsigned int *certLen)
{
    LDAP *ld = NULL;
    LDAPMessage *res = NULL;
    char *attrs[] = { (char *)ATTR, NULL }, *filter = NULL;
    struct berval name = { user ? strlen(user) : 0, (char *)user }, esc = { 0, NULL };
    if (user == NULL || !*user)
        return sb_fail(SB_ERR_PARAM, "user name missing");
    ldap_bv2escaped_filter_value(&name, &esc);
    filter = malloc(esc.bv_len + 8);
    sprintf(filter, "(cn=%s)", esc.bv_val);
    ber_memfree(esc.bv_val);
    int r = search(url, dn, pw, base, filter, attrs, &ld, &res);
    free(filter);
    if (!r) {
        LDAPMessage *e = ldap_first_entry(ld, res);
        struct berval **v = e ? ldap_get_values_len(ld, e, ATTR) : NULL;
        if (v == NULL || v[0] == NULL)
            r = sb_fail(SB_ERR_NOTFOUND, "no certificate of %s under %s", user, base);
        else
            r = sb_out(cert, certLen, (u8 *)v[0]->bv_val, v[0]->bv_len);
        ldap_value_free_len(v);
    }
    done(ld, res);
    return r;
}

API int SMSBA_EnumCertFromLDAP(const char *url, const char *dn, const char *pw, const char *base, u8 *out, unsigned int *outl)
{
    LDAP *ld = NULL;
    LDAPMessage *res = NULL;
    char *attrs[] = { "cn", NULL };
    int r = search(url, dn, pw, base, "(userCertificate;binary=*)", attrs, &ld, &res);
    if (!r) {
        size_t n = 0;
        char *names = NULL;
        for (LDAPMessage *e = ldap_first_entry(ld, res); e; e = ldap_next_entry(ld, e)) {
            struct berval **v = ldap_get_values_len(ld, e, "cn");
            if (v && v[0]) {
                names = realloc(names, n + v[0]->bv_len + 1);
                memcpy(names + n, v[0]->bv_val, v[0]->bv_len);
                n += v[0]->bv_len;
                names[n++] = 0;
            }
            ldap_value_free_len(v);
        }
        r = sb_out(out, outl, (u8 *)names, n);
        free(names);
    }
    done(ld, res);
    return r;
}

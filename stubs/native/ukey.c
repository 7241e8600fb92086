/*
 * Stand-in for the vendor's native USB-key calls: each service directory under the device root
 * is one key; its files live in <dir>/ukey/, its PIN and remaining tries in <dir>/ukey.pin
 * (made on first use with PIN 12345678 and 10 tries).
 */
#include "standin.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define DEFAULT_PIN "12345678"
#define MAX_TRIES 10

static int ukey_path(sb_service *s, const char *file, char *out, size_t n)
{
    if (file && !sb_name_ok(file))
        return sb_fail(SB_ERR_PARAM, "invalid file name");
    char dir[PATH_MAX];
    snprintf(dir, sizeof dir, "%s/ukey", s->dir);
    mkdir(dir, 0700);
    snprintf(out, n, file ? "%s/%s" : "%s", dir, file);
    return SB_OK;
}

API int SMSBA_WriteFileToUSBKey(void *service, const char *name, const unsigned char *data, int len)
{
    sb_service *s = sb_svc(service);
    char path[PATH_MAX + 200];
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (len < 0 || (data == NULL && len > 0))
        return sb_fail(SB_ERR_PARAM, "invalid data");
    int r = ukey_path(s, name, path, sizeof path);
    return r ? r : sb_write_file(path, data, (size_t)len);
}

API int SMSBA_ReadFileFromUSBKey(void *service, const char *name, unsigned char *out, unsigned int *outlen)
{
    sb_service *s = sb_svc(service);
    char path[PATH_MAX + 200];
    unsigned char *d;
    size_t n;
    if (s == NULL)
        return SB_ERR_HANDLE;
    int r = ukey_path(s, name, path, sizeof path);
    if (r || (r = sb_read_file(path, &d, &n)))
        return r;
    r = sb_out(out, outlen, d, n);
    free(d);
    return r;
}

API int SMSBA_DeleteFileFromUSBKey(void *service, const char *name)
{
    sb_service *s = sb_svc(service);
    char path[PATH_MAX + 200];
    if (s == NULL)
        return SB_ERR_HANDLE;
    int r = ukey_path(s, name, path, sizeof path);
    if (r)
        return r;
    if (unlink(path))
        return sb_fail(SB_ERR_NOTFOUND, "no file %s on the key", name);
    return SB_OK;
}

API int SMSBA_UK_DeleteAllFile(void *service)
{
    sb_service *s = sb_svc(service);
    char dir[PATH_MAX + 8], path[PATH_MAX + 300];
    if (s == NULL)
        return SB_ERR_HANDLE;
    ukey_path(s, NULL, dir, sizeof dir);
    DIR *d = opendir(dir);
    if (d == NULL)
        return sb_fail(SB_ERR_IO, "cannot list the key");
    for (struct dirent *e; (e = readdir(d));) {
        if (e->d_name[0] == '.' && (!e->d_name[1] || (e->d_name[1] == '.' && !e->d_name[2])))
            continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        unlink(path);
    }
    closedir(d);
    return SB_OK;
}

/* reads "<pin> <tries>" of the device directory dir */
static void pin_state(const char *dir, char pin[64], int *tries)
{
    char path[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/ukey.pin", dir);
    FILE *f = fopen(path, "r");
    snprintf(pin, 64, "%s", DEFAULT_PIN);
    *tries = MAX_TRIES;
    if (f) {
        if (fscanf(f, "%63s %d", pin, tries) != 2) {
            snprintf(pin, 64, "%s", DEFAULT_PIN);
            *tries = MAX_TRIES;
        }
        fclose(f);
    }
}

static int pin_save(const char *dir, const char *pin, int tries)
{
    char path[PATH_MAX + 16], text[96];
    snprintf(path, sizeof path, "%s/ukey.pin", dir);
    int n = snprintf(text, sizeof text, "%s %d\n", pin, tries);
    return sb_write_file(path, (unsigned char *)text, (size_t)n);
}

/* JSON list of the keys under the device root: [{"device":"<name>","retry":<tries>},...] */
API int SMSBA_EnumDevicesRequirePinToLoginJson(void *service, unsigned char *out, unsigned int *outlen)
{
    if (sb_svc(service) == NULL)
        return SB_ERR_HANDLE;
    DIR *d = opendir(sb_root());
    if (d == NULL)
        return sb_fail(SB_ERR_IO, "cannot list the devices");
    size_t cap = 256, n = 1;
    char *json = malloc(cap), dir[PATH_MAX + 300], pin[64];
    json[0] = '[';
    for (struct dirent *e; (e = readdir(d));) {
        struct stat st;
        int tries;
        snprintf(dir, sizeof dir, "%s/%s", sb_root(), e->d_name);
        if (e->d_name[0] == '.' || stat(dir, &st) || !S_ISDIR(st.st_mode))
            continue;
        pin_state(dir, pin, &tries);
        if (n + strlen(e->d_name) + 40 > cap)
            json = realloc(json, cap = 2 * cap + strlen(e->d_name) + 40);
        n += (size_t)sprintf(json + n, "%s{\"device\":\"%s\",\"retry\":%d}", n > 1 ? "," : "", e->d_name, tries);
    }
    closedir(d);
    json[n++] = ']';
    int r = sb_out(out, outlen, (unsigned char *)json, n);
    free(json);
    return r;
}

/* device: a JSON entry of the list above, or NULL for the service's own key */
API int SMSBA_LoginDeviceJson(void *service, const char *device, const char *pin, int *retry)
{
    sb_service *s = sb_svc(service);
    char name[128], dir[PATH_MAX + 200], want[64];
    int tries;
    if (s == NULL)
        return SB_ERR_HANDLE;
    if (pin == NULL || retry == NULL)
        return sb_fail(SB_ERR_PARAM, "PIN or retry count is NULL");
    snprintf(name, sizeof name, "%s", s->name);
    if (device) {
        const char *p = strstr(device, "\"device\"");
        if (p == NULL || (p = strchr(p + 8, '"')) == NULL || sscanf(p + 1, "%127[^\"]", name) != 1)
            return sb_fail(SB_ERR_PARAM, "device info names no device");
    }
    snprintf(dir, sizeof dir, "%s/%s", sb_root(), name);
    if (!sb_name_ok(name) || access(dir, F_OK))
        return sb_fail(SB_ERR_NOTFOUND, "no device %s", name);
    pin_state(dir, want, &tries);
    if (tries <= 0) {
        *retry = 0;
        return sb_fail(SB_ERR_LOCKED, "device %s is locked", name);
    }
    if (strcmp(pin, want)) {
        *retry = --tries;
        pin_save(dir, want, tries);
        return sb_fail(SB_ERR_PIN, "wrong PIN, %d tries left", tries);
    }
    *retry = MAX_TRIES;
    return pin_save(dir, want, MAX_TRIES);
}

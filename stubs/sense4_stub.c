/*
 * STAND-IN for the USB security key and its two native libraries, "Sense4" (libSense4.so, loaded
 * by Sense4Lib) and "Sense4User" (libSense4User.so, loaded by Sense4UserLib); the build makes both
 * from this one file. Neither the key nor its libraries can be had here. This file simulates one
 * key whose storage lives in the folder named by SENSE4_KEY_DIR (default: target/sense4-key):
 * root/ is its root directory, a sub directory or file is named by its 4 hex digits, and a file
 * holds its type byte, then its data. The key's program machine is not rebuilt: an executable
 * file gives its input back as its output. Licences come from a licence server that can't be had,
 * so every licence request is refused.
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum {
    S4_SUCCESS = 0, S4_INVALID_PARAMETER = 0x02, S4_INSUFFICIENT_BUFFER = 0x11, S4_UNSUPPORTED = 0x14,
    S4_INVAILABLE_MODULE_DF = 0x202, S4_FILE_NOT_FOUND = 0x6A82, S4_FILE_TYPE_MISMATCH = 0x6981
};
enum { S4_GET_LICENSE = 0x20, S4_FREE_LICENSE = 0x21, S4_MODIFY_TIMOUT = 0x22 };
enum { S4_EXE_FILE = 0x08, S4_XA_EXE_FILE = 0x0B };

typedef struct {
    int dwIndex, dwVersion, hLock;
    unsigned char reserve[12], bAtr[56], bID[8];
    int dwAtrLen;
} Sense4_CONTEXT;

static const unsigned char SERIAL[8] = { 'S', '4', 'S', 'T', 'U', 'B', '0', '1' };
static const char ATR[] = "stand-in key";

static int handle;          /* hLock of the open context, 0 when none is open */
static char cur[PATH_MAX];  /* the current directory, below the key's folder */

static const char *key_dir(void) {
    const char *dir = getenv("SENSE4_KEY_DIR");
    return dir && *dir ? dir : "target/sense4-key";
}

static int is_open(const Sense4_CONTEXT *ctx) {
    return ctx && ctx->hLock && ctx->hLock == handle;
}

/* The path of file or directory name (4 hex digits) in dir; 0 when the name is not such an ID. */
static int id_path(char *path, const char *dir, const char *name) {
    int n;
    if (!name || strlen(name) != 4 || strspn(name, "0123456789abcdefABCDEF") != 4) return 0;
    n = snprintf(path, PATH_MAX, "%s/%s/%s", key_dir(), dir, name);
    for (int i = n - 4; i < n; i++) if (path[i] >= 'A' && path[i] <= 'F') path[i] += 'a' - 'A';
    return 1;
}

/* The type and data size of file name in the current directory. */
static int file_info(const char *name, int *type, long *size) {
    char path[PATH_MAX];
    struct stat st;
    unsigned char t;
    int fd;
    if (!id_path(path, cur, name)) return S4_INVALID_PARAMETER;
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || (fd = open(path, O_RDONLY)) < 0) return S4_FILE_NOT_FOUND;
    if (read(fd, &t, 1) != 1) t = 0;
    close(fd);
    *type = t;
    *size = st.st_size - 1;
    return S4_SUCCESS;
}

int S4Enum(Sense4_CONTEXT *ctx, int *size) {
    if (!size) return S4_INVALID_PARAMETER;
    if (!ctx) {
        *size = sizeof *ctx;
        return S4_SUCCESS;
    }
    if (*size < (int) sizeof *ctx) return S4_INSUFFICIENT_BUFFER;
    memset(ctx, 0, sizeof *ctx);
    ctx->dwVersion = 0x00020000; /* Sense4_CARD_TYPE_V2_00 */
    memcpy(ctx->bID, SERIAL, sizeof SERIAL);
    ctx->dwAtrLen = strlen(ATR);
    memcpy(ctx->bAtr, ATR, ctx->dwAtrLen);
    return S4_SUCCESS;
}

int S4Open(Sense4_CONTEXT *ctx) {
    static int opened;
    if (!ctx) return S4_INVALID_PARAMETER;
    mkdir(key_dir(), 0777);
    ctx->hLock = handle = ++opened;
    strcpy(cur, "root");
    return S4_SUCCESS;
}

int S4Close(Sense4_CONTEXT *ctx) {
    if (!is_open(ctx)) return S4_INVALID_PARAMETER;
    ctx->hLock = handle = 0;
    return S4_SUCCESS;
}

int S4Control(Sense4_CONTEXT *ctx, int code, const unsigned char *in, int inLen,
              unsigned char *out, int outLen, int *outSize) {
    if (code == S4_GET_LICENSE || code == S4_FREE_LICENSE || code == S4_MODIFY_TIMOUT)
        return S4_INVAILABLE_MODULE_DF;
    if (!is_open(ctx)) return S4_INVALID_PARAMETER;
    return S4_UNSUPPORTED;
}

int S4Execute(Sense4_CONTEXT *ctx, const char *name, const unsigned char *in, int inSize,
              unsigned char *out, int outSize, int *outLen) {
    int type, r;
    long size;
    if (!is_open(ctx) || inSize < 0) return S4_INVALID_PARAMETER;
    if ((r = file_info(name, &type, &size)) != S4_SUCCESS) return r;
    if (type != S4_EXE_FILE && type != S4_XA_EXE_FILE) return S4_FILE_TYPE_MISMATCH;
    if (outSize < inSize) return S4_INSUFFICIENT_BUFFER;
    if (inSize > 0) memcpy(out, in, inSize);
    if (outLen) *outLen = inSize;
    return S4_SUCCESS;
}

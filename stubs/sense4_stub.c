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
#define _XOPEN_SOURCE 700
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum {
    S4_SUCCESS = 0, S4_INVALID_PARAMETER = 0x02, S4_INSUFFICIENT_BUFFER = 0x11, S4_GENERAL_ERROR = 0x13, S4_UNSUPPORTED = 0x14,
    S4WF_INVALID_PC_FILE = 0x103, S4_INVAILABLE_MODULE_DF = 0x202, S4_FILE_NOT_FOUND = 0x6A82,
    S4_INSUFFICIENT_SECU_STATE = 0x6982, S4_DIRECTORY_EXIST = 0x6901, S4_FILE_EXIST = 0x6A80,
    S4_INSUFFICIENT_SPACE = 0x6A84, S4_OFFSET_BEYOND = 0x6B00, S4_FILE_TYPE_MISMATCH = 0x6981
};
enum {
    S4_LED_UP = 4, S4_LED_DOWN = 8, S4_LED_WINK = 0x28, S4_GET_DEVICE_TYPE = 0x25, S4_GET_SERIAL_NUMBER = 0x26,
    S4_RESET_DEVICE = 0x02, S4_DF_AVAILABLE_SPACE = 0x31, S4_EF_INFO = 0x32, S4_GET_CURRENT_TIME = 0x2D,
    S4_GET_LICENSE = 0x20, S4_FREE_LICENSE = 0x21, S4_MODIFY_TIMOUT = 0x22, S4_LOCAL_DEVICE = 0x00
};
enum { S4_USER_PIN = 0xA1, S4_DEV_PIN = 0xA2, S4_AUTHEN_PIN = 0xA3 };
enum { S4_EXE_FILE = 0x08, S4_XA_EXE_FILE = 0x0B, S4_CREATE_NEW = 0xA5, S4_UPDATE_FILE = 0xA6 };
enum { S4_CREATE_ROOT_DIR = 0xAB, S4_CREATE_SUB_DIR = 0xAC, S4_CREATE_MODULE = 0xAD };
enum { S4_FILE_EXECUTE_ONLY = 1 << 8, S4_CREATE_PEDDING_FILE = 1 << 13 };

typedef struct {
    int dwIndex, dwVersion, hLock;
    unsigned char reserve[12], bAtr[56], bID[8];
    int dwAtrLen;
} Sense4_CONTEXT;
typedef struct { unsigned char second, minute, hour, day, week, month; unsigned short year; } RTC_TIME_T;
typedef struct { unsigned short EfID; unsigned char EfType; unsigned short EfSize; } EFINFO;
typedef struct { int dwS4OpenInfoSize, dwShareMode; } S4OPENINFO;
typedef struct {
    int dwS4CreateDirInfoSize;
    unsigned char szAtr[8];
    unsigned short dwLicenseMode, dwModuleCount, ModuleInfo[64][2];
} S4CREATEDIRINFO;

static const unsigned char SERIAL[8] = { 'S', '4', 'S', 'T', 'U', 'B', '0', '1' };
static const char ATR[] = "stand-in key";
/* The stand-in's own PINs until S4ChangePin sets others: user, developer, authentication. */
static const char *DEFAULT_PIN[] = { "11111111", "22222222", "33333333" };

static int handle;          /* hLock of the open context, 0 when none is open */
static char cur[PATH_MAX];  /* the current directory, below the key's folder */
static int verified;        /* a bit for each PIN verified since open: 1 << (type - S4_USER_PIN) */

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

static int dev_verified(void) {
    return verified & 1 << (S4_DEV_PIN - S4_USER_PIN);
}

/* The directory below the key's folder that name ("\\" for the root, or 4 hex digits in the
 * current one) stands for; 0 when the name is neither, else 1 for the root and 2 for another. */
static int dir_of(char *dir, const char *name) {
    char path[PATH_MAX];
    if (name && strcmp(name, "\\") == 0) return strcpy(dir, "root"), 1;
    if (!id_path(path, cur, name)) return 0;
    snprintf(dir, PATH_MAX, "%s/%s", cur, path + strlen(path) - 4);
    return 2;
}

/* The room of a directory in bytes, kept in its file "room"; -1 when there is no such directory. */
static long room_of(const char *dir) {
    char path[PATH_MAX];
    long room = -1;
    FILE *f;
    snprintf(path, PATH_MAX, "%s/%s/room", key_dir(), dir);
    if ((f = fopen(path, "r"))) {
        if (fscanf(f, "%ld", &room) != 1) room = -1;
        fclose(f);
    }
    return room;
}

/* A directory's room less its files' data and its sub directories' room; -1 when it is missing. */
static long free_space(const char *dir) {
    char path[PATH_MAX], sub[PATH_MAX];
    long left = room_of(dir);
    struct dirent *e;
    struct stat st;
    DIR *d;
    snprintf(path, PATH_MAX, "%s/%s", key_dir(), dir);
    if (left < 0 || !(d = opendir(path))) return -1;
    while ((e = readdir(d))) {
        if (!id_path(path, dir, e->d_name) || stat(path, &st) != 0) continue;
        snprintf(sub, PATH_MAX, "%s/%s", dir, e->d_name);
        left -= S_ISDIR(st.st_mode) ? room_of(sub) : st.st_size - 1;
    }
    closedir(d);
    return left;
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
    verified = 0;
    return S4_SUCCESS;
}

int S4OpenEx(Sense4_CONTEXT *ctx, const S4OPENINFO *info) {
    if (!info || info->dwS4OpenInfoSize != sizeof *info) return S4_INVALID_PARAMETER;
    return S4Open(ctx);
}

int S4Startup(void) {
    return S4_SUCCESS;
}

int S4Cleanup(void) {
    return S4_SUCCESS;
}

int S4Close(Sense4_CONTEXT *ctx) {
    if (!is_open(ctx)) return S4_INVALID_PARAMETER;
    ctx->hLock = handle = 0;
    return S4_SUCCESS;
}

int S4Control(Sense4_CONTEXT *ctx, int code, const unsigned char *in, int inLen,
              unsigned char *out, int outLen, int *outSize) {
    unsigned char buf[8];
    int n = 0, type, r;
    long size;
    if (code == S4_GET_LICENSE || code == S4_FREE_LICENSE || code == S4_MODIFY_TIMOUT)
        return S4_INVAILABLE_MODULE_DF;
    if (!is_open(ctx)) return S4_INVALID_PARAMETER;
    switch (code) {
    case S4_LED_UP: case S4_LED_DOWN: case S4_LED_WINK:
        break;
    case S4_GET_SERIAL_NUMBER:
        memcpy(buf, SERIAL, n = sizeof SERIAL);
        break;
    case S4_GET_DEVICE_TYPE:
        buf[n++] = S4_LOCAL_DEVICE;
        break;
    case S4_DF_AVAILABLE_SPACE:
        if ((size = free_space(cur)) < 0) return S4_FILE_NOT_FOUND;
        for (; n < 4; n++) buf[n] = size >> 8 * n;
        break;
    case S4_EF_INFO: {
        char id[5];
        if (!in || inLen < 2) return S4_INVALID_PARAMETER;
        snprintf(id, sizeof id, "%02x%02x", in[1], in[0]);
        if ((r = file_info(id, &type, &size)) != S4_SUCCESS) return r;
        EFINFO info = { in[0] | in[1] << 8, type, size };
        memcpy(buf, &info, n = sizeof info);
        break;
    }
    case S4_GET_CURRENT_TIME: {
        time_t now = time(NULL);
        struct tm *tm = localtime(&now);
        RTC_TIME_T t = { tm->tm_sec, tm->tm_min, tm->tm_hour, tm->tm_mday, tm->tm_wday, tm->tm_mon + 1, tm->tm_year + 1900 };
        memcpy(buf, &t, n = sizeof t);
        break;
    }
    case S4_RESET_DEVICE:
        verified = 0;
        strcpy(cur, "root");
        break;
    default:
        return S4_UNSUPPORTED;
    }
    if (outSize) *outSize = n;
    if (n > outLen || (n > 0 && !out)) return S4_INSUFFICIENT_BUFFER;
    if (n > 0) memcpy(out, buf, n);
    return S4_SUCCESS;
}

static int pin_path(char *path, int type) {
    if (type < S4_USER_PIN || type > S4_AUTHEN_PIN) return 0;
    snprintf(path, PATH_MAX, "%s/pin-%02x", key_dir(), type);
    return 1;
}

static int pin_right(int type, const unsigned char *pin, int size) {
    char path[PATH_MAX], buf[256];
    size_t n;
    FILE *f;
    pin_path(path, type);
    if ((f = fopen(path, "rb"))) {
        n = fread(buf, 1, sizeof buf, f);
        fclose(f);
    } else {
        n = strlen(strcpy(buf, DEFAULT_PIN[type - S4_USER_PIN]));
    }
    return size >= 0 && n == (size_t) size && (n == 0 || (pin && memcmp(buf, pin, n) == 0));
}

int S4VerifyPin(Sense4_CONTEXT *ctx, const unsigned char *pin, int type, int size) {
    char path[PATH_MAX];
    if (!is_open(ctx) || !pin_path(path, type)) return S4_INVALID_PARAMETER;
    if (!pin_right(type, pin, size)) return S4_INSUFFICIENT_SECU_STATE;
    verified |= 1 << (type - S4_USER_PIN);
    return S4_SUCCESS;
}

int S4ChangePin(Sense4_CONTEXT *ctx, const unsigned char *pin, int size, const unsigned char *newPin,
                int newSize, int type) {
    char path[PATH_MAX];
    FILE *f;
    if (!is_open(ctx) || !pin_path(path, type) || newSize < 0 || newSize > 256 || (newSize && !newPin))
        return S4_INVALID_PARAMETER;
    if (!pin_right(type, pin, size)) return S4_INSUFFICIENT_SECU_STATE;
    if (!(f = fopen(path, "wb"))) return S4_GENERAL_ERROR;
    fwrite(newPin, 1, newSize, f);
    fclose(f);
    return S4_SUCCESS;
}

int S4CreateDir(Sense4_CONTEXT *ctx, const char *name, int size, int flags) {
    char dir[PATH_MAX], path[PATH_MAX];
    int kind = dir_of(dir, name);
    long left = kind == 2 ? free_space(cur) : size;
    FILE *f;
    if (!is_open(ctx) || size < 0 || !kind || (kind == 1) != (flags == S4_CREATE_ROOT_DIR)
        || (kind == 2 && flags != S4_CREATE_SUB_DIR && flags != S4_CREATE_MODULE)) return S4_INVALID_PARAMETER;
    if (!dev_verified()) return S4_INSUFFICIENT_SECU_STATE;
    snprintf(path, PATH_MAX, "%s/%s", key_dir(), dir);
    if (mkdir(path, 0777) != 0) return errno == EEXIST ? S4_DIRECTORY_EXIST : S4_FILE_NOT_FOUND;
    if (size > left) return rmdir(path), S4_INSUFFICIENT_SPACE;
    strcat(path, "/room");
    if (!(f = fopen(path, "w"))) return S4_GENERAL_ERROR;
    fprintf(f, "%d\n", size);
    fclose(f);
    return S4_SUCCESS;
}

int S4CreateDirEx(Sense4_CONTEXT *ctx, const char *name, int size, int flags, const S4CREATEDIRINFO *info) {
    if (!info || info->dwS4CreateDirInfoSize != sizeof *info) return S4_INVALID_PARAMETER;
    return S4CreateDir(ctx, name, size, flags);
}

int S4ChangeDir(Sense4_CONTEXT *ctx, const char *name) {
    char dir[PATH_MAX];
    if (!is_open(ctx) || !dir_of(dir, name)) return S4_INVALID_PARAMETER;
    if (room_of(dir) < 0) return S4_FILE_NOT_FOUND;
    strcpy(cur, dir);
    return S4_SUCCESS;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    return remove(path);
}

int S4EraseDir(Sense4_CONTEXT *ctx, const char *name) {
    char dir[PATH_MAX], path[PATH_MAX];
    int kind = dir_of(dir, name);
    if (!is_open(ctx) || !kind) return S4_INVALID_PARAMETER;
    if (!dev_verified()) return S4_INSUFFICIENT_SECU_STATE;
    if (room_of(dir) < 0) return S4_FILE_NOT_FOUND;
    snprintf(path, PATH_MAX, "%s/%s", key_dir(), dir);
    if (kind == 1) strcpy(cur, "root");
    return nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS) == 0 ? S4_SUCCESS : S4_GENERAL_ERROR;
}

/* Makes file name in the current directory, of size data bytes, all zero. */
static int create_file(const char *name, int type, long size) {
    char path[PATH_MAX];
    long left = free_space(cur);
    unsigned char t = type;
    int fd, r;
    if (!id_path(path, cur, name) || size < 0) return S4_INVALID_PARAMETER;
    if ((fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0666)) < 0) return errno == EEXIST ? S4_FILE_EXIST : S4_FILE_NOT_FOUND;
    if (size > left) {
        close(fd);
        return unlink(path), S4_INSUFFICIENT_SPACE;
    }
    r = write(fd, &t, 1) == 1 && ftruncate(fd, size + 1) == 0;
    close(fd);
    return r ? S4_SUCCESS : S4_GENERAL_ERROR;
}

/* Writes n bytes at offset into the data of file name in the current directory. */
static int write_at(const char *name, long offset, const unsigned char *buf, long n) {
    int type, fd, r;
    long size;
    char path[PATH_MAX];
    if ((r = file_info(name, &type, &size)) != S4_SUCCESS) return r;
    if (offset < 0 || n < 0 || offset + n > size) return S4_OFFSET_BEYOND;
    id_path(path, cur, name);
    if ((fd = open(path, O_WRONLY)) < 0) return S4_GENERAL_ERROR;
    r = n == 0 || pwrite(fd, buf, n, offset + 1) == n;
    close(fd);
    return r ? S4_SUCCESS : S4_GENERAL_ERROR;
}

int S4WriteFile(Sense4_CONTEXT *ctx, const char *name, int offset, const unsigned char *buf, int n, int flags,
                int *written, int type, char sBit) {
    int r = S4_INVALID_PARAMETER;
    if (!is_open(ctx) || offset < 0 || n < 0) return S4_INVALID_PARAMETER;
    if (!dev_verified()) return S4_INSUFFICIENT_SECU_STATE;
    flags &= ~(S4_FILE_EXECUTE_ONLY | S4_CREATE_PEDDING_FILE);
    if (flags == S4_CREATE_NEW) r = create_file(name, type, (long) offset + n);
    else if (flags == S4_UPDATE_FILE) r = S4_SUCCESS;
    if (r == S4_SUCCESS) r = write_at(name, offset, buf, n);
    if (r == S4_SUCCESS && written) *written = n;
    return r;
}

int PS4WriteFile(Sense4_CONTEXT *ctx, const char *name, const char *source, int *written, int offset, int size,
                 int *dfSpace) {
    unsigned char *data;
    long n;
    int r;
    FILE *f;
    if (!is_open(ctx)) return S4_INVALID_PARAMETER;
    if (!dev_verified()) return S4_INSUFFICIENT_SECU_STATE;
    if (!source || !(f = fopen(source, "rb"))) return S4WF_INVALID_PC_FILE;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    rewind(f);
    data = malloc(n + 1);
    r = n >= 0 && data && fread(data, 1, n, f) == (size_t) n ? create_file(name, S4_EXE_FILE, size) : S4WF_INVALID_PC_FILE;
    fclose(f);
    if (r == S4_SUCCESS) r = write_at(name, offset, data, n);
    free(data);
    if (r == S4_SUCCESS && written) *written = n;
    if (dfSpace) *dfSpace = free_space(cur);
    return r;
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

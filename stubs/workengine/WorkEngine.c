/*
 * Stand-in for the app's missing native library WorkEngine (libWorkEngine.so), which
 * com.torleto.client.natives.WorkFactory loads. The real library is not in the project; this one
 * lets WorkFactory run as written. It decodes none of the app's hidden values and holds none of
 * them: the hosts it hands out come from settings that point at this machine, and its encoding is
 * a simple one of its own that the backend stand-in (stubs/backend) shares:
 *   encode(s)      = lowercase hex of the UTF-8 bytes of s
 *   encode(key, s) = hex of the bytes of s XOR the bytes of key (repeated); an empty key XORs nothing
 * Settings (Java system properties):
 *   workengine.host        API host handed out for a platform code (default localhost:8443)
 *   workengine.backupHost  backup host, ByGet(2) (default: the API host)
 *   workengine.channel     channel id, a() (default: empty)
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *prop(JNIEnv *env, const char *name, const char *def) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    const char *src = def;
    if (val != NULL) src = (*env)->GetStringUTFChars(env, val, NULL);
    char *out = strdup(src ? src : "");
    if (val != NULL) (*env)->ReleaseStringUTFChars(env, val, src);
    return out;
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static char *hex_xor(const char *s, const char *key) {
    static const char digits[] = "0123456789abcdef";
    size_t n = strlen(s), k = key ? strlen(key) : 0;
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i] ^ (unsigned char)(k ? key[i % k] : 0);
        out[2 * i] = digits[c >> 4];
        out[2 * i + 1] = digits[c & 15];
    }
    out[2 * n] = 0;
    return out;
}

static int nib(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* NULL when s is not an even-length hex string */
static char *unhex_xor(const char *s, const char *key) {
    size_t n = strlen(s), k = key ? strlen(key) : 0;
    if (n % 2) return NULL;
    char *out = malloc(n / 2 + 1);
    for (size_t i = 0; i < n / 2; i++) {
        int hi = nib(s[2 * i]), lo = nib(s[2 * i + 1]);
        if (hi < 0 || lo < 0) { free(out); return NULL; }
        out[i] = (char)(((hi << 4) | lo) ^ (unsigned char)(k ? key[i % k] : 0));
    }
    out[n / 2] = 0;
    return out;
}

static jstring code(JNIEnv *env, jstring in, jstring jkey, int encode) {
    if (in == NULL) return str(env, "");
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    char *r = encode ? hex_xor(s, key) : unhex_xor(s, key);
    jstring out = str(env, r ? r : "");
    free(r);
    if (jkey) (*env)->ReleaseStringUTFChars(env, jkey, key);
    (*env)->ReleaseStringUTFChars(env, in, s);
    return out;
}

static int all_digits(JNIEnv *env, jstring in) {
    if (in == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    int ok = *s != 0;
    for (const char *p = s; *p; p++) if (*p < '0' || *p > '9') ok = 0;
    (*env)->ReleaseStringUTFChars(env, in, s);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_torleto_client_natives_WorkFactory_init(JNIEnv *env, jobject self, jobject context) {
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_BySignater(JNIEnv *env, jobject self) {
    return str(env, "");
}

JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_ByGet(JNIEnv *env, jobject self, jint type) {
    if (type != 2) return str(env, "");
    char *host = prop(env, "workengine.host", "localhost:8443");
    char *backup = prop(env, "workengine.backupHost", host);
    jstring out = str(env, backup);
    free(host); free(backup);
    return out;
}

/* key 1 encodes, 0 decodes; a platform code (digits) encodes to the API host it stands for */
JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_ByClent(JNIEnv *env, jobject self, jstring in, jint key, jint mode) {
    if (key == 1 && all_digits(env, in)) {
        char *host = prop(env, "workengine.host", "localhost:8443");
        jstring out = str(env, host);
        free(host);
        return out;
    }
    return code(env, in, NULL, key == 1);
}

JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_ByOnly(JNIEnv *env, jobject self, jstring in, jint mode) {
    return code(env, in, NULL, 1);
}

JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_GetOnly(JNIEnv *env, jobject self, jstring in, jint mode) {
    return code(env, in, NULL, 0);
}

/* enc 1 encodes with the key, 0 decodes */
JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_ByUser(JNIEnv *env, jobject self, jstring key, jstring in, jint enc, jint mode) {
    return code(env, in, key, enc == 1);
}

JNIEXPORT jstring JNICALL Java_com_torleto_client_natives_WorkFactory_a(JNIEnv *env, jclass cls) {
    char *ch = prop(env, "workengine.channel", "");
    jstring out = str(env, ch);
    free(ch);
    return out;
}

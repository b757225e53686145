/*
 * Stand-in for libzsm, the library's native multi-party-computation core, which cannot be had
 * here. Each JNI function hands its arguments on to the JVM class stubs.NativeCore, which does
 * the work with the JDK's providers, and returns that class's result. Nothing else is in C.
 */
#include <jni.h>
#include <stdarg.h>

#define HOST "Lcom/jaldetra/zsm/core/HostInfo;"
#define CREDS "Lcom/jaldetra/zsm/core/CredentialsInfo;"
#define BYTES "[B"

static jobject forward(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass core = (*env)->FindClass(env, "stubs/NativeCore");
    if (core == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, core, name, signature);
    if (method == NULL) return NULL;
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, core, method, args);
    va_end(args);
    return result;
}

JNIEXPORT void JNICALL Java_com_jaldetra_zsm_core_ZSMClientBase_initialize(JNIEnv *env, jobject self)
{
    jclass core = (*env)->FindClass(env, "stubs/NativeCore");
    if (core == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, core, "initialize", "()V");
    if (method != NULL) (*env)->CallStaticVoidMethod(env, core, method);
}

JNIEXPORT jstring JNICALL Java_com_jaldetra_zsm_core_ZSMClientBase_invokeNativePing(JNIEnv *env, jobject self)
{
    return forward(env, "invokeNativePing", "()Ljava/lang/String;");
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_generateKeys(
    JNIEnv *env, jobject self, jobject host, jobject creds, jint algorithm)
{
    return forward(env, "generateKeys", "(" HOST CREDS "I)Lcom/jaldetra/zsm/core/KeysetResult;", host, creds, algorithm);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_refreshKeys(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray keyset, jint algorithm)
{
    return forward(env, "refreshKeys", "(" HOST CREDS BYTES "I)Lcom/jaldetra/zsm/core/KeysetResult;", host, creds, keyset, algorithm);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_importKeys(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray pem, jint algorithm)
{
    return forward(env, "importKeys", "(" HOST CREDS BYTES "I)Lcom/jaldetra/zsm/core/KeysetResult;", host, creds, pem, algorithm);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_deleteKeys(
    JNIEnv *env, jobject self, jobject host, jobject creds)
{
    return forward(env, "deleteKeys", "(" HOST CREDS ")Lcom/jaldetra/zsm/core/BoolResult;", host, creds);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_signMessage(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray message, jbyteArray keyset,
    jboolean refresh, jint algorithm)
{
    return forward(env, "signMessage", "(" HOST CREDS BYTES BYTES "ZI)Lcom/jaldetra/zsm/core/SignResult;",
                   host, creds, message, keyset, refresh, algorithm);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_crypto_CryptoClient_verifySignature(
    JNIEnv *env, jobject self, jbyteArray signature, jbyteArray message, jbyteArray keyset,
    jbyteArray publicKey, jint algorithm)
{
    return forward(env, "verifySignature", "(" BYTES BYTES BYTES BYTES "I)Lcom/jaldetra/zsm/core/BoolResult;",
                   signature, message, keyset, publicKey, algorithm);
}

#define WEBAUTHN_RESULT "Lcom/jaldetra/zsm/fido2/WebAuthnResult;"

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_fido2_FIDO2Client_webauthnCreateStart(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray creationOptions)
{
    return forward(env, "webauthnCreateStart", "(" HOST CREDS BYTES ")Lcom/jaldetra/zsm/fido2/WebAuthnCreateStartResult;",
                   host, creds, creationOptions);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_fido2_FIDO2Client_webauthnCreateFinish(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray mpcResponse, jbyteArray clientState)
{
    return forward(env, "webauthnCreateFinish", "(" HOST CREDS BYTES BYTES ")" WEBAUTHN_RESULT,
                   host, creds, mpcResponse, clientState);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_fido2_FIDO2Client_webauthnGetStart(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray requestOptions, jbyteArray clientKeys,
    jbyteArray webauthnState, jbyteArray credential)
{
    return forward(env, "webauthnGetStart", "(" HOST CREDS BYTES BYTES BYTES BYTES ")Lcom/jaldetra/zsm/fido2/WebAuthnGetStartResult;",
                   host, creds, requestOptions, clientKeys, webauthnState, credential);
}

JNIEXPORT jobject JNICALL Java_com_jaldetra_zsm_fido2_FIDO2Client_webauthnGetFinish(
    JNIEnv *env, jobject self, jobject host, jobject creds, jbyteArray mpcResponse, jbyteArray clientState)
{
    return forward(env, "webauthnGetFinish", "(" HOST CREDS BYTES BYTES ")" WEBAUTHN_RESULT,
                   host, creds, mpcResponse, clientState);
}

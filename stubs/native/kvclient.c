/* Stand-in for the native client library: each JNI entry point of KvStoreClient forwards to the
 * static method of the same name in com.galvitor.fs.ClientLibrary, which does the work. */
#include <jni.h>

#define FORWARD(name, sig)                                                        \
    jclass cls = (*env)->FindClass(env, "com/galvitor/fs/ClientLibrary");         \
    jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL

#define ENTRY(name) Java_com_galvitor_kvstore_KvStoreClient_##name

JNIEXPORT jlong JNICALL ENTRY(OpenClientWithCid)(JNIEnv *env, jobject self, jstring cluster,
        jint cid, jbyteArray ipPort, jint cldbPort, jint numRpcThreads, jstring coreSite)
{
    FORWARD("OpenClientWithCid", "(Ljava/lang/String;I[BIILjava/lang/String;)J");
    return mid ? (*env)->CallStaticLongMethod(env, cls, mid, cluster, cid, ipPort, cldbPort,
                                              numRpcThreads, coreSite) : 0;
}

JNIEXPORT void JNICALL ENTRY(CloseClient)(JNIEnv *env, jobject self, jlong clnt)
{
    FORWARD("CloseClient", "(J)V");
    if (mid)
        (*env)->CallStaticVoidMethod(env, cls, mid, clnt);
}

JNIEXPORT jint JNICALL ENTRY(create)(JNIEnv *env, jobject self, jlong clnt, jstring name,
        jint mode, jint keytype)
{
    FORWARD("create", "(JLjava/lang/String;II)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, name, mode, keytype) : 0;
}

JNIEXPORT jint JNICALL ENTRY(createdirs)(JNIEnv *env, jobject self, jlong clnt, jstring name,
        jint mode)
{
    FORWARD("createdirs", "(JLjava/lang/String;I)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, name, mode) : 0;
}

JNIEXPORT void JNICALL ENTRY(setNoDelete)(JNIEnv *env, jobject self, jlong clnt, jint cid,
        jboolean noDelete)
{
    FORWARD("setNoDelete", "(JIZ)V");
    if (mid)
        (*env)->CallStaticVoidMethod(env, cls, mid, clnt, cid, noDelete);
}

JNIEXPORT jbyteArray JNICALL ENTRY(lookup)(JNIEnv *env, jobject self, jlong clnt, jstring name)
{
    FORWARD("lookup", "(JLjava/lang/String;)[B");
    return mid ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, mid, clnt, name) : NULL;
}

JNIEXPORT jint JNICALL ENTRY(gettype)(JNIEnv *env, jobject self, jlong clnt, jbyteArray fid)
{
    FORWARD("gettype", "(J[B)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, fid) : 0;
}

JNIEXPORT jint JNICALL ENTRY(getfiletype)(JNIEnv *env, jobject self, jlong clnt, jbyteArray fid)
{
    FORWARD("getfiletype", "(J[B)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, fid) : 0;
}

JNIEXPORT jint JNICALL ENTRY(remove)(JNIEnv *env, jobject self, jlong clnt, jstring name)
{
    FORWARD("remove", "(JLjava/lang/String;)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, name) : 0;
}

JNIEXPORT jint JNICALL ENTRY(rename)(JNIEnv *env, jobject self, jlong clnt, jstring oldname,
        jstring newname)
{
    FORWARD("rename", "(JLjava/lang/String;Ljava/lang/String;)I");
    return mid ? (*env)->CallStaticIntMethod(env, cls, mid, clnt, oldname, newname) : 0;
}

JNIEXPORT void JNICALL ENTRY(setLogLevel)(JNIEnv *env, jclass kvClientClass, jstring logLevel)
{
    FORWARD("setLogLevel", "(Ljava/lang/String;)V");
    if (mid)
        (*env)->CallStaticVoidMethod(env, cls, mid, logLevel);
}

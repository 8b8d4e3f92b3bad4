/*
 * The FineAssist agent. FineAssist attaches to its own JVM and loads this library with
 * loadAgentPath; HotSpot then finds the native methods of FineAssist in it.
 */
#include <jni.h>
#include <jvmti.h>

static jvmtiEnv *jvmti;

/* Keeps the JVMTI environment; a nonzero result makes loadAgentPath fail. */
JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    return (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
}

/* FineAssist.forceGC: a full collection; the JVMTI error code, 0 on success. */
JNIEXPORT jint JNICALL Java_com_fr_jvm_assist_FineAssist_forceGC(JNIEnv *env, jclass clazz) {
    return (*jvmti)->ForceGarbageCollection(jvmti);
}

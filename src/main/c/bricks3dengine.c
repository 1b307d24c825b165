/*
 * Native part of the engine: decodes OGG Vorbis sounds for SoundLoader with stb_vorbis.
 */
#include <jni.h>
#include <stdlib.h>

// Debian's stb_vorbis.h carries the decoder itself unless STB_VORBIS_HEADER_ONLY is defined.
#include "stb_vorbis.h"

/*
 * Reads the whole asset through AssetManager.open, so it works wherever the Java AssetManager
 * does. Returns a malloc'd buffer (the caller frees it) and its size in *length, or NULL with a
 * Java exception pending.
 */
static unsigned char *readAsset(JNIEnv *env, jobject assetManager, jstring filepath, int *length) {
    jclass managerClass = (*env)->GetObjectClass(env, assetManager);
    jmethodID open = (*env)->GetMethodID(env, managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, assetManager, open, filepath);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass streamClass = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, streamClass, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    unsigned char *data = NULL;
    int size = 0, capacity = 0;
    for (;;) {
        jint count = (*env)->CallIntMethod(env, stream, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            free(data);
            data = NULL;
            break;
        }
        if (count < 0) break;
        if (size + count > capacity) {
            capacity = (size + count) * 2;
            data = realloc(data, capacity);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, count, (jbyte *) (data + size));
        size += count;
    }
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, stream, close);
    (*env)->DeleteLocalRef(env, chunk);
    *length = size;
    return data;
}

/*
 * SoundLoader.load(AssetManager, String, Sound): the asset's OGG Vorbis audio as interleaved
 * 16-bit PCM. Sets the sound's sampleRate and channelCount. Throws RuntimeException when the
 * file is not Vorbis.
 */
JNIEXPORT jshortArray JNICALL
Java_com_pelmerio_bricks3dengine_loaders_SoundLoader_load(JNIEnv *env, jclass type, jobject assetManager, jstring filepath, jobject sound) {
    int length = 0;
    unsigned char *data = readAsset(env, assetManager, filepath, &length);
    if (data == NULL) {
        if (!(*env)->ExceptionCheck(env)) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "Empty sound file");
        return NULL;
    }

    int channels = 0, sampleRate = 0;
    short *pcm = NULL;
    // The count returned is per channel.
    int frames = stb_vorbis_decode_memory(data, length, &channels, &sampleRate, &pcm);
    free(data);
    if (frames < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "Not an OGG Vorbis file");
        return NULL;
    }

    jsize count = (jsize) frames * channels;
    jshortArray samples = (*env)->NewShortArray(env, count);
    if (samples != NULL) (*env)->SetShortArrayRegion(env, samples, 0, count, pcm);
    free(pcm);

    jclass soundClass = (*env)->GetObjectClass(env, sound);
    (*env)->SetIntField(env, sound, (*env)->GetFieldID(env, soundClass, "sampleRate", "I"), sampleRate);
    (*env)->SetByteField(env, sound, (*env)->GetFieldID(env, soundClass, "channelCount", "B"), (jbyte) channels);
    return samples;
}

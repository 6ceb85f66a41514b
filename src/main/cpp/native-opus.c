/*
 * native-opus: the JNI side of fm.touhou.touhoufm.utils.OpusDecoder, over libopus.
 * Each OpusDecoder object has its own decoder, found through a weak reference to the object.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>

#define MAX_DECODERS 16

static struct {
    jweak owner;
    OpusDecoder *decoder;
    int channels;
    int frame_size;
} slots[MAX_DECODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void clear_slot(JNIEnv *env, int i) {
    opus_decoder_destroy(slots[i].decoder);
    (*env)->DeleteWeakGlobalRef(env, slots[i].owner);
    slots[i].owner = NULL;
    slots[i].decoder = NULL;
}

/* The slot of self; with create, else a free one. Slots of collected objects are freed on the way. */
static int find_slot(JNIEnv *env, jobject self, int create) {
    int free_slot = -1;
    for (int i = 0; i < MAX_DECODERS; i++) {
        if (slots[i].owner != NULL && (*env)->IsSameObject(env, slots[i].owner, self))
            return i;
        if (slots[i].owner != NULL && (*env)->IsSameObject(env, slots[i].owner, NULL))
            clear_slot(env, i);
        if (slots[i].owner == NULL && free_slot < 0)
            free_slot = i;
    }
    return create ? free_slot : -1;
}

JNIEXPORT jint JNICALL Java_fm_touhou_touhoufm_utils_OpusDecoder_nativeInitDecoder(
        JNIEnv *env, jobject self, jint sampling_rate, jint channels, jint frame_size) {
    int error = OPUS_ALLOC_FAIL;
    pthread_mutex_lock(&lock);
    int i = find_slot(env, self, 1);
    if (i >= 0) {
        if (slots[i].owner != NULL)
            clear_slot(env, i);
        OpusDecoder *decoder = opus_decoder_create(sampling_rate, channels, &error);
        if (error == OPUS_OK) {
            slots[i].owner = (*env)->NewWeakGlobalRef(env, self);
            slots[i].decoder = decoder;
            slots[i].channels = channels;
            slots[i].frame_size = frame_size;
        }
    }
    pthread_mutex_unlock(&lock);
    return error;
}

/* Returns the samples decoded per channel, or a negative libopus error. */
JNIEXPORT jint JNICALL Java_fm_touhou_touhoufm_utils_OpusDecoder_nativeDecodeBytes(
        JNIEnv *env, jobject self, jbyteArray input, jshortArray output) {
    int result = OPUS_INVALID_STATE;
    pthread_mutex_lock(&lock);
    int i = find_slot(env, self, 0);
    if (i >= 0) {
        jsize in_len = (*env)->GetArrayLength(env, input);
        int frames = (*env)->GetArrayLength(env, output) / slots[i].channels;
        if (frames > slots[i].frame_size)
            frames = slots[i].frame_size;
        jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
        jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
        result = opus_decode(slots[i].decoder, (const unsigned char *) in, in_len, out, frames, 0);
        (*env)->ReleaseShortArrayElements(env, output, out, 0);
        (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_fm_touhou_touhoufm_utils_OpusDecoder_nativeReleaseDecoder(
        JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int i = find_slot(env, self, 0);
    if (i >= 0)
        clear_slot(env, i);
    pthread_mutex_unlock(&lock);
    return i >= 0 ? JNI_TRUE : JNI_FALSE;
}

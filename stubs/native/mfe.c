/*
 * Stand-in for the native front end BDVoiceRecognitionClient_V1 of the voice recognition SDK,
 * which cannot be had. It does the front end's work on the 16-bit audio it is sent: speech
 * detection by the energy of 10 ms frames, and the speech handed back for upload, one byte a
 * sample (the high byte of each 16-bit sample).
 *
 * Detect states: 0 waiting for speech, 1 during speech, 2 speech followed by END_SILENCE_MS of
 * silence or by the end of input (mfeSendData(null, 0)), 3 no speech within NO_SPEECH_MS,
 * 4 speech longer than MAX_SPEECH_MS. The parameters that mfeSetParam gets are kept, not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_MS 10
#define SPEECH_LEVEL 600     /* mean absolute amplitude of a speech frame */
#define START_FRAMES 3       /* speech frames in a row that start speech */
#define END_SILENCE_MS 600
#define NO_SPEECH_MS 5000
#define MAX_SPEECH_MS 30000
#define PARAMS 16

static int params[PARAMS];
static int sample_rate = 8000;
static int state = 0;
static long samples_seen = 0;    /* samples since start */
static long speech_samples = 0;  /* samples since speech started */
static int speech_run = 0;       /* speech frames in a row while waiting */
static int silence_ms = 0;       /* silence since the last speech frame */

static long frame_sum = 0;       /* the frame being filled */
static int frame_len = 0;
static signed char frame_bytes[16000 / 1000 * FRAME_MS];
static signed char pre_roll[16000 / 1000 * FRAME_MS * START_FRAMES];
static int pre_roll_len = 0;

static signed char *out = NULL;  /* speech bytes not yet handed back */
static int out_len = 0, out_cap = 0;

static void emit(const signed char *bytes, int n)
{
    if (out_len + n > out_cap) {
        out_cap = (out_len + n) * 2;
        out = realloc(out, out_cap);
    }
    memcpy(out + out_len, bytes, n);
    out_len += n;
}

static void reset_session(void)
{
    state = 0;
    samples_seen = speech_samples = 0;
    speech_run = silence_ms = 0;
    frame_sum = frame_len = 0;
    pre_roll_len = 0;
    out_len = 0;
}

static void end_frame(void)
{
    int speech = frame_sum / frame_len >= SPEECH_LEVEL;
    if (state == 0) {
        if (speech) {
            if (pre_roll_len + frame_len <= (int) sizeof(pre_roll)) {
                memcpy(pre_roll + pre_roll_len, frame_bytes, frame_len);
                pre_roll_len += frame_len;
            }
            if (++speech_run >= START_FRAMES) {
                state = 1;
                emit(pre_roll, pre_roll_len);
                speech_samples = (long) pre_roll_len;
                silence_ms = 0;
            }
        } else {
            speech_run = 0;
            pre_roll_len = 0;
            if (samples_seen * 1000 / sample_rate >= NO_SPEECH_MS) {
                state = 3;
            }
        }
    } else if (state == 1) {
        emit(frame_bytes, frame_len);
        speech_samples += frame_len;
        silence_ms = speech ? 0 : silence_ms + FRAME_MS;
        if (silence_ms >= END_SILENCE_MS) {
            state = 2;
        } else if (speech_samples * 1000 / sample_rate >= MAX_SPEECH_MS) {
            state = 4;
        }
    }
    frame_sum = frame_len = 0;
}

#define JNI_FN(name) Java_com_baidu_voicerecognition_android_JNI_##name

JNIEXPORT jint JNICALL JNI_FN(mfeSetParam)(JNIEnv *env, jobject self, jint type, jint value)
{
    if (type < 0 || type >= PARAMS) {
        return -1;
    }
    params[type] = value;
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(mfeInit)(JNIEnv *env, jobject self, jint rate, jint mode)
{
    if (rate != 8000 && rate != 16000) {
        return -1;
    }
    sample_rate = rate;
    reset_session();
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(mfeOpen)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(mfeStart)(JNIEnv *env, jobject self)
{
    reset_session();
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(mfeStop)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(mfeClose)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL JNI_FN(mfeExit)(JNIEnv *env, jobject self)
{
    free(out);
    out = NULL;
    out_cap = 0;
    reset_session();
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(mfeSendData)(JNIEnv *env, jobject self, jshortArray data, jint length)
{
    int frame_size = sample_rate / 1000 * FRAME_MS;
    if (data == NULL) {
        /* End of input: speech in progress ends here. */
        if (state == 1) {
            state = 2;
        }
        return 0;
    }
    if (length < 0 || length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    for (int i = 0; i < length && state < 2; i++) {
        frame_sum += abs(samples[i]);
        frame_bytes[frame_len++] = (signed char) (samples[i] >> 8);
        samples_seen++;
        if (frame_len == frame_size) {
            end_frame();
        }
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL JNI_FN(mfeDetect)(JNIEnv *env, jobject self) { return state; }

JNIEXPORT jint JNICALL JNI_FN(mfeGetCallbackData)(JNIEnv *env, jobject self, jbyteArray buffer, jint length)
{
    int n = out_len < length ? out_len : length;
    if (n > (*env)->GetArrayLength(env, buffer)) {
        n = (*env)->GetArrayLength(env, buffer);
    }
    if (n <= 0) {
        return 0;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) out);
    memmove(out, out + n, out_len - n);
    out_len -= n;
    return n;
}

/*
 * JNI natives of fm.backtracks.analytics.android.compressor.Compressor, CompressorRms and Limiter.
 *
 * Samples are doubles in -1..1. Every handle is a pointer to a heap state struct, passed to Java
 * as a jlong. Units: sample rate in Hz; thresholds in dB relative to full scale (0 dB = 1.0);
 * ratio as n for n:1; RMS window, limiter attack and limiter release in seconds.
 * The set* calls only store a value; init* derives the coefficients from them and resets the
 * running state, so call it after the set* calls and before processing.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define COMP_ATTACK 0.005 /* s, fixed: Compressor has no attack setter */
#define COMP_RELEASE 0.1  /* s, fixed: Compressor has no release setter */

typedef struct
{
    double rate, ratio, thresh_db, window;  /* set* values */
    double thresh, att, rel, rms_coef;      /* derived by init */
    double env;                             /* running level: peak, or mean square for RMS */
} comp_t;

typedef struct
{
    double rate, thresh_db, attack, release; /* set* values */
    double thresh, att, rel;                 /* derived by init */
    double env, gain;                        /* running peak level and gain (1 = none) */
} limiter_t;

#define COMP(h) ((comp_t *)(intptr_t)(h))
#define LIM(h) ((limiter_t *)(intptr_t)(h))

/* One-pole smoothing coefficient for a time constant in seconds; 0 s gives 0 (instant). */
static double coef(double seconds, double rate)
{
    return seconds > 0 ? exp(-1.0 / (seconds * rate)) : 0.0;
}

static double db_to_lin(double db)
{
    return pow(10.0, db / 20.0);
}

static void comp_init(comp_t *c)
{
    c->thresh = db_to_lin(c->thresh_db);
    c->att = coef(COMP_ATTACK, c->rate);
    c->rel = coef(COMP_RELEASE, c->rate);
    c->rms_coef = coef(c->window, c->rate);
    c->env = 0.0;
}

static jlong comp_create(void)
{
    comp_t *c = calloc(1, sizeof *c);
    if (!c)
        return 0;
    c->rate = 44100.0;
    c->ratio = 1.0;
    c->window = 0.05;
    comp_init(c);
    return (jlong)(intptr_t)c;
}

/* Compressor */

JNIEXPORT jlong JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_createSimpleComp(JNIEnv *env, jobject self)
{
    return comp_create();
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_setCompSampleRate(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->rate = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_setCompRatio(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->ratio = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_setCompThresh(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->thresh_db = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_initCompRuntime(JNIEnv *env, jobject self, jlong h)
{
    comp_init(COMP(h));
}

/*
 * Feed-forward compressor: a peak envelope (attack COMP_ATTACK, release COMP_RELEASE) of the
 * input sets the gain; where the envelope is above the threshold, the level above it is divided
 * by the ratio. Samples whose envelope stays at or under the threshold are left untouched.
 * Returns the largest gain reduction applied to this buffer, in dB (0 when none, else positive).
 */
JNIEXPORT jdouble JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_processComp(JNIEnv *env, jobject self, jlong h, jdoubleArray samples)
{
    comp_t *c = COMP(h);
    jsize n = (*env)->GetArrayLength(env, samples);
    jdouble *x = (*env)->GetDoubleArrayElements(env, samples, NULL);
    double most = 0.0;
    if (!x)
        return 0.0;
    for (jsize i = 0; i < n; i++)
    {
        double level = fabs(x[i]);
        double k = level > c->env ? c->att : c->rel;
        c->env = k * c->env + (1.0 - k) * level;
        if (c->env > c->thresh)
        {
            double over_db = 20.0 * log10(c->env / c->thresh);
            double cut_db = over_db * (1.0 - 1.0 / c->ratio);
            x[i] *= db_to_lin(-cut_db);
            if (cut_db > most)
                most = cut_db;
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, samples, x, 0);
    return most;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Compressor_destroyComp(JNIEnv *env, jobject self, jlong h)
{
    free(COMP(h));
}

/* CompressorRms: the same state, with the level measured as RMS over the window (no process call). */

JNIEXPORT jlong JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_createSimpleCompRms(JNIEnv *env, jobject self)
{
    return comp_create();
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_setCompRmsSampleRate(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->rate = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_setCompRmsRatio(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->ratio = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_setCompRmsThresh(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->thresh_db = v;
}

/* Window in seconds: the time constant of the mean-square average. */
JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_setCompRmsWindow(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    COMP(h)->window = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_initCompRmsRuntime(JNIEnv *env, jobject self, jlong h)
{
    comp_init(COMP(h));
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_CompressorRms_destroyCompRms(JNIEnv *env, jobject self, jlong h)
{
    free(COMP(h));
}

/* Limiter */

static void limiter_init(limiter_t *l)
{
    l->thresh = db_to_lin(l->thresh_db);
    l->att = coef(l->attack, l->rate);
    l->rel = coef(l->release, l->rate);
    l->env = 0.0;
    l->gain = 1.0;
}

JNIEXPORT jlong JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_createSimpleLimiter(JNIEnv *env, jobject self)
{
    limiter_t *l = calloc(1, sizeof *l);
    if (!l)
        return 0;
    l->rate = 44100.0;
    l->attack = 0.001;
    l->release = 0.05;
    limiter_init(l);
    return (jlong)(intptr_t)l;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_setLimiterSampleRate(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    LIM(h)->rate = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_setLimiterThresh(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    LIM(h)->thresh_db = v;
}

/* Attack in seconds. */
JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_setLimiterAttack(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    LIM(h)->attack = v;
}

/* Release in seconds. */
JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_setLimiterRelease(JNIEnv *env, jobject self, jlong h, jdouble v)
{
    LIM(h)->release = v;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_initLimiterRuntime(JNIEnv *env, jobject self, jlong h)
{
    limiter_init(LIM(h));
}

/*
 * Peak limiter: a peak envelope of the input (rising at once, falling with the release) gives the
 * target gain threshold / envelope (1 under the threshold); the gain falls to it with the attack
 * and rises with it. What the attack lets through is clamped to the threshold, so no output
 * sample exceeds it.
 * Returns the largest gain reduction applied to this buffer, in dB (0 when none, else positive).
 */
JNIEXPORT jdouble JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_processLimiter(JNIEnv *env, jobject self, jlong h, jdoubleArray samples)
{
    limiter_t *l = LIM(h);
    jsize n = (*env)->GetArrayLength(env, samples);
    jdouble *x = (*env)->GetDoubleArrayElements(env, samples, NULL);
    double least = 1.0;
    if (!x)
        return 0.0;
    for (jsize i = 0; i < n; i++)
    {
        double level = fabs(x[i]);
        double target;
        l->env = level > l->env ? level : l->rel * l->env + (1.0 - l->rel) * level;
        target = l->env > l->thresh ? l->thresh / l->env : 1.0;
        l->gain = target < l->gain ? l->att * l->gain + (1.0 - l->att) * target : target;
        x[i] = level * l->gain > l->thresh ? copysign(l->thresh, x[i]) : x[i] * l->gain;
        if (level > 0 && fabs(x[i]) / level < least)
            least = fabs(x[i]) / level;
    }
    (*env)->ReleaseDoubleArrayElements(env, samples, x, 0);
    return least < 1.0 ? -20.0 * log10(least) : 0.0;
}

JNIEXPORT void JNICALL Java_fm_backtracks_analytics_android_compressor_Limiter_destroyLimiter(JNIEnv *env, jobject self, jlong h)
{
    free(LIM(h));
}

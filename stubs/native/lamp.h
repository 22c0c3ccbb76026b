/*
 * Part of the plain stand-in for the native TM-30/TLCI libraries (see the tops of Tm30.c and TLCICal.c):
 * the code both share. The including file defines N and STEP: its grid has N points from 380 nm in steps
 * of STEP nm.
 */
#include <jni.h>
#include <math.h>

static float cct = 6500;
static double test[N];
static int has_test = 0;

static double planck(double nm, double t)
{
	double l = nm * 1e-9;
	return 1.0 / (pow(l, 5) * (exp(1.4388e-2 / (l * t)) - 1.0));
}

/* The CCT, kept to 1000..25000 K */
static double clamped_cct(void)
{
	return !(cct >= 1000) ? 1000 : cct > 25000 ? 25000 : cct;
}

/* r: the blackbody at T on the grid, 1 at 560 nm; t: the test lamp scaled to r's area. -1 without a lamp. */
static int reference(double T, double *t, double *r)
{
	double st = 0, sr = 0;
	int k;
	for (k = 0; k < N; k++) {
		r[k] = planck(380 + STEP * k, T) / planck(560, T);
		sr += r[k];
		st += test[k];
	}
	if (!has_test || st <= 0)
		return -1;
	for (k = 0; k < N; k++)
		t[k] = test[k] * sr / st;
	return 0;
}

/* e, d and shift (see the tops of Tm30.c and TLCICal.c) of t against r over lo..hi nm */
static void band(const double *t, const double *r, double lo, double hi, double *e, double *d, double *shift)
{
	double st = 0, sr = 0, sa = 0, ct = 0, cr = 0;
	int k;
	for (k = 0; k < N; k++) {
		double nm = 380 + STEP * k;
		if (nm < lo || nm > hi)
			continue;
		st += t[k];
		sr += r[k];
		sa += fabs(t[k] - r[k]);
		ct += t[k] * nm;
		cr += r[k] * nm;
	}
	*e = (st - sr) / sr;
	*d = sa / sr;
	*shift = st > 0 ? ct / st - cr / sr : 0;
}

/* Resamples the lamp (w ascending, in nm) to the grid; ends are held, negative values become 0. */
static jint set_test_lamp(JNIEnv *env, jfloatArray wa, jfloatArray sa, jint num)
{
	float *w, *s;
	int k, j = 0;
	if (num < 1)
		return -1;
	w = (*env)->GetFloatArrayElements(env, wa, NULL);
	s = (*env)->GetFloatArrayElements(env, sa, NULL);
	for (k = 0; k < N; k++) {
		double nm = 380 + STEP * k, v;
		while (j < num - 1 && w[j + 1] < nm)
			j++;
		if (nm <= w[0] || num == 1)
			v = s[0];
		else if (nm >= w[num - 1])
			v = s[num - 1];
		else
			v = s[j] + (s[j + 1] - s[j]) * (nm - w[j]) / (w[j + 1] - w[j]);
		test[k] = v > 0 ? v : 0;
	}
	(*env)->ReleaseFloatArrayElements(env, wa, w, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, sa, s, JNI_ABORT);
	has_test = 1;
	return 0;
}

static void put(JNIEnv *env, jobject o, const char *name, const float *v, jsize n)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[F");
	(*env)->SetFloatArrayRegion(env, (jfloatArray)(*env)->GetObjectField(env, o, f), 0, n, v);
}

/*
 * Plain stand-in for the native library "TLCICal" behind com.lanbera.tlcical.TLCICalActivity. It is not
 * TLCI-2012: it has no camera model or colour chart data. It compares the test lamp with a Planckian
 * reference at the given CCT and fills the fields of com.lanbera.tlcical.TLCICal that TLCIView1..3 read:
 *
 * - The reference is a blackbody at the CCT (kept to 1000..25000 K). SPD_REF holds it at 77 wavelengths
 *   evenly spread over 380..780 nm, scaled to 1 at 560 nm.
 * - The test lamp is resampled to 380..780 nm in 10 nm steps, and it and the reference are scaled to equal
 *   area. For a band, e is (test - ref) / ref, d is sum|test - ref| / sum ref, and shift is the test
 *   centroid minus the reference centroid in nm.
 * - Qa_TLCI = 10 ln(exp((100 - 50 d) / 10) + 1) with d over 380..780 nm. It runs 0..100, and 100 means
 *   equal spectra.
 * - There are 12 sectors of 400/12 nm, in sectorNames order: sector 0 ("R") ends at 780 nm and
 *   sector 11 starts at 380 nm. Lightness_TLCI = 100 e, Chroma_TLCI = 100 d, Hue_TLCI = shift.
 * - There are 18 patches. Patch p reflects 0.1 + 0.8 exp(-((nm - m) / 30)^2 / 2), with m = 400 + p * 300 / 17.
 *   Its colour is seen through three channels exp(-((nm - c) / 35)^2 / 2), with c = 610 (R), 540 (G)
 *   and 460 (B), each balanced so that a white patch gives 255. R_S/G_S/B_S is the colour under the
 *   reference and R_T/G_T/B_T the colour under the test lamp, 0..255.
 *
 * SetTestLamp takes the wavelengths first, as ParaCalculation passes them. Display's method is kept but
 * these values do not depend on it.
 */
#include <jni.h>
#include <math.h>

#define N 41		/* 380..780 nm at 10 nm */
#define NREF 77
#define SECTORS 12
#define PATCHES 18

static float cct = 6500;
static int method = 0;
static double test[N];
static int has_test = 0;

static float qa, spd_ref[NREF], lightness[SECTORS], chroma[SECTORS], hue[SECTORS];
static int rgb[6][PATCHES];	/* R_S, G_S, B_S, R_T, G_T, B_T */

static double planck(double nm, double t)
{
	double l = nm * 1e-9;
	return 1.0 / (pow(l, 5) * (exp(1.4388e-2 / (l * t)) - 1.0));
}

/* e, d and shift (see the top) of t against r over lo..hi nm */
static void band(const double *t, const double *r, double lo, double hi, double *e, double *d, double *shift)
{
	double st = 0, sr = 0, sa = 0, ct = 0, cr = 0;
	int k;
	for (k = 0; k < N; k++) {
		double nm = 380 + 10 * k;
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

/* Channel c (0 R, 1 G, 2 B) of patch p under the lamp l, 0..255 */
static int channel(const double *l, int p, int c)
{
	static const double centre[3] = { 610, 540, 460 };
	double m = 400 + p * 300.0 / 17, num = 0, den = 0, v;
	int k;
	for (k = 0; k < N; k++) {
		double nm = 380 + 10 * k;
		double s = l[k] * exp(-0.5 * pow((nm - centre[c]) / 35, 2));
		num += s * (0.1 + 0.8 * exp(-0.5 * pow((nm - m) / 30, 2)));
		den += s;
	}
	v = den > 0 ? 255 * num / den : 0;
	return v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5);
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_Display(JNIEnv *env, jclass c, jint m)
{
	method = m;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_CalcInit(JNIEnv *env, jclass c)
{
	cct = 6500;
	method = 0;
	has_test = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_InputCCT(JNIEnv *env, jclass c, jfloat t)
{
	cct = t;
	return 0;
}

/* Resamples the lamp (w ascending, in nm) to the 10 nm grid; ends are held, negative values become 0. */
JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_SetTestLamp(JNIEnv *env, jclass c, jfloatArray wa, jfloatArray sa, jint len)
{
	float *w, *s;
	int k, j = 0;
	if (len < 1)
		return -1;
	w = (*env)->GetFloatArrayElements(env, wa, NULL);
	s = (*env)->GetFloatArrayElements(env, sa, NULL);
	for (k = 0; k < N; k++) {
		double nm = 380 + 10 * k, v;
		while (j < len - 1 && w[j + 1] < nm)
			j++;
		if (nm <= w[0] || len == 1)
			v = s[0];
		else if (nm >= w[len - 1])
			v = s[len - 1];
		else
			v = s[j] + (s[j + 1] - s[j]) * (nm - w[j]) / (w[j + 1] - w[j]);
		test[k] = v > 0 ? v : 0;
	}
	(*env)->ReleaseFloatArrayElements(env, wa, w, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, sa, s, JNI_ABORT);
	has_test = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_calpara(JNIEnv *env, jclass c)
{
	double t[N], r[N], st = 0, sr = 0, e, d, sh, w = 400.0 / SECTORS, T = cct;
	int i, k;
	if (!(T >= 1000))
		T = 1000;
	if (T > 25000)
		T = 25000;
	for (k = 0; k < NREF; k++)
		spd_ref[k] = planck(380 + k * 400.0 / (NREF - 1), T) / planck(560, T);
	for (k = 0; k < N; k++) {
		r[k] = planck(380 + 10 * k, T) / planck(560, T);
		sr += r[k];
		st += test[k];
	}
	if (!has_test || st <= 0)
		return -1;
	for (k = 0; k < N; k++)
		t[k] = test[k] * sr / st;

	band(t, r, 380, 780, &e, &d, &sh);
	qa = 10.0 * log(exp((100.0 - 50.0 * d) / 10.0) + 1.0);
	for (i = 0; i < SECTORS; i++) {
		band(t, r, 780 - w * (i + 1), 780 - w * i, &e, &d, &sh);
		lightness[i] = 100 * e;
		chroma[i] = 100 * d;
		hue[i] = sh;
	}
	for (i = 0; i < PATCHES; i++)
		for (k = 0; k < 3; k++) {
			rgb[k][i] = channel(r, i, k);
			rgb[3 + k][i] = channel(t, i, k);
		}
	return 0;
}

static void put(JNIEnv *env, jobject o, const char *name, const float *v, jsize n)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[F");
	(*env)->SetFloatArrayRegion(env, (jfloatArray)(*env)->GetObjectField(env, o, f), 0, n, v);
}

static void put_int(JNIEnv *env, jobject o, const char *name, const int *v)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "[I");
	(*env)->SetIntArrayRegion(env, (jintArray)(*env)->GetObjectField(env, o, f), 0, PATCHES, (const jint *)v);
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_write(JNIEnv *env, jclass c, jobject ms)
{
	(*env)->SetFloatField(env, ms, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ms), "Qa_TLCI", "F"), qa);
	put(env, ms, "SPD_REF", spd_ref, NREF);
	put(env, ms, "Lightness_TLCI", lightness, SECTORS);
	put(env, ms, "Chroma_TLCI", chroma, SECTORS);
	put(env, ms, "Hue_TLCI", hue, SECTORS);
	put_int(env, ms, "R_S", rgb[0]);
	put_int(env, ms, "G_S", rgb[1]);
	put_int(env, ms, "B_S", rgb[2]);
	put_int(env, ms, "R_T", rgb[3]);
	put_int(env, ms, "G_T", rgb[4]);
	put_int(env, ms, "B_T", rgb[5]);
	return 0;
}

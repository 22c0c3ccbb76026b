/*
 * Plain stand-in for the native library "Tm30" behind com.lanbera.tm30.TmActivity. It is not TM-30:
 * it has no colour samples or colour space. It compares the test lamp with a Planckian reference at the
 * given CCT in wavelength bands and fills the fields of com.lanbera.tm30.TM that TMView1..8 read:
 *
 * - The reference is a blackbody at the CCT (kept to 1000..25000 K). SPD_REF holds it at 380..780 nm in
 *   1 nm steps, scaled to 1 at 560 nm.
 * - The test lamp and the reference are scaled to equal area over 380..780 nm. For a band, e is the
 *   relative energy difference (test - ref) / ref, d is the normalized difference sum|test - ref| / sum ref,
 *   and shift is the test centroid minus the reference centroid in nm.
 * - score(d) = 10 ln(exp((100 - 50 d) / 10) + 1) maps d to 0..100, and 100 means equal spectra.
 * - RF_all is score(d) over 380..780 nm.
 * - There are 16 bins of 25 nm: bin 0 is 755..780 nm (red) and bin 15 is 380..405 nm. For each bin,
 *   Rfh = score(d), d_chroma = 0.2 e / (1 + |e|) (within +-20 %) and d_hue = 0.5 shift / 25 (within +-0.5).
 * - path_xs/path_ys is the reference: the unit circle at the bin centres (i + 0.5) * 22.5 degrees, with
 *   y growing upward. path_xt/path_yt is the test: each point is scaled by
 *   1 + d_chroma and turned by d_hue bins.
 * - Rg is 100 times the area of the test polygon over the area of the reference polygon.
 * - There are 99 samples, centred evenly over 380..780 nm. RF_ces is score(d) in a 40 nm window
 *   around each sample.
 *
 * The observer from ObserverDeg is kept but these measures do not depend on it.
 */
#define N 401	/* 380..780 nm at 1 nm */
#define STEP 1
#define BINS 16
#define CES 99
#include "lamp.h"

static int observer = 2;

static float spd_ref[N], rfh[BINS], d_chroma[BINS], d_hue[BINS];
static float path_xs[BINS], path_ys[BINS], path_xt[BINS], path_yt[BINS];
static float rf_ces[CES], rf_all, rg;

static double score(double d)
{
	return 10.0 * log(exp((100.0 - 50.0 * d) / 10.0) + 1.0);
}

static double area(const float *x, const float *y)
{
	double a = 0;
	int i;
	for (i = 0; i < BINS; i++)
		a += x[i] * y[(i + 1) % BINS] - x[(i + 1) % BINS] * y[i];
	return fabs(a) / 2;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_InputCCT(JNIEnv *env, jclass c, jfloat t)
{
	cct = t;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_ObserverDeg(JNIEnv *env, jclass c, jint deg)
{
	observer = deg;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_SetTestLamp(JNIEnv *env, jclass c, jfloatArray wa, jfloatArray sa, jint num)
{
	return set_test_lamp(env, wa, sa, num);
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_CalcInit(JNIEnv *env, jclass c)
{
	cct = 6500;
	observer = 2;
	has_test = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_calpara(JNIEnv *env, jclass c)
{
	double t[N], r[N], e, d, sh, a;
	int i, k, ok = reference(clamped_cct(), t, r);
	for (k = 0; k < N; k++)
		spd_ref[k] = r[k];
	if (ok < 0)
		return -1;

	band(t, r, 380, 780, &e, &d, &sh);
	rf_all = score(d);
	for (i = 0; i < BINS; i++) {
		band(t, r, 780 - 25 * (i + 1), 780 - 25 * i, &e, &d, &sh);
		rfh[i] = score(d);
		d_chroma[i] = 0.2 * e / (1 + fabs(e));
		d_hue[i] = 0.5 * sh / 25;
		a = (i + 0.5) * M_PI / 8;
		path_xs[i] = cos(a);
		path_ys[i] = sin(a);
		a += d_hue[i] * M_PI / 8;
		path_xt[i] = (1 + d_chroma[i]) * cos(a);
		path_yt[i] = (1 + d_chroma[i]) * sin(a);
	}
	rg = 100 * area(path_xt, path_yt) / area(path_xs, path_ys);
	for (i = 0; i < CES; i++) {
		double mid = 380 + (i + 0.5) * 400 / CES;
		band(t, r, mid - 20, mid + 20, &e, &d, &sh);
		rf_ces[i] = score(d);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanbera_tm30_TmActivity_write(JNIEnv *env, jclass c, jobject tm)
{
	jclass k = (*env)->GetObjectClass(env, tm);
	(*env)->SetFloatField(env, tm, (*env)->GetFieldID(env, k, "RF_all", "F"), rf_all);
	(*env)->SetFloatField(env, tm, (*env)->GetFieldID(env, k, "Rg", "F"), rg);
	put(env, tm, "SPD_REF", spd_ref, N);
	put(env, tm, "Rfh", rfh, BINS);
	put(env, tm, "d_chroma", d_chroma, BINS);
	put(env, tm, "d_hue", d_hue, BINS);
	put(env, tm, "path_xs", path_xs, BINS);
	put(env, tm, "path_ys", path_ys, BINS);
	put(env, tm, "path_xt", path_xt, BINS);
	put(env, tm, "path_yt", path_yt, BINS);
	put(env, tm, "RF_ces", rf_ces, CES);
	return 0;
}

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
#define N 41		/* 380..780 nm at 10 nm */
#define STEP 10
#define NREF 77
#define SECTORS 12
#define PATCHES 18
#include "lamp.h"

static int method = 0;

static float qa, spd_ref[NREF], lightness[SECTORS], chroma[SECTORS], hue[SECTORS];
static int rgb[6][PATCHES];	/* R_S, G_S, B_S, R_T, G_T, B_T */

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

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_SetTestLamp(JNIEnv *env, jclass c, jfloatArray wa, jfloatArray sa, jint len)
{
	return set_test_lamp(env, wa, sa, len);
}

JNIEXPORT jint JNICALL Java_com_lanbera_tlcical_TLCICalActivity_calpara(JNIEnv *env, jclass c)
{
	double t[N], r[N], e, d, sh, w = 400.0 / SECTORS, T = clamped_cct();
	int i, k;
	for (k = 0; k < NREF; k++)
		spd_ref[k] = planck(380 + k * 400.0 / (NREF - 1), T) / planck(560, T);
	if (reference(T, t, r) < 0)
		return -1;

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

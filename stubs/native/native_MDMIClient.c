/*
 * Stand-in for the phone-detection library libnative_MDMIClient, which is not served: the two
 * functions the app calls, computed from the camera frame (NV21: its first width*height bytes are
 * the luma plane). Built for this machine by the Maven build.
 *
 * TestEV: -1 when the frame is too light, 1 when it is too dark, else 0.
 * GetCode: the same light checks, else a code of the frame's pattern: one bit for each cell of a
 * 4x4 grid that is brighter than the whole frame, plus 2 so that it never reads as an error.
 */
#include <jni.h>

static long mean_luma(const unsigned char *y, int width, int height, int x0, int y0, int w, int h)
{
	long sum = 0;
	for (int row = y0; row < y0 + h && row < height; row++)
		for (int col = x0; col < x0 + w && col < width; col++)
			sum += y[row * width + col];
	return w * h > 0 ? sum / ((long) w * h) : 0;
}

static int exposure(long mean)
{
	return mean > 200 ? -1 : mean < 50 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_lenovo_aura_mumd_sdk_positioning_IdentifyAlgJNI_TestEV(JNIEnv *env, jclass cls,
		jint width, jint height, jbyteArray image, jintArray red)
{
	if ((*env)->GetArrayLength(env, image) < width * height)
		return 0;
	jbyte *y = (*env)->GetByteArrayElements(env, image, NULL);
	int result = exposure(mean_luma((unsigned char *) y, width, height, 0, 0, width, height));
	(*env)->ReleaseByteArrayElements(env, image, y, JNI_ABORT);
	return result;
}

JNIEXPORT jint JNICALL Java_com_lenovo_aura_mumd_sdk_positioning_IdentifyAlgJNI_GetCode(JNIEnv *env, jclass cls,
		jint width, jint height, jbyteArray image, jintArray colorArray, jboolean is_dump, jint t)
{
	if (width < 4 || height < 4 || (*env)->GetArrayLength(env, image) < width * height)
		return 0;
	jbyte *y = (*env)->GetByteArrayElements(env, image, NULL);
	const unsigned char *luma = (const unsigned char *) y;
	long mean = mean_luma(luma, width, height, 0, 0, width, height);
	int result = exposure(mean);
	if (result == 0) {
		int w = width / 4, h = height / 4;
		for (int cell = 0; cell < 16; cell++)
			if (mean_luma(luma, width, height, (cell % 4) * w, (cell / 4) * h, w, h) > mean)
				result |= 1 << cell;
		result += 2;
	}
	(*env)->ReleaseByteArrayElements(env, image, y, JNI_ABORT);
	return result;
}

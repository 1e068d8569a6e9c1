/*
 * Stand-in for the native library "game" (the cocos2d-x game and tuner), which is not rebuilt here.
 * invokeGame and invokeTuner write the arguments they received through android.util.Log
 * under the tag "GameEngineStub", so that what reached the engine can be read, and do nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "GameEngineStub"), (*env)->NewStringUTF(env, line));
}

/* appends "name=value" for a Java string, "null" when it is null */
static int putString(JNIEnv *env, char *out, size_t size, const char *name, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	int n = snprintf(out, size, " %s=%s", name, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
	return n;
}

JNIEXPORT void JNICALL Java_com_miralin_android_MiraLin_invokeGame(JNIEnv *env, jobject self,
	jint userId, jint songId, jstring bundleName, jstring onlineFileAddress, jint mode,
	jint mainInstrumentOverrideCode, jint partId, jint staffId, jint voiceId, jstring fileLocalPathToSaveTo,
	jint useZml, jint forceModeAssessment, jint forceMeasureNumberStart, jint forceMeasureNumberEnd,
	jint forceTempo, jint forceMuteReference, jint forceMuteAccompaniment, jint forceHideCursor,
	jint forceHideFrameIndicator, jint forceMuteMetronome, jint forceLimitOfAttempts, jint forceAudioRecording,
	jint forceCameraSnapShots, jint forceVideoRecording, jint forceQuizMode, jint assignmentID,
	jint allowOctave, jint countdownTimeLimit)
{
	char line[4096];
	int n = snprintf(line, sizeof line, "invokeGame userId=%d songId=%d", userId, songId);
	n += putString(env, line + n, sizeof line - n, "bundleName", bundleName);
	n += putString(env, line + n, sizeof line - n, "onlineFileAddress", onlineFileAddress);
	n += snprintf(line + n, sizeof line - n, " mode=%d mainInstrumentOverrideCode=%d partId=%d staffId=%d voiceId=%d",
		mode, mainInstrumentOverrideCode, partId, staffId, voiceId);
	n += putString(env, line + n, sizeof line - n, "fileLocalPathToSaveTo", fileLocalPathToSaveTo);
	snprintf(line + n, sizeof line - n, " useZml=%d forceModeAssessment=%d forceMeasureNumberStart=%d"
		" forceMeasureNumberEnd=%d forceTempo=%d forceMuteReference=%d forceMuteAccompaniment=%d"
		" forceHideCursor=%d forceHideFrameIndicator=%d forceMuteMetronome=%d forceLimitOfAttempts=%d"
		" forceAudioRecording=%d forceCameraSnapShots=%d forceVideoRecording=%d forceQuizMode=%d"
		" assignmentID=%d allowOctave=%d countdownTimeLimit=%d",
		useZml, forceModeAssessment, forceMeasureNumberStart, forceMeasureNumberEnd, forceTempo,
		forceMuteReference, forceMuteAccompaniment, forceHideCursor, forceHideFrameIndicator, forceMuteMetronome,
		forceLimitOfAttempts, forceAudioRecording, forceCameraSnapShots, forceVideoRecording, forceQuizMode,
		assignmentID, allowOctave, countdownTimeLimit);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_miralin_android_MPTuner_invokeTuner(JNIEnv *env, jobject self, jint state)
{
	char line[64];
	snprintf(line, sizeof line, "invokeTuner state=%d", state);
	logLine(env, line);
}

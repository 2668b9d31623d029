/*
 * Stand-in for the EMPrinter label printer driver (EMPrinter.dll), loaded by
 * com.cytatix.rapidid.mpprinter.Printer. It drives no device: each print call records the job
 * (its image and texts) as a text file in the folder named by RAPIDID_PRINT_JOBS (default
 * "printjobs" in the working folder), and the tape width comes from RAPIDID_TAPE_WIDTH
 * (default 240; 0 when no printer is named).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define JNI_FN(name) JNICALL Java_com_cytatix_rapidid_mpprinter_Printer_##name

static const char *jobs_dir(void) {
    const char *dir = getenv("RAPIDID_PRINT_JOBS");
    return dir && *dir ? dir : "printjobs";
}

/* Appends one job record: the call, the printer, the image and the texts. */
static void record(JNIEnv *env, const char *call, jstring printer, jstring img, int x, int y,
                   int w, int h, jstring t1, jstring t2) {
    static int seq = 0;
    char path[4096];
    const char *dir = jobs_dir();
    mkdir(dir, 0755);
    snprintf(path, sizeof path, "%s/job-%ld-%03d.txt", dir, (long) time(NULL), ++seq);
    FILE *f = fopen(path, "w");
    if (!f) return;
    jstring fields[] = {printer, img, t1, t2};
    const char *names[] = {"printer", "image", "text1", "text2"};
    fprintf(f, "call=%s\n", call);
    for (int i = 0; i < 4; i++) {
        if (!fields[i]) continue;
        const char *s = (*env)->GetStringUTFChars(env, fields[i], NULL);
        fprintf(f, "%s=%s\n", names[i], s);
        (*env)->ReleaseStringUTFChars(env, fields[i], s);
    }
    fprintf(f, "x=%d\ny=%d\nw=%d\nh=%d\n", x, y, w, h);
    fclose(f);
}

JNIEXPORT jstring JNI_FN(getDefaultPrinter)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNI_FN(getDefaultDevMode)(JNIEnv *env, jobject self, jstring printer) {
}

JNIEXPORT jboolean JNI_FN(isSupportedPrinter)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI_FN(LoadEpsonPrinterUtility)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNI_FN(EpsonPortableMpSendFeedCommand)(JNIEnv *env, jobject self, jstring printer) {
    record(env, "feed", printer, NULL, 0, 0, 0, 0, NULL, NULL);
}

JNIEXPORT jint JNI_FN(GetTapeWidth)(JNIEnv *env, jobject self, jstring printer) {
    if (!printer || (*env)->GetStringUTFLength(env, printer) == 0) return 0;
    const char *w = getenv("RAPIDID_TAPE_WIDTH");
    return w && *w ? atoi(w) : 240;
}

JNIEXPORT jintArray JNI_FN(GetPaperSize)(JNIEnv *env, jobject self, jstring printer) {
    jint size[2] = {0, Java_com_cytatix_rapidid_mpprinter_Printer_GetTapeWidth(env, self, printer)};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNI_FN(PrintText)(JNIEnv *env, jobject self, jstring printer, jstring text) {
    record(env, "PrintText", printer, NULL, 0, 0, 0, 0, text, NULL);
}

JNIEXPORT void JNI_FN(PrintImage)(JNIEnv *env, jobject self, jstring printer, jstring img, jint x,
                                   jint y, jint tp) {
    record(env, "PrintImage", printer, img, x, y, 0, 0, NULL, NULL);
}

JNIEXPORT void JNI_FN(PrintImageWH)(JNIEnv *env, jobject self, jstring printer, jstring img,
                                     jint x, jint y, jint w, jint h) {
    record(env, "PrintImageWH", printer, img, x, y, w, h, NULL, NULL);
}

JNIEXPORT void JNI_FN(PrintBarcode)(JNIEnv *env, jobject self, jstring printer, jstring img,
                                     jint x, jint y, jint w, jint h, jstring type) {
    record(env, "PrintBarcode", printer, img, x, y, w, h, type, NULL);
}

JNIEXPORT void JNI_FN(PrintT3)(JNIEnv *env, jobject self, jstring printer, jstring img, jint x,
                                jint y, jstring text1, jstring text2) {
    record(env, "PrintT3", printer, img, x, y, 0, 0, text1, text2);
}

JNIEXPORT void JNI_FN(PrintT2)(JNIEnv *env, jobject self, jstring printer, jstring img, jint x,
                                jint y, jstring text1, jstring text2) {
    record(env, "PrintT2", printer, img, x, y, 0, 0, text1, text2);
}

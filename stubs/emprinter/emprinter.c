/*
 * Stand-in for the EMPrinter label printer driver (EMPrinter.dll), loaded by
 * com.cytatix.rapidid.mpprinter.Printer. It drives no device: each print call records the job
 * as a text file (call, printer, image, texts, position) in the folder named by
 * RAPIDID_PRINT_JOBS (default "printjobs" in the working folder), with a copy of the job's image
 * beside it. The tape width comes from RAPIDID_TAPE_WIDTH, a number or the name of a file holding
 * one, read on each call as if the tape were changed (default 240; 0 when no printer is named or
 * the file is missing).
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

/* Copies the job's image to <job>.png, so the label can be looked at after later jobs. */
static void copy_image(JNIEnv *env, jstring img, char *path, int n, size_t size) {
    const char *src = (*env)->GetStringUTFChars(env, img, NULL);
    FILE *in = fopen(src, "rb");
    (*env)->ReleaseStringUTFChars(env, img, src);
    if (!in) return;
    snprintf(path + n, size - n, ".png");
    FILE *out = fopen(path, "wb");
    char buf[8192];
    size_t len;
    while (out && (len = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, len, out);
    if (out) fclose(out);
    fclose(in);
}

/* Writes one job record: the call, the printer, the image and the texts. */
static void record(JNIEnv *env, const char *call, jstring printer, jstring img, int x, int y,
                   int w, int h, jstring t1, jstring t2) {
    static int seq = 0;
    char path[4096];
    const char *dir = jobs_dir();
    mkdir(dir, 0755);
    int n = snprintf(path, sizeof path, "%s/job-%ld-%03d", dir, (long) time(NULL), ++seq);
    if (img) copy_image(env, img, path, n, sizeof path);
    snprintf(path + n, sizeof path - n, ".txt");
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
    if (!w || !*w) return 240;
    char *end;
    long width = strtol(w, &end, 10);
    if (*end == '\0') return (jint) width;
    FILE *f = fopen(w, "r");
    int fromFile = 0;
    if (f) {
        if (fscanf(f, "%d", &fromFile) != 1) fromFile = 0;
        fclose(f);
    }
    return fromFile;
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

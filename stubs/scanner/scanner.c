/*
 * Stand-in for the BLE barcode scanner driver (the native library "scanner"), loaded by
 * com.cytatix.rapidid.scanner.BleClient. It drives no radio:
 * - the adapter reports powered on (RAPIDID_BLE_ADAPTER=off reports it off);
 * - a scan reports one device, {"id": "00:11:22:33:44:55", "name": "Stand-in scanner", "rssi": -40},
 *   then after RAPIDID_SCAN_MS milliseconds (default 1000), or at stopScanningDevices, ends with
 *   onScanningStop(scanId);
 * - connect(id) answers onEventConnected(id) and disconnect(id) onEventDisconnected(id);
 * - while a device is connected, each line written to the file or FIFO named by
 *   RAPIDID_SCANNER_FEED (default "scanner-feed" in the working folder) reaches barcodeRead(line).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define JNI_FN(name) JNICALL Java_com_cytatix_rapidid_scanner_BleClient_##name
#define DEVICE_ID "00:11:22:33:44:55"

static JavaVM *jvm;
static jobject client;               /* global reference to the BleClient */
static volatile int scanning;
static volatile int connected;
static char connected_id[256];
static pthread_t feed_thread;
static int feed_started;
static long feed_start;              /* the feed's size when the first device connected */

static const char *feed_path(void) {
    const char *path = getenv("RAPIDID_SCANNER_FEED");
    return path && *path ? path : "scanner-feed";
}

static void call(JNIEnv *env, const char *method, const char *arg) {
    jclass cls = (*env)->GetObjectClass(env, client);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, arg);
    (*env)->CallVoidMethod(env, client, m, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static void keep_client(JNIEnv *env, jobject self) {
    if (!client) {
        (*env)->GetJavaVM(env, &jvm);
        client = (*env)->NewGlobalRef(env, self);
    }
}

/* Reads the feed from where it ended at the first connect, like tail -f, and hands each line on
 * while a device is connected. */
static void *feed(void *unused) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    const char *path = feed_path();
    FILE *f = NULL;
    char line[1024];
    for (;;) {
        if (!f) {
            f = fopen(path, "r");
            struct stat st;
            if (f && fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode)) fseek(f, feed_start, SEEK_SET);
            if (!f) { usleep(200000); continue; }
        }
        if (fgets(line, sizeof line, f)) {
            line[strcspn(line, "\r\n")] = 0;
            if (connected && *line) call(env, "barcodeRead", line);
        } else {
            clearerr(f);
            usleep(100000);
        }
    }
    return NULL;
}

JNIEXPORT void JNI_FN(startScanningDevices)(JNIEnv *env, jobject self, jstring scanId) {
    keep_client(env, self);
    scanning = 1;
    call(env, "scannedDevice", "{\"id\":\"" DEVICE_ID "\",\"name\":\"Stand-in scanner\",\"rssi\":-40}");
    const char *ms = getenv("RAPIDID_SCAN_MS");
    for (int waited = 0, total = ms && *ms ? atoi(ms) : 1000; scanning && waited < total; waited += 50)
        usleep(50000);
    scanning = 0;
    const char *id = (*env)->GetStringUTFChars(env, scanId, NULL);
    char copy[256];
    snprintf(copy, sizeof copy, "%s", id);
    (*env)->ReleaseStringUTFChars(env, scanId, id);
    call(env, "onScanningStop", copy);
}

JNIEXPORT void JNI_FN(stopScanningDevices)(JNIEnv *env, jobject self) {
    scanning = 0;
}

JNIEXPORT void JNI_FN(connect)(JNIEnv *env, jobject self, jstring address) {
    keep_client(env, self);
    const char *id = (*env)->GetStringUTFChars(env, address, NULL);
    snprintf(connected_id, sizeof connected_id, "%s", id);
    (*env)->ReleaseStringUTFChars(env, address, id);
    connected = 1;
    struct stat st;
    if (!feed_started && stat(feed_path(), &st) == 0 && S_ISREG(st.st_mode)) feed_start = st.st_size;
    if (!feed_started) feed_started = pthread_create(&feed_thread, NULL, feed, NULL) == 0;
    call(env, "onEventConnected", connected_id);
}

JNIEXPORT void JNI_FN(disconnect)(JNIEnv *env, jobject self, jstring address) {
    keep_client(env, self);
    const char *id = (*env)->GetStringUTFChars(env, address, NULL);
    char copy[256];
    snprintf(copy, sizeof copy, "%s", id);
    (*env)->ReleaseStringUTFChars(env, address, id);
    connected = 0;
    call(env, "onEventDisconnected", copy);
}

JNIEXPORT void JNI_FN(connectionStatus)(JNIEnv *env, jobject self, jstring deviceId) {
    keep_client(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "setDeviceStatus", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring state = (*env)->NewStringUTF(env, connected ? "true" : "false");
    (*env)->CallVoidMethod(env, self, m, deviceId, state);
    (*env)->DeleteLocalRef(env, state);
}

JNIEXPORT jstring JNI_FN(valueReceived)(JNIEnv *env, jobject self, jstring event) {
    return event;
}

JNIEXPORT jboolean JNI_FN(isBluetoothAdapterPoweredOn)(JNIEnv *env, jobject self) {
    const char *state = getenv("RAPIDID_BLE_ADAPTER");
    return state && strcmp(state, "off") == 0 ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNI_FN(clearMemory)(JNIEnv *env, jobject self) {
}

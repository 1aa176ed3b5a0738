/*
 * Stand-in for libSTReadCard, the native library of the card-reader SDK, and its card server. The
 * real one holds a proprietary protocol and a server that can't be had here; this one does the same
 * job in plain form through the callbacks of com.ralvivan.readcard.ndk.stnetcomm: Connect reads the
 * card's files from the reader and hands back the card frame (the reader protocol's read answer:
 * AA AA AA 96 69, length, SW1 SW2 SW3, text, photo and fingerprint lengths, text, photo, XOR
 * checksum), or reports error 1 (no card). getXXX, the photo decoder, gives a plain 102x126 24-bit
 * BMP. No encryption, no network.
 */
#include <jni.h>
#include <string.h>

#define FILE_COUNT 4
#define TEXT_LEN 256
#define PHOTO_LEN 1024
#define MAX_FILE 1024
#define BMP_WIDTH 102
#define BMP_HEIGHT 126
#define BMP_STRIDE 308 /* 102 pixels of 3 bytes, padded to 4 */
#define BMP_SIZE (54 + BMP_STRIDE * BMP_HEIGHT)

/* the card's files, as CardCommands.FILE_LENGTHS */
static const int FILE_LENGTHS[FILE_COUNT] = {256, 1024, 1024, 320};
/* finds the card: SELECT of its text file, as CardCommands.CMD_SELECT_FILE[0] */
static const jbyte FIND_CARD[] = {0x00, (jbyte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x01};

static jmethodID callback(JNIEnv *env, jobject self, const char *name, const char *signature) {
    return (*env)->GetStaticMethodID(env, (*env)->GetObjectClass(env, self), name, signature);
}

static jbyteArray new_bytes(JNIEnv *env, const jbyte *data, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, data);
    return array;
}

static int little_endian(const jbyte *p) {
    return (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
}

/* copies the file a callback returned, when it has the file's length */
static int take_file(JNIEnv *env, jbyteArray file, int index, jbyte files[][MAX_FILE]) {
    if (file == NULL || (*env)->GetArrayLength(env, file) != FILE_LENGTHS[index]) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, file, 0, FILE_LENGTHS[index], files[index]);
    return 1;
}

/* all files in one answer: each as its payload length (little-endian) and payload */
static int take_all_files(JNIEnv *env, jbyteArray all, jbyte files[][MAX_FILE]) {
    if (all == NULL) {
        return 0;
    }
    int total = (*env)->GetArrayLength(env, all);
    jbyte *data = (*env)->GetByteArrayElements(env, all, NULL);
    int position = 0, index = 0;
    for (; index < FILE_COUNT && position + 2 <= total; index++) {
        int length = little_endian(data + position);
        if (length != FILE_LENGTHS[index] || position + 2 + length > total) {
            break;
        }
        memcpy(files[index], data + position + 2, length);
        position += 2 + length;
    }
    (*env)->ReleaseByteArrayElements(env, all, data, JNI_ABORT);
    return index == FILE_COUNT;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_Connect(
        JNIEnv *env, jobject self, jint serverType, jstring serverIp, jint serverPort,
        jstring serverNum, jstring serverPwd, jstring serverApn, jint timeOut, jbyteArray keyName,
        jboolean isDhcp, jint networkType, jstring extraKey) {
    jmethodID onReceive = callback(env, self, "OnReceiveCallBack", "([BII)[B");
    jmethodID onGetFile = callback(env, self, "OnGetFileCallBack", "(I)[B");
    jmethodID onGetAll = callback(env, self, "OnGetFileCallBackAll", "()[B");
    jmethodID onError = callback(env, self, "OnReceiveError", "(II)V");
    jmethodID onResult = callback(env, self, "OnReceiveResult", "([BI[B[B)V");
    jclass cls = (*env)->GetObjectClass(env, self);
    static jbyte files[FILE_COUNT][MAX_FILE];
    int ok;

    jbyteArray answer = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, onReceive,
            new_bytes(env, FIND_CARD, sizeof FIND_CARD), (jint) sizeof FIND_CARD, 30);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    /* an error answer (no card) has at most 3 bytes */
    ok = answer != NULL && (*env)->GetArrayLength(env, answer) > 3;

    if (ok && networkType == 3) {
        ok = take_all_files(env, (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, onGetAll),
                files);
    } else {
        for (int i = 0; ok && i < FILE_COUNT; i++) {
            ok = take_file(env, (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, onGetFile, i),
                    i, files);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    if (!ok) {
        (*env)->CallStaticVoidMethod(env, cls, onError, 1, 0);
        return JNI_TRUE;
    }

    /* the read answer: version 3 readers give the fingerprint length too (none here) */
    int head_length = networkType == 3 ? 16 : 14;
    int frame_length = head_length + TEXT_LEN + PHOTO_LEN + 1;
    jbyte packet[2 + 16 + TEXT_LEN + PHOTO_LEN + 1];
    jbyte *frame = packet + 2;
    memset(packet, 0, sizeof packet);
    packet[0] = (jbyte) (frame_length + 2);
    packet[1] = (jbyte) ((frame_length + 2) >> 8);
    frame[0] = frame[1] = frame[2] = (jbyte) 0xAA;
    frame[3] = (jbyte) 0x96;
    frame[4] = 0x69;
    frame[5] = (jbyte) ((frame_length - 7) >> 8);
    frame[6] = (jbyte) (frame_length - 7);
    frame[9] = (jbyte) 0x90;
    frame[10] = TEXT_LEN >> 8;
    frame[12] = PHOTO_LEN >> 8;
    memcpy(frame + head_length, files[0], TEXT_LEN);
    memcpy(frame + head_length + TEXT_LEN, files[1], PHOTO_LEN);
    for (int i = 5; i < frame_length - 1; i++) {
        frame[frame_length - 1] ^= frame[i];
    }
    (*env)->CallStaticVoidMethod(env, cls, onResult, new_bytes(env, packet, frame_length + 2),
            frame_length + 2, NULL, NULL);
    return JNI_TRUE;
}

/* The 702 path: the reader's own read answer comes after the serial packet and one length; that
 * length and the answer are the card packet, handed back as it is. */
JNIEXPORT jboolean JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_ConnectYiTiJi(
        JNIEnv *env, jobject self, jstring serverIp, jint serverPort, jbyteArray extraKey,
        jint timeOut, jstring path) {
    int total = (*env)->GetArrayLength(env, extraKey);
    jbyte *data = (*env)->GetByteArrayElements(env, extraKey, NULL);
    int at = total >= 2 ? 2 + little_endian(data) + 2 : total;
    int length = at + 2 <= total ? little_endian(data + at) : 0;
    jbyteArray packet = NULL;
    if (length >= 2 && at + length <= total) {
        packet = new_bytes(env, data + at, length);
    }
    (*env)->ReleaseByteArrayElements(env, extraKey, data, JNI_ABORT);
    if (packet == NULL) {
        return JNI_FALSE;
    }
    (*env)->CallStaticVoidMethod(env, (*env)->GetObjectClass(env, self),
            callback(env, self, "OnReceiveResult", "([BI[B[B)V"), packet, length, NULL, NULL);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_Close(JNIEnv *env, jobject self) {
}

JNIEXPORT jstring JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getVersion(JNIEnv *env,
        jobject self) {
    return (*env)->NewStringUTF(env, "STReadCard stand-in 1.0");
}

/* The photo: a plain BMP in the colour of the photo data's first three bytes (blue, green, red). */
JNIEXPORT jint JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getXXX(JNIEnv *env, jobject self,
        jbyteArray wlt, jbyteArray bmp) {
    static unsigned char image[BMP_SIZE];
    jbyte colour[3] = {0};
    if ((*env)->GetArrayLength(env, bmp) < BMP_SIZE) {
        return 0;
    }
    if ((*env)->GetArrayLength(env, wlt) >= 3) {
        (*env)->GetByteArrayRegion(env, wlt, 0, 3, colour);
    }
    const int fields[][2] = {{2, BMP_SIZE}, {10, 54}, {14, 40}, {18, BMP_WIDTH}, {22, BMP_HEIGHT},
            {26, 1}, {28, 24}, {34, BMP_STRIDE * BMP_HEIGHT}};
    memset(image, 0, sizeof image);
    image[0] = 'B';
    image[1] = 'M';
    for (unsigned i = 0; i < sizeof fields / sizeof fields[0]; i++) {
        for (int b = 0; b < 4; b++) {
            image[fields[i][0] + b] = (unsigned char) (fields[i][1] >> (8 * b));
        }
    }
    for (int y = 0; y < BMP_HEIGHT; y++) {
        for (int x = 0; x < BMP_WIDTH; x++) {
            memcpy(image + 54 + y * BMP_STRIDE + 3 * x, colour, 3);
        }
    }
    (*env)->SetByteArrayRegion(env, bmp, 0, BMP_SIZE, (const jbyte *) image);
    return 1;
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_getFirst(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_setJNIEnv(JNIEnv *env, jobject self) {
}

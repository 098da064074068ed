/*
 * Stand-in for the native "udt" library of garvalix.UDTAgent (JNI), built for this machine by
 * build/android.sh. Instead of UDT it reads the cloud device's stream over loopback TCP: after
 * connecting it sends the session id and a newline, then reads frames of
 * [int32 time][int32 type][int32 length][payload] (big-endian) and hands each one to
 * UDTAgent.fireData until Disconnect. Each agent keeps its own connection (a small table by agent).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_AGENTS 16
static struct { jobject agent; volatile int fd; volatile int stopping; } agents[MAX_AGENTS];
static pthread_mutex_t agents_lock = PTHREAD_MUTEX_INITIALIZER;
static int buf_size = 0;
static int packets = 0;
static long long bytes = 0;
static double rtt_ms = 0;

static double now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000.0 + tv.tv_usec / 1000.0;
}

/* The slot of this agent, taking a free one when create is set. */
static int slot(JNIEnv *env, jobject self, int create) {
    int found = -1;
    pthread_mutex_lock(&agents_lock);
    for (int i = 0; i < MAX_AGENTS && found < 0; i++) {
        if (agents[i].agent && (*env)->IsSameObject(env, agents[i].agent, self)) found = i;
    }
    for (int i = 0; create && i < MAX_AGENTS && found < 0; i++) {
        if (!agents[i].agent) {
            agents[i].agent = (*env)->NewGlobalRef(env, self);
            agents[i].fd = -1;
            found = i;
        }
    }
    pthread_mutex_unlock(&agents_lock);
    return found;
}

static void release_slot(JNIEnv *env, int i) {
    pthread_mutex_lock(&agents_lock);
    (*env)->DeleteGlobalRef(env, agents[i].agent);
    agents[i].agent = NULL;
    agents[i].fd = -1;
    pthread_mutex_unlock(&agents_lock);
}

static int read_full(int fd, void *buf, size_t len) {
    size_t got = 0;
    while (got < len) {
        ssize_t n = recv(fd, (char *) buf + got, len - got, 0);
        if (n <= 0) return -1;
        got += (size_t) n;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_Connect(JNIEnv *env, jobject self, jstring host, jstring port,
                                                      jstring session, jint id) {
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *p = (*env)->GetStringUTFChars(env, port, NULL);
    const char *s = session ? (*env)->GetStringUTFChars(env, session, NULL) : "";
    struct addrinfo hints, *res = NULL;
    int fd = -1, rc = -1;
    int me = slot(env, self, 1);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    packets = 0;
    bytes = 0;
    double start = now_ms();
    if (me >= 0 && getaddrinfo(h, p, &hints, &res) == 0) {
        agents[me].stopping = 0;
        fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
        if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) == 0) {
            rtt_ms = now_ms() - start;
            size_t len = strlen(s);
            if (send(fd, s, len, 0) == (ssize_t) len && send(fd, "\n", 1, 0) == 1) {
                agents[me].fd = fd;
                rc = 0;
            }
        }
        if (rc != 0 && fd >= 0) close(fd);
        freeaddrinfo(res);
    }
    if (rc != 0 && me >= 0) release_slot(env, me);
    (*env)->ReleaseStringUTFChars(env, host, h);
    (*env)->ReleaseStringUTFChars(env, port, p);
    if (session) (*env)->ReleaseStringUTFChars(env, session, s);
    return rc;
}

JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_SetBufSize(JNIEnv *env, jobject self, jint size) {
    int me = slot(env, self, 0);
    buf_size = size;
    if (me >= 0 && agents[me].fd >= 0) {
        int bytes_wanted = size * 1024;
        setsockopt(agents[me].fd, SOL_SOCKET, SO_RCVBUF, &bytes_wanted, sizeof bytes_wanted);
    }
    return 0;
}

/* 0 once Disconnect ends the loop, -1 when the stream ends or breaks by itself. */
JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_RecvLoop(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "garvalix/UDTAgent");
    jmethodID fire = (*env)->GetStaticMethodID(env, cls, "fireData", "(II[B)V");
    int me = slot(env, self, 0);
    int fd = me >= 0 ? agents[me].fd : -1;
    if (fd < 0) return -1;
    for (;;) {
        uint32_t head[3];
        if (read_full(fd, head, sizeof head) != 0) break;
        int time = (int) ntohl(head[0]);
        int type = (int) ntohl(head[1]);
        uint32_t len = ntohl(head[2]);
        if (len > 16 * 1024 * 1024) break;
        char *data = malloc(len ? len : 1);
        if (!data || read_full(fd, data, len) != 0) {
            free(data);
            break;
        }
        packets++;
        bytes += len;
        jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (jbyte *) data);
        free(data);
        (*env)->CallStaticVoidMethod(env, cls, fire, time, type, arr);
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    close(fd);
    int stopped = agents[me].stopping;
    release_slot(env, me);
    return stopped ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_Disconnect(JNIEnv *env, jobject self) {
    int me = slot(env, self, 0);
    if (me >= 0) {
        agents[me].stopping = 1;
        if (agents[me].fd >= 0) shutdown(agents[me].fd, SHUT_RDWR);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_ReadKa(JNIEnv *env, jobject self) {
    return packets;
}

JNIEXPORT jdouble JNICALL Java_garvalix_UDTAgent_ReadRTT(JNIEnv *env, jobject self) {
    return rtt_ms;
}

JNIEXPORT jobject JNICALL Java_garvalix_UDTAgent_Info(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "garvalix/UDTInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "recvPackets", "I"), packets);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "recvBytes", "J"), bytes);
    (*env)->SetDoubleField(env, info, (*env)->GetFieldID(env, cls, "rtt", "D"), rtt_ms);
    return info;
}

JNIEXPORT jint JNICALL Java_garvalix_UDTAgent_SetClear(JNIEnv *env, jobject self, jint n) {
    if (n) {
        packets = 0;
        bytes = 0;
    }
    return 0;
}

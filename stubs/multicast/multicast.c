/*
 * Stands in for libmulticast, the display maker's native receiver-renderer behind
 * com.renvivex.multicast.ScreenMulticast. It renders nothing: startStream opens a UDP socket on
 * the port of its "udp://ip:port" address (joining the group when ip is a multicast address and
 * multicastEnable is set), reads datagrams, and reports the first one to the observer as the
 * first rendered frame. A socket it cannot open is reported through onErrorOccured.
 * Built by the Maven build: gcc -shared -fPIC -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_STREAMS 8
/* The phone's port binder releases the port shortly before the stream starts: keep trying this long. */
#define BIND_TRIES 100
#define BIND_WAIT_US 100000

struct stream {
    int used;
    int id;
    volatile int running;
    char ip[64];
    int port;
    int multicast;
    pthread_t thread;
};

static JavaVM *vm;
static jobject observer;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct stream streams[MAX_STREAMS];

static void notify_observer(const char *name, const char *signature, int id, const char *text)
{
    JNIEnv *env;
    /* A stream thread attaches for the call; a Java thread calling in is attached already. */
    int attached = (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK;
    if (!attached && (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    pthread_mutex_lock(&lock);
    jobject target = observer == NULL ? NULL : (*env)->NewLocalRef(env, observer);
    pthread_mutex_unlock(&lock);
    jmethodID method = target == NULL ? NULL
            : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature);
    if (method != NULL && text == NULL) {
        (*env)->CallVoidMethod(env, target, method);
    } else if (method != NULL) {
        (*env)->CallVoidMethod(env, target, method, id, (*env)->NewStringUTF(env, text));
    }
    (*env)->ExceptionClear(env);
    if (!attached) {
        (*vm)->DetachCurrentThread(vm);
    }
}

static int open_socket(struct stream *s)
{
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int on = 1;
    struct sockaddr_in addr;
    struct timeval wait = {0, 200000};
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(s->port);
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof(wait));
    for (int i = 0; s->running; i++) {
        if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0) {
            break;
        }
        if (i == BIND_TRIES) {
            close(fd);
            return -1;
        }
        usleep(BIND_WAIT_US);
    }
    struct in_addr group;
    if (s->multicast && inet_aton(s->ip, &group) && IN_MULTICAST(ntohl(group.s_addr))) {
        struct ip_mreq join = {group, {htonl(INADDR_ANY)}};
        setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &join, sizeof(join));
    }
    return fd;
}

static void *receive(void *arg)
{
    struct stream *s = arg;
    char datagram[65536];
    int first = 1;
    int fd = open_socket(s);
    if (fd < 0) {
        if (s->running) {
            notify_observer("onErrorOccured", "(ILjava/lang/String;)V", s->id, "cannot open the stream port");
        }
        return NULL;
    }
    while (s->running) {
        if (recv(fd, datagram, sizeof(datagram), 0) > 0 && first) {
            first = 0;
            notify_observer("onFirstFrameRender", "()V", s->id, NULL);
        }
    }
    close(fd);
    return NULL;
}

static struct stream *find(int id)
{
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (streams[i].used && streams[i].id == id) {
            return &streams[i];
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_setObserver(JNIEnv *env, jobject self, jobject next)
{
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    if (observer != NULL) {
        (*env)->DeleteGlobalRef(env, observer);
    }
    observer = next == NULL ? NULL : (*env)->NewGlobalRef(env, next);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_stopStream(JNIEnv *env, jobject self, jint id)
{
    pthread_mutex_lock(&lock);
    struct stream *s = find(id);
    if (s != NULL) {
        s->used = 0;
    }
    pthread_mutex_unlock(&lock);
    if (s != NULL) {
        s->running = 0;
        pthread_join(s->thread, NULL);
    }
}

JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_startStream(JNIEnv *env, jobject self, jstring url,
        jobject surface, jint id, jboolean multicast)
{
    const char *text = (*env)->GetStringUTFChars(env, url, NULL);
    struct stream *s = NULL;
    Java_com_renvivex_multicast_ScreenMulticast_stopStream(env, self, id);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_STREAMS && s == NULL; i++) {
        if (!streams[i].used) {
            s = &streams[i];
            memset(s, 0, sizeof(*s));
            s->used = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (s != NULL && sscanf(text, "udp://%63[^:]:%d", s->ip, &s->port) == 2) {
        s->id = id;
        s->multicast = multicast;
        s->running = 1;
        pthread_create(&s->thread, NULL, receive, s);
    } else {
        if (s != NULL) {
            s->used = 0;
        }
        notify_observer("onErrorOccured", "(ILjava/lang/String;)V", id, "bad stream address");
    }
    (*env)->ReleaseStringUTFChars(env, url, text);
}

/* Surface calls: there is no picture to move, size or drop. */
JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_resetSurface(JNIEnv *env, jobject self, jobject surface, jint id)
{
}

JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_resizeSurface(JNIEnv *env, jobject self, jint id, jint width, jint height)
{
}

JNIEXPORT void JNICALL
Java_com_renvivex_multicast_ScreenMulticast_destorySurface(JNIEnv *env, jobject self, jint id)
{
}

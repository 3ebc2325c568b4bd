/*
 * Stand-in for the platform's native gateway library modbus_gw (JNI), which cannot be had: the
 * real gateway makes the device's Modbus reachable from remote clients.
 *
 * start() connects over TCP to host:port (the app's TCP server, which leads to the device) and
 * listens on the loopback address at the port that PPS_GATEWAY_PORT gives (5020 unless set) for a
 * remote Modbus client; a thread relays bytes both ways. When a remote client's session ends, the
 * session's traffic (one line per chunk: direction and hex bytes) is written to a file in the
 * folder given as start's last argument, and the file's name goes to the Java object's
 * javaCallback. stop() closes the sockets and ends the thread. One gateway runs per process.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_PORT 5020

static struct {
    int started;
    JavaVM *vm;
    jobject gw;           /* the modbusGw object whose javaCallback gets the file names */
    pthread_t thread;
    int wake[2];          /* stop() writes here to end the thread */
    int app;              /* connection to the app's TCP server */
    int listener;         /* where remote clients connect */
    int client;           /* the remote client of the current session, or -1 */
    FILE *log;            /* the current session's traffic */
    char dir[4096];
    char name[128];       /* the current session file's name */
    int sessions;
} g = {0};

static int connect_to(const char *host, int port) {
    struct addrinfo hints = {0}, *res, *ai;
    char service[16];
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static int listen_on_loopback(void) {
    const char *setting = getenv("PPS_GATEWAY_PORT");
    struct sockaddr_in addr = {0};
    int one = 1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        return -1;
    }
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    addr.sin_port = htons(setting != NULL ? atoi(setting) : DEFAULT_PORT);
    if (bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 4) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static int send_all(int fd, const unsigned char *buf, ssize_t n) {
    while (n > 0) {
        ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
        if (w < 0 && errno != EINTR) {
            return -1;
        }
        if (w > 0) {
            buf += w;
            n -= w;
        }
    }
    return 0;
}

static void log_chunk(const char *direction, const unsigned char *buf, ssize_t n) {
    if (g.log == NULL) {
        return;
    }
    fputs(direction, g.log);
    for (ssize_t i = 0; i < n; i++) {
        fprintf(g.log, " %02x", buf[i]);
    }
    fputc('\n', g.log);
}

static void begin_session(void) {
    char path[sizeof g.dir + sizeof g.name];
    g.client = accept(g.listener, NULL, NULL);
    if (g.client < 0) {
        return;
    }
    snprintf(g.name, sizeof g.name, "modbus-session-%ld-%d.txt", (long) time(NULL), ++g.sessions);
    snprintf(path, sizeof path, "%s/%s", g.dir, g.name);
    g.log = fopen(path, "w");
}

static void end_session(JNIEnv *env) {
    close(g.client);
    g.client = -1;
    if (g.log == NULL) {
        return;
    }
    fclose(g.log);
    g.log = NULL;
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, g.gw), "javaCallback", "(Ljava/lang/String;)V");
    if (cb != NULL) {
        (*env)->CallVoidMethod(env, g.gw, cb, (*env)->NewStringUTF(env, g.name));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *relay(void *unused) {
    JNIEnv *env;
    unsigned char buf[4096];
    int running = 1;
    (void) unused;
    (*g.vm)->AttachCurrentThread(g.vm, (void **) &env, NULL);
    while (running) {
        struct pollfd fds[4] = {
            {g.wake[0], POLLIN, 0}, {g.app, POLLIN, 0}, {g.listener, POLLIN, 0}, {g.client, POLLIN, 0}};
        /* a waiting client is taken only once the current session has ended */
        if (g.client >= 0) {
            fds[2].fd = -1;
        }
        if (poll(fds, 4, -1) < 0) {
            running = errno == EINTR;
            continue;
        }
        if (fds[0].revents) {
            running = 0;
        }
        if (running && fds[1].revents) {
            ssize_t n = recv(g.app, buf, sizeof buf, 0);
            if (n <= 0) {
                running = 0; /* the app closed its side: nothing more can be relayed */
            } else if (g.client >= 0) {
                log_chunk("device->client", buf, n);
                send_all(g.client, buf, n);
            }
        }
        if (running && g.client >= 0 && fds[3].revents) {
            ssize_t n = recv(g.client, buf, sizeof buf, 0);
            if (n <= 0) {
                end_session(env);
            } else {
                log_chunk("client->device", buf, n);
                if (send_all(g.app, buf, n) != 0) {
                    running = 0;
                }
            }
        }
        if (running && g.client < 0 && fds[2].revents) {
            begin_session();
        }
    }
    if (g.client >= 0) {
        end_session(env);
    }
    (*g.vm)->DetachCurrentThread(g.vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_renrenor_pps_modbusGw_start(JNIEnv *env, jobject self, jstring productId,
        jstring deviceId, jstring host, jint port, jstring dir) {
    const char *h, *d;
    (void) productId;
    (void) deviceId;
    if (g.started) {
        return -4;
    }
    h = (*env)->GetStringUTFChars(env, host, NULL);
    g.app = connect_to(h, port);
    (*env)->ReleaseStringUTFChars(env, host, h);
    if (g.app < 0) {
        return -1;
    }
    g.listener = listen_on_loopback();
    if (g.listener < 0) {
        close(g.app);
        return -2;
    }
    if (pipe(g.wake) != 0) {
        close(g.app);
        close(g.listener);
        return -3;
    }
    d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(g.dir, sizeof g.dir, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->GetJavaVM(env, &g.vm);
    g.gw = (*env)->NewGlobalRef(env, self);
    g.client = -1;
    g.started = 1;
    pthread_create(&g.thread, NULL, relay, NULL);
    return 0;
}

JNIEXPORT void JNICALL Java_com_renrenor_pps_modbusGw_stop(JNIEnv *env, jobject self) {
    (void) self;
    if (!g.started) {
        return;
    }
    if (write(g.wake[1], "x", 1) < 0) {
        perror("modbus_gw stop");
    }
    pthread_join(g.thread, NULL);
    close(g.wake[0]);
    close(g.wake[1]);
    close(g.app);
    close(g.listener);
    (*env)->DeleteGlobalRef(env, g.gw);
    g.started = 0;
}

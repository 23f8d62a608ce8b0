/*
 * melvotix-local: the app's own engine. A SOCKS5 server (no authentication) on 127.0.0.1:1080
 * that connects out to the real sites over sockets kept out of the VPN (VpnService.protect) and
 * shapes the first TLS ClientHello of each TCP connection by mode. One engine per process.
 * Threads: one accepts, one more per client connection; stop and reset wake them with shutdown().
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

enum { AUTO, DIRECT, RECORD, SPLIT };                                /* modes */
enum { UP, DOWN, REQUESTS, HELLOS, SERVER_HELLOS, ERRORS, DATAGRAMS, NCOUNT }; /* counters() */
#define PORT 1080
#define MAX_RECORD 16384   /* largest TLS plaintext record payload */
#define CONNECT_MS 10000   /* connect timeout */

struct conn {
    int app, site;         /* client socket; current socket to the site, or -1 */
    int dropped;           /* set by stop/reset: no new site socket may start */
    JNIEnv *env;
    struct conn *next;
};

static pthread_mutex_t ctl = PTHREAD_MUTEX_INITIALIZER;  /* serialises start and stop */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* guards the state below */
static pthread_cond_t idle = PTHREAD_COND_INITIALIZER;   /* a client thread ended */
static JavaVM *jvm;
static jobject service;
static jmethodID protect_id;
static pthread_t acceptor;
static int listen_fd = -1, listening, mode, threads;
static struct conn *conns;
static jlong counters[NCOUNT];

static void count(int i, jlong n) {
    pthread_mutex_lock(&mu);
    counters[i] += n;
    pthread_mutex_unlock(&mu);
}

/* Reads exactly n bytes; 0 on success, -1 on EOF or error. */
static int read_full(int fd, void *buf, size_t n) {
    while (n > 0) {
        ssize_t r = recv(fd, buf, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        buf = (char *)buf + r;
        n -= r;
    }
    return 0;
}

/* Writes all n bytes (no SIGPIPE); 0 on success, -1 on error. */
static int send_all(int fd, const void *buf, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w < 0) return -1;
        buf = (const char *)buf + w;
        n -= w;
    }
    return 0;
}

/* A new outgoing socket kept out of the VPN; -1 when it fails or protect refuses (or throws). */
static int out_socket(JNIEnv *env, int family, int type) {
    int fd = socket(family, type, 0);
    if (fd < 0) return -1;
    jboolean ok = (*env)->CallBooleanMethod(env, service, protect_id, fd);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); ok = JNI_FALSE; }
    if (ok) return fd;
    close(fd);
    return -1;
}

/* Makes fd the connection's site socket (closing the previous one) so stop/reset can reach it;
 * 0 when the connection was already dropped. */
static int set_site(struct conn *c, int fd) {
    pthread_mutex_lock(&mu);
    if (c->site >= 0) close(c->site);
    c->site = fd;
    int ok = !c->dropped;
    pthread_mutex_unlock(&mu);
    return ok;
}

/* Writes ATYP ADDR PORT of an IPv4 or IPv6 address at p; returns its length. */
static int put_addr(unsigned char *p, const struct sockaddr *sa) {
    if (sa->sa_family == AF_INET6) {
        const struct sockaddr_in6 *a = (const void *)sa;
        p[0] = 4;
        memcpy(p + 1, &a->sin6_addr, 16);
        memcpy(p + 17, &a->sin6_port, 2);
        return 19;
    }
    const struct sockaddr_in *a = (const void *)sa;
    p[0] = 1;
    memcpy(p + 1, &a->sin_addr, 4);
    memcpy(p + 5, &a->sin_port, 2);
    return 7;
}

/* Parses ATYP ADDR PORT (n bytes at p) into a host string and port; returns its length or -1. */
static int parse_addr(const unsigned char *p, int n, char host[256], int *port) {
    int len;
    if (n >= 7 && p[0] == 1) { inet_ntop(AF_INET, p + 1, host, 256); len = 5; }
    else if (n >= 19 && p[0] == 4) { inet_ntop(AF_INET6, p + 1, host, 256); len = 17; }
    else if (n >= 2 && p[0] == 3 && p[1] > 0 && n >= 4 + p[1]) {
        memcpy(host, p + 2, p[1]);
        host[p[1]] = 0;
        len = 2 + p[1];
    } else return -1;
    *port = p[len] << 8 | p[len + 1];
    return len + 2;
}

/* Addresses of a host (literal or name) and port; NULL when it does not resolve. */
static struct addrinfo *resolve(const char *host, int port, int type) {
    struct addrinfo hints = { .ai_socktype = type, .ai_flags = AI_NUMERICSERV }, *res;
    char serv[8];
    snprintf(serv, sizeof serv, "%d", port);
    return getaddrinfo(host, serv, &hints, &res) ? NULL : res;
}

/* SOCKS5 reply; sa is the bound address, NULL for 0.0.0.0:0. */
static int reply(int fd, int code, const struct sockaddr *sa) {
    static const struct sockaddr_in none = { .sin_family = AF_INET };
    unsigned char r[22] = { 5, code, 0 };
    return send_all(fd, r, 3 + put_addr(r + 3, sa ? sa : (const void *)&none));
}

/* Connects fd within CONNECT_MS; 0 or an errno. */
static int connect_to(int fd, const struct sockaddr *sa, socklen_t len) {
    int flags = fcntl(fd, F_GETFL), err = 0;
    socklen_t elen = sizeof err;
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, sa, len) < 0) {
        struct pollfd p = { fd, POLLOUT, 0 };
        if (errno != EINPROGRESS) return errno;
        if (poll(&p, 1, CONNECT_MS) <= 0) return ETIMEDOUT;
        if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &elen) < 0) return errno;
        if (err) return err;
    }
    fcntl(fd, F_SETFL, flags);
    return 0;
}

/* CONNECT: tries each address until one connects and replies; 0 when connected. */
static int connect_site(struct conn *c, const char *host, int port) {
    struct addrinfo *res = resolve(host, port, SOCK_STREAM), *ai;
    struct sockaddr_storage bound;
    socklen_t blen = sizeof bound;
    int code = 4, one = 1, err;   /* host unreachable when nothing resolves */
    for (ai = res; ai; ai = ai->ai_next) {
        int fd = out_socket(c->env, ai->ai_family, SOCK_STREAM);
        if (fd < 0 || !set_site(c, fd)) { code = 1; break; }
        err = connect_to(fd, ai->ai_addr, ai->ai_addrlen);
        code = !err ? 0 : err == ECONNREFUSED ? 5 : err == ENETUNREACH ? 3
             : err == EHOSTUNREACH || err == ETIMEDOUT ? 4 : 1;
        if (!err) break;
    }
    if (res) freeaddrinfo(res);
    if (code) {
        set_site(c, -1);
        count(ERRORS, 1);
        reply(c->app, code, NULL);
        return -1;
    }
    /* no Nagle delay: the relay forwards at once and split writes leave as their own segments */
    setsockopt(c->site, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    getsockname(c->site, (struct sockaddr *)&bound, &blen);
    return reply(c->app, 0, (struct sockaddr *)&bound);
}

/* Where to cut a ClientHello (record payload p, len bytes): in the middle of the SNI host name,
 * else after its first byte. */
static size_t hello_cut(const unsigned char *p, size_t len) {
    size_t i = 4 + 2 + 32, end;                    /* handshake header, version, random */
    if (i >= len) return 1;
    i += 1 + p[i];                                 /* session id */
    if (i + 2 > len) return 1;
    i += 2 + (p[i] << 8 | p[i + 1]);               /* cipher suites */
    if (i >= len) return 1;
    i += 1 + p[i];                                 /* compression methods */
    if (i + 2 > len) return 1;
    end = i + 2 + (p[i] << 8 | p[i + 1]);          /* extensions: type(2) length(2) data */
    if (end > len) end = len;
    for (i += 2; i + 4 <= end; i += 4 + (p[i + 2] << 8 | p[i + 3])) {
        /* server_name: list length(2), name type(1), name length(2), name */
        size_t name = i + 9 <= end ? (size_t)(p[i + 7] << 8 | p[i + 8]) : 0;
        if (p[i] == 0 && p[i + 1] == 0 && name > 0 && i + 9 + name <= end) return i + 9 + name / 2;
    }
    return 1;
}

/* Sends the app's first data. A TLS handshake record is first read whole (at most one record);
 * a ClientHello in it is then shaped by mode: record re-frames it as two records; split sends
 * the 5-byte record header in a write of its own; auto does both, record then split, i.e. the
 * first record's header alone, then the rest. Whatever follows goes unchanged. */
static int send_first(struct conn *c, unsigned char *b, size_t n) {
    size_t len, cut;
    for (;;) {
        size_t need = n < 5 ? 5 : 5 + (b[3] << 8 | b[4]);
        if (b[0] != 0x16 || (n > 1 && b[1] != 3) || need > 5 + MAX_RECORD || n >= need) break;
        ssize_t r = recv(c->app, b + n, need - n, 0);
        if (r <= 0) break;
        n += r;
        count(UP, r);
    }
    len = n >= 5 ? (size_t)(b[3] << 8 | b[4]) : 0;
    if (n < 6 || b[0] != 0x16 || b[1] != 3 || b[5] != 1 || len < 1 || n < 5 + len)
        return send_all(c->site, b, n);
    count(HELLOS, 1);
    if (mode == RECORD || mode == AUTO) {
        cut = hello_cut(b + 5, len);
        memmove(b + 10 + cut, b + 5 + cut, n - 5 - cut);  /* room for the second header */
        memcpy(b + 5 + cut, b, 3);                        /* same content type and version */
        b[3] = cut >> 8, b[4] = cut;
        b[8 + cut] = (len - cut) >> 8, b[9 + cut] = len - cut;
        n += 5;
    }
    if (mode == SPLIT || mode == AUTO) {
        if (send_all(c->site, b, 5)) return -1;
        b += 5, n -= 5;
    }
    return send_all(c->site, b, n);
}

/* Relays both ways until both sides have closed (an EOF half-closes the other side). */
static void relay(struct conn *c) {
    unsigned char b[5 + MAX_RECORD + 5];   /* a whole record, plus room for one more header */
    int open[2] = { 1, 1 }, first[2] = { 1, 1 };
    while (open[0] || open[1]) {
        struct pollfd p[2] = { { open[0] ? c->app : -1, POLLIN, 0 }, { open[1] ? c->site : -1, POLLIN, 0 } };
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int d = 0; d < 2; d++) {      /* d 0: app to site, 1: site to app */
            int from = d ? c->site : c->app, to = d ? c->app : c->site, rc;
            if (!p[d].revents) continue;
            ssize_t n = recv(from, b, 5 + MAX_RECORD, 0);
            if (n <= 0) {
                shutdown(to, SHUT_WR);
                open[d] = 0;
                continue;
            }
            count(d ? DOWN : UP, n);
            if (d && first[1] && n >= 6 && b[0] == 0x16 && b[1] == 3 && b[5] == 2) count(SERVER_HELLOS, 1);
            rc = !d && first[0] ? send_first(c, b, n) : send_all(to, b, n);
            first[d] = 0;
            if (rc) return;
        }
    }
}

/* UDP ASSOCIATE: relays datagrams between the app and sites until the control connection ends. */
static void associate(struct conn *c) {
    unsigned char b[22 + 65536];           /* room for the largest header before a reply */
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    struct sockaddr_storage app, from;
    socklen_t len = sizeof local, alen = 0, flen;
    int fds[3] = { socket(AF_INET, SOCK_DGRAM, 0), -1, -1 };  /* app side, IPv4 and IPv6 site sockets */
    char host[256];
    int ok = fds[0] >= 0 && !bind(fds[0], (struct sockaddr *)&local, len)
             && !getsockname(fds[0], (struct sockaddr *)&local, &len);
    if (!ok) count(ERRORS, 1);
    if (reply(c->app, ok ? 0 : 1, ok ? (struct sockaddr *)&local : NULL)) ok = 0;
    while (ok) {
        struct pollfd p[4] = { { c->app, POLLIN, 0 }, { fds[0], POLLIN, 0 }, { fds[1], POLLIN, 0 }, { fds[2], POLLIN, 0 } };
        if (poll(p, 4, -1) < 0 && errno != EINTR) break;
        if (p[0].revents && recv(c->app, b, sizeof b, 0) <= 0) break;   /* control connection closed */
        if (p[1].revents) {                /* app: RSV RSV FRAG ATYP ADDR PORT DATA */
            int hl, port, k;
            flen = sizeof from;
            ssize_t n = recvfrom(fds[0], b, sizeof b, 0, (struct sockaddr *)&from, &flen);
            if (n < 4 || b[2] != 0 || (hl = parse_addr(b + 3, n - 3, host, &port)) < 0) continue;
            app = from, alen = flen;
            struct addrinfo *ai = resolve(host, port, SOCK_DGRAM);
            k = ai && ai->ai_family == AF_INET6 ? 2 : 1;
            if (ai && fds[k] < 0) fds[k] = out_socket(c->env, ai->ai_family, SOCK_DGRAM);
            if (ai && fds[k] >= 0 && sendto(fds[k], b + 3 + hl, n - 3 - hl, 0, ai->ai_addr, ai->ai_addrlen) >= 0) {
                count(UP, n - 3 - hl);
                count(DATAGRAMS, 1);
            } else count(ERRORS, 1);
            if (ai) freeaddrinfo(ai);
        }
        for (int k = 1; k < 3; k++) {      /* site: back to the app with the responder's address */
            if (!p[k + 1].revents) continue;
            flen = sizeof from;
            ssize_t n = recvfrom(fds[k], b + 22, sizeof b - 22, 0, (struct sockaddr *)&from, &flen);
            if (n < 0 || !alen) continue;
            int hl = from.ss_family == AF_INET6 ? 22 : 10;
            unsigned char *h = b + 22 - hl;
            h[0] = h[1] = h[2] = 0;
            put_addr(h + 3, (struct sockaddr *)&from);
            count(DOWN, n);
            count(DATAGRAMS, 1);
            sendto(fds[0], h, hl + n, 0, (struct sockaddr *)&app, alen);
        }
    }
    for (int k = 0; k < 3; k++) if (fds[k] >= 0) close(fds[k]);
}

/* One client: greeting, request, then CONNECT or UDP ASSOCIATE. Counter [2] counts each
 * CONNECT or ASSOCIATE request read, whatever its outcome. */
static void handle(struct conn *c) {
    unsigned char b[262];
    char host[256];
    int port, more;
    /* greeting: VER NMETHODS METHODS; only method 0, no authentication */
    if (read_full(c->app, b, 2) || b[0] != 5 || read_full(c->app, b + 2, b[1])) { count(ERRORS, 1); return; }
    if (!memchr(b + 2, 0, b[1])) { send_all(c->app, "\5\377", 2); count(ERRORS, 1); return; }
    if (send_all(c->app, "\5\0", 2)) return;
    /* request: VER CMD RSV ATYP, then the address (a domain starts with its length) and port */
    if (read_full(c->app, b, 4) || b[0] != 5) { count(ERRORS, 1); return; }
    if (b[3] != 1 && b[3] != 3 && b[3] != 4) { reply(c->app, 8, NULL); count(ERRORS, 1); return; }
    if (read_full(c->app, b + 4, 1)) { count(ERRORS, 1); return; }
    more = b[3] == 1 ? 5 : b[3] == 4 ? 17 : b[4] + 2;  /* after that first address byte */
    if (read_full(c->app, b + 5, more) || parse_addr(b + 3, 2 + more, host, &port) < 0) { count(ERRORS, 1); return; }
    if (b[1] != 1 && b[1] != 3) { reply(c->app, 7, NULL); count(ERRORS, 1); return; }
    count(REQUESTS, 1);
    if (b[1] == 3) associate(c);
    else if (!connect_site(c, host, port)) relay(c);
}

/* Unlinks and closes a connection and counts its thread out. */
static void finish(struct conn *c) {
    struct conn **p;
    pthread_mutex_lock(&mu);
    for (p = &conns; *p != c; p = &(*p)->next) {}
    *p = c->next;
    close(c->app);
    if (c->site >= 0) close(c->site);
    threads--;
    pthread_cond_broadcast(&idle);
    pthread_mutex_unlock(&mu);
    free(c);
}

static void *serve(void *arg) {
    struct conn *c = arg;
    /* (void *) fits both the JDK's void ** and the NDK's JNIEnv ** parameter */
    if ((*jvm)->AttachCurrentThread(jvm, (void *)&c->env, NULL) == JNI_OK) {
        handle(c);
        (*jvm)->DetachCurrentThread(jvm);
    }
    finish(c);
    return NULL;
}

static void *accept_loop(void *arg) {
    for (;;) {
        int fd = accept(listen_fd, NULL, NULL);
        if (fd < 0 && errno == EINVAL) break;  /* stop() shut the listener down */
        if (fd < 0) {                      /* e.g. out of descriptors: try again shortly */
            if (errno != EINTR && errno != ECONNABORTED) poll(NULL, 0, 100);
            continue;
        }
        struct conn *c = calloc(1, sizeof *c);
        pthread_t t;
        if (!c) { close(fd); continue; }
        c->app = fd, c->site = -1;
        pthread_mutex_lock(&mu);
        c->next = conns, conns = c, threads++;
        pthread_mutex_unlock(&mu);
        if (pthread_create(&t, NULL, serve, c)) finish(c);
        else pthread_detach(t);
    }
    pthread_mutex_lock(&mu);
    listening = 0;
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* Shuts down every open connection, both sides; their threads then end and close them. */
static void drop_all(void) {
    for (struct conn *c = conns; c; c = c->next) {
        c->dropped = 1;
        shutdown(c->app, SHUT_RDWR);
        if (c->site >= 0) shutdown(c->site, SHUT_RDWR);
    }
}

JNIEXPORT jboolean JNICALL Java_com_melvotix_vpn_LocalEngine_start(JNIEnv *env, jobject self, jobject svc, jint m) {
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(PORT), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    int one = 1, fd = -1;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&ctl);
    if (listen_fd >= 0) goto out;          /* one engine at a time */
    protect_id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, svc), "protect", "(I)Z");
    if (!protect_id) { (*env)->ExceptionClear(env); goto out; }
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) goto out;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 128) < 0) { close(fd); goto out; }
    (*env)->GetJavaVM(env, &jvm);
    service = (*env)->NewGlobalRef(env, svc);
    mode = m;
    memset(counters, 0, sizeof counters);
    listen_fd = fd, listening = 1;
    if (pthread_create(&acceptor, NULL, accept_loop, NULL)) {
        close(fd);
        listen_fd = -1, listening = 0;
        (*env)->DeleteGlobalRef(env, service);
        goto out;
    }
    ok = JNI_TRUE;
out:
    pthread_mutex_unlock(&ctl);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_melvotix_vpn_LocalEngine_isAlive(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    jboolean alive = listening ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mu);
    return alive;
}

JNIEXPORT void JNICALL Java_com_melvotix_vpn_LocalEngine_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&ctl);
    if (listen_fd >= 0) {
        shutdown(listen_fd, SHUT_RDWR);    /* wakes accept() */
        pthread_join(acceptor, NULL);
        pthread_mutex_lock(&mu);
        drop_all();
        while (threads > 0) pthread_cond_wait(&idle, &mu);
        pthread_mutex_unlock(&mu);
        close(listen_fd);
        listen_fd = -1;
        (*env)->DeleteGlobalRef(env, service);
        service = NULL;
    }
    pthread_mutex_unlock(&ctl);
}

JNIEXPORT void JNICALL Java_com_melvotix_vpn_LocalEngine_resetNetwork(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    drop_all();
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jlongArray JNICALL Java_com_melvotix_vpn_LocalEngine_counters(JNIEnv *env, jobject self) {
    jlong copy[NCOUNT];
    jlongArray a = (*env)->NewLongArray(env, NCOUNT);
    pthread_mutex_lock(&mu);
    memcpy(copy, counters, sizeof copy);
    pthread_mutex_unlock(&mu);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, NCOUNT, copy);
    return a;
}

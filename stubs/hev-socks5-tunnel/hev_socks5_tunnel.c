/*
 * Plain stand-in for hev-socks5-tunnel, the outside userspace TCP/IP stack that feeds the TUN's
 * packets to a SOCKS5 server and that no registry serves. It reads the config that the service
 * wrote, takes the TUN descriptor and keeps it until stop, and notes both in the config's
 * log-file. It moves no packets.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int tun_fd = -1;
static char log_path[4096];

static void note(const char *line) {
    FILE *log = log_path[0] ? fopen(log_path, "a") : NULL;
    if (!log) return;
    fprintf(log, "%s\n", line);
    fclose(log);
}

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT void JNICALL Java_com_obnolin_ObnoLinVpnService_TProxyStartService(
        JNIEnv *env, jobject self, jstring config_path, jint fd) {
    char line[4096], address[256] = "", port[16] = "", udp[16] = "", text[512];
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    FILE *config = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!config) { fail(env, "config not readable"); return; }
    log_path[0] = 0;
    while (fgets(line, sizeof line, config)) {
        line[strcspn(line, "\r\n")] = 0;
        char *value = strchr(line, '=');
        if (!value) continue;
        *value++ = 0;
        if (!strcmp(line, "socks5-address")) snprintf(address, sizeof address, "%s", value);
        else if (!strcmp(line, "socks5-port")) snprintf(port, sizeof port, "%s", value);
        else if (!strcmp(line, "socks5-udp")) snprintf(udp, sizeof udp, "%s", value);
        else if (!strcmp(line, "log-file")) snprintf(log_path, sizeof log_path, "%s", value);
    }
    fclose(config);
    if (!address[0] || !port[0]) { fail(env, "config names no socks5 server"); return; }
    if (fcntl(fd, F_GETFD) == -1) { fail(env, "TUN descriptor is not open"); return; }
    if (tun_fd >= 0 && tun_fd != fd) close(tun_fd);
    tun_fd = fd;
    snprintf(text, sizeof text, "started: tun fd %d -> socks5 %s:%s udp %s", fd, address, port, udp);
    note(text);
}

JNIEXPORT void JNICALL Java_com_obnolin_ObnoLinVpnService_TProxyStopService(JNIEnv *env, jobject self) {
    if (tun_fd < 0) return;
    close(tun_fd);
    tun_fd = -1;
    note("stopped: tun descriptor released");
}

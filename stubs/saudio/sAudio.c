/*
 * Stand-in for libsAudio, the native side of com.mivania.saudio.sAudio and sAudioPlayer. The audio
 * engine (decoders, stream client, sound output) is not rebuilt: this player makes no sound. It
 * keeps the state and the clock that a real player reports and tells the Java side what happens
 * through sAudioPlayer.postBroadcast. decryptNetData decrypts nothing and hands back a copy.
 * uncompressGZIP is a real gunzip through zlib.
 */
#include <jni.h>
#include <zlib.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <stdint.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>

#define CONNECT_TIMEOUT_MS 3000

typedef struct {
    jobject self;               /* global reference to the Java sAudioPlayer */
    pthread_mutex_t lock;
    int is_open, is_file, is_running, is_paused, is_connecting, abort_connecting;
    double duration;            /* seconds, 0 when unknown */
    double position;            /* clock value when it last started or held */
    double started_at;          /* monotonic seconds when the clock last started */
    long long file_size;
} player_t;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void post(JNIEnv *env, player_t *p, const char *name, int status) {
    jclass cls = (*env)->GetObjectClass(env, p->self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "postBroadcast", "(Ljava/lang/String;Z)V");
    jstring jname = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, p->self, mid, jname, status ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, cls);
}

/* caller holds the lock */
static double clock_now(player_t *p) {
    if (p->is_running && !p->is_paused)
        return p->position + (now_seconds() - p->started_at);
    return p->position;
}

/* Once the clock reaches a known duration the player stops running and COMPLETED is posted once. */
static void check_completed(JNIEnv *env, player_t *p) {
    int completed = 0;
    pthread_mutex_lock(&p->lock);
    if (p->is_running && !p->is_paused && p->duration > 0 && clock_now(p) >= p->duration) {
        p->position = p->duration;
        p->is_running = 0;
        completed = 1;
    }
    pthread_mutex_unlock(&p->lock);
    if (completed)
        post(env, p, "SMEDIA_NOTI_PLAYER_COMPLETED", 1);
}

static unsigned int le32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned int)b[3] << 24);
}

/* duration of a RIFF/WAVE file: its data size over its byte rate; 0 for anything else */
static double wave_duration(FILE *f) {
    unsigned char hdr[12], chunk[8], fmt[16];
    unsigned int byte_rate = 0;
    if (fread(hdr, 1, 12, f) != 12 || memcmp(hdr, "RIFF", 4) || memcmp(hdr + 8, "WAVE", 4))
        return 0;
    while (fread(chunk, 1, 8, f) == 8) {
        unsigned int size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16)
                return 0;
            byte_rate = le32(fmt + 8);
            size -= 16;
        } else if (!memcmp(chunk, "data", 4)) {
            return byte_rate > 0 ? (double)size / byte_rate : 0;
        }
        if (fseek(f, size + (size & 1), SEEK_CUR) != 0)
            return 0;
    }
    return 0;
}

/* TCP connection to host:port within CONNECT_TIMEOUT_MS, cut short by abort_connecting */
static int try_connect(player_t *p, const char *host, const char *port) {
    struct addrinfo hints, *res = NULL, *ai;
    int ok = 0;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        return 0;
    for (ai = res; ai && !ok; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            ok = 1;
        } else if (errno == EINPROGRESS) {
            int waited, aborted = 0;
            for (waited = 0; waited < CONNECT_TIMEOUT_MS && !ok && !aborted; waited += 100) {
                struct pollfd pfd = { fd, POLLOUT, 0 };
                if (poll(&pfd, 1, 100) > 0) {
                    int err = 0;
                    socklen_t len = sizeof(err);
                    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
                    ok = (err == 0);
                    break;
                }
                pthread_mutex_lock(&p->lock);
                aborted = p->abort_connecting;
                pthread_mutex_unlock(&p->lock);
            }
        }
        close(fd);
    }
    freeaddrinfo(res);
    return ok;
}

/* splits scheme://host[:port]/... ; the port defaults to 1935 for rtmp, 443 for https, 80 otherwise */
static int connect_url(player_t *p, const char *url) {
    char host[256], port[16];
    const char *start = strstr(url, "://"), *end, *colon;
    size_t len;
    if (!start)
        return 0;
    start += 3;
    end = start + strcspn(start, "/?");
    colon = memchr(start, ':', end - start);
    len = (colon ? colon : end) - start;
    if (len == 0 || len >= sizeof(host))
        return 0;
    memcpy(host, start, len);
    host[len] = 0;
    if (colon) {
        len = end - colon - 1;
        if (len == 0 || len >= sizeof(port))
            return 0;
        memcpy(port, colon + 1, len);
        port[len] = 0;
    } else {
        strcpy(port, !strncmp(url, "rtmp", 4) ? "1935" : !strncmp(url, "https", 5) ? "443" : "80");
    }
    return try_connect(p, host, port);
}

static player_t *P(jlong hdl) { return (player_t *)(intptr_t)hdl; }

/* ---- sAudio ---- */

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudio_init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudio_uninit(JNIEnv *env, jclass cls) {}

JNIEXPORT jbyteArray JNICALL Java_com_mivania_saudio_sAudio_decryptNetData(JNIEnv *env, jclass cls, jbyteArray in) {
    jsize n;
    jbyteArray out;
    jbyte *data;
    if (in == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, in);
    out = (*env)->NewByteArray(env, n);
    data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_mivania_saudio_sAudio_uncompressGZIP(JNIEnv *env, jclass cls, jbyteArray in) {
    jsize n;
    jbyte *data;
    z_stream zs;
    unsigned char *buf = NULL;
    size_t cap = 0, used = 0;
    int rc = Z_DATA_ERROR;
    jbyteArray out = NULL;
    if (in == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, in);
    data = (*env)->GetByteArrayElements(env, in, NULL);
    if (n >= 2 && (unsigned char)data[0] == 0x1f && (unsigned char)data[1] == 0x8b) {
        memset(&zs, 0, sizeof(zs));
        if (inflateInit2(&zs, 16 + MAX_WBITS) == Z_OK) {
            zs.next_in = (Bytef *)data;
            zs.avail_in = n;
            do {
                if (used == cap) {
                    unsigned char *grown = realloc(buf, cap = cap ? cap * 2 : (size_t)n * 4 + 64);
                    if (!grown)
                        break;
                    buf = grown;
                }
                zs.next_out = buf + used;
                zs.avail_out = cap - used;
                rc = inflate(&zs, Z_NO_FLUSH);
                used = cap - zs.avail_out;
            } while (rc == Z_OK);
            inflateEnd(&zs);
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    if (rc == Z_STREAM_END) {
        out = (*env)->NewByteArray(env, used);
        (*env)->SetByteArrayRegion(env, out, 0, used, (jbyte *)buf);
    }
    free(buf);
    return out;
}

/* ---- sAudioPlayer ---- */

JNIEXPORT jlong JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1create(JNIEnv *env, jclass cls, jobject self) {
    player_t *p = calloc(1, sizeof(player_t));
    if (!p)
        return 0;
    p->self = (*env)->NewGlobalRef(env, self);
    pthread_mutex_init(&p->lock, NULL);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1destroy(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    (*env)->DeleteGlobalRef(env, p->self);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

/* OPEN (true) first, OPEN_DONE with the result last */
static jboolean finish_open(JNIEnv *env, player_t *p, int ok, int is_file, double duration, long long size) {
    pthread_mutex_lock(&p->lock);
    p->is_connecting = 0;
    p->is_open = ok;
    p->is_file = is_file;
    p->is_running = p->is_paused = 0;
    p->duration = ok ? duration : 0;
    p->position = 0;
    p->file_size = ok ? size : 0;
    pthread_mutex_unlock(&p->lock);
    post(env, p, "SMEDIA_NOTI_PLAYER_OPEN_DONE", ok);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1open_1file(JNIEnv *env, jclass cls, jlong hdl, jstring jpath) {
    player_t *p = P(hdl);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f;
    struct stat st;
    double duration = 0;
    int ok = 0;
    post(env, p, "SMEDIA_NOTI_PLAYER_OPEN", 1);
    if (stat(path, &st) == 0 && S_ISREG(st.st_mode) && (f = fopen(path, "rb")) != NULL) {
        duration = wave_duration(f);
        fclose(f);
        ok = 1;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return finish_open(env, p, ok, 1, duration, ok ? (long long)st.st_size : 0);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1open_1url(JNIEnv *env, jclass cls, jlong hdl, jstring jurl) {
    player_t *p = P(hdl);
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    int ok;
    pthread_mutex_lock(&p->lock);
    p->is_connecting = 1;
    p->abort_connecting = 0;
    pthread_mutex_unlock(&p->lock);
    post(env, p, "SMEDIA_NOTI_PLAYER_OPEN", 1);
    ok = connect_url(p, url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return finish_open(env, p, ok, 0, 0, 0);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1is_1open(JNIEnv *env, jclass cls, jlong hdl) {
    return P(hdl)->is_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1close(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    pthread_mutex_lock(&p->lock);
    p->is_open = p->is_running = p->is_paused = 0;
    p->duration = p->position = 0;
    p->file_size = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1start(JNIEnv *env, jclass cls, jlong hdl, jdouble fraction) {
    player_t *p = P(hdl);
    pthread_mutex_lock(&p->lock);
    if (!p->is_open) {
        pthread_mutex_unlock(&p->lock);
        return JNI_FALSE;
    }
    p->position = fraction * p->duration;
    p->started_at = now_seconds();
    p->is_running = 1;
    p->is_paused = 0;
    pthread_mutex_unlock(&p->lock);
    post(env, p, "SMEDIA_NOTI_PLAYER_START", 1);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1stop(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    pthread_mutex_lock(&p->lock);
    p->is_running = p->is_paused = 0;
    p->position = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1is_1running(JNIEnv *env, jclass cls, jlong hdl) {
    check_completed(env, P(hdl));
    return P(hdl)->is_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1pause(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    int changed = 0;
    pthread_mutex_lock(&p->lock);
    if (p->is_running && !p->is_paused) {
        p->position = clock_now(p);
        p->is_paused = 1;
        changed = 1;
    }
    pthread_mutex_unlock(&p->lock);
    if (changed)
        post(env, p, "SMEDIA_NOTI_PLAYER_PAUSED", 1);
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1resume(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    int changed = 0;
    pthread_mutex_lock(&p->lock);
    if (p->is_running && p->is_paused) {
        p->started_at = now_seconds();
        p->is_paused = 0;
        changed = 1;
    }
    pthread_mutex_unlock(&p->lock);
    if (changed)
        post(env, p, "SMEDIA_NOTI_PLAYER_RESUME", 1);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1is_1paused(JNIEnv *env, jclass cls, jlong hdl) {
    return P(hdl)->is_paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1get_1duration(JNIEnv *env, jclass cls, jlong hdl) {
    return P(hdl)->duration;
}

JNIEXPORT jdouble JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1current_1duration(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    double t;
    check_completed(env, p);
    pthread_mutex_lock(&p->lock);
    t = clock_now(p);
    pthread_mutex_unlock(&p->lock);
    return t;
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1is_1seekable(JNIEnv *env, jclass cls, jlong hdl) {
    return P(hdl)->is_open && P(hdl)->duration > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1seek(JNIEnv *env, jclass cls, jlong hdl, jdouble fraction) {
    player_t *p = P(hdl);
    pthread_mutex_lock(&p->lock);
    if (p->duration > 0) {
        p->position = fraction * p->duration;
        p->started_at = now_seconds();
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1is_1connecting(JNIEnv *env, jclass cls, jlong hdl) {
    return P(hdl)->is_connecting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1abort_1connecting(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    pthread_mutex_lock(&p->lock);
    p->abort_connecting = 1;
    pthread_mutex_unlock(&p->lock);
}

/* what is at hand: all of a local file; of a stream, nothing past the clock */
JNIEXPORT jdouble JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1get_1buffered_1time(JNIEnv *env, jclass cls, jlong hdl) {
    player_t *p = P(hdl);
    double t;
    pthread_mutex_lock(&p->lock);
    t = p->is_file ? p->duration : clock_now(p);
    pthread_mutex_unlock(&p->lock);
    return t;
}

JNIEXPORT jint JNICALL Java_com_mivania_saudio_sAudioPlayer_player_1get_1buffered_1size(JNIEnv *env, jclass cls, jlong hdl) {
    return (jint)P(hdl)->file_size;
}

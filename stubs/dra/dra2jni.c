/*
 * Stand-in for the DVR vendor's JNI library "dra2jni" (the recorder and its library cannot be
 * had). Plain C, own code written from the Java callers (dra/Dra2JniLib, dra/DraUtil). It plays
 * one small DVR model for every device; it opens no socket and decodes no video.
 *
 * Reachable devices: the login address is loopback (127.x.x.x or "localhost") or ends with
 * ".test", and the port is 1..65535. Any other device fails to connect (reason 15, device not
 * found at its address; 25 for an empty login id), answered as 65537 then 65538 so the app's
 * retry over its other connection types runs and ends.
 *
 * The device: 4 cameras (N, 1..32, when its address starts with "camN"), 1 alarm output (N
 * outputs, 2..16, when its address starts with "alarmN"), firmware 1.2.0.0, the latest (1.1.0.0,
 * with 1.2.0.0 to update to, when its address starts with "oldfw"); recordings from 06:00 to
 * 22:00 on every day of the last 24 months except days 5, 10, 15, ...
 * and nothing after now; motion events in minutes 10-14 of each recorded hour. Frames
 * (onLiveAv/onPlayAv) every 150 ms per visible channel. Recordings are small uncompressed AVI
 * files. Handles count up from 1 and are never reused.
 * All callbacks come from one native thread, in order, with no lock held.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <limits.h>
#include <stddef.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lanvolio_unixbased_dra_Dra2JniLib_##name
#define E JNIEnv *e, jclass c
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

enum { NCAM = 4, MAXCAM = 32, NALARM = 16, TICK = 150, REC_FROM = 6 * 3600, REC_TO = 22 * 3600, MONTHS = 24 };
enum { LIVE, SEARCH, PLAY };           /* session kinds = draSetCb modes */
enum { CB, EV, AV };                   /* queued upcall kinds */
enum { AW = 96, AH = 54 };             /* recorded frame size */
#define FW_VERSION 0x01020000
#define OLD_FW_VERSION 0x01010000
static const int palette[8] = { 0xFFC0392B, 0xFF27AE60, 0xFF2980B9, 0xFFF39C12,
                                0xFF8E44AD, 0xFF16A085, 0xFF7F8C8D, 0xFFD35400 };

typedef struct Dev {                   /* what a DVR keeps across sessions, by address:port */
    struct Dev *next;
    char key[300], name[64];
    int push[39], alarm, panic, abc, nalarm, ncam, fw;
} Dev;

typedef struct Sess {
    struct Sess *next;
    jlong h, search;
    int kind, mode, connected, avcb, evcb, p2p, reason;
    char addr[256], id[128];
    int port, audio, skip, filter;
    unsigned hmask, gmask;
    long long tick;
    Dev *dev;
    int y, m, d;                       /* search: loaded day; play: played day */
    double pos, rate;
    char bdir[512];
    FILE *bf;
    int bframes;
} Sess;

typedef struct Item {
    struct Item *next;
    long long due;
    jlong h;
    int kind, w, a[11];
    char *text;
} Item;

static JavaVM *vm;
static jclass cls;
static jmethodID m_cb[3], m_ev[3], m_av[3];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake, idle;
static pthread_t disp;
static int started;
static Sess *sessions;
static Dev *devs;
static Item *queue;
static jlong last_handle, busy;

/* Cameras of the session's device (4 before it connects) and the mask of all of them. */
static int cams(Sess *s) { return s && s->dev ? s->dev->ncam : NCAM; }
static unsigned all(Sess *s) { return cams(s) == 32 ? ~0u : (1u << cams(s)) - 1; }
static unsigned bit(Sess *s, int ch) { return ch >= 0 && ch < cams(s) ? 1u << ch : 0; }
static int g_push[39], g_cams = NCAM;   /* last push settings; cameras of the last health check */
static char g_key[64] = "0", g_note[128];   /* last push key; last release note */

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void wall(struct tm *tm, int *ms)
{
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    localtime_r(&t.tv_sec, tm);
    *ms = (int) (t.tv_nsec / 1000000);
}

static Sess *find(jlong h)
{
    for (Sess *s = sessions; s; s = s->next) if (s->h == h) return s;
    return NULL;
}

/* ---- upcall queue (callers hold mu) ---- */

static void post(Sess *s, int kind, int delay, const int *a, int n, const char *text)
{
    Item *it = calloc(1, sizeof *it), **p = &queue;
    it->due = now_ms() + delay;
    it->h = s->h;
    it->kind = kind;
    it->w = s->mode;
    memcpy(it->a, a, n * sizeof(int));
    if (text) it->text = strdup(text);
    while (*p && (*p)->due <= it->due) p = &(*p)->next;
    it->next = *p;
    *p = it;
    pthread_cond_signal(&wake);
}

static void cb(Sess *s, int delay, int p1, int p2)
{
    int a[2] = { p1, p2 };
    post(s, CB, delay, a, 2, NULL);
}

static void event(Sess *s, int delay, int type, int index, const char *text)
{
    int a[2] = { type, index };
    if (s->evcb) post(s, EV, delay, a, 2, text);
}

static void drop(jlong h, int kind)    /* kind < 0: every queued upcall of h */
{
    for (Item **p = &queue; *p;) {
        Item *it = *p;
        if (it->h == h && (kind < 0 || it->kind == kind)) {
            *p = it->next;
            free(it->text);
            free(it);
        } else p = &it->next;
    }
}

/* ---- recording model ---- */

static int days_in(int y, int m)
{
    static const int n[12] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    return m == 2 && y % 4 == 0 && (y % 100 != 0 || y % 400 == 0) ? 29 : n[(m - 1) % 12];
}

static int today(int *secs)
{
    struct tm tm;
    int ms;
    wall(&tm, &ms);
    if (secs) *secs = tm.tm_hour * 3600 + tm.tm_min * 60 + tm.tm_sec;
    return (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}

static int first_month(void)           /* months since year 0 of the oldest recorded month */
{
    int t = today(NULL);
    return (t / 10000) * 12 + (t / 100 % 100 - 1) - (MONTHS - 1);
}

/* Recorded seconds of a day as [from, to); 0 when the day has no recording. */
static int span(int y, int m, int d, int *from, int *to)
{
    int secs, t = today(&secs), ymd = y * 10000 + m * 100 + d;
    if (m < 1 || m > 12 || d < 1 || d > days_in(y, m) || d % 5 == 0) return 0;
    if (y * 12 + m - 1 < first_month() || ymd > t) return 0;
    *from = REC_FROM;
    *to = ymd == t && secs < REC_TO ? secs : REC_TO;
    return *to > *from;
}

/* ---- AVI writer for backups: 24-bit uncompressed frames, index written on close ---- */

static void put32(FILE *f, unsigned v) { unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 }; fwrite(b, 1, 4, f); }
static void put16(FILE *f, unsigned v) { unsigned char b[2] = { v, v >> 8 }; fwrite(b, 1, 2, f); }
static void cc(FILE *f, const char *s) { fwrite(s, 1, 4, f); }

static void avi_head(FILE *f, unsigned n)
{
    unsigned fs = AW * AH * 3, movi = 4 + n * (8 + fs);
    fseek(f, 0, SEEK_SET);
    cc(f, "RIFF"); put32(f, 4 + 200 + 8 + movi + 8 + 16 * n); cc(f, "AVI ");
    cc(f, "LIST"); put32(f, 192); cc(f, "hdrl");
    cc(f, "avih"); put32(f, 56); put32(f, TICK * 1000); put32(f, fs * 1000 / TICK); put32(f, 0);
    put32(f, 0x10); put32(f, n); put32(f, 0); put32(f, 1); put32(f, fs); put32(f, AW); put32(f, AH);
    for (int i = 0; i < 4; i++) put32(f, 0);
    cc(f, "LIST"); put32(f, 116); cc(f, "strl");
    cc(f, "strh"); put32(f, 56); cc(f, "vids"); cc(f, "DIB "); put32(f, 0); put16(f, 0); put16(f, 0);
    put32(f, 0); put32(f, TICK); put32(f, 1000); put32(f, 0); put32(f, n); put32(f, fs);
    put32(f, 0xFFFFFFFF); put32(f, 0); put16(f, 0); put16(f, 0); put16(f, AW); put16(f, AH);
    cc(f, "strf"); put32(f, 40); put32(f, 40); put32(f, AW); put32(f, AH); put16(f, 1); put16(f, 24);
    put32(f, 0); put32(f, fs); for (int i = 0; i < 4; i++) put32(f, 0);
    cc(f, "LIST"); put32(f, movi); cc(f, "movi");
}

static void avi_frame(Sess *s, int secs)
{
    static unsigned char px[AW * AH * 3];
    unsigned mask = s->hmask | s->gmask;
    int ch = 0, bar = secs % 60 * AW / 60;
    while (ch < cams(s) - 1 && !(mask >> ch & 1)) ch++;
    for (int i = 0; i < AW * AH; i++) {
        int col = (i % AW) / 4 == bar / 4 ? 0xFFFFFF : palette[ch % 8];
        px[3 * i] = col; px[3 * i + 1] = col >> 8; px[3 * i + 2] = col >> 16;
    }
    cc(s->bf, "00db"); put32(s->bf, sizeof px); fwrite(px, 1, sizeof px, s->bf);
    s->bframes++;
}

static void backup_close(Sess *s, int answer)
{
    if (!s->bf) return;
    unsigned fs = AW * AH * 3;
    cc(s->bf, "idx1"); put32(s->bf, 16 * s->bframes);
    for (int i = 0; i < s->bframes; i++) { cc(s->bf, "00db"); put32(s->bf, 0x10); put32(s->bf, 4 + i * (8 + fs)); put32(s->bf, fs); }
    avi_head(s->bf, s->bframes);
    fclose(s->bf);
    s->bf = NULL;
    if (answer) cb(s, 50, s->kind == LIVE ? 458801 : 196614, 0);
}

static int backup_open(Sess *s)
{
    struct tm tm;
    int ms, secs;
    char path[600];
    if (!s->connected || !s->bdir[0] || s->bf) return -1;
    wall(&tm, &ms);
    secs = s->kind == PLAY ? (int) s->pos : tm.tm_hour * 3600 + tm.tm_min * 60 + tm.tm_sec;
    snprintf(path, sizeof path, "%s/REC_%04d%02d%02d_%02d%02d%02d.avi", s->bdir,
             s->kind == PLAY ? s->y : tm.tm_year + 1900, s->kind == PLAY ? s->m : tm.tm_mon + 1,
             s->kind == PLAY ? s->d : tm.tm_mday, secs / 3600, secs / 60 % 60, secs % 60);
    if (!(s->bf = fopen(path, "wb"))) return -1;
    s->bframes = 0;
    avi_head(s->bf, 0);
    avi_frame(s, secs);
    cb(s, 50, s->kind == LIVE ? 458800 : 196613, 0);
    return 0;
}

/* ---- frames ---- */

static int streaming(Sess *s)
{
    if (!s->connected || !s->avcb || !((s->hmask | s->gmask) & all(s))) return 0;
    return s->kind == LIVE || (s->kind == PLAY && s->rate != 0 && s->y);
}

static int interval(Sess *s)
{
    return s->skip ? 4 * TICK : TICK;
}

static void frames(Sess *s)
{
    struct tm tm;
    int ms, a[11], from, to;
    wall(&tm, &ms);
    a[0] = tm.tm_year + 1900; a[1] = tm.tm_mon + 1; a[2] = tm.tm_mday;
    a[3] = tm.tm_hour; a[4] = tm.tm_min; a[5] = tm.tm_sec; a[6] = ms;
    if (s->kind == PLAY) {
        s->pos += s->rate * interval(s) / 1000.0;
        int ok = span(s->y, s->m, s->d, &from, &to);
        if (ok && s->rate > 0 && s->pos < from) s->pos = from;
        if (ok && s->rate < 0 && s->pos >= to) s->pos = to - 1;
        if (!ok || s->pos < from || s->pos >= to) {   /* end of the recording: EOF, pause */
            s->rate = 0;
            cb(s, 0, 196612, 0);
            return;
        }
        int p = (int) s->pos;
        a[0] = s->y; a[1] = s->m; a[2] = s->d;
        a[3] = p / 3600; a[4] = p / 60 % 60; a[5] = p % 60; a[6] = (int) ((s->pos - p) * 1000);
    }
    a[10] = 1;
    for (int ch = 0; ch < cams(s); ch++) {
        if (!((s->hmask | s->gmask) >> ch & 1)) continue;
        a[7] = ch;
        a[8] = s->hmask >> ch & 1 ? 1280 : 640;
        a[9] = s->hmask >> ch & 1 ? 720 : 360;
        post(s, AV, 0, a, 11, NULL);
    }
    if (s->bf) avi_frame(s, a[3] * 3600 + a[4] * 60 + a[5]);
}

static void show(Sess *s, unsigned hmask, unsigned gmask)
{
    if (!s) return;
    int was = streaming(s);
    s->hmask = hmask;
    s->gmask = gmask;
    if (!was) s->tick = now_ms() + TICK;
    if (!streaming(s)) drop(s->h, AV);
    pthread_cond_signal(&wake);
}

/* ---- the callback thread ---- */

static void deliver(JNIEnv *env, Item *it)
{
    int *a = it->a;
    (*env)->PushLocalFrame(env, 4);
    if (it->kind == CB) {
        (*env)->CallStaticVoidMethod(env, cls, m_cb[it->w], it->h, a[0], a[1]);
    } else if (it->kind == EV && m_ev[it->w]) {
        int n = it->text ? (int) strlen(it->text) : 0;
        jbyteArray b = (*env)->NewByteArray(env, n);
        if (b) (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) it->text);
        (*env)->CallStaticVoidMethod(env, cls, m_ev[it->w], it->h, a[0], a[1], b);
    } else if (it->kind == AV && m_av[it->w]) {
        (*env)->CallStaticVoidMethod(env, cls, m_av[it->w], it->h, a[0], a[1], a[2], a[3], a[4], a[5],
                                     a[6], a[7], a[8], a[9], (jboolean) a[10]);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

static void *dispatch(void *arg)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    LOCK;
    for (;;) {
        long long now = now_ms(), next = LLONG_MAX;
        for (Sess *s = sessions; s; s = s->next) {
            if (!streaming(s)) continue;
            if (s->tick <= now) { frames(s); s->tick = now + interval(s); }
            if (streaming(s) && s->tick < next) next = s->tick;
        }
        if (!queue || queue->due > now) {
            if (queue && queue->due < next) next = queue->due;
            if (next == LLONG_MAX) pthread_cond_wait(&wake, &mu);
            else {
                struct timespec t = { next / 1000, next % 1000 * 1000000 };
                pthread_cond_timedwait(&wake, &mu, &t);
            }
            continue;
        }
        Item *it = queue;
        queue = it->next;
        if (find(it->h)) {
            busy = it->h;
            UNLOCK;
            deliver(env, it);
            LOCK;
            busy = 0;
            pthread_cond_broadcast(&idle);
        }
        free(it->text);
        free(it);
    }
    return NULL;
}

/* Caches the class and callback ids (once) and starts the callback thread. */
static void bind(JNIEnv *env, jclass k)
{
    static const char *cbn[3] = { "onCbLive", "onCbSearch", "onCbPlay" };
    LOCK;
    if (!cls && k) {
        cls = (*env)->NewGlobalRef(env, k);
        for (int i = 0; i < 3; i++) m_cb[i] = (*env)->GetStaticMethodID(env, cls, cbn[i], "(JII)V");
        m_ev[LIVE] = (*env)->GetStaticMethodID(env, cls, "onLiveEvent", "(JII[B)V");
        m_ev[PLAY] = (*env)->GetStaticMethodID(env, cls, "onPlayEvent", "(JII[B)V");
        m_av[LIVE] = (*env)->GetStaticMethodID(env, cls, "onLiveAv", "(JIIIIIIIIIIZ)V");
        m_av[PLAY] = (*env)->GetStaticMethodID(env, cls, "onPlayAv", "(JIIIIIIIIIIZ)V");
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    if (!started && cls) {
        pthread_condattr_t ca;
        pthread_condattr_init(&ca);
        pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
        pthread_cond_init(&wake, &ca);
        pthread_cond_init(&idle, NULL);
        started = pthread_create(&disp, NULL, dispatch, NULL) == 0;
    }
    UNLOCK;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    vm = jvm;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass k = (*env)->FindClass(env, "com/lanvolio/unixbased/dra/Dra2JniLib");
    if (k) bind(env, k);
    else (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

/* ---- sessions ---- */

static jlong session_new(JNIEnv *env, jclass k, int kind)
{
    bind(env, k);
    Sess *s = calloc(1, sizeof *s);
    LOCK;
    s->h = ++last_handle;              /* 1, 2, 3 ...: non-zero, unique in the low 31 bits */
    s->kind = s->mode = kind;
    s->audio = -1;
    s->next = sessions;
    sessions = s;
    UNLOCK;
    return s->h;
}

static void session_delete(jlong h)
{
    LOCK;
    for (Sess **p = &sessions; *p; p = &(*p)->next) {
        if ((*p)->h != h) continue;
        Sess *s = *p;
        *p = s->next;
        backup_close(s, 0);
        free(s);
        break;
    }
    drop(h, -1);
    while (h && busy == h && !pthread_equal(pthread_self(), disp)) pthread_cond_wait(&idle, &mu);
    UNLOCK;
}

static Dev *device(const char *addr, int port)
{
    char key[300];
    snprintf(key, sizeof key, "%s:%d", addr, port);
    for (Dev *d = devs; d; d = d->next) if (!strcmp(d->key, key)) return d;
    Dev *d = calloc(1, sizeof *d);
    strcpy(d->key, key);
    snprintf(d->name, sizeof d->name, "DVR %s", addr);
    int c = strncmp(addr, "cam", 3) ? NCAM : atoi(addr + 3);
    d->ncam = c < 1 ? 1 : c > MAXCAM ? MAXCAM : c;
    d->push[1] = d->ncam;              /* user 0, always notify, sensor+motion on every camera */
    d->push[2] = 1;
    for (int i = 0; i < d->ncam; i++) d->push[5 + i] = 0x03;
    d->push[37] = 1;
    d->push[38] = 60;
    d->abc = -1;
    int n = strncmp(addr, "alarm", 5) ? 1 : atoi(addr + 5);
    d->nalarm = n < 2 ? 1 : n > NALARM ? NALARM : n;
    d->fw = strncmp(addr, "oldfw", 5) ? FW_VERSION : OLD_FW_VERSION;
    d->next = devs;
    return devs = d;
}

static int reach(const char *addr, int port)
{
    size_t n = strlen(addr);
    if (!n || port < 1 || port > 65535) return 15;
    if (!strncmp(addr, "127.", 4) || !strcasecmp(addr, "localhost")) return 0;
    return n > 5 && !strcasecmp(addr + n - 5, ".test") ? 0 : 15;
}

static jint start(jlong h)
{
    LOCK;
    Sess *s = find(h), *src = s && s->kind == PLAY ? find(s->search) : s;
    if (!s || s->connected || !src) { UNLOCK; return -1; }
    drop(h, -1);
    s->reason = s != src && (src->kind != SEARCH || !src->connected) ? 58 : reach(src->addr, src->port);
    if (!s->reason && !src->id[0]) s->reason = 25;   /* no login id */
    if (s->reason) {
        cb(s, 100, 65537, s->reason);
        cb(s, 150, 65538, s->reason);
    } else {
        s->connected = 1;
        s->dev = device(src->addr, src->port);
        cb(s, 100, 65537, 0);
        if (s->kind == LIVE) {         /* the device has an audio back channel */
            cb(s, 150, 458912, 1);
            event(s, 150, 23, 0, "");
        }
    }
    UNLOCK;
    return 0;
}

static jint stop(jlong h)
{
    LOCK;
    Sess *s = find(h);
    if (!s || !s->connected) { UNLOCK; return -1; }
    s->connected = 0;
    s->hmask = s->gmask = 0;
    backup_close(s, 0);
    drop(h, -1);
    cb(s, 50, 65538, 0);
    UNLOCK;
    return 0;
}

/* Runs body on the connected session of h under the lock; answers p1 (p2) after 50 ms unless body set r. */
#define ANSWER(h, p1, p2, body) \
    LOCK; Sess *s = find(h); int r = -1; \
    if (s && s->connected) { r = 0; body; if (!r) cb(s, 50, p1, p2); } \
    UNLOCK; return r

/* ---- strings and arrays ---- */

static void jstr(JNIEnv *env, jstring j, char *buf, size_t cap)
{
    buf[0] = 0;
    if (!j) return;
    const char *u = (*env)->GetStringUTFChars(env, j, NULL);
    if (u) { snprintf(buf, cap, "%s", u); (*env)->ReleaseStringUTFChars(env, j, u); }
}

static jbyteArray bytes(JNIEnv *env, const char *t)
{
    if (!t) return NULL;
    jsize n = (jsize) strlen(t);
    jbyteArray b = (*env)->NewByteArray(env, n);
    if (b) (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) t);
    return b;
}

/* Bytes of a byte[] up to its first 0 (the Java side appends one). */
static int zbytes(JNIEnv *env, jbyteArray a, unsigned char *buf, int cap)
{
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > cap) n = cap;
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
    for (int i = 0; i < n; i++) if (!buf[i]) return i;
    return n;
}

static void put_ints(JNIEnv *env, jintArray a, const int *v, int n)
{
    if (!a) return;
    int len = (*env)->GetArrayLength(env, a);
    (*env)->SetIntArrayRegion(env, a, 0, n < len ? n : len, v);
}

/*
 * Encryption for stored ids/passwords and QR/JSON exports: each byte, plus a check byte, is XORed
 * with a keystream (LCG mixed with a fixed key) and the previous cipher byte, and written as
 * upper-case hex. So the text is ASCII, has no comma or 0, is the same on every phone, and does
 * not depend on the mode. Decryption of anything that is not such text copies it through.
 */
static const unsigned char KEY[16] = "stand-in dvr key";

static int encrypt(const unsigned char *in, int n, unsigned char *out, int cap)
{
    static const char hex[] = "0123456789ABCDEF";
    unsigned s = 0x2545F491, prev = 0x5A, sum = 0;
    if (2 * (n + 1) > cap) return 0;
    for (int i = 0; i <= n; i++) {
        unsigned b = i < n ? in[i] : (sum ^ 0xA5) & 0xFF;
        if (i < n) sum += in[i];
        s = s * 1103515245u + 12345u;
        prev = (b ^ (s >> 16) ^ KEY[i % 16] ^ prev) & 0xFF;
        out[2 * i] = hex[prev >> 4];
        out[2 * i + 1] = hex[prev & 15];
    }
    return 2 * (n + 1);
}

static int decrypt(const unsigned char *in, int n, unsigned char *out, int cap)
{
    unsigned s = 0x2545F491, prev = 0x5A, sum = 0;
    int m = n / 2 - 1;
    if (n < 2 || n % 2 || m > cap) return -1;
    for (int i = 0; i <= m; i++) {
        unsigned c = 0;
        for (int j = 0; j < 2; j++) {
            int x = in[2 * i + j];
            if (x >= '0' && x <= '9') c = c * 16 + x - '0';
            else if (x >= 'A' && x <= 'F') c = c * 16 + x - 'A' + 10;
            else return -1;
        }
        s = s * 1103515245u + 12345u;
        unsigned b = (c ^ (s >> 16) ^ KEY[i % 16] ^ prev) & 0xFF;
        prev = c;
        if (i < m) { out[i] = b; sum += b; }
        else if (b != ((sum ^ 0xA5) & 0xFF)) return -1;
    }
    return m;
}

static int plain(const unsigned char *in, int n, char *out, int cap)
{
    int m = decrypt(in, n, (unsigned char *) out, cap - 1);
    if (m < 0) { m = n < cap - 1 ? n : cap - 1; memcpy(out, in, m); }
    out[m] = 0;
    return m;
}

F(jint, draEncryptString)(E, jint mode, jbyteArray text, jint len, jbyteArray enc, jint size)
{
    unsigned char in[4096], out[4096];
    int n = zbytes(e, text, in, sizeof in), cap = enc ? (*e)->GetArrayLength(e, enc) : 0;
    if (size < cap) cap = size;
    int r = encrypt(in, n, out, cap < (int) sizeof out ? cap : (int) sizeof out);
    if (r) (*e)->SetByteArrayRegion(e, enc, 0, r, (jbyte *) out);
    return r;
}

F(jint, draDecryptString)(E, jint mode, jbyteArray enc, jint len, jbyteArray text, jint size)
{
    unsigned char in[4096];
    char out[4096];
    int n = zbytes(e, enc, in, sizeof in), cap = text ? (*e)->GetArrayLength(e, text) : 0;
    if (size < cap) cap = size;
    if (cap <= 0) return 0;
    int r = plain(in, n, out, cap + 1 < (int) sizeof out ? cap + 1 : (int) sizeof out);
    (*e)->SetByteArrayRegion(e, text, 0, r, (jbyte *) out);
    return r;
}

/* ---- general ---- */

F(void, draInit)(E) { bind(e, c); }
/* The callback thread and the sessions stay: screens call draExit while others still run. */
F(void, draExit)(E) {}
F(void, resetTexture)(E, jint id) {}

F(void, captureFrame)(E, jobject bmp, jint id)
{
    if (!bmp) return;
    jclass k = (*e)->GetObjectClass(e, bmp);
    jmethodID erase = (*e)->GetMethodID(e, k, "eraseColor", "(I)V");
    if (erase) (*e)->CallVoidMethod(e, bmp, erase, palette[id & 7]);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

F(jfloatArray, updateTexture)(E, jint id, jint w, jint h, jintArray rgb)
{
    int tw = 1, th = 1;
    while (tw < w) tw <<= 1;
    while (th < h) th <<= 1;
    jfloat v[4] = { 0, 0, (jfloat) w / tw, (jfloat) h / th };   /* texture corners of the image */
    jfloatArray a = (*e)->NewFloatArray(e, 4);
    if (a) (*e)->SetFloatArrayRegion(e, a, 0, 4, v);
    return a;
}

F(jint, draGetData)(E, jlong h, jstring key, jintArray data)
{
    char k[64];
    LOCK; Sess *s = find(h); int v = s && s->dev ? s->dev->fw : FW_VERSION; UNLOCK;
    jstr(e, key, k, sizeof k);
    if (strcmp(k, "dvr version")) return -1;
    put_ints(e, data, &v, 1);
    return 0;
}

static int cam_ok(jlong h, int ch) { LOCK; Sess *s = find(h); int r = s && ch >= 0 && ch < cams(s); UNLOCK; return r; }

F(jbyteArray, draGetCamName)(E, jlong h, jint n)
{
    char t[32];
    snprintf(t, sizeof t, "Camera %d", n + 1);
    return cam_ok(h, n) ? bytes(e, t) : NULL;
}

static int count(jlong h, int n) { LOCK; int r = find(h) ? n : 0; UNLOCK; return r; }
F(jint, draNumCam)(E, jlong h) { LOCK; Sess *s = find(h); int r = s ? cams(s) : 0; UNLOCK; return r; }
F(jint, draNumAlarm)(E, jlong h) { LOCK; Sess *s = find(h); int r = s && s->dev ? s->dev->nalarm : 0; UNLOCK; return r; }
F(jint, draClientId)(E, jlong h) { return count(h, (jint) h); }
F(jint, draGetConnectType)(E, jlong h) { LOCK; Sess *s = find(h); int r = s ? s->p2p : -1; UNLOCK; return r; }
F(jbyteArray, draGetModel)(E, jlong h) { return bytes(e, "SI-DVR4"); }

F(jbyteArray, draGetDvrName)(E, jlong h)
{
    char t[64] = "";
    LOCK;
    Sess *s = find(h);
    if (s && s->dev) strcpy(t, s->dev->name);
    UNLOCK;
    return t[0] ? bytes(e, t) : NULL;
}

F(void, draSetP2PMaster)(E, jlong h, jstring url, jint port, jstring api)
{
    LOCK; Sess *s = find(h); if (s) s->p2p = url != NULL; UNLOCK;
}
F(void, draSetP2PConnectType)(E, jlong h, jint type) {}

F(jint, draSetCb)(E, jlong h, jint mode)
{
    LOCK; Sess *s = find(h); if (s && mode >= 0 && mode <= 2) s->mode = mode; UNLOCK;
    return s ? 0 : -1;
}

static const char *reason_text(int code)
{
    switch (code) {
    case 0: return "Success";
    case 15: return "Device not found";
    case 25: return "Invalid ID";
    case 58: return "Disconnected";
    default: return "Error";
    }
}

F(jint, draGetReason)(E, jlong h, jobject sb, jint size)
{
    LOCK; Sess *s = find(h); int code = s ? s->reason : 58; UNLOCK;
    if (sb) {
        jclass k = (*e)->GetObjectClass(e, sb);
        jmethodID app = (*e)->GetMethodID(e, k, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
        jstring t = (*e)->NewStringUTF(e, reason_text(code));
        if (app && t) (*e)->DeleteLocalRef(e, (*e)->CallObjectMethod(e, sb, app, t));
        if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    }
    return code;
}

F(jbyteArray, getHealthData)(E)
{
    char t[128];
    int n[3] = { 0 };
    LOCK;
    for (Sess *s = sessions; s; s = s->next) n[s->kind] += s->connected;
    UNLOCK;
    snprintf(t, sizeof t, "cameras=%d;disk=ok;live=%d;search=%d;play=%d", g_cams, n[0], n[1], n[2]);
    return bytes(e, t);
}

F(jbyteArray, getDeviceUniqueKey)(E) { LOCK; char t[64]; strcpy(t, g_key); UNLOCK; return bytes(e, t); }
F(jbyteArray, getReleaseNote)(E) { LOCK; char t[128]; strcpy(t, g_note); UNLOCK; return bytes(e, t); }

F(jintArray, getPushSendMode)(E)
{
    int v[39];
    LOCK; memcpy(v, g_push, sizeof v); UNLOCK;
    jintArray a = (*e)->NewIntArray(e, 39);
    if (a) (*e)->SetIntArrayRegion(e, a, 0, 39, v);
    return a;
}

/* ---- login ---- */

static void login(jlong h, const char *addr, int port, const char *id)
{
    LOCK;
    Sess *s = find(h);
    if (s) { snprintf(s->addr, sizeof s->addr, "%s", addr); s->port = port; snprintf(s->id, sizeof s->id, "%s", id); }
    UNLOCK;
}

F(jint, draSetLogin)(E, jlong h, jstring ip, jint port, jstring id, jstring pw, jint timeout)
{
    char a[256], u[128];
    jstr(e, ip, a, sizeof a);
    jstr(e, id, u, sizeof u);
    login(h, a, port, u);
    return 0;
}

F(jint, draSetLoginCrypted)(E, jlong h, jstring ip, jint port, jbyteArray id, jbyteArray pw, jint timeout)
{
    char a[256], u[128];
    unsigned char in[512];
    jstr(e, ip, a, sizeof a);
    plain(in, zbytes(e, id, in, sizeof in), u, sizeof u);
    login(h, a, port, u);
    return 0;
}

/* ---- live ---- */

F(jlong, draLiveNew)(E, jint mode, jint range) { return session_new(e, c, LIVE); }
F(void, draLiveDelete)(E, jlong h) { session_delete(h); }
F(jint, draLiveStart)(E, jlong h) { return start(h); }
F(jint, draLiveStop)(E, jlong h) { return stop(h); }
F(jint, draLiveSetEventCb)(E, jlong h) { LOCK; Sess *s = find(h); if (s) s->evcb = 1; UNLOCK; return s ? 0 : -1; }
F(jint, draLiveSetAvCb)(E, jlong h) { LOCK; Sess *s = find(h); if (s) s->avcb = 1; UNLOCK; return s ? 0 : -1; }
F(void, draLiveDecodeInstance)(E, jlong h, jint threads, jint mode) {}
F(jint, draLiveSetDecMode)(E, jlong h, jint mode) { return 0; }

F(jint, draLiveShowEx)(E, jlong h, jint hmask, jint gmask, jint mode)
{
    LOCK; show(find(h), hmask, gmask); UNLOCK; return 0;
}

static jint set_int(jlong h, size_t off, int v)
{
    LOCK; Sess *s = find(h); if (s) *(int *) ((char *) s + off) = v; UNLOCK;
    return s ? 0 : -1;
}

F(jint, draLiveSetSkipp)(E, jlong h, jint ch, jint skip) { return set_int(h, offsetof(Sess, skip), skip); }

F(jint, draLiveAudio)(E, jlong h, jint ch)
{
    return ch == -1 || cam_ok(h, ch) ? set_int(h, offsetof(Sess, audio), ch) : -1;
}

/* Talk: the microphone data is taken and dropped (the stand-in has no speaker). */
F(void, draLiveRequestDVRTALKProtocol)(E, jlong h, jint ch, jbyteArray data, jint len) {}

/* Java passes (command, channel, speed or preset) in this order. */
F(jint, draLivePtz)(E, jlong h, jint cmd, jint ch, jint num)
{
    int known = (cmd >= 0 && cmd <= 13) || (cmd >= 23 && cmd <= 25) || cmd == 29 || cmd == 31 || cmd == 33 || cmd == 100;
    LOCK; Sess *s = find(h); int r = s && s->connected && known && bit(s, ch) ? 0 : -1; UNLOCK;
    return r;
}

F(jint, draLiveRebootDvr)(E, jlong h)
{
    LOCK;
    Sess *s = find(h);
    int r = s && s->connected ? 0 : -1;
    if (!r) {                          /* the device goes away; the app sees a drop */
        s->connected = 0;
        s->hmask = s->gmask = 0;
        s->reason = 58;
        cb(s, 200, 65538, 58);
    }
    UNLOCK;
    return r;
}

F(jint, draLiveNetworkBroken)(E, jlong h, jint flag) { LOCK; show(find(h), 0, 0); UNLOCK; return 0; }

F(jint, draLiveAlarm)(E, jlong h, jint mask, jint value)
{
    LOCK;
    Sess *s = find(h);
    int r = s && s->connected ? 0 : -1;
    if (!r) {
        int m = mask & ((1 << s->dev->nalarm) - 1), i = 0;
        s->dev->alarm = (s->dev->alarm & ~m) | (value & m);
        while (i < 31 && !(mask >> i & 1)) i++;
        event(s, 50, 8, i, "");
    }
    UNLOCK;
    return r;
}

F(jint, draLiveGetAlarmStatus)(E, jlong h, jintArray status)
{
    int v[NALARM], r = -1, n = 0;
    LOCK;
    Sess *s = find(h);
    if (s && s->dev) { r = 0; n = s->dev->nalarm; for (int i = 0; i < n; i++) v[i] = s->dev->alarm >> i & 1; }
    UNLOCK;
    if (!r) put_ints(e, status, v, n);
    return r;
}

F(jint, draLivePanicRecord)(E, jlong h, jint on) { ANSWER(h, 458792, on != 0, s->dev->panic = on != 0); }
F(jint, draLiveCheckHealth)(E, jlong h) { ANSWER(h, 458769, 0, g_cams = cams(s)); }

F(jint, draLiveSetDvrName)(E, jlong h, jstring name)
{
    char t[64];
    jstr(e, name, t, sizeof t);
    ANSWER(h, 458805, 0, if (t[0]) strcpy(s->dev->name, t); else r = -1);
}

static jint backup_dir(JNIEnv *env, jlong h, jstring dir)
{
    char d[512];
    jstr(env, dir, d, sizeof d);
    LOCK; Sess *s = find(h); if (s) strcpy(s->bdir, d); UNLOCK;
    return s && d[0] ? 0 : -1;
}

static jint backup(jlong h, int on)
{
    LOCK;
    Sess *s = find(h);
    int r = !s ? -1 : on ? backup_open(s) : s->bf ? (backup_close(s, 1), 0) : -1;
    UNLOCK;
    return r;
}

/* Java passes (null, folder): the folder is the second string. */
F(jint, draLiveSetBackupName)(E, jlong h, jstring path, jstring dir) { return backup_dir(e, h, dir); }
F(jint, draLiveStartBackup)(E, jlong h, jint type) { return backup(h, 1); }
F(jint, draLiveStopBackup)(E, jlong h) { return backup(h, 0); }

/* Audio back channel: current channel per device, every camera can take it. */
F(jint, draLiveGetABCSupport)(E, jlong h) { ANSWER(h, 458912, 1, ); }
F(jint, draLiveGetABCChannelList)(E, jlong h) { ANSWER(h, 458916, (int) all(s), ); }
F(jint, draLiveGetABCChannel)(E, jlong h) { ANSWER(h, 458913, s->dev->abc, ); }
F(jint, draLiveSetABC)(E, jlong h, jint id) { ANSWER(h, 458915, 0, if (bit(s, id)) s->dev->abc = id; else r = -1); }
F(jint, draLiveRemoveABC)(E, jlong h, jint id) { ANSWER(h, 458917, 0, s->dev->abc = -1); }

/* ---- push: settings kept per device; getPushSendMode/getDeviceUniqueKey give the last answer ---- */

F(jint, draLiveCheckPushSupport)(E, jlong h) { ANSWER(h, 458884, 1, ); }
F(jint, draLiveGetPushSendMode)(E, jlong h) { ANSWER(h, 458887, 0, memcpy(g_push, s->dev->push, sizeof g_push)); }

F(jint, draLiveSetPushSendMode)(E, jlong h, jint flag, jint from, jint to)
{
    ANSWER(h, 458880, 0, s->dev->push[2] = flag; s->dev->push[3] = from; s->dev->push[4] = to);
}

/* Java passes (user, channels, flag, from, to, 32 event bytes, system byte, interval). */
F(jint, draLiveSetPushEventSetting)(E, jlong h, jint user, jint chs, jint flag, jint from, jint to,
                                    jbyteArray events, jbyte sys, jint interval)
{
    jbyte ev[32];
    if (!events || (*e)->GetArrayLength(e, events) < 32) return -1;
    (*e)->GetByteArrayRegion(e, events, 0, 32, ev);
    int v[39] = { user, chs, flag, from, to };
    for (int i = 0; i < 32; i++) v[5 + i] = (unsigned char) ev[i];
    v[37] = (unsigned char) sys;
    v[38] = interval;
    ANSWER(h, 458888, 0, memcpy(s->dev->push, v, sizeof v));
}

/* Java passes (token, old token). The device key is made from the device's address. */
F(jint, draLiveRegisterPushToken)(E, jlong h, jstring token, jstring old)
{
    char t[256];
    jstr(e, token, t, sizeof t);
    ANSWER(h, 458882, 0,
           unsigned k = 2166136261u;
           if (!t[0]) r = -1;
           else {
               for (char *p = s->dev->key; *p; p++) k = (k ^ (unsigned char) *p) * 16777619u;
               snprintf(g_key, sizeof g_key, "1%08X%08X", k, k * 2654435761u);
           });
}

F(jint, draLiveRemovePushToken)(E, jlong h, jstring token) { ANSWER(h, 458885, 0, ); }

/* ---- firmware: update supported; the check answers 1 when the device runs older firmware than
 * FW_VERSION; the update server and the note answer at once (the app's background work lets the
 * device go 200 ms after the check); getReleaseNote gives the last note asked for ---- */

#define V(v) (v) >> 24 & 0xFF, (v) >> 16 & 0xFF, (v) >> 8 & 0xFF, (v) & 0xFF

F(jint, draLiveCheckUpdateSupport)(E, jlong h) { ANSWER(h, 458900, 1, ); }
F(jint, draLiveCheckFwVersionUpdate)(E, jlong h) { ANSWER(h, 458896, s->dev->fw < FW_VERSION, ); }
F(jint, draLiveGetUpdateServerInfo)(E, jlong h) { ANSWER(h, 458898, 0, ); }
F(jint, draLiveGetUpdateDeviceInfo)(E, jlong h) { ANSWER(h, 458897, 0, ); }

F(jint, draLiveGetUpdateReleaseNote)(E, jlong h)
{
    ANSWER(h, 458899, 0,
           if (s->dev->fw < FW_VERSION)
               snprintf(g_note, sizeof g_note, "Firmware %d.%d.%d.%d is available; this device runs %d.%d.%d.%d.",
                        V(FW_VERSION), V(s->dev->fw));
           else snprintf(g_note, sizeof g_note, "Firmware %d.%d.%d.%d: this is the latest version.", V(s->dev->fw)));
}

/* ---- search ---- */

F(jlong, draSearchNew)(E, jint range) { return session_new(e, c, SEARCH); }
F(void, draSearchDelete)(E, jlong h) { session_delete(h); }
F(jint, draSearchConnect)(E, jlong h) { return start(h); }
F(jint, draSearchDisconnect)(E, jlong h) { return stop(h); }
F(jint, draSearchSetFilterRei)(E, jlong h, jint flag) { return set_int(h, offsetof(Sess, filter), flag); }
F(jint, draSearchLoadDataInfo)(E, jlong h) { ANSWER(h, 131075, 0, ); }

/* Java passes (year, month, day, record index); one recording a day, so the index is 0. */
F(jint, draSearchLoadRei)(E, jlong h, jint y, jint m, jint d, jint index)
{
    ANSWER(h, 131091, 0, if (m < 1 || m > 12 || d < 1 || d > days_in(y, m)) r = -1; else { s->y = y; s->m = m; s->d = d; });
}

F(jint, draSearchGetDateId)(E, jlong h, jintArray id)
{
    LOCK; Sess *s = find(h); int v = s && s->y ? s->y * 10000 + s->m * 100 + s->d : 0; UNLOCK;
    if (!v) return -1;
    put_ints(e, id, &v, 1);
    return 0;
}

F(jint, draSearchMonthIndex)(E, jlong h, jint y, jint m)
{
    int idx = y * 12 + m - 1 - first_month();
    return count(h, 1) && m >= 1 && m <= 12 && idx >= 0 && idx < MONTHS ? idx : -1;
}

/* Java passes (month index, int[1], int[1], int[32]): [day] = recordings on that day. */
F(jint, draSearchGetMonth)(E, jlong h, jint idx, jintArray month, jintArray updated, jintArray days)
{
    int mi = first_month() + idx, y = mi / 12, m = mi % 12 + 1, v[32] = { 0 }, from, to, ym = y * 100 + m, t = today(NULL);
    if (!count(h, 1) || idx < 0 || idx >= MONTHS) return -1;
    for (int d = 1; d <= days_in(y, m); d++) v[d] = span(y, m, d, &from, &to);
    put_ints(e, month, &ym, 1);
    put_ints(e, updated, &t, 1);
    put_ints(e, days, v, 32);
    return 0;
}

/* Java passes (hour, channel, rec[60], evt[60]) for the day of draSearchLoadRei. */
F(jint, draSearchGetReiHour)(E, jlong h, jint hour, jint ch, jcharArray rec, jcharArray evt)
{
    jchar r[60] = { 0 }, v[60] = { 0 };
    int from = 0, to = 0;
    LOCK;
    Sess *s = find(h);
    int ok = s && s->y && bit(s, ch) && span(s->y, s->m, s->d, &from, &to), filter = s && s->filter;
    UNLOCK;
    for (int i = 0; ok && i < 60; i++) {
        int t = hour * 3600 + i * 60;
        v[i] = t >= from && t < to && i >= 10 && i < 15;
        r[i] = filter ? v[i] : t >= from && t < to;
    }
    if (rec && (*e)->GetArrayLength(e, rec) >= 60) (*e)->SetCharArrayRegion(e, rec, 0, 60, r);
    if (evt && (*e)->GetArrayLength(e, evt) >= 60) (*e)->SetCharArrayRegion(e, evt, 0, 60, v);
    return ok ? 0 : -1;
}

/* ---- playback ---- */

F(jlong, draPlayNew)(E, jint client)
{
    jlong h = session_new(e, c, PLAY);
    LOCK; Sess *s = find(h); if (s) s->search = client; UNLOCK;
    return h;
}

F(void, draPlayDelete)(E, jlong h) { session_delete(h); }

/* The play session logs in through the search session it is given. */
F(jint, draPlayStart)(E, jlong h, jlong search)
{
    LOCK; Sess *s = find(h); if (s) s->search = search; UNLOCK;
    return s ? start(h) : -1;
}

F(jint, draPlayStop)(E, jlong h) { return stop(h); }
F(jint, draPlaySetEventCb)(E, jlong h) { LOCK; Sess *s = find(h); if (s) s->evcb = 1; UNLOCK; return s ? 0 : -1; }
F(jint, draPlaySetAvCb)(E, jlong h) { LOCK; Sess *s = find(h); if (s) s->avcb = 1; UNLOCK; return s ? 0 : -1; }
F(void, draPlayDecodeInstance)(E, jlong h, jint threads) {}
F(jint, draPlaySetDecMode)(E, jlong h, jint mode) { return 0; }
F(jint, draPlaySetSkipMode)(E, jlong h, jint mode) { return 0; }
F(jint, draPlaySetErecOnly)(E, jlong h, jint only) { return 0; }
F(jint, draPlaySetSkipp)(E, jlong h, jint ch, jint skip) { return set_int(h, offsetof(Sess, skip), skip); }
F(jint, draPlayNetworkBroken)(E, jlong h, jint flag) { LOCK; show(find(h), 0, 0); UNLOCK; return 0; }

F(jint, draPlayAudio)(E, jlong h, jint ch)
{
    return ch == -1 || cam_ok(h, ch) ? set_int(h, offsetof(Sess, audio), ch) : -1;
}

F(jint, draPlayShowEx)(E, jlong h, jint hmask, jint gmask) { LOCK; show(find(h), hmask, gmask); UNLOCK; return 0; }

F(jint, draPlaySetDate)(E, jlong h, jint id)
{
    int y = id / 10000, m = id / 100 % 100, d = id % 100;
    if (m < 1 || m > 12 || d < 1 || d > days_in(y, m)) return -1;
    LOCK; Sess *s = find(h); if (s) { s->y = y; s->m = m; s->d = d; } UNLOCK;
    return s ? 0 : -1;
}

F(jint, draPlayPos)(E, jlong h, jdouble pos)
{
    LOCK; Sess *s = find(h); if (s) { s->pos = pos; drop(h, AV); } UNLOCK;
    return s ? 0 : -1;
}

F(jint, draPlayRate)(E, jlong h, jdouble rate)
{
    LOCK;
    Sess *s = find(h);
    if (s) {
        int was = streaming(s);
        s->rate = rate;
        if (!was) s->tick = now_ms() + TICK;
        pthread_cond_signal(&wake);
    }
    UNLOCK;
    return s ? 0 : -1;
}

F(jint, draPlaySetBackupName)(E, jlong h, jstring path, jstring dir) { return backup_dir(e, h, dir); }
F(jint, draPlayStartBackup)(E, jlong h, jint type) { return backup(h, 1); }
F(jint, draPlayStopBackup)(E, jlong h) { return backup(h, 0); }

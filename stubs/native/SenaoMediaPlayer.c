/*
 * Stand-in for libSenaoMediaPlayer, the native decoder and renderer behind
 * util/mediaplayer/SenaoMediaPlayer. It decodes nothing. It opens the source (a file, or an http
 * URL asked with HEAD), takes the length from its size at a fixed 100000 bytes a second, runs the
 * position with real time while playing, and reports a plain 320x240 picture and silence through
 * the Java callbacks, with progress (in microseconds), the end and a failure to open.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define F(n) Java_com_lorsara_util_mediaplayer_SenaoMediaPlayer_##n
#define NOOP(n, ...) JNIEXPORT void JNICALL F(n)(JNIEnv *e, jobject o, ##__VA_ARGS__) {}
#define RATE 100000
#define TICK 100000
#define MSG_PLAY_FAIL 5
#define MSG_PLAY_END 6

typedef struct {
	char url[4096];
	volatile jlong pos, len;
	volatile int open, paused, stopped, audio;
} Player;
static Player players[8];

static Player *P(JNIEnv *e, jobject o) {
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mNativeContext", "I");
	return &players[(*e)->GetIntField(e, o, f) & 7];
}

static void call(JNIEnv *e, jobject o, const char *name, const char *sig, ...) {
	va_list a;
	va_start(a, sig);
	(*e)->CallVoidMethodV(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig), a);
	va_end(a);
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionDescribe(e);
		(*e)->ExceptionClear(e);
	}
}

static void event(JNIEnv *e, jobject o, int what, const char *msg) {
	jstring s = (*e)->NewStringUTF(e, msg);
	call(e, o, "onStatusChangeNotify", "(ILjava/lang/String;)V", what, s);
	(*e)->DeleteLocalRef(e, s);
}

static jlong now(void) {
	struct timeval t;
	gettimeofday(&t, NULL);
	return t.tv_sec * 1000000LL + t.tv_usec;
}

/* The size in bytes of a file or of what an http server would send, -1 when it can't be had. */
static long long source_size(const char *url) {
	struct stat st;
	if (strncmp(url, "http://", 7) != 0) {
		if (strncmp(url, "file://", 7) == 0)
			url += 7;
		return stat(url, &st) == 0 && S_ISREG(st.st_mode) ? st.st_size : -1;
	}
	char host[256], buf[4096], *port;
	const char *path = strchr(url + 7, '/');
	size_t n = path ? (size_t) (path - url - 7) : strlen(url + 7);
	if (n >= sizeof host)
		return -1;
	memcpy(host, url + 7, n);
	host[n] = 0;
	port = strchr(host, ':');
	if (port)
		*port++ = 0;
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
	if (getaddrinfo(host, port ? port : "80", &hints, &ai) != 0)
		return -1;
	int fd = socket(ai->ai_family, SOCK_STREAM, 0), got = 0, r;
	if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
		dprintf(fd, "HEAD %s HTTP/1.0\r\nHost: %s\r\n\r\n", path ? path : "/", host);
		while (got < (int) sizeof buf - 1 && (r = read(fd, buf + got, sizeof buf - 1 - got)) > 0)
			got += r;
	}
	buf[got] = 0;
	if (fd >= 0)
		close(fd);
	freeaddrinfo(ai);
	int code = 0;
	char *cl = strcasestr(buf, "\ncontent-length:");
	return sscanf(buf, "HTTP/%*s %d", &code) == 1 && code == 200 && cl ? atoll(cl + 16) : -1;
}

JNIEXPORT void JNICALL F(nativeCreatePlayer)(JNIEnv *e, jobject o, jint id) {
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mNativeContext", "I");
	(*e)->SetIntField(e, o, f, id);
	memset(P(e, o), 0, sizeof(Player));
}

JNIEXPORT void JNICALL F(nativeSetDataSource)(JNIEnv *e, jobject o, jstring url) {
	Player *p = P(e, o);
	const char *s = (*e)->GetStringUTFChars(e, url, NULL);
	snprintf(p->url, sizeof p->url, "%s", s);
	(*e)->ReleaseStringUTFChars(e, url, s);
	p->pos = p->len = 0;
	p->open = p->audio = 0;
}

/* The read thread: runs for the whole session, until a stop or the end. A stop already under way
 * (it may come before this thread gets here) ends the session at once. */
JNIEXPORT void JNICALL F(nativePlay)(JNIEnv *e, jobject o) {
	Player *p = P(e, o);
	if ((*e)->GetBooleanField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "isStopping", "Z")))
		return;
	p->stopped = 0;
	long long size = source_size(p->url);
	if (size < 0) {
		event(e, o, MSG_PLAY_FAIL, "cannot open source");
		return;
	}
	p->len = size * 1000000 / RATE;
	p->open = 1;
	int told = 0;
	jlong last = now();
	while (!p->stopped) {
		usleep(TICK);
		jlong t = now();
		if (!p->paused) {
			if (!told)
				call(e, o, "onProgressUpdate", "(JJZZ)V", (jlong) -1, p->len, JNI_FALSE, JNI_TRUE);
			told = 1;
			p->pos = p->pos + (t - last) < p->len ? p->pos + (t - last) : p->len;
			call(e, o, "onProgressUpdate", "(JJZZ)V", p->pos, p->len, JNI_FALSE, JNI_TRUE);
			if (p->pos >= p->len) {
				event(e, o, MSG_PLAY_END, "end of stream");
				break;
			}
		}
		last = t;
	}
}

static int running(Player *p) {
	return p->open && !p->paused && !p->stopped && p->pos < p->len;
}

JNIEXPORT void JNICALL F(nativePlayVideo)(JNIEnv *e, jobject o) {
	Player *p = P(e, o);
	usleep(TICK);
	if (running(p))
		call(e, o, "onImageUpdate", "(II)V", 320, 240);
}

JNIEXPORT void JNICALL F(nativePlayAudio)(JNIEnv *e, jobject o) {
	Player *p = P(e, o);
	usleep(TICK);
	if (!running(p))
		return;
	if (!p->audio)
		call(e, o, "onSetAudioFormat", "(III)V", 8000, 16, 1);
	p->audio = 1;
	jbyteArray silence = (*e)->NewByteArray(e, 1600);
	call(e, o, "onAudioUpdate", "([BI)V", silence, 1600);
	(*e)->DeleteLocalRef(e, silence);
}

JNIEXPORT jboolean JNICALL F(nativePause)(JNIEnv *e, jobject o, jboolean pause) {
	P(e, o)->paused = pause;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(nativeSeekTo)(JNIEnv *e, jobject o, jlong time) {
	Player *p = P(e, o);
	if (!p->open || time < 0 || time > p->len)
		return JNI_FALSE;
	p->pos = time;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL F(nativeStop)(JNIEnv *e, jobject o, jboolean clean) { P(e, o)->stopped = 1; }
JNIEXPORT void JNICALL F(nativeDestroyPlayer)(JNIEnv *e, jobject o) { P(e, o)->stopped = 1; }
JNIEXPORT jlong JNICALL F(nativeGetPlaybackTime)(JNIEnv *e, jobject o) { return P(e, o)->pos; }
JNIEXPORT jlong JNICALL F(nativeGetPlaybackDuration)(JNIEnv *e, jobject o) { return P(e, o)->len; }
JNIEXPORT jboolean JNICALL F(nativeHasVideo)(JNIEnv *e, jobject o) { return P(e, o)->open; }
JNIEXPORT jint JNICALL F(nativeGetVideoWidth)(JNIEnv *e, jobject o) { return P(e, o)->open ? 320 : 0; }
JNIEXPORT jint JNICALL F(nativeGetVideoHeight)(JNIEnv *e, jobject o) { return P(e, o)->open ? 240 : 0; }
JNIEXPORT jint JNICALL F(nativePrepare)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(nativeGetResultCode)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jfloat JNICALL F(nativeGetScaleX)(JNIEnv *e, jobject o) { return 1; }
JNIEXPORT jfloat JNICALL F(nativeGetScaleY)(JNIEnv *e, jobject o) { return 1; }
JNIEXPORT jfloat JNICALL F(nativeGetScrollX)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jfloat JNICALL F(nativeGetScrollY)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jboolean JNICALL F(nativeSetupSurface)(JNIEnv *e, jobject o, jobject s) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL F(nativeUpdateSurface)(JNIEnv *e, jobject o, jobject s, jint w, jint h, jint bpp,
		jboolean keep) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL F(nativeSnapshot)(JNIEnv *e, jobject o, jstring path) { return JNI_FALSE; }
JNIEXPORT jintArray JNICALL F(nativeGetSnapshot)(JNIEnv *e, jobject o) { return NULL; }
JNIEXPORT jboolean JNICALL F(nativeStartRecording)(JNIEnv *e, jobject o, jstring path) { return JNI_FALSE; }
JNIEXPORT void JNICALL F(nativeSetDebugLevel)(JNIEnv *e, jclass c, jint level) {}
JNIEXPORT void JNICALL F(nativeSetLive555DebugLevel)(JNIEnv *e, jclass c, jint level) {}
NOOP(nativeStopRecording)
NOOP(nativeClearScreen)
NOOP(nativePaint)
NOOP(nativeEnablePlayback)
NOOP(nativeRemoveSurface, jobject s)
NOOP(nativeEnablePreview, jboolean b)
NOOP(nativeEnableDecode, jboolean b)
NOOP(nativeEnableAudio, jboolean b)
NOOP(nativeEnableLive555, jboolean b)
NOOP(nativeEnableOpenSLES, jboolean b)
NOOP(nativeScroll, jfloat dx, jfloat dy)
NOOP(nativeSetupScope, jfloat x, jfloat y, jfloat sx, jfloat sy)
NOOP(nativeUpdateScope, jfloat x, jfloat y, jfloat sx, jfloat sy)
NOOP(nativeStretch, jint w, jint h, jfloat px, jfloat py)

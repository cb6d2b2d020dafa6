/*
 * Plain stand-in for the Windows native libraries (NativeSupport.dll, lkhost.dll, lkvoice.dll, ...).
 * The real modules capture the screen, voice and video on Windows; they cannot run here. This one
 * small JNI library is built by the project's build and placed in the run folder under each DLL
 * name. It exports every native method of dorlatro.nativecontrols.*Dll and
 * dorlatro.utilities.NativeSupport and behaves plainly:
 * - state is kept per module (the Java class), since Start and Stop come on fresh instances;
 * - Init/Initialize/ReceiveMsg/ReceiveNodeMsg/DispatchMsg return at once and print one line;
 * - Start and SendMsgProc block until Stop/Shutdown; SendMsgProc then returns 0;
 * - the modules with a window of their own (voice, video, file transfer, cobrowse, whiteboard,
 *   system info, recovery) show a small one while they run, when there is a display: a click on
 *   it (or closing it) ends the module as closing the real one does. On Start they send one
 *   message, their name and the text they were initialised with (the video module's file), and
 *   they print the text of what they receive;
 * - LkHostAppletDll answers the viewer's refresh request with a viewport update (24 bits per
 *   pixel, the size it was initialised with) and a computed full frame that changes per frame,
 *   then sends a new frame at each scan (the scan rate of DispatchMsg 0), and prints the mouse
 *   and key records it receives; its window (sending nothing) stops the sharing as the others'
 *   do;
 * - ExportAppletDll answers the end of the input with a finished status (0);
 * - NativeSupport: DispatchIpc reads one line from standard input, RebootToUrl and PostMessage
 *   print, RegQueryValue answers "not found", CheckMfc42Dll answers "present" (0).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>

struct output
{
	struct output *next;
	int len, flavor;
	unsigned char data[];
};

static struct module
{
	char name[64], text[256];
	int stopped, width, height, frame, scan;
	struct output *first, *last;
} modules[32];
static int moduleCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

static void say(JNIEnv *env, const char *text)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* the module of an instance: its class's simple name, e.g. LkHostAppletDll */
static struct module *module(JNIEnv *env, jobject self)
{
	jclass type = (*env)->GetObjectClass(env, self);
	jmethodID simpleName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "getSimpleName", "()Ljava/lang/String;");
	jstring name = (*env)->CallObjectMethod(env, type, simpleName);
	const char *text = (*env)->GetStringUTFChars(env, name, NULL);
	struct module *m = NULL;
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < moduleCount && !m; i++)
		if (strcmp(modules[i].name, text) == 0)
			m = &modules[i];
	if (!m)
	{
		m = &modules[moduleCount++];
		snprintf(m->name, sizeof m->name, "%s", text);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, text);
	return m;
}

/* one line: the module's name, then what it received */
static void report(JNIEnv *env, struct module *m, const char *format, ...)
{
	char line[256];
	va_list args;
	int n = snprintf(line, sizeof line, "%s:", m->name);
	va_start(args, format);
	vsnprintf(line + n, sizeof line - n, format, args);
	va_end(args);
	say(env, line);
}

/* queue one message for SendMsgProc; flavor becomes its appModule[0] */
static void emit(struct module *m, const unsigned char *data, int len, int flavor)
{
	struct output *o = malloc(sizeof *o + len);
	o->next = NULL;
	o->len = len;
	o->flavor = flavor;
	memcpy(o->data, data, len);
	pthread_mutex_lock(&lock);
	if (m->last)
		m->last->next = o;
	else
		m->first = o;
	m->last = o;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

static void put32(unsigned char *p, int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int get32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (int)((unsigned)p[3] << 24);
}

/* one full-frame BUFFER_UPDATE (0), B,G,R pixels */
static void scan(struct module *m)
{
	int w = m->width, h = m->height, x, y, n = m->frame++;
	unsigned char *frame = malloc(21 + (size_t)w * h * 3), *p = frame + 21;
	frame[0] = 0;
	put32(frame + 1, 0);
	put32(frame + 5, 0);
	put32(frame + 9, w);
	put32(frame + 13, h);
	put32(frame + 17, w * h * 3);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
		{
			*p++ = x + 8 * n;
			*p++ = y + 8 * n;
			*p++ = (x + y) / 4 + 32 * n;
		}
	/* -1 tells ViewportApplet the update is whole, so it is sent at once */
	emit(m, frame, 21 + w * h * 3, -1);
	free(frame);
}

/* the refresh answer: VIEWPORT_UPDATE (11), then a full frame */
static void refresh(struct module *m)
{
	unsigned char viewport[33] = {11};
	put32(viewport + 1, m->width);
	put32(viewport + 5, m->height);
	put32(viewport + 9, m->width);
	put32(viewport + 13, m->height);
	put32(viewport + 17, 24);
	put32(viewport + 21, 0xff0000);
	put32(viewport + 25, 0xff00);
	put32(viewport + 29, 0xff);
	emit(m, viewport, sizeof viewport, 0);
	scan(m);
}

/* the viewer's records: 3/6 refresh, 4 mouse (21 bytes), 5 key (11 bytes) */
static void hostRecords(JNIEnv *env, struct module *m, const unsigned char *b, int len)
{
	int i = 0;
	while (i < len)
	{
		if (b[i] == 3 || b[i] == 6)
		{
			refresh(m);
			i += 1;
		}
		else if (b[i] == 4 && i + 21 <= len)
		{
			report(env, m, "mouse:%d,%d action %d modifiers %d clicks %d",
					get32(b + i + 1), get32(b + i + 5), get32(b + i + 9), get32(b + i + 13), get32(b + i + 17));
			i += 21;
		}
		else if (b[i] == 5 && i + 11 <= len)
		{
			report(env, m, "key:char %d action %d code %d modifiers %d",
					b[i + 1], b[i + 2], get32(b + i + 3), get32(b + i + 7));
			i += 11;
		}
		else
			break;
	}
}

/* the modules that show a window and send their name on Start */
static int windowed(struct module *m)
{
	static const char *names[] = {"LkVoiceAppletDll", "LkVideoAppletDll", "FTHostAppletDll", "FTUserAppletDll",
		"CobrowseAppletDll", "WhiteBoardAppletDll", "SIHostAppletDll", "SIUserAppletDll", "RIHostAppletDll",
		"RIUserAppletDll"};
	int i;
	for (i = 0; i < (int)(sizeof names / sizeof *names); i++)
		if (strcmp(m->name, names[i]) == 0)
			return i + 1;
	return 0;
}

/* the text of a buffer, when it is all printable up to its end or a zero byte */
static const char *text(const jbyte *b, int len, char *out, int size)
{
	int i;
	*out = 0;
	for (i = 0; i < len && i < size - 1 && b[i]; i++)
		if (b[i] < 32 || b[i] > 126)
			return out;
	memcpy(out, b, i);
	out[i] = 0;
	return out;
}

static void init(JNIEnv *env, jobject self, const char *call, jint appModule, jint type, jint subType, jbyteArray coder)
{
	struct module *m = module(env, self);
	int len = coder ? (*env)->GetArrayLength(env, coder) : 0;
	jbyte *b = len > 1 ? (*env)->GetByteArrayElements(env, coder, NULL) : NULL;
	/* the coder's first byte is a flag; a path or file name follows */
	text(b ? b + 1 : NULL, len - 1, m->text, sizeof m->text);
	if (b)
		(*env)->ReleaseByteArrayElements(env, coder, b, JNI_ABORT);
	pthread_mutex_lock(&lock);
	while (m->first)
	{
		struct output *o = m->first;
		m->first = o->next;
		free(o);
	}
	m->last = NULL;
	m->stopped = 0;
	m->width = type;
	m->height = subType;
	m->frame = 0;
	m->scan = 0;
	pthread_mutex_unlock(&lock);
	report(env, m, "%s:%d,%d,%d%s%s", call, appModule, type, subType, *m->text ? ":" : "", m->text);
}

static int running(struct module *m)
{
	int running;
	pthread_mutex_lock(&lock);
	running = !m->stopped;
	pthread_mutex_unlock(&lock);
	return running;
}

static void stopped(struct module *m)
{
	pthread_mutex_lock(&lock);
	m->stopped = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

/* the module's window until it stops; a click or closing it stops the module */
static void show(JNIEnv *env, struct module *m)
{
	Display *d = XOpenDisplay(NULL);
	Window w;
	Atom close;
	XEvent e;
	char title[160];
	struct timespec tick = {0, 100000000};
	if (!d)
		return;
	snprintf(title, sizeof title, "%s (stand-in, pid %d): click to stop", m->name, (int)getpid());
	w = XCreateSimpleWindow(d, DefaultRootWindow(d), 300, 30 * windowed(m), 420, 24, 1,
			BlackPixel(d, DefaultScreen(d)), WhitePixel(d, DefaultScreen(d)));
	XStoreName(d, w, title);
	close = XInternAtom(d, "WM_DELETE_WINDOW", False);
	XSetWMProtocols(d, w, &close, 1);
	XSelectInput(d, w, ExposureMask | ButtonPressMask);
	XMapWindow(d, w);
	XFlush(d);
	while (running(m))
	{
		while (XPending(d))
		{
			XNextEvent(d, &e);
			if (e.type == Expose)
				XDrawString(d, w, DefaultGC(d, DefaultScreen(d)), 6, 16, title, strlen(title));
			else if (e.type == ButtonPress || e.type == ClientMessage)
			{
				report(env, m, "closed");
				stopped(m);
			}
		}
		nanosleep(&tick, NULL);
	}
	XDestroyWindow(d, w);
	XCloseDisplay(d);
}

static void start(JNIEnv *env, jobject self)
{
	struct module *m = module(env, self);
	report(env, m, "Start");
	if (windowed(m))
	{
		char hello[320];
		int n = snprintf(hello, sizeof hello, "%s%s%s", m->name, *m->text ? " " : "", m->text);
		/* a moment first, as a real module takes to come up: the others start theirs on the 2001 */
		struct timespec settle = {0, 300000000};
		nanosleep(&settle, NULL);
		emit(m, (unsigned char *)hello, n < (int)sizeof hello ? n : (int)sizeof hello - 1, 0);
		show(env, m);
	}
	else if (strcmp(m->name, "LkHostAppletDll") == 0)
		show(env, m);
	pthread_mutex_lock(&lock);
	while (!m->stopped)
		pthread_cond_wait(&changed, &lock);
	pthread_mutex_unlock(&lock);
}

static void stop(JNIEnv *env, jobject self, const char *call)
{
	struct module *m = module(env, self);
	report(env, m, "%s", call);
	stopped(m);
}

static void receive(JNIEnv *env, jobject self, const char *call, jbyteArray from, jbyteArray message, jint len)
{
	struct module *m = module(env, self);
	int size = message ? (*env)->GetArrayLength(env, message) : 0;
	if (len > size)
		len = size;
	if (windowed(m) && len > 0)
	{
		char node[64] = "", said[256];
		jbyte *b = (*env)->GetByteArrayElements(env, message, NULL);
		if (from)
		{
			jbyte *f = (*env)->GetByteArrayElements(env, from, NULL);
			text(f, (*env)->GetArrayLength(env, from), node, sizeof node);
			(*env)->ReleaseByteArrayElements(env, from, f, JNI_ABORT);
		}
		report(env, m, "%s:%d%s%s:%s", call, len, *node ? " from " : "", node, text(b, len, said, sizeof said));
		(*env)->ReleaseByteArrayElements(env, message, b, JNI_ABORT);
	}
	else
		report(env, m, "%s:%d", call, len);
	if (strcmp(m->name, "LkHostAppletDll") == 0 && strcmp(call, "ReceiveMsg") == 0 && len > 0)
	{
		jbyte *b = (*env)->GetByteArrayElements(env, message, NULL);
		hostRecords(env, m, (unsigned char *)b, len);
		(*env)->ReleaseByteArrayElements(env, message, b, JNI_ABORT);
	}
	/* ExportApplet's end of input: a record whose first byte is the code 2 or 3 */
	if (strcmp(m->name, "ExportAppletDll") == 0 && from && (*env)->GetArrayLength(env, from) > 0)
	{
		jbyte code;
		(*env)->GetByteArrayRegion(env, from, 0, 1, &code);
		if (code == 2 || code == 3)
		{
			unsigned char finished = 0;
			emit(m, &finished, 1, 0);
		}
	}
}

/* DispatchMsg 0 carries the viewport options; the first is the scan rate in ms */
static void dispatch(JNIEnv *env, jobject self, jint type, jbyteArray message, jint len)
{
	struct module *m = module(env, self);
	report(env, m, "DispatchMsg:%d:%d", type, len);
	if (type == 0 && message && len >= 4 && (*env)->GetArrayLength(env, message) >= 4)
	{
		jbyte b[4];
		(*env)->GetByteArrayRegion(env, message, 0, 4, b);
		pthread_mutex_lock(&lock);
		m->scan = get32((unsigned char *)b);
		pthread_mutex_unlock(&lock);
	}
}

static jint sendMsgProc(JNIEnv *env, jobject self, jbyteArray buffer, jintArray size)
{
	struct module *m = module(env, self);
	struct output *o;
	jint len, flavor;
	pthread_mutex_lock(&lock);
	while (!m->first && !m->stopped)
	{
		/* once refreshed, the host module scans again when the scan rate passes quietly */
		struct timespec until;
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += m->scan / 1000;
		until.tv_nsec += m->scan % 1000 * 1000000L;
		if (until.tv_nsec >= 1000000000L)
		{
			until.tv_sec++;
			until.tv_nsec -= 1000000000L;
		}
		if (m->frame > 0 && m->scan > 0 && strcmp(m->name, "LkHostAppletDll") == 0)
		{
			if (pthread_cond_timedwait(&changed, &lock, &until) != 0 && !m->first && !m->stopped)
			{
				pthread_mutex_unlock(&lock);
				scan(m);
				pthread_mutex_lock(&lock);
			}
		}
		else
			pthread_cond_wait(&changed, &lock);
	}
	o = m->stopped ? NULL : m->first;
	/* too large: ask for room and keep the message for the next call */
	if (o && o->len > (*env)->GetArrayLength(env, buffer))
	{
		pthread_mutex_unlock(&lock);
		return o->len;
	}
	if (o)
	{
		m->first = o->next;
		if (!m->first)
			m->last = NULL;
	}
	pthread_mutex_unlock(&lock);
	if (!o)
		return 0;
	len = o->len;
	flavor = o->flavor;
	(*env)->SetByteArrayRegion(env, buffer, 0, len, (jbyte *)o->data);
	(*env)->SetIntArrayRegion(env, size, 0, 1, &flavor);
	free(o);
	return len;
}

#define EXPORTS(C) \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_Init(JNIEnv *env, jobject self, jint a, jint t, jint s) \
{ init(env, self, "Init", a, t, s, NULL); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_Initialize(JNIEnv *env, jobject self, jint a, jint t, jint s, jbyteArray coder) \
{ init(env, self, "Initialize", a, t, s, coder); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_Start(JNIEnv *env, jobject self) \
{ start(env, self); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_Stop(JNIEnv *env, jobject self) \
{ stop(env, self, "Stop"); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_Shutdown(JNIEnv *env, jobject self) \
{ stop(env, self, "Shutdown"); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_ReceiveMsg(JNIEnv *env, jobject self, jbyteArray message, jint len) \
{ receive(env, self, "ReceiveMsg", NULL, message, len); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_ReceiveNodeMsg(JNIEnv *env, jobject self, jbyteArray from, jbyteArray message, jint len) \
{ receive(env, self, "ReceiveNodeMsg", from, message, len); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_DispatchMsg(JNIEnv *env, jobject self, jint type, jbyteArray message, jint len) \
{ dispatch(env, self, type, message, len); } \
JNIEXPORT void JNICALL Java_dorlatro_nativecontrols_##C##_TalkEnable(JNIEnv *env, jobject self, jint enabled) \
{ report(env, module(env, self), "TalkEnable:%d", enabled); } \
JNIEXPORT jint JNICALL Java_dorlatro_nativecontrols_##C##_SendMsgProc(JNIEnv *env, jobject self, jbyteArray buffer, jintArray size) \
{ return sendMsgProc(env, self, buffer, size); }

EXPORTS(NativeDll)
EXPORTS(CobrowseAppletDll)
EXPORTS(ExportAppletDll)
EXPORTS(FTHostAppletDll)
EXPORTS(FTUserAppletDll)
EXPORTS(LkHostAppletDll)
EXPORTS(LkKbdFilterAppletDll)
EXPORTS(LkVideoAppletDll)
EXPORTS(LkVoiceAppletDll)
EXPORTS(RIHostAppletDll)
EXPORTS(RIUserAppletDll)
EXPORTS(SIHostAppletDll)
EXPORTS(SIUserAppletDll)
EXPORTS(VideoSupportDll)
EXPORTS(WhiteBoardAppletDll)

/* dorlatro.utilities.NativeSupport */

JNIEXPORT jint JNICALL Java_dorlatro_utilities_NativeSupport_DispatchIpc(JNIEnv *env, jobject self, jint channel, jbyteArray buffer, jintArray size)
{
	char line[4096];
	jint len, room;
	if (!fgets(line, sizeof line, stdin))
		return 1;
	line[strcspn(line, "\r\n")] = 0;
	len = strlen(line);
	(*env)->GetIntArrayRegion(env, size, 0, 1, &room);
	if (room > (*env)->GetArrayLength(env, buffer))
		room = (*env)->GetArrayLength(env, buffer);
	if (len > room)
		len = room;
	(*env)->SetByteArrayRegion(env, buffer, 0, len, (jbyte *)line);
	(*env)->SetIntArrayRegion(env, size, 0, 1, &len);
	return 0;
}

static void print(JNIEnv *env, const char *call, jstring text)
{
	const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	char line[4200];
	snprintf(line, sizeof line, "NativeSupport:%s:%s", call, s ? s : "null");
	if (s)
		(*env)->ReleaseStringUTFChars(env, text, s);
	say(env, line);
}

JNIEXPORT jint JNICALL Java_dorlatro_utilities_NativeSupport_RebootToUrl(JNIEnv *env, jobject self, jstring url)
{
	print(env, "RebootToUrl", url);
	return 0;
}

JNIEXPORT jint JNICALL Java_dorlatro_utilities_NativeSupport_PostMessage(JNIEnv *env, jobject self, jstring window, jint message, jint wParam, jint lParam, jstring text)
{
	char call[256];
	const char *w = window ? (*env)->GetStringUTFChars(env, window, NULL) : NULL;
	snprintf(call, sizeof call, "PostMessage:%s,%d,%d,%d", w ? w : "null", message, wParam, lParam);
	if (w)
		(*env)->ReleaseStringUTFChars(env, window, w);
	print(env, call, text);
	return 0;
}

/* 2: the Windows "file not found" code; 0 would mean the value was read */
JNIEXPORT jint JNICALL Java_dorlatro_utilities_NativeSupport_RegQueryValue(JNIEnv *env, jobject self, jint key, jstring path, jstring name, jbyteArray value)
{
	return 2;
}

/* 0: the library is present (TestApplet shows "0" as found) */
JNIEXPORT jint JNICALL Java_dorlatro_utilities_NativeSupport_CheckMfc42Dll(JNIEnv *env, jobject self)
{
	return 0;
}

/* Stand-in for the video client library (libobsc, JNI) that OBSClient loads, which cannot be had. It
 * connects to the camera stand-in (stubs/pages_carlive.py), asks for the stream of vsId, hands each
 * RGB_565 frame to OBSClient.frameIn and keeps the status obsGetStatus returns: below 0 dropped (-1)
 * or failed to connect (-2), 0-1 connecting, 2 connected. The key is passed on as it is.
 * Wire, little-endian: the request is a 16-byte command header {u32 0x41436D64, u32 0x20120830,
 * u16 cmd 0x1004 STREAM, u16 flag 0x1000 VIDEO, u32 len 28} and {u64 vsId, u32 streamId, 16-byte key};
 * each frame is a 28-byte header {u32 0x6153664D, u32 size, u32 sec, u32 usec, u8 type 1 video,
 * u8 sub_type 0 raw, u8 pad, u8 flags, u16 mode, u16 status, u32 reserved} and size bytes {u16 w, u16 h, w*h*2 bytes
 * RGB_565}. A camera that does not know vsId closes the connection. */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *Vm;
static jobject Client;
static jmethodID FrameIn, StatusIn;
static pthread_t Reader;
static volatile int Status = 0, Running = 0, Stop = 0;
static int Fd = -1;
static struct sockaddr_in Addr;
static unsigned char Request[44];

static void Put(unsigned char *p, uint64_t v, int n) {
	for (int i = 0; i < n; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static uint32_t Get(const unsigned char *p, int n) {
	uint32_t v = 0;
	for (int i = n - 1; i >= 0; i--) v = v << 8 | p[i];
	return v;
}

static int ReadFull(unsigned char *p, size_t n) {
	while (n > 0) {
		ssize_t r = read(Fd, p, n);
		if (r <= 0) return -1;
		p += r;
		n -= r;
	}
	return 0;
}

static void Call(JNIEnv *env, jmethodID m, jobject a, int b, int c) {
	if (m == StatusIn) (*env)->CallVoidMethod(env, Client, m, b);
	else (*env)->CallVoidMethod(env, Client, m, a, b, c);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void SetStatus(JNIEnv *env, int st) {
	Status = st;
	Call(env, StatusIn, NULL, st, 0);
}

static void *Run(void *arg) {
	JNIEnv *env;
	unsigned char head[28], *data = NULL;
	uint32_t cap = 0;
	int st = -2;
	(*Vm)->AttachCurrentThreadAsDaemon(Vm, (void **) &env, NULL);
	SetStatus(env, 1);
	if (connect(Fd, (struct sockaddr *) &Addr, sizeof Addr) == 0 && write(Fd, Request, sizeof Request) == sizeof Request) {
		st = -1;
		while (!Stop && ReadFull(head, 28) == 0 && Get(head, 4) == 0x6153664D) {
			uint32_t size = Get(head + 4, 4);
			if (size > (1 << 24)) break;
			if (size > cap) data = realloc(data, cap = size);
			if (ReadFull(data, size) != 0) break;
			int w = Get(data, 2), h = Get(data + 2, 2);
			if (head[16] != 1 || size < 4 + (uint32_t) w * h * 2) continue;
			if (Status != 2) SetStatus(env, 2);
			jobject bb = (*env)->NewDirectByteBuffer(env, data + 4, (jlong) w * h * 2);
			Call(env, FrameIn, bb, w, h);
			(*env)->DeleteLocalRef(env, bb);
		}
		free(data);
	}
	if (!Stop) SetStatus(env, st);
	(*Vm)->DetachCurrentThread(Vm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_ie7_e7netparking_OBSClient_obsExit(JNIEnv *env, jobject self) {
	if (!Running) return 0;
	Stop = 1;
	shutdown(Fd, SHUT_RDWR);
	pthread_join(Reader, NULL);
	close(Fd);
	(*env)->DeleteGlobalRef(env, Client);
	Running = 0;
	Status = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ie7_e7netparking_OBSClient_obsInit(JNIEnv *env, jobject self, jstring ip, jint port, jlong vsId, jint streamId, jbyteArray key) {
	Java_com_ie7_e7netparking_OBSClient_obsExit(env, self);
	const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
	memset(&Addr, 0, sizeof Addr);
	Addr.sin_family = AF_INET;
	Addr.sin_port = htons((uint16_t) port);
	int ok = inet_pton(AF_INET, s, &Addr.sin_addr);
	(*env)->ReleaseStringUTFChars(env, ip, s);
	if (ok != 1) return -1;
	Put(Request, 0x41436D64, 4);
	Put(Request + 4, 0x20120830, 4);
	Put(Request + 8, 0x1004, 2);
	Put(Request + 10, 0x1000, 2);
	Put(Request + 12, 28, 4);
	Put(Request + 16, (uint64_t) vsId, 8);
	Put(Request + 24, (uint32_t) streamId, 4);
	memset(Request + 28, 0, 16);
	if (key != NULL) {
		jsize n = (*env)->GetArrayLength(env, key);
		(*env)->GetByteArrayRegion(env, key, 0, n < 16 ? n : 16, (jbyte *) Request + 28);
	}
	(*env)->GetJavaVM(env, &Vm);
	jclass cls = (*env)->GetObjectClass(env, self);
	FrameIn = (*env)->GetMethodID(env, cls, "frameIn", "(Ljava/nio/ByteBuffer;II)V");
	StatusIn = (*env)->GetMethodID(env, cls, "obscStatus", "(I)V");
	Client = (*env)->NewGlobalRef(env, self);
	Fd = socket(AF_INET, SOCK_STREAM, 0);
	Status = 0;
	Stop = 0;
	if (Fd < 0 || pthread_create(&Reader, NULL, Run, NULL) != 0) {
		if (Fd >= 0) close(Fd);
		(*env)->DeleteGlobalRef(env, Client);
		Status = -2;
		return -1;
	}
	Running = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ie7_e7netparking_OBSClient_obsGetStatus(JNIEnv *env, jobject self) {
	return Status;
}

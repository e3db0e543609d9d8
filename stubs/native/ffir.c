/*
 * Stand-in for the camera's native SDK, JNI part (libFFIR.so): every native method of
 * com.syreria.app.photo_receiver.ControlFFIR, talking to the camera through libFTLPTPIP over the
 * socket that ControlFFIR hands to Java_SDK_SetOpenSocket. Camera events are polled and passed to
 * ControlFFIR.SDKCallBackFunc; ReadImage runs on its own thread and ends with RECEIVE_COMPLETE.
 * One camera session at a time; its handle goes to m_hCamera, the last error to m_ERRCode.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "ptpip.h"

#define ERR_PARAM 0x1002
#define ERR_COMMUNICATION 0x2001
#define ERR_TIMEOUT 0x2002
#define ERR_MEMFULL 0x9002

#define EVENT_ERROR (-1)
#define EVENT_RECEIVING 5
#define EVENT_RECEIVE_COMPLETE 6
#define EVENT_CAMERA_DISCONNECT 7
#define SDK_CANCEL 1

#define PORT_BASE 55740
#define POLL_INTERVAL_US 100000
#define READ_CHUNK (1024 * 1024)
/* After RECEIVING the app copies the array when its main thread takes the event and gives no sign when
 * it is done, so the array is refilled only after this pause. */
#define RECEIVING_PAUSE_US 500000
#define LINK_LOST (-2)

#define NATIVE(name) Java_com_syreria_app_photo_1receiver_ControlFFIR_Java_1SDK_1##name

static JavaVM *vm;
static jclass sdk_class;
static jmethodID callback_method;
static jfieldID handle_field, error_field, version_field;
static jmethodID new_info_method, name_method, date_method, format_method, format_thumb_method, size_method,
		size_thumb_method, width_method, height_method, width_thumb_method, height_thumb_method, orientation_method;

/* The session: its socket and handle, guarded by link_lock. */
static pthread_mutex_t link_lock = PTHREAD_MUTEX_INITIALIZER;
static int link_fd = -1;
static volatile int session = 0;
static int next_session = 1;
/* The socket handed over for the next Open. */
static int pending_fd = -1;
/* The session that the app is closing: its failures raise no event. */
static volatile int closing = 0;
static volatile int last_error = 0;
static int debug = 0;

static void trace(const char *what, const char *detail) {
	/* The polling that goes on all the time is left out. */
	if (debug && strcmp(detail, "POLL") != 0 && strcmp(detail, "NONE") != 0) {
		fprintf(stderr, "[FFIR] %s %s\n", what, detail);
	}
}

static int emit(JNIEnv *env, int h, int type, int param) {
	jint ret = (*env)->CallStaticIntMethod(env, sdk_class, callback_method, h, type, param, 0, NULL);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return ret;
}

/* Ends session h if it is still the open one. Called with link_lock held. */
static int end_session(int h) {
	if (h == 0 || session != h) {
		return 0;
	}
	shutdown(link_fd, SHUT_RDWR);
	close(link_fd);
	link_fd = -1;
	session = 0;
	return 1;
}

/* The link of session h failed: the camera has gone, unless the app is closing the session. */
static void lost(JNIEnv *env, int h) {
	int ended;
	pthread_mutex_lock(&link_lock);
	ended = end_session(h);
	pthread_mutex_unlock(&link_lock);
	if (ended && closing != h) {
		trace("camera disconnected", "");
		emit(env, h, EVENT_CAMERA_DISCONNECT, 0);
	}
}

/* One request of session h. 0: done, reply in reply; -1: refused, last_error set; LINK_LOST: the link
 * failed. Called with link_lock held. */
static int request(int h, const char *req, char *reply, int cap) {
	int r;
	if (h == 0 || session != h) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	trace(">", req);
	r = ptpip_request(link_fd, req, reply, cap);
	if (r < 0) {
		last_error = (r == PTPIP_TIMEOUT) ? ERR_TIMEOUT : ERR_COMMUNICATION;
		return LINK_LOST;
	}
	trace("<", reply);
	if (r > 0) {
		last_error = r;
		return -1;
	}
	return 0;
}

/* A request whose reply carries no data. Returns 0 or -1. */
static int simple_request(JNIEnv *env, int h, const char *req, char *reply, int cap) {
	int r;
	pthread_mutex_lock(&link_lock);
	r = request(h, req, reply, cap);
	pthread_mutex_unlock(&link_lock);
	if (r == LINK_LOST) {
		lost(env, h);
	}
	return r == 0 ? 0 : -1;
}

/* A request made of a word and a number, such as "MODE 1". Returns 0 or -1. */
static int command(JNIEnv *env, int h, const char *word, int value, char *reply, int cap) {
	char req[32];
	snprintf(req, sizeof req, "%s %d", word, value);
	return simple_request(env, h, req, reply, cap);
}

/* Reads a "DATA n" reply's bytes into a new buffer. Called with link_lock held. */
static int read_data(int h, const char *req, unsigned char **data, long *len) {
	char reply[64];
	int r = request(h, req, reply, sizeof reply);
	if (r != 0) {
		return r;
	}
	if (sscanf(reply, "DATA %ld", len) != 1 || *len < 0) {
		last_error = ERR_COMMUNICATION;
		return LINK_LOST;
	}
	*data = malloc(*len > 0 ? (size_t)*len : 1);
	if (*data == NULL) {
		last_error = ERR_MEMFULL;
		return LINK_LOST;
	}
	r = ptpip_recv_data(link_fd, *data, *len);
	if (r < 0) {
		free(*data);
		*data = NULL;
		last_error = (r == PTPIP_TIMEOUT) ? ERR_TIMEOUT : ERR_COMMUNICATION;
		return LINK_LOST;
	}
	return 0;
}

/* Polls the camera's events until it has none and passes them on. Called with link_lock held. */
static int drain_events(JNIEnv *env, int h) {
	char reply[128];
	int type, param;
	for (;;) {
		int r = request(h, "POLL", reply, sizeof reply);
		if (r != 0) {
			return r;
		}
		if (sscanf(reply, "EVENT %d %d", &type, &param) != 2) {
			return 0;
		}
		emit(env, h, type, param);
	}
}

static JNIEnv *attach(void) {
	JNIEnv *env = NULL;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	return env;
}

static void *poll_events(void *arg) {
	int h = (int)(intptr_t)arg;
	JNIEnv *env = attach();
	for (;;) {
		int r;
		usleep(POLL_INTERVAL_US);
		pthread_mutex_lock(&link_lock);
		if (session != h) {
			pthread_mutex_unlock(&link_lock);
			break;
		}
		r = drain_events(env, h);
		pthread_mutex_unlock(&link_lock);
		if (r == LINK_LOST) {
			lost(env, h);
			break;
		}
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void start_thread(void *(*run)(void *), void *arg) {
	pthread_t thread;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	pthread_create(&thread, &attr, run, arg);
	pthread_attr_destroy(&attr);
}

JNIEXPORT jint JNICALL NATIVE(Init)(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->GetJavaVM(env, &vm);
	sdk_class = (*env)->NewGlobalRef(env, cls);
	callback_method = (*env)->GetStaticMethodID(env, cls, "SDKCallBackFunc", "(IIIILjava/lang/String;)I");
	handle_field = (*env)->GetFieldID(env, cls, "m_hCamera", "I");
	error_field = (*env)->GetFieldID(env, cls, "m_ERRCode", "I");
	version_field = (*env)->GetFieldID(env, cls, "m_version", "J");
	new_info_method = (*env)->GetMethodID(env, cls, "NewReadImageInfoExArray", "(I)V");
	name_method = (*env)->GetMethodID(env, cls, "SetstrInternalNameArrayElement", "(ILjava/lang/String;)V");
	date_method = (*env)->GetMethodID(env, cls, "SetstrCaptureDateTimeArrayElement", "(ILjava/lang/String;)V");
	format_method = (*env)->GetMethodID(env, cls, "SetformatArrayElement", "(II)V");
	format_thumb_method = (*env)->GetMethodID(env, cls, "SetformatThumbnailArrayElement", "(II)V");
	size_method = (*env)->GetMethodID(env, cls, "SetdataSizeArrayElement", "(IJ)V");
	size_thumb_method = (*env)->GetMethodID(env, cls, "SetdataSizeThumbnailArrayElement", "(II)V");
	width_method = (*env)->GetMethodID(env, cls, "SetpixelWidthArrayElement", "(II)V");
	height_method = (*env)->GetMethodID(env, cls, "SetpixelHeightArrayElement", "(II)V");
	width_thumb_method = (*env)->GetMethodID(env, cls, "SetpixelWidthThumbnailArrayElement", "(II)V");
	height_thumb_method = (*env)->GetMethodID(env, cls, "SetpixelHeightThumbnailArrayElement", "(II)V");
	orientation_method = (*env)->GetMethodID(env, cls, "SetOrientationArrayElement", "(II)V");
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(Exit)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&link_lock);
	closing = session;
	end_session(session);
	pthread_mutex_unlock(&link_lock);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(SetDebugMode)(JNIEnv *env, jobject thiz, jint mode) {
	debug = mode;
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(SetOpenSocket)(JNIEnv *env, jclass cls, jint h, jint fd, jint port) {
	int copy = dup(fd);
	if (copy < 0) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	pthread_mutex_lock(&link_lock);
	if (pending_fd >= 0) {
		close(pending_fd);
	}
	pending_fd = copy;
	pthread_mutex_unlock(&link_lock);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(Open)(JNIEnv *env, jobject thiz, jint address, jstring phoneId, jint timeout) {
	char req[512], reply[128];
	const char *id = phoneId != NULL ? (*env)->GetStringUTFChars(env, phoneId, NULL) : NULL;
	int fd, h, r;

	snprintf(req, sizeof req, "OPEN %s", id != NULL ? id : "");
	if (id != NULL) {
		(*env)->ReleaseStringUTFChars(env, phoneId, id);
	}
	pthread_mutex_lock(&link_lock);
	/* A session that the camera dropped, or that was never closed, ends here. */
	closing = session;
	end_session(session);
	fd = pending_fd;
	pending_fd = -1;
	pthread_mutex_unlock(&link_lock);
	if (fd < 0) {
		fd = ptpip_connect((unsigned int)address, PORT_BASE, timeout);
	}
	if (fd < 0) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	ptpip_set_timeout(fd, timeout);

	pthread_mutex_lock(&link_lock);
	link_fd = fd;
	h = next_session++;
	session = h;
	r = request(h, req, reply, sizeof reply);
	if (r == 0) {
		(*env)->SetIntField(env, thiz, handle_field, h);
		/* The events that the camera announces on connecting arrive before Open returns. */
		r = drain_events(env, h);
	}
	if (r != 0) {
		closing = h;
		end_session(h);
		pthread_mutex_unlock(&link_lock);
		return -1;
	}
	pthread_mutex_unlock(&link_lock);
	start_thread(poll_events, (void *)(intptr_t)h);
	return h;
}

JNIEXPORT jint JNICALL NATIVE(Close)(JNIEnv *env, jobject thiz, jint h) {
	if (h != 0 && session == h) {
		closing = h;
		/* Unblocks a read in flight; the close waits for no transfer. */
		shutdown(link_fd, SHUT_RDWR);
	}
	pthread_mutex_lock(&link_lock);
	end_session(h);
	pthread_mutex_unlock(&link_lock);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(GetErrorNumber)(JNIEnv *env, jobject thiz, jint h) {
	int code = last_error;
	(*env)->SetIntField(env, thiz, error_field, code);
	return code;
}

JNIEXPORT jint JNICALL NATIVE(SetFunctionMode)(JNIEnv *env, jobject thiz, jint h, jint mode) {
	char reply[64];
	return command(env, h, "MODE", mode, reply, sizeof reply);
}

JNIEXPORT jint JNICALL NATIVE(GetFunctionVersion)(JNIEnv *env, jobject thiz, jint h, jint code) {
	char reply[64];
	long long version;
	if (command(env, h, "GETVER", code, reply, sizeof reply) != 0) {
		return -1;
	}
	if (sscanf(reply, "OK %lld", &version) != 1) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	(*env)->SetLongField(env, thiz, version_field, version);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(SetFunctionVersion)(JNIEnv *env, jobject thiz, jint h, jint code, jlong version) {
	char req[64], reply[64];
	snprintf(req, sizeof req, "SETVER %d %lld", code, (long long)version);
	return simple_request(env, h, req, reply, sizeof reply);
}

JNIEXPORT jint JNICALL NATIVE(SetImageForceCompression)(JNIEnv *env, jobject thiz, jint h, jint on) {
	char reply[64];
	return command(env, h, "COMPRESS", on, reply, sizeof reply);
}

JNIEXPORT jint JNICALL NATIVE(SetImageCompressionRealInfo)(JNIEnv *env, jobject thiz, jint h, jint on) {
	char reply[64];
	return command(env, h, "REALINFO", on, reply, sizeof reply);
}

JNIEXPORT jint JNICALL NATIVE(ReadImageInfo)(JNIEnv *env, jobject thiz, jint h, jint index, jstring filter) {
	char reply[1024];
	int format, formatThumb, sizeThumb, width, height, widthThumb, heightThumb, orientation, nameAt = 0;
	long long size;
	char date[32];
	jstring name, capture;

	if (command(env, h, "INFO", index, reply, sizeof reply) != 0) {
		return -1;
	}
	if (sscanf(reply, "OK %d %d %lld %d %d %d %d %d %d %31s %n", &format, &formatThumb, &size, &sizeThumb, &width,
			&height, &widthThumb, &heightThumb, &orientation, date, &nameAt) != 10 || nameAt == 0) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	name = (*env)->NewStringUTF(env, reply + nameAt);
	capture = (*env)->NewStringUTF(env, date);
	(*env)->CallVoidMethod(env, thiz, new_info_method, 1);
	(*env)->CallVoidMethod(env, thiz, name_method, 0, name);
	(*env)->CallVoidMethod(env, thiz, date_method, 0, capture);
	(*env)->CallVoidMethod(env, thiz, format_method, 0, format);
	(*env)->CallVoidMethod(env, thiz, format_thumb_method, 0, formatThumb);
	(*env)->CallVoidMethod(env, thiz, size_method, 0, (jlong)size);
	(*env)->CallVoidMethod(env, thiz, size_thumb_method, 0, sizeThumb);
	(*env)->CallVoidMethod(env, thiz, width_method, 0, width);
	(*env)->CallVoidMethod(env, thiz, height_method, 0, height);
	(*env)->CallVoidMethod(env, thiz, width_thumb_method, 0, widthThumb);
	(*env)->CallVoidMethod(env, thiz, height_thumb_method, 0, heightThumb);
	(*env)->CallVoidMethod(env, thiz, orientation_method, 0, orientation);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, capture);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(ReadThumbnail)(JNIEnv *env, jobject thiz, jint h, jint index, jbyteArray data, jint size) {
	char req[32];
	unsigned char *bytes = NULL;
	long len = 0;
	int r;

	snprintf(req, sizeof req, "THUMB %d", index);
	pthread_mutex_lock(&link_lock);
	r = read_data(h, req, &bytes, &len);
	pthread_mutex_unlock(&link_lock);
	if (r == LINK_LOST) {
		lost(env, h);
	}
	if (r != 0) {
		return -1;
	}
	if (len > size || len > (*env)->GetArrayLength(env, data)) {
		free(bytes);
		last_error = ERR_PARAM;
		return -1;
	}
	(*env)->SetByteArrayRegion(env, data, 0, (jsize)len, (const jbyte *)bytes);
	free(bytes);
	return 0;
}

struct read_job {
	int h;
	int index;
	jbyteArray data;
	long size;
	long capacity;
};

/* Reads the image in pieces into the caller's array. When the image is larger than the array, the array
 * is refilled: RECEIVING follows each full array with more to come, and its answer may cancel. */
static void *read_image(void *arg) {
	struct read_job *job = arg;
	JNIEnv *env = attach();
	long done = 0, filled = 0;
	int r = 0, cancelled = 0;

	while (done < job->size && !cancelled) {
		char req[64];
		int refill = 0;
		unsigned char *bytes = NULL;
		long want = job->size - done, len = 0;
		if (want > READ_CHUNK) {
			want = READ_CHUNK;
		}
		if (want > job->capacity - filled) {
			want = job->capacity - filled;
		}
		snprintf(req, sizeof req, "READ %d %ld %ld", job->index, done, want);
		pthread_mutex_lock(&link_lock);
		r = read_data(job->h, req, &bytes, &len);
		if (r == 0 && (len != want)) {
			free(bytes);
			last_error = ERR_COMMUNICATION;
			r = -1;
		}
		if (r == 0) {
			(*env)->SetByteArrayRegion(env, job->data, (jsize)filled, (jsize)len, (const jbyte *)bytes);
			free(bytes);
			done += len;
			filled += len;
			if (filled == job->capacity && done < job->size) {
				cancelled = emit(env, job->h, EVENT_RECEIVING, (int)done) == SDK_CANCEL;
				filled = 0;
				refill = 1;
			}
			if ((done == job->size || cancelled) && session == job->h) {
				emit(env, job->h, EVENT_RECEIVE_COMPLETE, (int)done);
			}
		}
		pthread_mutex_unlock(&link_lock);
		if (r != 0) {
			break;
		}
		if (refill && !cancelled) {
			usleep(RECEIVING_PAUSE_US);
		}
	}
	if (r == LINK_LOST) {
		lost(env, job->h);
	} else if (r != 0) {
		emit(env, job->h, EVENT_ERROR, last_error);
	} else if (job->size == 0) {
		pthread_mutex_lock(&link_lock);
		if (session == job->h) {
			emit(env, job->h, EVENT_RECEIVE_COMPLETE, (int)done);
		}
		pthread_mutex_unlock(&link_lock);
	}
	(*env)->DeleteGlobalRef(env, job->data);
	free(job);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL NATIVE(ReadImage)(JNIEnv *env, jobject thiz, jint h, jint index, jbyteArray data, jlong size) {
	struct read_job *job;
	if (h == 0 || session != h) {
		last_error = ERR_COMMUNICATION;
		return -1;
	}
	if (data == NULL || size < 0 || (*env)->GetArrayLength(env, data) == 0) {
		last_error = ERR_PARAM;
		return -1;
	}
	job = malloc(sizeof *job);
	if (job == NULL) {
		last_error = ERR_MEMFULL;
		return -1;
	}
	job->h = h;
	job->index = index;
	job->data = (*env)->NewGlobalRef(env, data);
	job->size = (long)size;
	job->capacity = (*env)->GetArrayLength(env, data);
	start_thread(read_image, job);
	return 0;
}

JNIEXPORT jint JNICALL NATIVE(SetGPSInfo)(JNIEnv *env, jobject thiz, jint h, jstring latitude, jstring longitude,
		jstring altitude, jstring speed, jstring date, jstring time) {
	jstring fields[6];
	char req[512], reply[64];
	int i, at;

	fields[0] = latitude;
	fields[1] = longitude;
	fields[2] = altitude;
	fields[3] = speed;
	fields[4] = date;
	fields[5] = time;
	at = snprintf(req, sizeof req, "GPS");
	for (i = 0; i < 6; i++) {
		const char *s = fields[i] != NULL ? (*env)->GetStringUTFChars(env, fields[i], NULL) : NULL;
		at += snprintf(req + at, sizeof req - at, "\t%s", s != NULL ? s : "");
		if (s != NULL) {
			(*env)->ReleaseStringUTFChars(env, fields[i], s);
		}
		if (at >= (int)sizeof req) {
			last_error = ERR_PARAM;
			return -1;
		}
	}
	return simple_request(env, h, req, reply, sizeof reply);
}

JNIEXPORT jint JNICALL NATIVE(GetDeviceModelInfo)(JNIEnv *env, jobject thiz, jint h, jcharArray vendor,
		jshortArray product) {
	char reply[256];
	jstring name;
	jsize len, max = (*env)->GetArrayLength(env, product);
	jchar units[64];

	if (simple_request(env, h, "MODEL", reply, sizeof reply) != 0) {
		return -1;
	}
	name = (*env)->NewStringUTF(env, strncmp(reply, "OK ", 3) == 0 ? reply + 3 : "");
	len = (*env)->GetStringLength(env, name);
	if (len > max) {
		len = max;
	}
	if (len > 64) {
		len = 64;
	}
	(*env)->GetStringRegion(env, name, 0, len, units);
	(*env)->SetShortArrayRegion(env, product, 0, len, (const jshort *)units);
	if (len < max) {
		jshort end = 0;
		(*env)->SetShortArrayRegion(env, product, len, 1, &end);
	}
	(*env)->DeleteLocalRef(env, name);
	return 0;
}

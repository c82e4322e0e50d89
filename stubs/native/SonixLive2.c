/*
 * Stand-in for the camera maker's native RTSP library (libSonixLive2.so), the natives of
 * com.bravador.RTSPClient2 and com.bravador.RTSPClient. It plays an RTSP stream with FFmpeg's RTSP
 * demuxer over the interleaved TCP transport and hands each video frame to the class's static
 * show(byte[] buffer, double timeStamp): H.264 in Annex B with 4-byte start codes (a key frame is
 * SPS, PPS and IDR in one buffer, as the device sends them), the time in microseconds; when a
 * played file ends, the 8-byte buffer "SN" + 6 zero bytes. Each class has its own session.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

/* How long stopLive lets a read that gets no data go on before it cuts it (microseconds). */
#define STOP_GRACE 500000

typedef struct {
	const char *name;
	jclass cls;
	jmethodID show;
	AVFormatContext *fmt;
	int video;
	int fps;
	/* stopLive: the event loop returns after the frame it reads; reads that get no data are cut
	   STOP_GRACE later (cutting one mid-packet would leave the connection unusable for a seek) */
	volatile int stop;
	volatile int64_t stop_time;
	/* tearDown: reads are cut at once */
	volatile int abort;
	int running;
	pthread_mutex_t lock;
	pthread_cond_t done;
} Live;

static Live lives[] = {
	{ .name = "com/bravador/RTSPClient2", .lock = PTHREAD_MUTEX_INITIALIZER, .done = PTHREAD_COND_INITIALIZER },
	{ .name = "com/bravador/RTSPClient", .lock = PTHREAD_MUTEX_INITIALIZER, .done = PTHREAD_COND_INITIALIZER },
};

/* The class refs and show() method IDs are cached here, found through the loader of the class
   that loads the library (FindClass elsewhere can resolve through another loader, e.g. the
   system one on a thread created in C). A class that is missing is skipped. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	for (int i = 0; i < 2; i++) {
		jclass cls = (*env)->FindClass(env, lives[i].name);
		if (cls == NULL) {
			(*env)->ExceptionClear(env);
			continue;
		}
		lives[i].cls = (*env)->NewGlobalRef(env, cls);
		lives[i].show = (*env)->GetStaticMethodID(env, cls, "show", "([BD)V");
		if (lives[i].show == NULL)
			(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, cls);
	}
	av_log_set_level(AV_LOG_ERROR);
	avformat_network_init();
	return JNI_VERSION_1_6;
}

static int interrupted(void *opaque) {
	Live *l = opaque;
	return l->abort || (l->stop && av_gettime_relative() - l->stop_time > STOP_GRACE);
}

static void show(JNIEnv *env, Live *l, const uint8_t *data, int size, double time) {
	if (l->show == NULL)
		return;
	jbyteArray buffer = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *) data);
	(*env)->CallStaticVoidMethod(env, l->cls, l->show, buffer, (jdouble) time);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, buffer);
}

static void stop_live(Live *l) {
	l->stop_time = av_gettime_relative();
	l->stop = 1;
}

/* Waits for the event loop to return; called with the lock held. */
static void wait_loop(Live *l) {
	while (l->running)
		pthread_cond_wait(&l->done, &l->lock);
}

static void tear_down(Live *l) {
	stop_live(l);
	l->abort = 1;
	pthread_mutex_lock(&l->lock);
	wait_loop(l);
	l->abort = 0;
	if (l->fmt)
		avformat_close_input(&l->fmt);
	pthread_mutex_unlock(&l->lock);
}

static void init_live(Live *l) {
	l->stop = 0;
}

/* OPTIONS, DESCRIBE and SETUP; PLAY waits for playLive. 0 on success. */
static jint setup_live(JNIEnv *env, Live *l, jstring url) {
	tear_down(l);
	pthread_mutex_lock(&l->lock);
	l->stop = 0;
	AVDictionary *options = NULL;
	av_dict_set(&options, "rtsp_transport", "tcp", 0);
	av_dict_set(&options, "initial_pause", "1", 0);
	l->fmt = avformat_alloc_context();
	l->fmt->flags |= AVFMT_FLAG_NOPARSE;
	l->fmt->interrupt_callback.callback = interrupted;
	l->fmt->interrupt_callback.opaque = l;
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	int ret = avformat_open_input(&l->fmt, u, NULL, &options);
	(*env)->ReleaseStringUTFChars(env, url, u);
	av_dict_free(&options);
	if (ret == 0) {
		l->video = av_find_best_stream(l->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
		if (l->video < 0) {
			ret = l->video;
			avformat_close_input(&l->fmt);
		}
		l->fps = 0;
	}
	pthread_mutex_unlock(&l->lock);
	return ret;
}

static void play_live(Live *l) {
	pthread_mutex_lock(&l->lock);
	if (l->fmt)
		av_read_play(l->fmt);
	pthread_mutex_unlock(&l->lock);
}

/* Blocks until stopLive, tearDown or the end of the stream. FFmpeg's H.264 parser gives no time
   to a key frame that comes as SPS, PPS and IDR packets, so the packets of the RTP depacketizer
   (Annex B NAL units and FU-A pieces, each with its RTP time) are joined here: a frame is shown
   when the first packet of the next one arrives, or at the end. */
static void run_live(JNIEnv *env, Live *l) {
	pthread_mutex_lock(&l->lock);
	if (l->fmt == NULL || l->running) {
		pthread_mutex_unlock(&l->lock);
		return;
	}
	l->running = 1;
	pthread_mutex_unlock(&l->lock);
	AVRational base = l->fmt->streams[l->video]->time_base;
	AVPacket *packet = av_packet_alloc();
	AVPacket *frame = av_packet_alloc();
	int ret = 0;
	while (!l->stop && (ret = av_read_frame(l->fmt, packet)) >= 0) {
		if (packet->stream_index == l->video) {
			if (frame->size > 0 && packet->pts != frame->pts) {
				/* the frame rate from the times of the session's first two frames (FFmpeg's SDP
				   parser skips a=framerate) */
				if (l->fps == 0 && packet->pts > frame->pts)
					l->fps = (int) (1 / ((packet->pts - frame->pts) * av_q2d(base)) + 0.5);
				show(env, l, frame->data, frame->size, frame->pts * av_q2d(base) * 1000000);
				av_packet_unref(frame);
			}
			int at = frame->size;
			if (at == 0)
				frame->pts = packet->pts;
			if (av_grow_packet(frame, packet->size) == 0)
				memcpy(frame->data + at, packet->data, packet->size);
		}
		av_packet_unref(packet);
	}
	if (!l->stop && ret == AVERROR_EOF) {
		static const uint8_t end[8] = { 'S', 'N' };
		if (frame->size > 0)
			show(env, l, frame->data, frame->size, frame->pts * av_q2d(base) * 1000000);
		show(env, l, end, sizeof(end), 0);
	}
	av_packet_free(&packet);
	av_packet_free(&frame);
	pthread_mutex_lock(&l->lock);
	l->running = 0;
	pthread_cond_broadcast(&l->done);
	pthread_mutex_unlock(&l->lock);
}

/* Ends the event loop first (the app calls stopLive before, then runEventLoopLive2 again). */
static void seek_live(Live *l, double start) {
	stop_live(l);
	pthread_mutex_lock(&l->lock);
	wait_loop(l);
	l->stop = 0;
	if (l->fmt)
		av_seek_frame(l->fmt, -1, (int64_t) (start * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
	pthread_mutex_unlock(&l->lock);
}

/* Seconds, from the session description's range; 0 for the live stream. */
static jint video_length(Live *l) {
	pthread_mutex_lock(&l->lock);
	jint length = l->fmt && l->fmt->duration > 0 ? (jint) ((l->fmt->duration + AV_TIME_BASE / 2) / AV_TIME_BASE) : 0;
	pthread_mutex_unlock(&l->lock);
	return length;
}

#define NATIVES(CLASS, L) \
JNIEXPORT void JNICALL Java_com_bravador_##CLASS##_initLive(JNIEnv *env, jobject self) { init_live(L); } \
JNIEXPORT jint JNICALL Java_com_bravador_##CLASS##_setupLive(JNIEnv *env, jobject self, jstring url) { return setup_live(env, L, url); } \
JNIEXPORT jint JNICALL Java_com_bravador_##CLASS##_subsessionLive(JNIEnv *env, jobject self, jint timeout) { return 0; } \
JNIEXPORT void JNICALL Java_com_bravador_##CLASS##_playLive(JNIEnv *env, jobject self) { play_live(L); } \
JNIEXPORT void JNICALL Java_com_bravador_##CLASS##_runEventLoopLive2(JNIEnv *env, jobject self) { run_live(env, L); } \
JNIEXPORT void JNICALL Java_com_bravador_##CLASS##_stopLive(JNIEnv *env, jobject self) { stop_live(L); } \
JNIEXPORT void JNICALL Java_com_bravador_##CLASS##_tearDown(JNIEnv *env, jobject self) { tear_down(L); } \
JNIEXPORT jint JNICALL Java_com_bravador_##CLASS##_getFramerate(JNIEnv *env, jclass cls) { return (L)->fps; }

NATIVES(RTSPClient2, &lives[0])
NATIVES(RTSPClient, &lives[1])

/* the player's own: seeking and the file's length */
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_rtspSeek(JNIEnv *env, jobject self, jdouble start, jdouble end) { seek_live(&lives[0], start); }
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_getRtspVideoLength(JNIEnv *env, jobject self) { return video_length(&lives[0]); }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_resetSDCardStatus(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_audioDeAlloc(JNIEnv *env, jclass cls) { }

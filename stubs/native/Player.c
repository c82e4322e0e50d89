/*
 * Stand-in for the camera maker's file player library (libPlayer.so), the natives of
 * com.android.player.PlayerActivity. It reads a local .avi or .mp4 with FFmpeg; each stepFrame4
 * hands the next video frame to PlayerActivity.onReceiveVideoData(byte[]) as Annex B with 4-byte
 * start codes, the SPS and PPS before each key frame, and the audio read on the way, if the file
 * has any, to onReceiveAudioData(byte[]) as 16-bit mono PCM at 11025 Hz (the activity's
 * AudioTrack). The callbacks run on the thread that calls stepFrame4. One file at a time.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>

#define AUDIO_RATE 11025

static jclass activity;
static jmethodID on_video, on_audio;

/* stepFrame4 runs on the activity's stepping thread, seeks and the close come from the main one */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *fmt;
static AVCodecContext *audio;
static AVPacket *pkt;
static AVFrame *frame;
static int video, sound;
/* the SPS and PPS of the file's header, Annex B */
static uint8_t *ps;
static int ps_size;
/* 0: the frames are Annex B; else the size of their NAL units' length fields (avcC) */
static int nal_length;
static int width, height, fps, current;
static double duration;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass cls = (*env)->FindClass(env, "com/android/player/PlayerActivity");
	if (cls == NULL)
		return JNI_ERR;
	activity = (*env)->NewGlobalRef(env, cls);
	on_video = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
	on_audio = (*env)->GetStaticMethodID(env, cls, "onReceiveAudioData", "([B)V");
	av_log_set_level(AV_LOG_ERROR);
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
	return JNI_VERSION_1_6;
}

static void call(JNIEnv *env, jmethodID method, const void *data, int size) {
	jbyteArray buffer = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, buffer, 0, size, data);
	(*env)->CallStaticVoidMethod(env, activity, method, buffer);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, buffer);
}

/* Copies the NAL units of p (Annex B, or length-prefixed with len_size bytes) to out, each after
   a 4-byte start code, and returns their size; out NULL only counts. *types gets bit n for a NAL
   unit of type n. */
static int annexb(const uint8_t *p, int size, int len_size, uint8_t *out, int *types) {
	int n = 0, pos = 0;
	while (pos < size) {
		int start, end;
		if (len_size) {
			if (pos + len_size > size)
				break;
			int len = 0;
			for (int i = 0; i < len_size; i++)
				len = len << 8 | p[pos + i];
			start = pos + len_size;
			end = len > size - start ? size : start + len;
			pos = end;
		} else {
			while (pos + 2 < size && !(p[pos] == 0 && p[pos + 1] == 0 && p[pos + 2] == 1))
				pos++;
			if (pos + 2 >= size)
				break;
			start = end = pos + 3;
			while (end + 2 < size && !(p[end] == 0 && p[end + 1] == 0 && p[end + 2] == 1))
				end++;
			if (end + 2 >= size)
				end = size;
			pos = end;
			/* the first zero of a 4-byte start code */
			while (end > start && p[end - 1] == 0)
				end--;
		}
		if (end <= start)
			continue;
		*types |= 1 << (p[start] & 0x1F);
		if (out) {
			memcpy(out + n, "\0\0\0\1", 4);
			memcpy(out + n + 4, p + start, end - start);
		}
		n += 4 + end - start;
	}
	return n;
}

/* The SPS and PPS of the header: an avcC record (the frames then have length fields) or Annex B. */
static void parameter_sets(const uint8_t *p, int size) {
	int types = 0;
	ps_size = 0;
	nal_length = 0;
	if (size > 6 && p[0] == 1) {
		nal_length = (p[4] & 3) + 1;
		int pos = 5;
		for (int set = 0; set < 2 && pos < size; set++) {
			int count = p[pos++] & (set == 0 ? 0x1F : 0xFF);
			for (; count > 0 && pos + 2 <= size; count--) {
				int len = p[pos] << 8 | p[pos + 1];
				if (len > size - pos - 2)
					return;
				ps = av_realloc(ps, ps_size + 4 + len);
				ps_size += annexb(p + pos, 2 + len, 2, ps + ps_size, &types);
				pos += 2 + len;
			}
		}
	} else {
		ps = av_realloc(ps, annexb(p, size, 0, NULL, &types) + 1);
		ps_size = annexb(p, size, 0, ps, &types);
	}
}

/* A key frame (an IDR slice) without its own SPS gets the header's SPS and PPS before it. */
static void send_video(JNIEnv *env) {
	int types = 0;
	int size = annexb(pkt->data, pkt->size, nal_length, NULL, &types);
	int head = (types & 1 << 5) && !(types & 1 << 7) ? ps_size : 0;
	uint8_t *data = av_malloc(head + size + 1);
	memcpy(data, ps, head);
	annexb(pkt->data, pkt->size, nal_length, data + head, &types);
	call(env, on_video, data, head + size);
	av_free(data);
}

/* The first channel at AUDIO_RATE (the nearest sample), as 16-bit PCM. */
static void send_audio(JNIEnv *env) {
	if (avcodec_send_packet(audio, pkt) < 0)
		return;
	while (avcodec_receive_frame(audio, frame) == 0) {
		int n = (int) ((int64_t) frame->nb_samples * AUDIO_RATE / frame->sample_rate);
		int step = av_sample_fmt_is_planar(frame->format) ? 1 : frame->ch_layout.nb_channels;
		const uint8_t *d = frame->data[0];
		int16_t *pcm = av_malloc(n * 2 + 2);
		for (int i = 0; i < n; i++) {
			int s = (int) ((int64_t) i * frame->sample_rate / AUDIO_RATE) * step;
			double v;
			switch (av_get_packed_sample_fmt(frame->format)) {
			case AV_SAMPLE_FMT_U8: v = (d[s] - 128) / 128.0; break;
			case AV_SAMPLE_FMT_S16: v = ((const int16_t *) d)[s] / 32768.0; break;
			case AV_SAMPLE_FMT_S32: v = ((const int32_t *) d)[s] / 2147483648.0; break;
			case AV_SAMPLE_FMT_FLT: v = ((const float *) d)[s]; break;
			case AV_SAMPLE_FMT_DBL: v = ((const double *) d)[s]; break;
			default: v = 0;
			}
			pcm[i] = (int16_t) av_clipd(v * 32768, -32768, 32767);
		}
		call(env, on_audio, pcm, n * 2);
		av_free(pcm);
		av_frame_unref(frame);
	}
}

static void close_file(void) {
	avcodec_free_context(&audio);
	avformat_close_input(&fmt);
	width = height = fps = current = 0;
	duration = 0;
}

/* The stream's time in seconds from its start. */
static double seconds(AVStream *st, int64_t ts) {
	return (ts - (st->start_time == AV_NOPTS_VALUE ? 0 : st->start_time)) * av_q2d(st->time_base);
}

/* 0 when the file holds H.264 video, else -1. The type comes from the file's content. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeinit4(JNIEnv *env, jclass cls,
		jstring fileName, jint type) {
	pthread_mutex_lock(&lock);
	close_file();
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	int ret = avformat_open_input(&fmt, path, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (ret == 0)
		ret = avformat_find_stream_info(fmt, NULL);
	if (ret >= 0)
		ret = video = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (ret >= 0) {
		AVStream *st = fmt->streams[video];
		width = st->codecpar->width;
		height = st->codecpar->height;
		fps = (int) lrint(av_q2d(av_guess_frame_rate(fmt, st, NULL)));
		duration = fmt->duration != AV_NOPTS_VALUE ? fmt->duration / (double) AV_TIME_BASE : seconds(st, st->duration);
		if (st->codecpar->codec_id != AV_CODEC_ID_H264 || width <= 0)
			ret = -1;
		else
			parameter_sets(st->codecpar->extradata, st->codecpar->extradata_size);
	}
	if (ret < 0) {
		close_file();
		pthread_mutex_unlock(&lock);
		return -1;
	}
	const AVCodec *codec;
	sound = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (sound >= 0) {
		audio = avcodec_alloc_context3(codec);
		avcodec_parameters_to_context(audio, fmt->streams[sound]->codecpar);
		if (avcodec_open2(audio, codec, NULL) < 0)
			avcodec_free_context(&audio);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Hands over the next video frame (and the audio before it): 1, or 0 at the end. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_stepFrame4(JNIEnv *env, jclass cls) {
	int ret = 0;
	pthread_mutex_lock(&lock);
	while (ret == 0 && fmt && av_read_frame(fmt, pkt) >= 0) {
		if (pkt->stream_index == video) {
			AVStream *st = fmt->streams[video];
			current = (int) seconds(st, pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts);
			send_video(env);
			ret = 1;
		} else if (audio && pkt->stream_index == sound) {
			send_audio(env);
		}
		av_packet_unref(pkt);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* Seconds played. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_currentTime4(JNIEnv *env, jclass cls) {
	return current;
}

/* A step never waits for data, so there is nothing to cut short. */
JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_stopStepFrame4(JNIEnv *env, jclass cls) {
}

JNIEXPORT jdouble JNICALL Java_com_android_player_PlayerActivity_duration4(JNIEnv *env, jclass cls) {
	return duration;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getWidth4(JNIEnv *env, jclass cls) {
	return width;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getHeigth4(JNIEnv *env, jclass cls) {
	return height;
}

/* The next step gives the last key frame at or before the second. */
JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_seekTime4(JNIEnv *env, jclass cls, jint time) {
	pthread_mutex_lock(&lock);
	if (fmt) {
		AVStream *st = fmt->streams[video];
		int64_t ts = av_rescale_q(time, (AVRational) { 1, 1 }, st->time_base);
		av_seek_frame(fmt, video, ts + (st->start_time == AV_NOPTS_VALUE ? 0 : st->start_time), AVSEEK_FLAG_BACKWARD);
		if (audio)
			avcodec_flush_buffers(audio);
		current = time;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_decodeClose4(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	close_file();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getFrameRate(JNIEnv *env, jclass cls) {
	return fps;
}

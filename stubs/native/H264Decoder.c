/*
 * Stand-in for the camera maker's recorder library (libH264Decoder.so), the natives of
 * com.android.VideoCodec.H264Decoder that RecordUtil records the live video with. It writes the
 * H.264 frames it is given (Annex B) as they are into an .avi (type 1) or .mp4 (type 2) file with
 * FFmpeg's muxers, the SPS/PPS header being the stream's extradata (the mp4 muxer makes its avcC
 * from it and turns the frames into length-prefixed NAL units). A frame's index in the file is
 * its time in frames. One recording at a time, driven by one thread.
 */
#include <jni.h>
#include <string.h>
#include <libavformat/avformat.h>

static uint8_t *header;
static int header_size;
static int type;
static AVFormatContext *out;
static AVRational frame_time;

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_setH264Header(JNIEnv *env, jclass cls,
		jbyteArray data, jint length, jint t) {
	av_freep(&header);
	header = av_mallocz(length + AV_INPUT_BUFFER_PADDING_SIZE);
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) header);
	header_size = length;
	type = t;
}

/* closeRecoder: the index is written and the file closed */
static void finish(void) {
	if (out && out->pb) {
		av_write_trailer(out);
		avio_closep(&out->pb);
	}
}

/* closeVideoRecorder, and before a new recording */
static void release(void) {
	finish();
	avformat_free_context(out);
	out = NULL;
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_initRecoder(JNIEnv *env, jclass cls,
		jstring fileName, jint width, jint height, jint frameRate) {
	release();
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	avformat_alloc_output_context2(&out, NULL, type == 1 ? "avi" : "mp4", path);
	if (out) {
		AVStream *st = avformat_new_stream(out, NULL);
		st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
		st->codecpar->codec_id = AV_CODEC_ID_H264;
		st->codecpar->width = width;
		st->codecpar->height = height;
		st->codecpar->extradata = av_mallocz(header_size + AV_INPUT_BUFFER_PADDING_SIZE);
		memcpy(st->codecpar->extradata, header, header_size);
		st->codecpar->extradata_size = header_size;
		frame_time = (AVRational) { 1, frameRate };
		st->time_base = frame_time;
		st->avg_frame_rate = st->r_frame_rate = (AVRational) { frameRate, 1 };
		if (avio_open(&out->pb, path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(out, NULL) < 0)
			release();
	}
	(*env)->ReleaseStringUTFChars(env, fileName, path);
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_recordVideo(JNIEnv *env, jclass cls,
		jbyteArray frame, jint length, jint isKeyFrame, jint index) {
	if (out == NULL || out->pb == NULL)
		return;
	AVPacket *pkt = av_packet_alloc();
	if (av_new_packet(pkt, length) == 0) {
		(*env)->GetByteArrayRegion(env, frame, 0, length, (jbyte *) pkt->data);
		pkt->pts = pkt->dts = index;
		pkt->duration = 1;
		if (isKeyFrame)
			pkt->flags |= AV_PKT_FLAG_KEY;
		av_packet_rescale_ts(pkt, frame_time, out->streams[0]->time_base);
		av_write_frame(out, pkt);
	}
	av_packet_free(&pkt);
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_closeRecoder(JNIEnv *env, jclass cls) {
	finish();
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(JNIEnv *env, jclass cls) {
	release();
}

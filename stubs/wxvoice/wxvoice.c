/*
 * Stand-in for the native WXVoice library: the JNI side of TRSpeex, TRAmr and TRVADNative.
 * Speex and AMR-NB hand on to libspeex and libopencore-amrnb; the endpoint detector is our own.
 * PCM is 16-bit little-endian mono at 8 kHz. State is process-wide.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <opencore-amrnb/interf_enc.h>

#define FRAME 160	/* samples in 20 ms */
#define SPX_QUALITY 8	/* 15 kbit/s: 300 bits a frame */
#define SPX_BYTES 38	/* one speex packet */
#define AMR_BYTES 32	/* one 12.2 kbit/s frame with its TOC byte */
#define ALREADY -103	/* init on a set up encoder */

#define VAD_START 1600	/* 0.2 s of speech in a row gives a start point */
#define VAD_END 6400	/* 0.8 s of quiet after speech gives an end point */
#define VAD_NONE 40000	/* 5 s without a start point gives no speech */
#define VAD_NOISE_FACTOR 4	/* threshold as a multiple of the quiet energy */

#define SPEEX(name) Java_com_qq_wx_voice_vad_TRSpeex_##name
#define AMR(name) Java_com_qq_wx_voice_vad_TRAmr_##name
#define VAD(name) Java_com_qq_wx_voice_vad_TRVADNative_##name

#define SPX_EX "com/qq/wx/voice/vad/TRSpeexException"
#define AMR_EX "com/qq/wx/voice/vad/TRAmrException"

typedef struct
{
	unsigned char b[2 * FRAME];
	int n;
} Tail;

static void *spx_enc, *spx_dec, *amr_enc;
static SpeexBits enc_bits, dec_bits;
static Tail spx_tail, amr_tail;

static jbyteArray fail(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
	return NULL;
}

static void spx_frame(short *pcm, unsigned char *out)
{
	speex_bits_reset(&enc_bits);
	speex_encode_int(spx_enc, pcm, &enc_bits);
	speex_bits_write(&enc_bits, (char *)out, SPX_BYTES);
}

static void amr_frame(short *pcm, unsigned char *out)
{
	Encoder_Interface_Encode(amr_enc, MR122, pcm, out, 0);
}

/* Encodes the tail and in[off..off+size) in whole frames of `bytes` each; keeps the rest */
static jbyteArray encode_frames(JNIEnv *env, jbyteArray in, jint off, jint size, Tail *t, int bytes,
	void (*frame)(short *, unsigned char *))
{
	unsigned char *all = malloc(t->n + (size > 0 ? size : 0) + 1);
	memcpy(all, t->b, t->n);
	(*env)->GetByteArrayRegion(env, in, off, size, (jbyte *)all + t->n);
	if ((*env)->ExceptionCheck(env))
	{
		free(all);
		return NULL;
	}
	int total = t->n + size, frames = total / (2 * FRAME);
	unsigned char *out = malloc(frames * bytes + 1), *p = all;
	short pcm[FRAME];
	for (int i = 0; i < frames; i++)
	{
		for (int k = 0; k < FRAME; k++, p += 2)
			pcm[k] = (short)(p[0] | p[1] << 8);
		frame(pcm, out + i * bytes);
	}
	t->n = total - frames * 2 * FRAME;
	memcpy(t->b, p, t->n);
	jbyteArray res = (*env)->NewByteArray(env, frames * bytes);
	(*env)->SetByteArrayRegion(env, res, 0, frames * bytes, (jbyte *)out);
	free(all);
	free(out);
	return res;
}

JNIEXPORT jint JNICALL SPEEX(speexInit)(JNIEnv *env, jobject obj)
{
	if (spx_enc)
		return ALREADY;
	int quality = SPX_QUALITY;
	spx_enc = speex_encoder_init(&speex_nb_mode);
	speex_encoder_ctl(spx_enc, SPEEX_SET_QUALITY, &quality);
	speex_bits_init(&enc_bits);
	spx_tail.n = 0;
	return 0;
}

JNIEXPORT jbyteArray JNICALL SPEEX(speexEncode)(JNIEnv *env, jobject obj, jbyteArray in, jint off, jint size)
{
	if (!spx_enc)
		return fail(env, SPX_EX, "speex encoder not initialised");
	return encode_frames(env, in, off, size, &spx_tail, SPX_BYTES, spx_frame);
}

JNIEXPORT void JNICALL SPEEX(speexRelease)(JNIEnv *env, jobject obj)
{
	if (!spx_enc)
		return;
	speex_encoder_destroy(spx_enc);
	speex_bits_destroy(&enc_bits);
	spx_enc = NULL;
}

JNIEXPORT jint JNICALL SPEEX(speexDecodeInit)(JNIEnv *env, jobject obj)
{
	if (!spx_dec)
	{
		spx_dec = speex_decoder_init(&speex_nb_mode);
		speex_bits_init(&dec_bits);
	}
	return 0;
}

JNIEXPORT jbyteArray JNICALL SPEEX(speexDecode)(JNIEnv *env, jobject obj, jbyteArray in, jint off, jint size)
{
	if (!spx_dec || size < 0 || size % SPX_BYTES)
		return fail(env, SPX_EX, spx_dec ? "not whole speex packets" : "speex decoder not initialised");
	int packets = size / SPX_BYTES;
	char *b = malloc(size + 1);
	unsigned char *out = malloc(packets * 2 * FRAME + 1), *p = out;
	(*env)->GetByteArrayRegion(env, in, off, size, (jbyte *)b);
	short pcm[FRAME];
	for (int i = 0; i < packets && !(*env)->ExceptionCheck(env); i++)
	{
		speex_bits_read_from(&dec_bits, b + i * SPX_BYTES, SPX_BYTES);
		if (speex_decode_int(spx_dec, &dec_bits, pcm))
			fail(env, SPX_EX, "speex packet could not be decoded");
		for (int k = 0; k < FRAME; k++, p += 2)
		{
			p[0] = pcm[k] & 0xff;
			p[1] = (pcm[k] >> 8) & 0xff;
		}
	}
	jbyteArray res = NULL;
	if (!(*env)->ExceptionCheck(env))
	{
		res = (*env)->NewByteArray(env, packets * 2 * FRAME);
		(*env)->SetByteArrayRegion(env, res, 0, packets * 2 * FRAME, (jbyte *)out);
	}
	free(b);
	free(out);
	return res;
}

JNIEXPORT void JNICALL SPEEX(speexDecodeRelease)(JNIEnv *env, jobject obj)
{
	if (!spx_dec)
		return;
	speex_decoder_destroy(spx_dec);
	speex_bits_destroy(&dec_bits);
	spx_dec = NULL;
}

JNIEXPORT jint JNICALL AMR(init)(JNIEnv *env, jobject obj)
{
	if (amr_enc)
		return ALREADY;
	amr_enc = Encoder_Interface_init(0);
	amr_tail.n = 0;
	return 0;
}

JNIEXPORT jbyteArray JNICALL AMR(encode)(JNIEnv *env, jobject obj, jbyteArray in, jint off, jint size)
{
	if (!amr_enc)
		return fail(env, AMR_EX, "amr encoder not initialised");
	return encode_frames(env, in, off, size, &amr_tail, AMR_BYTES, amr_frame);
}

JNIEXPORT void JNICALL AMR(release)(JNIEnv *env, jobject obj)
{
	if (amr_enc)
		Encoder_Interface_exit(amr_enc);
	amr_enc = NULL;
}

/* Endpoint detector: stage 0 exited, 1 set up, 2 open, 3 started; state is mfeSendData's code */
static struct
{
	int stage, log, noise, state;
	long long min, max, threshold, quiet_energy, quiet_samples, run, heard;
} vad;

/* Moves the detector from stage `from` to `to`; -1 when it is not at `from` */
static jint vad_step(int from, int to)
{
	if (vad.stage != from)
		return -1;
	vad.stage = to;
	return 0;
}

static void vad_state(int state)
{
	if (vad.log >= 7)
		fprintf(stderr, "WXVoice: vad state %d -> %d\n", vad.state, state);
	vad.state = state;
	vad.run = 0;
}

JNIEXPORT void JNICALL VAD(mfeSetLogLevel)(JNIEnv *env, jobject obj, jint level)
{
	vad.log = level;
}

JNIEXPORT jint JNICALL VAD(mfeInit)(JNIEnv *env, jobject obj, jint min, jint max)
{
	if (vad_step(0, 1))
		return -1;
	vad.min = min;
	vad.max = max;
	vad.noise = 0;
	return 0;
}

JNIEXPORT jint JNICALL VAD(mfeOpen)(JNIEnv *env, jobject obj)
{
	return vad_step(1, 2);
}

JNIEXPORT jint JNICALL VAD(mfeEnableNoiseDetection)(JNIEnv *env, jobject obj, jboolean enable)
{
	if (vad.stage != 2)
		return -1;
	vad.noise = enable;
	return 0;
}

JNIEXPORT jint JNICALL VAD(mfeStart)(JNIEnv *env, jobject obj)
{
	if (vad_step(2, 3))
		return -1;
	vad.state = vad.run = vad.heard = vad.quiet_energy = vad.quiet_samples = 0;
	vad.threshold = vad.min;
	return 0;
}

JNIEXPORT jint JNICALL VAD(mfeStop)(JNIEnv *env, jobject obj)
{
	return vad_step(3, 2);
}

JNIEXPORT jint JNICALL VAD(mfeClose)(JNIEnv *env, jobject obj)
{
	return vad_step(2, 1);
}

JNIEXPORT jint JNICALL VAD(mfeExit)(JNIEnv *env, jobject obj)
{
	return vad_step(1, 0);
}

JNIEXPORT jint JNICALL VAD(mfeSendData)(JNIEnv *env, jobject obj, jshortArray in, jint size)
{
	if (vad.stage != 3)
		return -1;
	if (vad.state >= 2 || size <= 0)
		return vad.state;
	short *s = malloc(size * sizeof(short));
	(*env)->GetShortArrayRegion(env, in, 0, size, s);
	if ((*env)->ExceptionCheck(env))
	{
		free(s);
		return -1;
	}
	long long energy = 0;
	for (int i = 0; i < size; i++)
		energy += (long long)s[i] * s[i];
	free(s);
	energy /= size;
	int speech = energy >= vad.threshold;
	/* run counts speech before the start point and quiet after it */
	vad.run = speech == (vad.state == 0) ? vad.run + size : 0;
	vad.heard += size;
	if (vad.state == 0 && !speech && vad.noise)
	{
		vad.quiet_energy += energy * size;
		vad.quiet_samples += size;
		long long t = VAD_NOISE_FACTOR * vad.quiet_energy / vad.quiet_samples;
		vad.threshold = t < vad.min ? vad.min : t > vad.max ? vad.max : t;
	}
	if (vad.state == 0 && vad.run >= VAD_START)
		vad_state(1);
	else if (vad.state == 1 && vad.run >= VAD_END)
		vad_state(2);
	else if (vad.state == 0 && vad.heard >= VAD_NONE)
		vad_state(3);
	return vad.state;
}

/*
 * Native voice activity detection calls that take 16-bit samples; this class loads no library
 * itself, so one must already be loaded before any call.
 */
package com.qq.wx.voice.vad;

/**
 * 语音端点检测，由WXVoice库实现，VoiceDetectAPI加载该库
 */
public class TRVADNative
{
	public native void mfeSetLogLevel(int level);
	public native int mfeInit(int min, int max);
	public native int mfeOpen();
	public native int mfeEnableNoiseDetection(boolean enable);
	public native int mfeStart();
	public native int mfeStop();
	public native int mfeClose();
	public native int mfeExit();
	public native int mfeSendData(short[] in, int size);
}

/*
 * Holds one Speex and one AMR native instance, both created by the constructor. init prepares the
 * Speex encoder, the Speex decoder and the AMR encoder in that order, and release frees all three.
 * encode picks a path from codec (1 Speex, 2 AMR), but both paths only copy the requested range
 * into a fresh array. decode handles only codec 1, passing the bytes to the Speex decoder and
 * logging the output length. The native library is loaded when the class is first initialised.
 */
package com.qq.wx.voice.vad;

import android.util.Log;

/**
 * 语音压缩类
 */
public class VoiceCompressor 
{	
	private TRSpeex   speex = null;
	private TRAmr     amr = null;
	
	/**
	 * 加载WXVoice库
	 */
	static 
	{
		// Runs once at class initialisation, before any constructor creates the native wrappers.
		System.loadLibrary("WXVoice");
	}
	
	/*********************************************************************** 
	 * 功能描述： 创建语音压缩，解码实例 
	 ***********************************************************************/
	public VoiceCompressor() 
	{
		speex = new TRSpeex();
		amr = new TRAmr();
	}
	
	/*********************************************************************** 
	 * 函数名称： init
	 * 功能描述： 初始化编码和解码，初始化返回-103时也视为成功
	 * @return 0:成功 -1:失败
	 ***********************************************************************/
	public int init()
	{
		//speex编码
		int ret = speex.speexInit();
		// The encoder inits accept -103 as success as well as 0, and any other result makes init
		// return -1 at once, skipping the later steps.
		if(ret!=0 && ret!=-103)
		{
			return -1;
		}		
		//speex解码
		ret = speex.speexDecodeInit();
		// Unlike the encoder inits, the decoder init must return exactly 0.
		if(ret !=0)
		{
			return -1;
		}
		
		//amr编码
		ret = amr.init();
		if(ret!=0 && ret!=-103)
		{
			return -1;
		}
		
		return 0;
	}
	
	
	/**
	 * 压缩数据
	 */
	public byte[] encode(byte[] in, int offset, int size,int codec)
	{		
		//Speex
		if(1 == codec)
		{
			// Both modes only copy the given range; any other codec value returns null.
			return copySpeexInput( in, offset, size );
		}
		//AMR
		else if(2 == codec)
		{
			return copyAmrInput( in, offset,size );
		}
		
		// Codec values other than 1 and 2 produce null.
		return null;
	}
	
	public byte[] decode(byte[] in, int offset, int size,int codec)
	{
		//Speex
		if(1==codec)
		{
			return decodeSpeex( in, offset, size );
		}
		
		// Codec 2 and every other value give null here, because only Speex data is decoded.
		return null;
		
	}

	/**
	 * 复制Speex输入数据
	 */
	private synchronized byte[] copySpeexInput( byte[] in, int offset, int size)
	{
		if(in == null||size <=0)
		{
			return null;
		}

		byte[] temp = new byte[size];
		// If offset plus size runs past the end of in, arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(in, offset, temp, 0, size);

		return temp;
	}

	
	/**
	 * 解码Speex数据
	 */
	private byte[] decodeSpeex( byte[] in, int offset, int size)	
	{
		byte dataOut[] = null;
		try 
		{
			dataOut = speex.speexDecode(in, offset, size);
			Log.d("VoiceCompressor","resBuffer's length = "+dataOut.length);
			
		} 
		catch (TRSpeexException e) 
		{
			// On a decoder exception the stack trace is printed and dataOut stays null, so the
			// caller receives null.
			e.printStackTrace();
		}

	     return dataOut;
	}
	
	/*********************************************************************** 
	 * 函数名称： copyAmrInput
	 * 功能描述： 复制AMR输入数据
	 ***********************************************************************/
	private synchronized byte[] copyAmrInput( byte[] in, int offset, int size)
	{
		if(in == null||size <=0)
		{
			return null;
		}

		byte[] temp = new byte[size];
		System.arraycopy(in, offset, temp, 0, size);

		return temp;
	}
	
	/*********************************************************************** 
	 * 函数名称： 释放Speex和Amr实例
	 ***********************************************************************/
	public synchronized void release()
	{		
		//speex编码参数实例释放
		speex.speexRelease();
		//解码参数实例释放
		speex.speexDecodeRelease();
		//调用Amr实例释放
		amr.release();

	}
}

/*
 * Copies the requested slice of recorded audio into a new array and encodes it as AMR with the
 * inherited encoder. Null input or a non-positive size gives null.
 */
package com.qq.wx.voice.vad;

/**
 * 将录音数据编码为amr
 */
public class TRAmrHandler extends TRAmr
{
	public byte[] Encode(byte[] in,int offset, int size)
	{
		if(in == null||size <=0)
		{
			return null;
		}
		
		byte[] temp = new byte[size];
		System.arraycopy(in, offset, temp, 0, size);
		
		try
		{
			return encode(temp, 0,size);
		}
		catch (TRAmrException e)
		{
			e.printStackTrace();
			// Rethrows the checked encoder exception unchanged without declaring it, so this line
			// never returns.
			throw rethrow(e);
		}
	}
	
	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

/*
 * Checked exception with a message, declared by TRAmr.encode.
 */
package com.qq.wx.voice.vad;

public class TRAmrException extends Exception
{
	public TRAmrException(String message)
	{
		super(message);
	}
}

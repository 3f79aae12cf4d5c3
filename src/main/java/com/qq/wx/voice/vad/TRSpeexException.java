/*
 * Checked exception with a message, declared by the TRSpeex encode and decode calls.
 */
package com.qq.wx.voice.vad;

public class TRSpeexException extends Exception
{
	public TRSpeexException(String message)
	{
		super(message);
	}
}

/*
 * Checks the Speex and AMR handlers and VoiceCompressor against synthetic tones. It covers packet
 * and frame sizes, and that encoding from an offset matches encoding a copy of the range. It also
 * checks that decoded Speex keeps roughly the input energy, and that bad lengths or types give
 * null. The tone and energy helpers build and measure 16-bit little-endian PCM, so results are
 * compared without any reference file. Codec state is shared, so the order of init and release
 * calls within each test matters.
 */
package com.qq.wx.voice.vad;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test releases the process-wide encoders
@RunWith(RobolectricTestRunner.class)
public class VoiceCompressorTest
{
	// A 500 Hz tone as 16-bit little-endian PCM
	static byte[] tone(int samples, int amplitude)
	{
		byte[] pcm = new byte[2 * samples];
		for (int i = 0; i < samples; i++)
		{
			// The period is 16 samples, which is 500 Hz at 8 kHz; each short is stored low byte
			// first.
			short s = (short)(amplitude * Math.sin(Math.PI * i / 8));
			pcm[2 * i] = (byte)s;
			pcm[2 * i + 1] = (byte)(s >> 8);
		}
		return pcm;
	}

	static double energy(byte[] pcm)
	{
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2)
		{
			// Masking the low byte stops sign extension, while the high byte keeps the sign, e.g.
			// bytes 0x18, 0xfc give -1000.
			short s = (short)(pcm[i] & 0xff | pcm[i + 1] << 8);
			sum += s * s;
		}
		// Mean square per sample, with two bytes to a sample; a tone of amplitude 8000 gives about
		// 8000²/2 = 32,000,000.
		return sum * 2 / pcm.length;
	}

	@Test
	public void speexHandlerEncodesTheRangeAtAnOffset()
	{
		byte[] pcm = tone(800, 8000);
		byte[] shifted = new byte[pcm.length + 6];
		System.arraycopy(pcm, 0, shifted, 6, pcm.length);
		TRSpeexHandler speex = new TRSpeexHandler();
		try
		{
			assertEquals(0, speex.speexInit());
			byte[] packets = speex.Encode(pcm, 0, pcm.length);
			// 800 samples (1600 bytes) give five packets of 38 bytes, one for each 160 samples.
			assertEquals(5 * 38, packets.length);
			speex.speexRelease();
			// Fresh encoder state, so the run from offset 6 can match the first run byte for byte.
			speex.speexInit();
			assertArrayEquals(packets, speex.Encode(shifted, 6, pcm.length));
			assertNull(speex.Encode(null, 0, 10));
		}
		finally
		{
			speex.speexRelease();
		}
	}

	@Test
	public void compressorDecodesSpeexAndCopiesRanges()
	{
		VoiceCompressor compressor = new VoiceCompressor();
		TRSpeexHandler speex = new TRSpeexHandler();
		try
		{
			assertEquals(0, compressor.init());
			// The handler is expected to get -103 once compressor.init has run, while a second
			// compressor.init still returns 0.
			assertEquals(-103, speex.speexInit());
			assertEquals(0, compressor.init());
			byte[] pcm = tone(1600, 8000);
			byte[] packets = speex.Encode(pcm, 0, pcm.length);
			byte[] shifted = new byte[2 * packets.length];
			// 1600 samples give ten 38-byte packets (380 bytes), placed at offset 380 so that
			// decode must honour the offset.
			System.arraycopy(packets, 0, shifted, packets.length, packets.length);
			byte[] out = compressor.decode(shifted, packets.length, packets.length, 1);
			assertEquals(pcm.length, out.length);
			double ratio = energy(out) / energy(pcm);
			// The codec is lossy, so only energy within a factor of two is required.
			assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
			// A length one byte short of whole packets, and type 2, each give null from decode.
			assertNull(compressor.decode(packets, 0, packets.length - 1, 1));
			assertNull(compressor.decode(packets, 0, packets.length, 2));
			byte[] range = Arrays.copyOfRange(pcm, 2, 6);
			// Types 1 and 2 of encode return the bytes of the range unchanged, here pcm[2..5];
			// type 3 gives null.
			assertArrayEquals(range, compressor.encode(pcm, 2, 4, 1));
			assertArrayEquals(range, compressor.encode(pcm, 2, 4, 2));
			assertNull(compressor.encode(pcm, 2, 4, 3));
		}
		finally
		{
			compressor.release();
		}
	}

	@Test
	public void amrHandlerGivesWholeFramesAfterInit()
	{
		TRAmrHandler amr = new TRAmrHandler();
		byte[] pcm = tone(500, 8000);
		// Encoding before init must throw.
		assertThrows(TRAmrException.class, () -> amr.Encode(pcm, 0, 320));
		try
		{
			assertEquals(0, amr.init());
			// 900 bytes give two frames and keep a tail that the next 60 bytes make whole
			byte[] first = amr.Encode(pcm, 40, 900);
			// Each 320 input bytes give one 32-byte frame: 900 = 2 × 320 + 260, and 260 + 60 = 320
			// makes the frame checked below.
			assertEquals(2 * 32, first.length);
			assertEquals(0x3c, first[32]);
			assertEquals(32, amr.Encode(pcm, 0, 60).length);
		}
		finally
		{
			amr.release();
		}
	}
}

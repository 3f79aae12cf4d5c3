/*
 * Runs a whole recording through the detector and both encoders in 320-byte chunks, printing each
 * change of vad_flag. It then decodes the Speex stream back to PCM and writes .spx, .dec.pcm and
 * .amr files beside the input. Any tail shorter than 320 bytes is dropped. The handlers are
 * released before VoiceCompressor.init because they share codec state with it.
 */
package com.qq.wx.voice.vad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Example: mvn test -Dtest=VoiceExample -Dpcm=FILE, a recording as 16-bit little-endian mono 8 kHz PCM
@RunWith(RobolectricTestRunner.class)
public class VoiceExample
{
	@Test
	public void run() throws IOException
	{
		String file = System.getProperty("pcm", "");
		// Without the property the test prints usage and passes, so ordinary test runs need no
		// file.
		if (file.isEmpty())
		{
			System.out.println("Give a raw 16-bit little-endian mono 8 kHz PCM file: -Dpcm=FILE");
			return;
		}
		byte[] pcm = Files.readAllBytes(Paths.get(file));
		VoiceDetectAPI vad = new VoiceDetectAPI();
		VoiceDetectAPI.ProcessorResult res = new VoiceDetectAPI.ProcessorResult();
		TRSpeexHandler speex = new TRSpeexHandler();
		TRAmrHandler amr = new TRAmrHandler();
		ByteArrayOutputStream spx = new ByteArrayOutputStream(), amrFile = new ByteArrayOutputStream();
		// The standard header of a single-channel AMR file, followed by the raw frames.
		amrFile.write("#!AMR\n".getBytes());
		vad.start();
		speex.speexInit();
		amr.init();
		short[] samples = new short[160];
		// flag starts at -1, so the first chunk always prints.
		for (int c = 0, flag = -1; (c + 1) * 320 <= pcm.length; c++)
		{
			// The same 320 bytes are read as 160 little-endian shorts for the detector, while the
			// encoders take the raw bytes.
			ByteBuffer.wrap(pcm, c * 320, 320).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			vad.detectData(samples, 160, res);
			if (res.vad_flag != flag)
			{
				flag = res.vad_flag;
				System.out.println("chunk " + c + ": vad_flag " + flag + ", volumn " + res.volumn);
			}
			spx.write(speex.Encode(pcm, c * 320, 320));
			amrFile.write(amr.Encode(pcm, c * 320, 320));
		}
		vad.stop();
		speex.speexRelease();
		amr.release();
		VoiceCompressor compressor = new VoiceCompressor();
		compressor.init();
		write(file + ".spx", spx.toByteArray());
		// Type 1 decodes Speex; spx holds only whole packets because every chunk is a full
		// 320-byte frame.
		write(file + ".dec.pcm", compressor.decode(spx.toByteArray(), 0, spx.size(), 1));
		write(file + ".amr", amrFile.toByteArray());
		compressor.release();
	}

	private static void write(String name, byte[] data) throws IOException
	{
		Files.write(Paths.get(name), data);
		System.out.println(name + ": " + data.length + " bytes");
	}
}

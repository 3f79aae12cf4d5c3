/*
 * Drives VoiceDetectAPI with 160-sample chunks of tone or silence and checks the sequence of
 * vad_flag values. It also checks volumn for constant input, the refusal of misordered start and
 * stop calls, and how the min argument and background level raise the speech threshold. JUnit
 * makes a fresh instance for each test, so res and flags start empty each time. Within one test
 * they carry over across every call.
 */
package com.qq.wx.voice.vad;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test stops the process-wide detector that it started
@RunWith(RobolectricTestRunner.class)
public class VoiceDetectAPITest
{
	private final VoiceDetectAPI.ProcessorResult res = new VoiceDetectAPI.ProcessorResult();
	/**
	 * Distinct vad_flag values in order, with repeats collapsed.
	 */
	private final List<Integer> flags = new ArrayList<>();

	// Feeds chunks of 160 samples of a 500 Hz tone and notes each change of vad_flag
	private void feed(VoiceDetectAPI vad, int chunks, int amplitude)
	{
		short[] in = new short[160];
		for (int i = 0; i < 160; i++)
		{
			// A 16-sample period, which is 500 Hz at 8 kHz; amplitude 0 gives silence.
			in[i] = (short)(amplitude * Math.sin(Math.PI * i / 8));
		}
		for (int c = 0; c < chunks; c++)
		{
			vad.detectData(in, 160, res);
			// The Integer from the list is unboxed for the comparison, so an equal value counts as
			// no change.
			if (flags.isEmpty() || flags.get(flags.size() - 1) != res.vad_flag)
			{
				flags.add(res.vad_flag);
			}
		}
	}

	private void constant(int value)
	{
		short[] in = new short[160];
		Arrays.fill(in, (short)value);
		// A new detector that is never started; only res.volumn is checked afterwards.
		new VoiceDetectAPI().detectData(in, 160, res);
	}

	@Test
	public void speechBetweenSilencesGivesStartThenEnd()
	{
		VoiceDetectAPI vad = new VoiceDetectAPI();
		assertEquals(0, vad.start());
		feed(vad, 20, 0);
		feed(vad, 50, 8000);
		feed(vad, 60, 0);
		// 0 during the leading silence, 1 once the tone is seen, 2 after the trailing silence.
		assertEquals(Arrays.asList(0, 1, 2), flags);
		assertEquals(0, vad.stop());
		assertTrue(vad.IsStop());
	}

	@Test
	public void silenceAloneGivesNoSpeech()
	{
		VoiceDetectAPI vad = new VoiceDetectAPI();
		vad.start();
		feed(vad, 260, 0);
		// With no speech, the flag goes from 0 straight to 3 within 260 chunks.
		assertEquals(Arrays.asList(0, 3), flags);
		vad.stop();
	}

	@Test
	public void volumeFollowsTheMeanAmplitude()
	{
		constant(0);
		assertEquals(0, res.volumn);
		constant(6398);
		assertEquals(15, res.volumn);
		constant(20000);
		assertEquals(32, res.volumn);
	}

	@Test
	public void mistakesAreRefused()
	{
		VoiceDetectAPI vad = new VoiceDetectAPI();
		assertEquals(-1, vad.stop());
		assertEquals(0, vad.start());
		assertEquals(-1, vad.start());
		res.vad_flag = 2;
		// A size of 0 leaves res untouched, which the preset flag 2 surviving shows.
		vad.detectData(new short[160], 0, res);
		assertEquals(2, res.vad_flag);
		assertEquals(0, vad.stop());
	}

	@Test
	public void thresholdRisesWithMinAndNoise()
	{
		// A tone at 8000 has a mean square of about 32,000,000, below the min of 100,000,000, so
		// it should stay at flag 0.
		VoiceDetectAPI vad = new VoiceDetectAPI(100000000, 200000000);
		vad.start();
		feed(vad, 50, 8000);
		vad.stop();
		// quiet at 900 lifts the threshold above a tone at 1500, which min alone would let through
		vad = new VoiceDetectAPI();
		vad.start();
		feed(vad, 20, 900);
		feed(vad, 50, 1500);
		vad.stop();
		// flags spans both runs, so this single check covers both detectors staying at 0.
		assertEquals(Arrays.asList(0), flags);
	}
}

/*
 * Gathers the samples of one reply burst into a queue, one recorded chunk at a time. The caller
 * passes the burst's start offset for the first chunk and 0 for each later chunk, and keeps
 * calling while extractWaveformData returns true. The quiet-run counter lives in the instance, so
 * a run split across two chunks counts in full; the same state is why a finder must not be reused
 * for a second burst.
 */
package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.Log;

import java.util.Queue;

/**
 * Cuts the data part of a reply burst out of the recorded chunks: from the end of the preamble
 * up to the silence after the burst. Use one finder per burst; the quiet run seen at the end of
 * one chunk is continued in the next.
 */
public class DataFinder {

	public final static String LOG_TAG = "DataFinder";

	ConfigParameter configParameter;

	/**
	 * Samples in a row, up to the current one, that lie within the data thresholds.
	 */
	private int quietCount = 0;

	public DataFinder(ConfigParameter cp) {
		configParameter = cp;
	}

	/**
	 * Adds the samples of the chunk from start on to the queue, up to and including the quiet run
	 * that ends the burst: maxSampleCount * 20 samples in a row within the data thresholds, the
	 * run on which DataDecoder stops and still turns its last streak into bits.
	 *
	 * @return true while the burst goes on past the end of this chunk (the next chunk is needed,
	 *         from position 0), false once its end was found in this chunk.
	 */
	public boolean extractWaveformData(short[] sampleData, int start, Queue<short[]> queue) {
		final int lowThreshold = configParameter.getDataLowThreshold();
		final int highThreshold = configParameter.getDataHighThreshold();
		// Example: a maxSampleCount of 8 ends the burst after 160 quiet samples in a row.
		final int endQuietCount = configParameter.getMaxSampleCount() * 20;

		int end = sampleData.length;
		boolean burstGoesOn = true;
		for (int i = start; i < sampleData.length; i++) {
			// Both bounds are strict, so a sample equal to either threshold counts as signal and
			// resets the run.
			if (sampleData[i] > lowThreshold && sampleData[i] < highThreshold) {
				quietCount++;
				if (quietCount >= endQuietCount) {
					// end is exclusive, so the sample that completes the quiet run is still copied
					// into the part.
					end = i + 1;
					burstGoesOn = false;
					break;
				}
			} else {
				quietCount = 0;
			}
		}

		// When start is at or past the chunk's end nothing is queued, and the method returns true.
		if (end > start) {
			short[] part = new short[end - start];
			System.arraycopy(sampleData, start, part, 0, part.length);
			queue.add(part);
		}
		Log.v(LOG_TAG, "Took samples [" + start + ", " + end + ") of [" + sampleData.length + "]. Burst goes on? [" + burstGoesOn + "]");
		return burstGoesOn;
	}
}

package stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A plain stand-in for the card reader on the headphone jack: the reader is a device and is not
 * rebuilt here. Under Robolectric it is the source behind android.media.AudioRecord. It renders
 * the bytes a run gives it as the reader's waveform (shared/reader-audio.md) at the sample rate of
 * the recorder the library opened and at the reader's baud rate, one burst per reply with silence
 * around it, and silence otherwise. It decodes nothing and decides nothing, beyond keeping silent
 * to the phone's idle power tone: the library's own code decodes what it sends and chooses what to
 * do with it.
 *
 * <p>Use: {@code install()} once per run; {@code queueReply(bytes...)} before the library opens a
 * recording (connect, command, auto-config try) gives that recording its bursts, in order;
 * {@code swipe(bytes)} sends a burst into the recording running at that moment; {@code reply(payload)}
 * frames a command reply for them.
 */
public final class ReaderStandIn {
	/** Burst level, well past the usual thresholds of +-4000. */
	private static final short LEVEL = 12000;
	/** Units of nibble 5 before the two units of nibble 6. */
	private static final int PREAMBLE_UNITS = 40;
	/** Silence between the phone's first sound in a recording and the reader's reply, in ms. */
	private static final int REPLY_DELAY_MS = 300;

	private static int baudRate = 9600;
	private static boolean inverted = false;
	private static final ArrayDeque<byte[][]> replies = new ArrayDeque<byte[][]>();
	private static final List<byte[]> swipesForNext = new ArrayList<byte[]>();
	private static final Map<AudioRecord, Source> sources = new WeakHashMap<AudioRecord, Source>();
	private static Source newest = null;
	private static int opened = 0;
	/** When the phone last played something other than the idle tone (System.nanoTime), else 0. */
	private static long lastSound = 0;

	private ReaderStandIn() {
	}

	/** A reader at 9600 baud, normal polarity (a profile with WaveDirct 0 decodes it). */
	public static void install() {
		install(9600, false);
	}

	/**
	 * Registers the stand-in as the audio source of every AudioRecord and forgets earlier replies.
	 * baud counts half-bit cells per second; inverted flips every level (profile WaveDirct 1).
	 */
	public static synchronized void install(int baud, boolean invert) {
		baudRate = baud;
		inverted = invert;
		replies.clear();
		swipesForNext.clear();
		sources.clear();
		newest = null;
		opened = 0;
		lastSound = 0;
		ShadowAudioRecord.setSourceProvider(ReaderStandIn::sourceFor);
		ShadowAudioTrack.removeAudioDataListener(HEARING);
		ShadowAudioTrack.addAudioDataListener(HEARING);
	}

	/** Back to Robolectric's own silent source. */
	public static synchronized void uninstall() {
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(HEARING);
		replies.clear();
		swipesForNext.clear();
		sources.clear();
		newest = null;
	}

	/**
	 * The next recording the library opens (first read on a new AudioRecord) gets these replies,
	 * one burst each, the first REPLY_DELAY_MS after the phone first plays (the reader answers what
	 * it hears). No argument: a silent recording.
	 */
	public static synchronized void queueReply(byte[]... bursts) {
		replies.add(bursts);
	}

	/** The reader's command reply to payload: 06 02 payload 03 LRC, the LRC the XOR of 02 ... 03. */
	public static byte[] reply(byte[] payload) {
		byte[] r = new byte[payload.length + 4];
		r[0] = 0x06;
		r[1] = 0x02;
		System.arraycopy(payload, 0, r, 2, payload.length);
		r[payload.length + 2] = 0x03;
		for (int i = 1; i < payload.length + 3; i++) {
			r[payload.length + 3] ^= r[i];
		}
		return r;
	}

	/**
	 * A card swipe (or any burst the reader sends on its own) now: into the newest recording still
	 * recording, else into the next one opened.
	 */
	public static synchronized void swipe(byte[] data) {
		if (newest != null && newest.record.getState() == AudioRecord.STATE_INITIALIZED
				&& newest.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			newest.swipes.add(data);
		} else {
			swipesForNext.add(data);
		}
	}

	/** How many recordings the library has opened (read from) since install. */
	public static synchronized int recordingsOpened() {
		return opened;
	}

	private static synchronized Source sourceFor(AudioRecord record) {
		Source s = sources.get(record);
		if (s == null) {
			s = new Source(record);
			byte[][] bursts = replies.poll();
			if (bursts != null) {
				s.replies.addAll(Arrays.asList(bursts));
			}
			s.swipes.addAll(swipesForNext);
			swipesForNext.clear();
			sources.put(record, s);
			newest = s;
			opened++;
			// the phone may play just before the recording's first read
			if (lastSound != 0 && System.nanoTime() - lastSound < REPLY_DELAY_MS * 1000000L) {
				s.heard(lastSound);
			}
		}
		return s;
	}

	/**
	 * The waveform of one burst at the given sample rate: 16 silent samples, the preamble (units of
	 * nibble 5), two units of nibble 6 (sync and filler), the data units (high nibble first), one
	 * trailing L half-cell. A unit is a start bit 0 and four data bits LSB first; bit 1 is (H, L),
	 * bit 0 is (L, H).
	 */
	public static short[] render(byte[] data, int sampleRate) {
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < PREAMBLE_UNITS; i++) {
			unit(cells, 5);
		}
		unit(cells, 6);
		unit(cells, 6);
		for (byte b : data) {
			unit(cells, (b >> 4) & 0x0F);
			unit(cells, b & 0x0F);
		}
		cells.append('L');
		int lead = 16;
		int n = cells.length();
		short[] wave = new short[lead + (int) ((long) n * sampleRate / baudRate)];
		for (int k = 0; k < n; k++) {
			boolean high = (cells.charAt(k) == 'H') != inverted;
			int from = lead + (int) ((long) k * sampleRate / baudRate);
			int to = lead + (int) ((long) (k + 1) * sampleRate / baudRate);
			Arrays.fill(wave, from, to, high ? LEVEL : (short) -LEVEL);
		}
		return wave;
	}

	private static void unit(StringBuilder cells, int nibble) {
		int bits = (nibble & 0x0F) << 1;
		for (int i = 0; i < 5; i++) {
			cells.append(((bits >> i) & 1) == 1 ? "HL" : "LH");
		}
	}

	/**
	 * The phone plays: each recording not yet answered hears it, and answers after the delay. The
	 * idle power tone ("KKKK") asks nothing, and the reader keeps silent to it.
	 */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener HEARING = (track, data, format) -> {
		if (idlePower(data, format.getSampleRate())) {
			return;
		}
		synchronized (ReaderStandIn.class) {
			lastSound = System.nanoTime();
			for (Source s : sources.values()) {
				s.heard(lastSound);
			}
		}
	};

	/**
	 * Whether 8-bit PCM holds only 2 kHz cycles: every run at full level on the first channel is
	 * rate / 4000 - 1 frames (a half cycle less its mid-level frame).
	 */
	private static boolean idlePower(byte[] pcm, int sampleRate) {
		int half = sampleRate / 4000 - 1;
		int run = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			if (pcm[i] == -1 || pcm[i] == 1) {
				run++;
			} else if (run != 0) {
				if (run != half) {
					return false;
				}
				run = 0;
			}
		}
		return run == 0 || run == half;
	}

	/** One recording: its bursts still to send and where it stands, in frames. */
	private static final class Source implements ShadowAudioRecord.AudioRecordSource {
		final AudioRecord record;
		final ArrayDeque<byte[]> replies = new ArrayDeque<byte[]>();
		final ArrayDeque<byte[]> swipes = new ArrayDeque<byte[]>();
		final int rate;
		final int channels;
		final long startNanos = System.nanoTime();
		long pos = 0;
		long nextStart = 0;
		/** None until the phone plays: a reader does not answer what it has not heard. */
		long replyStart = Long.MAX_VALUE;
		int maxRead = 0;
		short[] burst = null;
		int burstPos = 0;

		Source(AudioRecord record) {
			this.record = record;
			this.rate = record.getSampleRate();
			this.channels = Math.max(1, record.getChannelCount());
		}

		/**
		 * The first sound the phone plays while this recording runs, or just before its first read,
		 * sets when the reply comes.
		 */
		void heard(long nanos) {
			if (replyStart == Long.MAX_VALUE) {
				long at = (nanos - startNanos) * rate / 1000000000L;
				replyStart = at + (long) rate * REPLY_DELAY_MS / 1000;
			}
		}

		/**
		 * isBlocking is ignored in both reads: every read waits until its frames are due, whereas
		 * a real AudioRecord read with READ_NON_BLOCKING returns at once with what has been
		 * recorded so far.
		 */
		@Override
		public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
			short[] frames = next(size / channels);
			for (int i = 0; i < frames.length * channels; i++) {
				buf[offset + i] = frames[i / channels];
			}
			return frames.length * channels;
		}

		@Override
		public int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
			short[] frames = next(size / 2 / channels);
			for (int i = 0; i < frames.length * channels; i++) {
				short v = frames[i / channels];
				buf[offset + 2 * i] = (byte) v;
				buf[offset + 2 * i + 1] = (byte) (v >> 8);
			}
			return frames.length * channels * 2;
		}

		/** Waits as a microphone would until the frames are "recorded", then renders them. */
		private short[] next(int count) {
			long due = startNanos + (pos + count) * 1000000000L / rate;
			long wait = due - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			short[] out = new short[count];
			synchronized (ReaderStandIn.class) {
				maxRead = Math.max(maxRead, count);
				for (int i = 0; i < count; i++, pos++) {
					if (burst == null && pos >= nextStart) {
						if (!swipes.isEmpty()) {
							burst = render(swipes.poll(), rate);
						} else if (!replies.isEmpty() && pos >= replyStart) {
							burst = render(replies.poll(), rate);
						}
						burstPos = 0;
					}
					if (burst != null) {
						out[i] = burst[burstPos++];
						if (burstPos == burst.length) {
							burst = null;
							// a whole read buffer of silence before the next burst
							nextStart = pos + 1 + maxRead + rate / 20;
						}
					}
				}
			}
			return out;
		}
	}
}

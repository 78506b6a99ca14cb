package com.zallatia.unimag.command;

import IDTech.MSR.uniMag.ReaderHarness;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.command.impl.SetBaudRateCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ReaderStandIn;

import static org.junit.Assert.*;

/**
 * The command stack as an app uses it: an executor with a profile plays a command, records the
 * reader stand-in and leaves the decoded reply in the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutorTest {
	/**
	 * Synchronized because the listener adds from whichever thread writes to the AudioTrack while
	 * the test thread reads the list; each buffer is cloned so later writes into the same array
	 * cannot change what was recorded.
	 */
	private final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(AudioTrack t, byte[] data, AudioFormat f) -> played.add(data.clone());

	@Before
	public void setUp() {
		ReaderStandIn.install();
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ReaderStandIn.uninstall();
	}

	@Test
	public void executesSetBaudRateAndDecodesTheReply() throws Exception {
		byte[] reply = ReaderStandIn.reply("OK".getBytes());
		// Queued before execute so that the recording the executor opens takes this reply as its
		// burst.
		ReaderStandIn.queueReply(reply);
		CommandExecutor executor = new CommandExecutor(profile());
		SetBaudRateCommand command = new SetBaudRateCommand(9600);
		executor.execute(command);
		assertArrayEquals(reply, command.getResponse());
		assertTrue(command.isResponseFormatValid());
		// the reply's data is not logged (it may be a card's track)
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("OK")));
		// 02 'S' 'A' 01, the 9600 code 35, ETX, then the LRC of all of them
		assertEquals(Collections.singletonList("02534101350327"), ReaderHarness.commandsPlayed(played));

		// the same through the stack's own preamble and data finder
		ReaderStandIn.queueReply(new byte[] { 0x06 });
		// The reply here is a lone ACK, which is only compared and not format-checked, since a
		// single 0x06 fails isResponseFormatValid (see responseFormatRules).
		executor.execute(command, false);
		assertArrayEquals(new byte[] { 0x06 }, command.getResponse());

		// at once through 002's executor: the stopped receiver leaves its "still playing" flag alone
		ReaderStandIn.queueReply(reply);
		// The same command object is reused, so this run overwrites its response and the asserts
		// below see only CommandExecutorTwo's reply.
		new CommandExecutorTwo(profile()).execute(command);
		assertArrayEquals(reply, command.getResponse());
		assertTrue(command.isResponseFormatValid());
	}

	/** No reply: the recording runs to its limit, then the executor takes the next command; 002's too gives null. */
	@Test
	public void noReplyGivesNullAndTheExecutorGoesOn() throws Exception {
		CommandExecutor executor = new CommandExecutor(profile());
		SetBaudRateCommand command = new SetBaudRateCommand(9600);
		// should the recording not end, this stops the executor, too late
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(8000);
				executor.stop();
			} catch (InterruptedException e) {
			}
		});
		watchdog.setDaemon(true);
		watchdog.start();
		long t0 = System.currentTimeMillis();
		executor.execute(command);
		watchdog.interrupt();
		assertNull(command.getResponse());
		assertFalse(command.isResponseFormatValid());
		// Under 6000 ms shows the recording ended at its own limit and not through the watchdog's
		// stop at 8000 ms.
		assertTrue(System.currentTimeMillis() - t0 < 6000);

		// The executor still serves the next command: a NAK queued for its next recording comes
		// back as the response.
		ReaderStandIn.queueReply(new byte[] { 0x15 });
		executor.execute(command);
		assertArrayEquals(new byte[] { 0x15 }, command.getResponse());

		// Nothing is queued now, so this recording is silent and the earlier 0x15 response is
		// replaced by null.
		new CommandExecutorTwo(profile()).execute(command);
		assertNull(command.getResponse());
	}

	/** A command whose setup fails (no recorder at that rate) leaves both executors to the next one, on any thread. */
	@Test
	public void failedSetupLeavesTheExecutorFree() throws Exception {
		ConfigParameter bad = profile();
		// A 1000 Hz input rate is expected to make recorder setup throw IllegalArgumentException.
		// Each executor is first called on this thread, where it must throw, then again on another
		// thread, which must finish within 5 s to show that the failed call left nothing held.
		bad.setInputFrequency(1000);
		CommandExecutor executor = new CommandExecutor(bad);
		CommandExecutorTwo executorTwo = new CommandExecutorTwo(bad);
		SetBaudRateCommand command = new SetBaudRateCommand(9600);
		for (Callable<?> run : Arrays.<Callable<?>>asList(() -> { executor.execute(command); return null; },
				() -> { executorTwo.execute(command); return null; })) {
			try {
				run.call();
				fail();
			} catch (IllegalArgumentException e) {
			}
			Thread other = new Thread(() -> {
				try {
					run.call();
				} catch (Exception e) {
				}
			});
			other.setDaemon(true);
			other.start();
			other.join(5000);
			assertFalse(other.isAlive());
		}
	}

	/** ACK or NAK, data through the last 0x03, then the XOR of the bytes after ACK/NAK up to it. */
	@Test
	public void responseFormatRules() {
		Command c = new SetBaudRateCommand(9600);
		assertFalse(valid(c, null));
		assertFalse(valid(c, new byte[0]));
		// Worked LRC: 02^41 = 43, 43^42 = 01, 01^03 = 02, which matches the last byte; the same
		// frame ending in 40 fails.
		assertTrue(valid(c, bytes(0x06, 0x02, 0x41, 0x42, 0x03, 0x02)));
		assertTrue(valid(c, bytes(0x15, 0x02, 0x41, 0x42, 0x03, 0x02)));
		// 0x03 inside the data: the last one before the LRC ends it; the LRC may be 0x03 too
		assertTrue(valid(c, bytes(0x06, 0x02, 0x03, 0x03, 0x02)));
		// 02^41^43 = 00 and 00^03 = 03, so an LRC that equals ETX still passes.
		assertTrue(valid(c, bytes(0x06, 0x02, 0x41, 0x43, 0x03, 0x03)));
		assertFalse(valid(c, bytes(0x06, 0x02, 0x41, 0x42, 0x03, 0x40)));
		assertFalse(valid(c, bytes(0x02, 0x41, 0x42, 0x03, 0x02)));
		assertFalse(valid(c, bytes(0x06, 0x02, 0x41, 0x42, 0x03)));
		assertFalse(valid(c, bytes(0x06, 0x02, 0x41, 0x42)));
		assertFalse(valid(c, bytes(0x06)));
	}

	/** Lead-in and tail of 2 kHz pairs (one per 20 ms), preamble, command, its LRC in two digits. */
	@Test
	public void commandFrames() {
		// The LRC 01 is 02 XOR 03 over the command hex.
		Command plain = new Command("0203", 1000) {
		};
		assertEquals(kk(37) + "FF00FF00FF00FF00" + "0203" + "01" + kk(75), plain.createSendCommand());
		// 02^53^41^01^34^03 = 26; with the code 35 for 9600 the LRC becomes 27.
		assertEquals(kk(10) + "FF00FF00FF00FF00" + "025341013403" + "26" + kk(2500),
				new SetBaudRateCommand(4800).createSendCommand());
		// a rate without a code of its own is sent as 9600
		assertEquals(kk(10) + "FF00FF00FF00FF00" + "025341013503" + "27" + kk(2500),
				new SetBaudRateCommand(1200).createSendCommand());
	}

	/** The shipped profile of this phone as the command stack takes it. */
	private static ConfigParameter profile() {
		ConfigParameter p = new ConfigParameter("Acme", "Phone1");
		p.setInputFrequency(48000);
		p.setOutputFrequency(48000);
		p.setBaudRate(9600);
		p.setInputWaveDirection((short) 0);
		p.setOutputWaveDirection((short) 0);
		p.setReadBufferSize(19200);
		p.setAudioRecordBufferSize(96000);
		p.setDataHighThreshold((short) 4000);
		p.setDataLowThreshold((short) -4000);
		p.setMinSampleCount((short) 2);
		p.setMaxSampleCount((short) 8);
		// the reader's level, which the stack's own preamble search looks for
		p.setAmplitudeBase(12000);
		return p;
	}

	/**
	 * Sets the response and then reads the check, so each call replaces the previous response on
	 * the same command.
	 */
	private static boolean valid(Command c, byte[] response) {
		c.setResponse(response);
		return c.isResponseFormatValid();
	}

	/**
	 * Takes ints so that literals above 0x7F need no cast; each value is narrowed to a byte.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/**
	 * Builds n "KK" pairs (2n characters) for the expected lead-in and tail of a frame.
	 */
	private static String kk(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("KK");
		return s.toString();
	}

}

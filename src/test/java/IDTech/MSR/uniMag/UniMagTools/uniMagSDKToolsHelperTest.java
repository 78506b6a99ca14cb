/*
 * Drives uniMagSDKToolsHelper, the firmware tool, against a uniMagReader connected through
 * ReaderHarness and ReaderStandIn. The test class is the tool's uniMagReaderToolsMsg callback and
 * logs "challenge N", "update N", "progress N" and "result N" into its own list, keeping the last
 * payload in data, while the harness instance takes the reader's own callbacks. A ShadowAudioTrack
 * listener copies every buffer written, and ReaderHarness.commandsPlayed decodes them into hex
 * frames compared with expected commands, whose checksums are an XOR LRC or a CRC-16 computed
 * here. Replies must be queued with answer before the command that takes them.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.ReaderHarness;
import IDTech.MSR.uniMag.uniMagReader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ReaderStandIn;

import static org.junit.Assert.*;

/**
 * The firmware tool as an app joins it to a reader: the reader stand-in answers its commands, and
 * what the tool plays is read back from the audio (the symbols of CommandManageXCommHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class uniMagSDKToolsHelperTest implements uniMagReaderToolsMsg {
	/**
	 * Single-byte reader replies; each one queued answers exactly one command.
	 */
	private static final byte[] ACK = { 0x06 };
	private static final byte[] NAK = { 0x15 };

	private final ReaderHarness app = new ReaderHarness();
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Cleared once the reader has connected, so it holds only what the tool plays.
	 */
	private final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(AudioTrack t, byte[] data, AudioFormat f) -> played.add(data.clone());
	/**
	 * Written on a library thread in the callbacks and read by the test thread.
	 */
	private volatile byte[] data;
	private uniMagReader reader;
	private uniMagSDKToolsHelper tool;

	@Before
	public void setUp() {
		ReaderHarness.start();
		// StateMachine here is the UniMagTools package's own class, not the one
		// ReaderHarness.start() resets, so its statics are set for each test here.
		StateMachine.commandID = 5;
		StateMachine.commandRequireType = 0;
		StateMachine.setBaudRateState = false;
		// The listener is registered through a static method, so tearDown removes it; otherwise it
		// would keep collecting audio in later tests.
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		// The tool is released before the reader, and the reader stops listening before its own
		// release.
		if (tool != null)
			tool.release();
		if (reader != null) {
			reader.unregisterListen();
			reader.release();
		}
		ShadowAudioTrack.removeAudioDataListener(listener);
		ReaderStandIn.uninstall();
	}

	@Test
	public void updatesFirmwareThroughTheJoinedReader() throws Exception {
		// Joined after the connect, the other order from the remaining flow tests.
		joinAndConnect(false);
		byte[] bin = bin(512);
		assertTrue(tool.setFirmwareBINFile(file(bin)));

		byte[] challenge = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };
		// The callback receives exactly the eight challenge bytes, not the framing added by
		// ReaderStandIn.reply, with result 200.
		answer(ReaderStandIn.reply(challenge));
		assertTrue(tool.getChallenge());
		waitFor("challenge", 10000);
		assertEquals("challenge 200", events.get(0));
		assertArrayEquals(challenge, data);

		// bootloader, block 0, block 1, end of download
		answer(ACK, ACK, ACK, ACK);
		events.clear();
		// Cleared after the challenge so only the update's frames are compared.
		played.clear();
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };
		assertTrue(tool.updateFirmware(key));
		waitFor("update", 20000);
		// One progress event per acknowledged block, counted from 1, then 300 once the end marker
		// is acknowledged.
		assertEquals(Arrays.asList("progress 1", "progress 2", "update 300"), events);
		// each block is 256 bytes of the file after 5A 9A and its index, closed by its CRC
		assertEquals(Arrays.asList("02537009ff" + hex(key, 0, 8) + "03dc",
				"5a9a00" + hex(bin, 0, 256) + crcHex(bin, 0, 256),
				"5a9a01" + hex(bin, 256, 256) + crcHex(bin, 256, 256),
				"5a9aee"), ReaderHarness.commandsPlayed(played));
	}

	@Test
	public void sendsFramesWithTheirLrcAndReportsRefusals() throws Exception {
		// Joined before the plug-in, so the version reply goes to this class's callback as "result
		// 3", not to the app.
		joinAndConnect(true);
		assertTrue(tool.setFirmwareBINFile(file(bin(512))));

		byte[] version = ReaderStandIn.reply("V1.00".getBytes());
		answer(version);
		tool.sendCommandGetVersoin();
		waitFor("result", 10000);
		assertEquals("result 3", events.get(0));
		assertArrayEquals(version, data);

		// A NAK to the challenge gives 202 and a null payload.
		answer(NAK);
		assertTrue(tool.getChallenge());
		waitFor("challenge", 10000);
		assertEquals("challenge 202", events.get(1));
		assertNull(data);

		// the bootloader's data gives an LRC below 0x10; the reader then refuses the first block
		answer(ACK, NAK);
		// The frame LRC is the XOR of every byte from 02 through 03: zeros in the key give d4, and
		// key d1 gives d4 ^ d1 = 05, checked below as the two digits "05".
		byte[] key = { (byte) 0xd1, 0, 0, 0, 0, 0, 0, 0 };
		assertTrue(tool.updateFirmware(key));
		waitFor("update", 10000);
		// The refused first block ends the update with 302 after only the bootloader's progress
		// event.
		assertEquals(Arrays.asList("progress 1", "update 302"), events.subList(2, events.size()));
		List<String> frames = ReaderHarness.commandsPlayed(played);
		assertEquals(Arrays.asList("0252220371", "02528003d3", "02537009ffd1000000000000000305"),
				frames.subList(0, 3));
		// The fourth frame is block 0; nothing is played after its NAK.
		assertEquals(4, frames.size());
	}

	@Test
	public void reportsNoReplyAfterTwoRetries() throws Exception {
		joinAndConnect(true);
		assertTrue(tool.setFirmwareBINFile(file(bin(256))));

		// Nothing is queued, so every recording gets no reply.
		assertTrue(tool.getChallenge());
		waitFor("challenge", 20000);
		assertEquals("challenge 201", events.get(0));
		assertNull(data);

		assertTrue(tool.updateFirmware(new byte[8]));
		waitFor("update", 20000);
		// Each command goes out three times, one try and two retries, before 201 or 301 is
		// reported; no progress is reported.
		assertEquals(Arrays.asList("challenge 201", "update 301"), events);
		assertEquals(Arrays.asList("02528003d3", "02528003d3", "02528003d3", "02537009ff000000000000000003d4",
				"02537009ff000000000000000003d4", "02537009ff000000000000000003d4"), ReaderHarness.commandsPlayed(played));
		// the reader is handed back to the app
		assertTrue(reader.sendCommandGetVersion());
	}

	@Test
	public void refusesToStartWithoutProfilePlugOrBinFile() throws Exception {
		// Built by hand here, without the profile or plug-in that joinAndConnect provides.
		Context ctx = ReaderHarness.context();
		reader = new uniMagReader(app, ctx);
		tool = new uniMagSDKToolsHelper(this, ctx);
		tool.setUniMagReader(reader);
		reader.registerListen();
		String good = file(bin(256));
		assertTrue(tool.setFirmwareBINFile(good));

		// joined, no profile yet, not plugged in; then plugged in (the app declines to connect)
		assertFalse(tool.getChallenge());
		// With no profile and no plug-in, both calls return false and report nothing.
		assertFalse(tool.updateFirmware(new byte[8]));
		app.grant = false;
		ReaderHarness.plug(1);
		assertFalse(tool.getChallenge());
		assertFalse(tool.updateFirmware(new byte[8]));
		// Even plugged in, a reader that has not connected makes both calls refuse silently.
		assertTrue(events.isEmpty());

		// the profile reaches the tool; a file that failed to load leaves no BIN file
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		assertTrue(reader.reloadXMLFile(false));
		// The failed load also drops the good file set before, which is why the challenge then
		// reports 203 and the update 306.
		assertFalse(tool.setFirmwareBINFile(good + ".missing"));
		assertFalse(tool.getChallenge());
		assertFalse(tool.updateFirmware(new byte[8]));
		// data of the wrong length for a plain, then an encrypted file
		assertTrue(tool.setFirmwareBINFile(good));
		// A plain file takes an 8-byte key, so 24 bytes is refused with 308; an encrypted file
		// refuses 8 bytes with 309.
		assertFalse(tool.updateFirmware(new byte[24]));
		assertTrue(tool.setFirmwareEncryptedBINFile(file(bin(258))));
		assertFalse(tool.updateFirmware(new byte[8]));
		assertEquals(Arrays.asList("challenge 203", "update 306", "update 308", "update 309"), events);

		// unplugged: refused without a report
		ReaderHarness.plug(0);
		events.clear();
		assertFalse(tool.getChallenge());
		assertFalse(tool.updateFirmware(new byte[24]));
		assertTrue(events.isEmpty());
		// None of the refused calls opened a recording.
		assertEquals(0, ReaderStandIn.recordingsOpened());
	}

	@Test
	public void binFileIsWholeBlocksWithCrcOfItsOwn() throws Exception {
		tool = new uniMagSDKToolsHelper(this, ReaderHarness.context());
		byte[] a = bin(512);
		// 516 is two 258-byte encrypted blocks but not a multiple of 256, so the plain load
		// refuses it.
		byte[] b = new byte[516];
		Arrays.fill(b, (byte) 0x5a);
		assertTrue(tool.setFirmwareBINFile(file(a)));
		// The CRC covers the whole file, not a single block.
		assertEquals(crc(a, 0, a.length), tool.getCRCOfBinFile());
		// 516 bytes are two encrypted blocks of 258, no whole number of plain blocks
		assertFalse(tool.setFirmwareBINFile(file(b)));
		assertTrue(tool.setFirmwareEncryptedBINFile(file(b)));
		assertEquals(crc(b, 0, b.length), tool.getCRCOfBinFile());
		assertTrue(tool.setFirmwareBINFile(file(a)));
		assertEquals(crc(a, 0, a.length), tool.getCRCOfBinFile());
	}

	/** A reader with the shipped profile, connected, the tool joined to it before the plug-in or after the connect. */
	private void joinAndConnect(boolean joinFirst) throws Exception {
		Context ctx = ReaderHarness.context();
		reader = new uniMagReader(app, ctx);
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		assertTrue(reader.reloadXMLFile(false));
		tool = new uniMagSDKToolsHelper(this, ctx);
		if (joinFirst)
			tool.setUniMagReader(reader);
		reader.registerListen();
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		ReaderHarness.plug(1);
		// The app's harness sees "connected", since the reader's callbacks go to it even when the
		// tool joined first.
		assertTrue(app.waitFor("connected", 15000));
		if (!joinFirst)
			tool.setUniMagReader(reader);
		// Drops the connect's audio so commandsPlayed sees only the tool's frames.
		played.clear();
	}

	/** One reply per command: each command opens a recording of its own. */
	private static void answer(byte[]... replies) {
		for (byte[] r : replies)
			ReaderStandIn.queueReply(r);
	}

	private void waitFor(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Unlike ReaderHarness.waitFor this checks the deadline first, and fails the test instead
		// of returning false.
		while (System.currentTimeMillis() < end) {
			synchronized (events) {
				for (String e : events)
					if (e.startsWith(prefix))
						return;
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		fail("no " + prefix + ": " + events);
	}

	private static byte[] bin(int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (i * 7 + 3);
		return b;
	}

	private static String file(byte[] content) throws Exception {
		File f = File.createTempFile("fwbin", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), content);
		return f.getPath();
	}

	/** CRC-16, polynomial 0x1021, MSB first, from 0xFFFF. */
	private static int crc(byte[] b, int from, int n) {
		// n = 0 returns 0xFFFF unchanged.
		int c = 0xFFFF;
		for (int i = from; i < from + n; i++) {
			c ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++)
				c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1) & 0xFFFF;
		}
		return c;
	}

	private static String crcHex(byte[] b, int from, int n) {
		return String.format("%04x", crc(b, from, n));
	}

	private static String hex(byte[] b, int from, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + n; i++)
			s.append(String.format("%02x", b[i]));
		return s.toString();
	}

	public void onReceiveMsgChallengeResult(int result, byte[] d) {
		// Null when a refusal or a missing reply carries no bytes, as the tests assert.
		data = d;
		events.add("challenge " + result);
	}

	public void onReceiveMsgUpdateFirmwareResult(int result) {
		events.add("update " + result);
	}

	public void onReceiveMsgUpdateFirmwareProgress(int blockNum) {
		events.add("progress " + blockNum);
	}

	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
		data = result;
		events.add("result " + commandID);
	}
}

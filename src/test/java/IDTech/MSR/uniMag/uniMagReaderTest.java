/*
 * Exercises uniMagReader as an app does, with ReaderHarness as its callback. Each test builds a
 * reader with the copied configuration or a hand-made profile, drives it with headset broadcasts
 * and ReaderStandIn replies or swipes, and checks the event strings, reader type, support status
 * and result payloads. setUp resets shared static state. tearDown waits for the "Connect Reader"
 * thread before unregistering and releasing, and idle() waits between commands so one command's
 * cleanup cannot clear the next. Waits use wall-clock deadlines and sleeps, so several tests take
 * seconds.
 */
package IDTech.MSR.uniMag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReader.SupportStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.ReaderStandIn;

/**
 * The reader path as an app uses it: plug-in and connect, configuration, swipe, reader commands,
 * setup tests and logs, with the reader stand-in answering; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class uniMagReaderTest {
	private final ReaderHarness app = new ReaderHarness();
	private uniMagReader reader;

	@Before
	public void setUp() {
		ReaderHarness.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		// connectWithProfile connects on a thread that starts its timer only after its pause, when
		// the stand-in may have answered already: release after it, or its timer outlives the test
		for (int i = 0; i < 150 && running("Connect Reader"); i++) {
			Thread.sleep(20);
		}
		if (reader != null) {
			reader.unregisterListen();
			reader.release();
		}
		ReaderStandIn.uninstall();
	}

	private static byte[] bytes(String s) {
		// ISO-8859-1 turns every char below 256 into one byte of the same value, so octal escapes
		// such as "\4" or "\021" become exactly those bytes.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A profile for a reader at 4800 baud with inverted polarity (10 samples a half-bit). */
	private static StructConfigParameters profile() {
		StructConfigParameters p = new StructConfigParameters();
		p.setFrequenceInput(48000);
		p.setFrequenceOutput(48000);
		p.setBaudRate(4800);
		p.setWaveDirection(1);
		p.sethighThreshold((short) 4000);
		p.setlowThreshold((short) -4000);
		// Min 5 and max 16 sit inside the range the fault list probes: -1 and 17 are both refused.
		p.setMin((short) 5);
		p.setMax((short) 16);
		p.setPreAmbleFactor((short) 2);
		p.setRecordBufferSize(19200);
		p.setRecordReadBufferSize(96000);
		return p;
	}

	/**
	 * Waits until the reader has no command pending and the capture that took the reply has
	 * ended: the result callback comes before the reader path clears its command, and a command
	 * sent in between would be cleared with it.
	 */
	private void idle() throws InterruptedException {
		// Ends once isSwipeCardRunning() returns true and no "RetrieveData" thread is alive, or
		// after three seconds; the events are then cleared so the next wait sees only new ones.
		for (int i = 0; i < 150 && (!reader.isSwipeCardRunning() || running("RetrieveData")); i++) {
			Thread.sleep(20);
		}
		app.events.clear();
	}

	/** True while a thread of the library of this name runs. */
	private static boolean running(String name) {
		// Scans every live thread by name on each call.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
	}

	private uniMagReader loadedReader() throws Exception {
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		assertTrue(reader.reloadXMLFile(false));
		return reader;
	}

	/** Plug-in asks the user, connects on the power-up string; unplug disconnects. */
	@Test
	public void plugInConnectsAndUnplugDisconnects() throws Exception {
		reader = app.connectedReader();
		// The user is asked before toConnect, and connected comes only after the power-up reply.
		assertEquals(Arrays.asList("grant 0", "toConnect", "connected"), app.events);
		assertTrue(reader.getConnected());
		assertEquals(ReaderType.UM_II, reader.getAttachedReaderType());

		// plug idles the looper, so the disconnect has been handled when the assertions run.
		ReaderHarness.plug(0);
		assertTrue(app.events.contains("disconnected"));
		assertFalse(reader.getConnected());
		assertEquals(ReaderType.UNKNOWN, reader.getAttachedReaderType());
		// refused when not connected, without a failure report (a profile is loaded)
		assertFalse(reader.sendCommandGetVersion());
		assertFalse(reader.startSwipeCard());
		assertFalse(app.events.stream().anyMatch(e -> e.startsWith("failure")));

		// the user says no: no connect
		app.grant = false;
		app.events.clear();
		ReaderHarness.plug(1);
		// With grant false only the question is recorded, no toConnect.
		assertEquals(Arrays.asList("grant 0"), app.events);

		// no longer listening: a plug-in goes unnoticed
		ReaderHarness.plug(0);
		reader.unregisterListen();
		app.events.clear();
		ReaderHarness.plug(1);
		assertTrue(app.events.isEmpty());
	}

	/** The power-up string names the reader: "100" a UM or Pro, "MSR3" a Shuttle on its channel. */
	@Test
	public void powerUpStringGivesReaderType() throws Exception {
		loadedReader().registerListen();
		String[] powerUps = { "V100 UniMag\r", "IDT UniMag MSR3 0\r" };
		ReaderType[] types = { ReaderType.UM_OR_PRO, ReaderType.SHUTTLE };
		for (int i = 0; i < powerUps.length; i++) {
			app.events.clear();
			ReaderStandIn.queueReply(bytes(powerUps[i]));
			ReaderHarness.plug(1);
			assertTrue(powerUps[i], app.waitFor("connected", 8000));
			assertEquals(types[i], reader.getAttachedReaderType());
			// a UM takes no commands
			assertEquals(i != 0, reader.sendCommandGetVersion());
			// Each unplug disconnects, so the next plug-in connects afresh.
			ReaderHarness.plug(0);
		}
	}

	/** No answer to the connect: onReceiveMsgTimeout (the command connect is the quicker). */
	@Test
	public void noAnswerToConnectTimesOut() throws Exception {
		loadedReader().registerListen();
		// No reply is queued, so the command connect gets no answer and ends in a timeout.
		reader.useCommandToConnect(true);
		ReaderHarness.plug(1);
		assertTrue(app.waitFor("timeout", 20000));
		assertFalse(app.events.contains("connected"));
		assertFalse(reader.getConnected());
	}

	/**
	 * When the set-baud-rate tries run out, two more go out with the output wave flipped on
	 * a release at or past the profile's version ("10" is past "9"); the time-out flips it back.
	 */
	@Test
	public void connectRetriesFlipTheOutputWaveOnNewerReleases() throws Exception {
		ShadowBuild.setVersionRelease("10");
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.registerListen();
		// Plugged in with no profile yet, so nothing connects until connectWithProfile.
		ReaderHarness.plug(1);
		reader.useCommandToConnect(true);
		StructConfigParameters p = profile();
		p.setVersionToTestOtherDirection("9");
		assertTrue(reader.connectWithProfile(p));
		boolean flipped = false;
		// Polls up to 700 × 20 ms, fourteen seconds, for the flip to 1.
		for (int i = 0; i < 700 && !flipped; i++) {
			flipped = p.getDirectionOutputWave() == 1;
			Thread.sleep(20);
		}
		assertTrue(flipped);
		assertTrue(app.waitFor("timeout", 10000));
		assertEquals(0, p.getDirectionOutputWave());
	}

	/** No profile, unreadable file, this phone's profile, support status; plug-in before. */
	@Test
	public void configurationLoadsThisPhonesProfile() throws Exception {
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.registerListen();
		// With no profile, each call is refused and reports failure 5.
		assertFalse(reader.sendCommandGetVersion());
		assertFalse(reader.startSwipeCard());
		assertFalse(reader.testCommand());
		assertEquals(Arrays.asList("failure 5", "failure 5", "failure 5"), app.events);
		assertEquals(SupportStatus.UNSUPPORTED, reader.getSupportStatus(ReaderType.UM_II));

		app.events.clear();
		reader.setConfigurationXMLFile(new File(ReaderHarness.context().getFilesDir(), "none.xml").getPath());
		// A missing file is refused with failure 6.
		assertFalse(reader.reloadXMLFile(false));
		assertEquals(Arrays.asList("failure 6"), app.events);

		// plugged in before any profile: no connect until the file is loaded
		app.events.clear();
		ReaderHarness.plug(1);
		// Without a profile a plug-in records nothing, not even the grant question.
		assertTrue(app.events.isEmpty());
		// Queued before the reload, because loading while plugged in starts the connect.
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		assertTrue(reader.reloadXMLFile(false));
		assertEquals("3.0.1", reader.getXMLVersionInfo());
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_OR_PRO));
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.SHUTTLE));
		assertEquals(SupportStatus.UNSUPPORTED, reader.getSupportStatus(ReaderType.UNKNOWN));
		// A null reader type gives null, not a status.
		assertNull(reader.getSupportStatus(null));
		assertTrue(app.waitFor("connected", 8000));
		assertEquals("grant 0", app.events.get(0));
	}

	/** connectWithProfile refuses invalid profiles and connects with a valid one. */
	@Test
	public void connectWithProfileChecksTheProfile() throws Exception {
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.registerListen();
		ReaderHarness.plug(1);
		assertFalse(reader.connectWithProfile(null));
		// Thirteen faults, each applied alone to a fresh valid profile; the index in the message
		// names the one that was accepted.
		List<Consumer<StructConfigParameters>> faults = Arrays.asList(p -> p.setFrequenceInput(12345),
				p -> p.setFrequenceOutput(0), p -> p.setBaudRate(1200), p -> p.setWaveDirection(2),
				p -> p.setDirectionOutputWave((short) -1), p -> p.setRecordBufferSize(-1),
				p -> p.setRecordReadBufferSize(-1), p -> p.sethighThreshold((short) -1),
				p -> p.setlowThreshold((short) 1), p -> p.setMin((short) -1), p -> p.setMin((short) 17),
				p -> p.setPreAmbleFactor((short) -1), p -> p.setVolumeLevelAdjust((short) -1));
		for (int i = 0; i < faults.size(); i++) {
			StructConfigParameters p = profile();
			faults.get(i).accept(p);
			assertFalse("fault " + i, reader.connectWithProfile(p));
		}
		// Refused profiles report nothing to the app.
		assertTrue(app.events.isEmpty());

		// the profile the faults were made from: a reader at 4800 baud, inverted polarity
		ReaderStandIn.install(4800, true);
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		assertTrue(reader.connectWithProfile(profile()));
		assertTrue(app.waitFor("connected", 8000));
		assertTrue(reader.getConnected());
	}

	/** Swipe and the card data rules: bad card data is refused, good data reaches the app. */
	@Test
	public void swipeDeliversCardData() throws Exception {
		reader = app.connectedReader();
		assertTrue(reader.startSwipeCard());
		// While a swipe runs a second start and reader commands are refused; stop then allows a
		// new start.
		assertFalse(reader.startSwipeCard());
		assertFalse(reader.sendCommandGetVersion());
		assertTrue(reader.stopSwipeCard());
		assertTrue(reader.startSwipeCard());
		assertTrue(app.events.contains("toSwipe"));
		// The swipes are played only after a 300 ms pause following startSwipeCard.
		Thread.sleep(300);
		// refused: no 0x0D at the end; a power-up string shorter than 15 characters
		ReaderStandIn.swipe(bytes("\0%B4111111111111111^DOE/JOHN^2512?"));
		ReaderStandIn.swipe(bytes("\0IDT UniMag\r"));
		// The leading \0 is the card flag: app.cardData holds the rest without it.
		ReaderStandIn.swipe(bytes("\0%B4111111111111111^DOE/JOHN^2512?\r"));
		assertTrue(app.waitFor("card", 8000));
		assertEquals(0, app.cardFlag);
		assertArrayEquals(bytes("%B4111111111111111^DOE/JOHN^2512?\r"), app.cardData);
		int processing = app.events.indexOf("processing");
		// processing is reported before the card data.
		assertTrue(processing >= 0 && processing < app.events.indexOf("card 0"));

		// encrypted: flag 0x04, data 02 ... 03
		idle();
		assertTrue(reader.startSwipeCard());
		Thread.sleep(300);
		// refused: no 0x02 first; no 0x03 last
		ReaderStandIn.swipe(bytes("\4A\021\042\063\3"));
		ReaderStandIn.swipe(bytes("\4\2\021\042\063\104\125"));
		ReaderStandIn.swipe(bytes("\4\2\021\042\063\3"));
		assertTrue(app.waitFor("card", 8000));
		assertEquals(4, app.cardFlag);
		assertArrayEquals(bytes("\2\021\042\063\3"), app.cardData);
		// Only the accepted swipe reaches the app; the earlier card event was cleared by idle().
		assertEquals(1, app.events.stream().filter(e -> e.startsWith("card")).count());
	}

	/** The swipe time-out (10 s, the least allowed) reaches the app. */
	@Test
	public void swipeTimesOut() throws Exception {
		reader = app.connectedReader();
		// 9 s is refused and 10 s accepted.
		assertFalse(reader.setTimeoutOfSwipeCard(9));
		assertTrue(reader.setTimeoutOfSwipeCard(10));
		long start = System.currentTimeMillis();
		assertTrue(reader.startSwipeCard());
		assertTrue(app.waitFor("timeout", 15000));
		// 9.5 s rather than 10 allows for timer slack.
		assertTrue(System.currentTimeMillis() - start >= 9500);
		assertFalse(app.events.stream().anyMatch(e -> e.startsWith("card")));
	}

	/** Replies reach the app under the command's result id; no answer gives (id, {0}). */
	@Test
	public void commandsReportTheirResults() throws Exception {
		reader = app.connectedReader();
		byte[] version = ReaderStandIn.reply(bytes("V2.01"));
		// a reply without ACK/NAK is refused; the next one is taken
		ReaderStandIn.queueReply(Arrays.copyOfRange(version, 1, version.length), version);
		assertTrue(reader.sendCommandGetVersion());
		assertTrue(app.waitFor("result", 8000));
		assertEquals(3, app.resultId);
		assertArrayEquals(version, app.result);

		idle();
		byte[] serial = ReaderStandIn.reply(bytes("SN1234"));
		ReaderStandIn.queueReply(serial);
		assertTrue(reader.sendCommandGetSerialNumber());
		assertTrue(app.waitFor("result", 8000));
		assertEquals(7, app.resultId);
		assertArrayEquals(serial, app.result);

		// clear buffer: two replies, the first reported
		idle();
		// NAK then ACK are queued; only the first reaches the result.
		ReaderStandIn.queueReply(new byte[] { 0x15 }, new byte[] { 0x06 });
		assertTrue(reader.sendCommandClearBuffer());
		assertTrue(app.waitFor("result", 8000));
		assertEquals(16, app.resultId);
		assertArrayEquals(new byte[] { 0x15 }, app.result);

		idle();
		ReaderStandIn.queueReply(new byte[] { 0x06 });
		// 7 is refused without a reply being taken, so the queued ACK answers the call with 4.
		assertFalse(reader.sendCommandSetPrePAN(7));
		assertTrue(reader.sendCommandSetPrePAN(4));
		assertTrue(app.waitFor("result", 8000));
		assertEquals(15, app.resultId);

		// no answer
		idle();
		// No replies at all: the result is the single byte 0 under the command's id, reported
		// once.
		ReaderStandIn.queueReply();
		assertTrue(reader.sendCommandEnableForceEncryption());
		assertTrue(app.waitFor("result", 10000));
		assertEquals(13, app.resultId);
		assertArrayEquals(new byte[] { 0 }, app.result);
		assertEquals(1, app.events.size());
	}

	/**
	 * The reader-type query answers under id 17, with the type known, also when the reply
	 * is not recognised; no answer is retried once, then reported once, and the reader is free.
	 */
	@Test
	public void readerTypeQueryReportsUnderId17() throws Exception {
		reader = app.connectedReader();
		idle();
		// An unrecognised reply still reports under id 17 with the payload {2}.
		ReaderStandIn.queueReply(bytes("XYZ\r"));
		assertTrue(reader.sendCommandGetAttachedReaderType());
		assertTrue(app.waitFor("result", 8000));
		assertEquals(17, app.resultId);
		assertArrayEquals(new byte[] { 2 }, app.result);

		idle();
		ReaderStandIn.queueReply();
		assertTrue(reader.sendCommandGetAttachedReaderType());
		assertTrue(app.waitFor("result", 15000));
		// A six-second wait would catch a second report; only one arrives, and the reader then
		// takes a new command.
		Thread.sleep(6000);
		assertEquals(Arrays.asList("result 17"), app.events);
		assertTrue(reader.sendCommandGetVersion());
	}

	/** The wave conversion of both parsers takes a capture that starts flat and not below zero. */
	@Test
	public void waveConversionTakesAFlatStart() {
		// Four zero samples, then ±12000 in runs of five: samples 4 and 10 to 14 are +12000, 5 to
		// 9 are -12000.
		short[] wave = new short[200];
		for (int i = 4; i < wave.length; i++)
			wave[i] = (short) ((i / 5) % 2 == 0 ? 12000 : -12000);
		// Both parsers return one value per input sample.
		assertEquals(200, new wavParser().convertBBWave(wave, wave.length).length);
		assertEquals(200, new IDTech.MSR.uniMag.UniMagTools.wavParser().convertBBWave(wave, wave.length).length);
	}

	/** The setup tests run with a profile but no connect. */
	@Test
	public void setupTestsCommandAndSwipe() throws Exception {
		loadedReader();
		// testCommand needs a profile but no connect; its result under 102 is the first reply, the
		// ACK.
		ReaderStandIn.queueReply(new byte[] { 0x06 }, ReaderStandIn.reply(bytes("AB")));
		assertTrue(reader.testCommand());
		assertTrue(app.waitFor("result", 8000));
		assertEquals(102, app.resultId);
		assertArrayEquals(new byte[] { 0x06 }, app.result);

		idle();
		assertTrue(reader.testSwipeCard());
		assertTrue(app.events.contains("toSwipe"));
		// testSwipeCard delivers card data like a normal swipe, without the flag byte.
		ReaderStandIn.swipe(bytes("\0;4111111111111111=2512?\r"));
		assertTrue(app.waitFor("card", 8000));
		assertArrayEquals(bytes(";4111111111111111=2512?\r"), app.cardData);
	}

	/** Saving logs writes a text log and wave logs; deleteLogs removes them. */
	@Test
	public void logsAreWrittenAndDeleted() throws Exception {
		reader = new uniMagReader(app, ReaderHarness.context());
		// Enabled before loading and connecting so those steps are logged; disabled after the
		// connect, with a 100 ms pause, so the files are complete before they are listed.
		reader.setSaveLogEnable(true);
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		assertTrue(reader.reloadXMLFile(false));
		reader.registerListen();
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		ReaderHarness.plug(1);
		assertTrue(app.waitFor("connected", 8000));
		reader.setSaveLogEnable(false);
		Thread.sleep(100);
		// The same folder choice as the reader's logs: the storage root if it exists, else the app
		// path.
		File dir = new File(Common.isStorageExist() ? Common.getSDRootFilePath()
				: Common.getApplicationPath(ReaderHarness.context()));
		File[] txt = dir.listFiles((d, n) -> n.startsWith("IDT_UniMag_Log_Txt") && n.endsWith(".txt"));
		File[] wav = dir.listFiles((d, n) -> n.contains("IDT_UniMag_Log_Wave") && n.endsWith(".wav"));
		assertEquals(1, txt.length);
		// The text log names the model set by ReaderHarness.start().
		assertTrue(new String(Files.readAllBytes(txt[0].toPath()), StandardCharsets.US_ASCII).contains("==Model=Phone1"));
		assertTrue(wav.length >= 1);
		// deleteLogs returns the number of files it removed, text and wave together.
		assertEquals(txt.length + wav.length, reader.deleteLogs());
		assertEquals(0, dir.listFiles((d, n) -> n.contains("IDT_UniMag_Log")).length);
	}
}

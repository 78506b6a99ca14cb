/*
 * Exercises auto-config end to end under Robolectric. ReaderStandIn, installed per test, answers
 * the reader's commands from a queue of replies and counts the recordings opened; ReaderHarness
 * records callbacks as event strings and plugs the headset in and out. Most tests drive a
 * uniMagReader through startAutoConfig, stopAutoConfig and a later connection; the others hit
 * pieces directly: the SD card save and load, an AutoConfig run that fails at once, and
 * WaveformAnalyze scoring a capture. setUp resets the static search index, and tearDown releases
 * the reader and uninstalls ReaderStandIn so no state carries into the next test.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.os.Environment;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.AutoConfigClient;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.ConfigFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ReaderStandIn;

import static org.junit.Assert.*;

/**
 * Auto-config as an app runs it: the templates of the shipped configuration file are tried on the
 * reader stand-in, the profile found is saved and reported, and later reported from the saved
 * file. The stand-in answers with inverted polarity, so the first input direction tried (1) is the
 * one that decodes and each search ends after one try.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConfigTest {
	/**
	 * The template name every search here is expected to settle on, checked as model number and as
	 * the saved model.
	 */
	private static final String TEMPLATE = "9600_48000_48000";
	private final ReaderHarness app = new ReaderHarness();
	private uniMagReader reader;

	@Before
	public void setUp() {
		ReaderHarness.start();
		// the search resumes where an earlier one (in this process) stopped
		AutoConfigAdapter.resetProfileTriedIndex();
	}

	@After
	public void tearDown() {
		if (reader != null) {
			reader.unregisterListen();
			reader.release();
		}
		// Runs whether a reader was made or not, so each test installs ReaderStandIn afresh.
		ReaderStandIn.uninstall();
	}

	@Test
	public void findsSavesAndReportsAgainAProfile() throws Exception {
		// One POWER_UP reply is queued, and only one recording is opened across the whole test
		// (checked below), so the single search try uses it.
		ReaderStandIn.install(9600, true);
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		String templates = ReaderHarness.configFile();
		pluggedReader(true);

		// nothing saved yet: an unforced start reports the phone unsupported
		assertTrue(reader.startAutoConfig(templates, false, 0));
		assertTrue(app.waitFor("timeout Your phone is not supported", 1000));
		assertFalse(reader.getAutoConfigRunning());

		app.events.clear();
		// true forces the search; running reads true at once, before the search thread has
		// finished.
		assertTrue(reader.startAutoConfig(templates, true, 0));
		assertTrue(reader.getAutoConfigRunning());
		assertTrue(app.events.toString(), app.waitFor("completed", 20000));
		// Exact order: a disconnect, progress 0, then progress 2 twice with the second naming the
		// template, and one completed, so the search ended after its first try.
		assertEquals(Arrays.asList("disconnected", "progress 0", "progress 2", "progress 2 " + TEMPLATE, "completed"),
				app.events);
		assertFalse(reader.getAutoConfigRunning());
		assertFound(app.completedProfile);

		// The search also wrote the profile to the app's saved file, with the input direction that
		// decoded.
		ConfigParameter saved = ConfigFileUtil.getConfigFromSavedFile(ReaderHarness.context());
		assertEquals(TEMPLATE, saved.getModel());
		assertEquals(1, saved.getInputWaveDirection());
		assertEquals(19200, saved.getReadBufferSize());

		// the saved profile is reported without a search
		app.events.clear();
		app.completedProfile = null;
		// An unforced start after a save reports the saved profile at once, with no progress
		// events.
		assertTrue(reader.startAutoConfig(templates, false, 0));
		assertEquals(Arrays.asList("disconnected", "completed"), app.events);
		assertFound(app.completedProfile);
		// Still one recording in total: reporting the saved profile opened none.
		assertEquals(1, ReaderStandIn.recordingsOpened());

		// a new reader without a profile takes the saved one, and connects with it
		reader.unregisterListen();
		reader.release();
		// A fresh reader on the same context, with no profile loaded, picks up the same saved
		// file.
		pluggedReader(true);
		assertTrue(reader.startAutoConfig(templates, false, 0));
		// POWER_UP is queued again for the connection the plug cycle starts.
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		app.grant = true;
		// Out and back in, now with grant true, so the prompt is accepted and the reader connects
		// using the saved profile.
		ReaderHarness.plug(0);
		ReaderHarness.plug(1);
		assertTrue(app.events.toString(), app.waitFor("connected", 10000));
	}

	/** A profile saved on the SD card reads back with each buffer size in its own field. */
	@Test
	public void sdCardProfileKeepsItsBufferSizes() {
		// Marks external storage as mounted before the SD card save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConfigParameter profile = new ConfigParameter(AutoConfig.getManufacturer(), TEMPLATE);
		profile.setReadBufferSize(19200);
		// The two buffer sizes get different values, so each can be matched to its own field after
		// reading back.
		profile.setAudioRecordBufferSize(96000);
		ConfigFileUtil.saveConfigToSDCard(profile);
		ConfigParameter saved = ConfigFileUtil.getConfigFromSDCard();
		assertEquals(19200, saved.getReadBufferSize());
		assertEquals(96000, saved.getAudioRecordBufferSize());
	}

	/** A search wakes the caller waiting on the monitor it was given, also when it fails. */
	@Test
	public void searchWakesItsCallerWhenDone() throws Exception {
		Object mutex = new Object();
		List<ConfigParameter> reported = new ArrayList<ConfigParameter>();
		// A client that only collects reportConfig calls; the other callbacks do nothing.
		AutoConfig search = new AutoConfig(new AutoConfigClient() {
			public void reportProgress(int percentage) {
			}

			public void reportProgress(int percentage, double result, String profileName) {
			}

			public void reportCurrentTestingConfig(ConfigParameter config) {
			}

			public void reportConfig(ConfigParameter config, boolean fromFile) {
				reported.add(config);
			}
		}, ReaderHarness.context(), mutex);
		long t0 = System.currentTimeMillis();
		// start is called while the monitor is held, so the search cannot notify before wait
		// begins; wait then releases the monitor to it.
		synchronized (mutex) {
			search.start();
			mutex.wait(5000);
		}
		// Waking well before the 5000 ms wait runs out shows a notify rather than a timeout, and
		// reported holds a single null config.
		assertTrue(System.currentTimeMillis() - t0 < 4000);
		assertEquals(Arrays.asList((ConfigParameter) null), reported);
	}

	/** A capture that cannot be scored (nothing below zero) gives no result to choose from. */
	@Test
	public void unscoredCaptureIsNotChosen() {
		// WaveformAnalyze keeps static state, so earlier results are cleared and the index, data
		// and parameters set before analyzing.
		WaveformAnalyze.clearResults();
		WaveformAnalyze.setProfileIndex(0);
		WaveformAnalyze.setWaveformData(new short[] { 0, 12000, 12000, 0 });
		WaveformAnalyze.setStructConfigParameters(new StructConfigParameters());
		// analyzeWaveform gives -1 for these four samples, none negative (delta 0), and
		// chooseOneBest then returns null.
		assertEquals(-1, WaveformAnalyze.analyzeWaveform(), 0);
		assertNull(WaveformAnalyze.chooseOneBest());
	}

	/** With commands the reader is set to the baud rate, then asked for its power-up and long string. */
	@Test
	public void findsAProfileWithReaderCommands() throws Exception {
		ReaderStandIn.install(9600, true);
		// Reply layout: 0x06, 0x02, 48 letters A to Z then a to v, 0x03, 0x0D, 52 bytes in all.
		byte[] longString = new byte[52];
		longString[0] = 0x06;
		longString[1] = 0x02;
		for (int i = 0; i < 48; i++)
			longString[2 + i] = (byte) (i < 26 ? 'A' + i : 'a' + i - 26);
		longString[50] = 0x03;
		longString[51] = 0x0D;
		// Replies are taken in queue order: a lone 0x06 for the baud rate command, then the
		// power-up reply, then the long string.
		ReaderStandIn.queueReply(new byte[] { 0x06 });
		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		ReaderStandIn.queueReply(longString);
		// the template starts on the direction that answers, so the baud rate is set at once
		String templates = ReaderHarness.configFile();
		String xml = new String(Files.readAllBytes(Paths.get(templates)), StandardCharsets.UTF_8);
		// Every "<WaveDirct>0" in the file becomes 1, so each template starts on the direction
		// that decodes.
		Files.write(Paths.get(templates), xml.replace("<WaveDirct>0", "<WaveDirct>1").getBytes(StandardCharsets.UTF_8));
		pluggedReader(true);
		// With commands on, each step of the try sends a command and records its reply.
		reader.useCommandToConnect(true);

		assertTrue(reader.startAutoConfig(templates, true, 0));
		assertTrue(app.events.toString(), app.waitFor("completed", 40000));
		assertTrue(app.events.contains("progress 2 " + TEMPLATE));
		assertFound(app.completedProfile);
		// Three recordings, one for each queued reply.
		assertEquals(3, ReaderStandIn.recordingsOpened());
	}

	/**
	 * A stopped search reports nothing, ends its thread and gives the reader back the profile it had
	 * (input direction 0, the stand-in's own), with which it connects.
	 */
	@Test
	public void stopEndsTheSearchAndRestoresTheProfile() throws Exception {
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.setConfigurationXMLFile(ReaderHarness.configFile());
		// This reader loads the configuration file first, so it holds a profile with input
		// direction 0 before the search starts.
		assertTrue(reader.reloadXMLFile(false));
		// false keeps this reader rather than making a new one.
		pluggedReader(false);

		assertTrue(reader.startAutoConfig(ReaderHarness.configFile(), true, 0));
		// A second start while a search runs returns false.
		assertFalse(reader.startAutoConfig(ReaderHarness.configFile(), true, 0));
		// the first try has set the reader to it and opened a recording
		for (int i = 0; i < 100 && ReaderStandIn.recordingsOpened() == 0; i++)
			Thread.sleep(20);
		assertEquals(1, ReaderStandIn.recordingsOpened());
		long t0 = System.currentTimeMillis();
		reader.stopAutoConfig();
		// stopAutoConfig has already cleared the running flag when it returns.
		assertFalse(reader.getAutoConfigRunning());
		// The search thread is found by its name, AutoConfig, and joined for up to 1 s; the next
		// loop requires it to be gone.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("AutoConfig".equals(t.getName()))
				t.join(1000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse("AutoConfig".equals(t.getName()) && t.isAlive());
		// Stopping, thread end included, takes under 4 s from the stop call.
		assertTrue(System.currentTimeMillis() - t0 < 4000);

		ReaderStandIn.queueReply(ReaderHarness.POWER_UP);
		app.grant = true;
		ReaderHarness.plug(0);
		ReaderHarness.plug(1);
		// The connection uses the restored profile's direction 0.
		assertTrue(app.events.toString(), app.waitFor("connected", 10000));
		// The stopped search must have reported neither completed nor timeout.
		assertFalse(app.events.toString(), app.waitFor("completed", 0) || app.waitFor("timeout", 0));
	}

	/** A reader listening and plugged in; the app declines to connect (and without a profile none starts). */
	private void pluggedReader(boolean create) {
		// false keeps the reader already in the field, so a reader with a loaded profile can be
		// used.
		if (create)
			reader = new uniMagReader(app, ReaderHarness.context());
		app.grant = false;
		reader.registerListen();
		ReaderHarness.plug(1);
	}

	private static void assertFound(StructConfigParameters p) {
		// The found profile carries the template name as model number, input direction 1, 48000 Hz
		// input and 9600 baud.
		assertEquals(TEMPLATE, p.getModelNumber());
		assertEquals(1, p.getWaveDirection());
		assertEquals(48000, p.getFrequenceInput());
		assertEquals(9600, p.getBaudRate());
	}
}

/*
 * Gives the reader tests a shared fixture and app callback. start() fixes the phone make and model
 * through ShadowBuild, resets static StateMachine fields and installs ReaderStandIn, so it must
 * run before any reader is built. An instance is the uniMagReaderMsg callback: each callback
 * appends a short event string to one synchronized list and keeps its payload in a volatile field.
 * connectedReader chains configFile, reloadXMLFile, registerListen, a queued power-up reply and a
 * plug broadcast, then polls with waitFor until "connected". commandsPlayed turns recorded PCM
 * buffers back into hex command strings.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.ReaderStandIn;

/**
 * What the tests share: the phone of the shipped configuration file ("Acme" "Phone1"), the reader
 * stand-in, a fresh process state, and an app callback that records what the library reports.
 */
public class ReaderHarness implements uniMagReaderMsg {
	/**
	 * connectedReader queues this reply before the plug-in; the reader tests show it connects and
	 * gives ReaderType.UM_II.
	 */
	public static final byte[] POWER_UP = "IDT UniMag SPP\r".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Callbacks arrive on library threads while the test thread reads; waitFor holds the list's
	 * lock while iterating, because iterating a synchronized list is not guarded by the wrapper
	 * itself.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public volatile byte cardFlag;
	public volatile byte[] cardData;
	/**
	 * Starts at -1 so a test can tell that no command result has arrived yet.
	 */
	public volatile int resultId = -1;
	public volatile byte[] result;
	public volatile StructConfigParameters completedProfile;
	/**
	 * Returned from getUserGrant; setting it false makes a plug-in stop after the user is asked.
	 */
	public volatile boolean grant = true;

	/** Sets the phone, starts the reader stand-in, clears the state a new process starts with. */
	public static void start() {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone1");
		// These statics outlive a test within one JVM, so a previous test's command or connected
		// flag would leak into the next one without this reset.
		StateMachine.commandID = 0;
		StateMachine.commandRequireType = 0;
		StateMachine.connectedState = false;
		StateMachine.uniMagUnit = 0;
		StateMachine.isTriedSetBaudRate = false;
		ReaderStandIn.install();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The shipped configuration file, copied where the library reads it from. */
	public static String configFile() throws Exception {
		// Overwritten on every call, so repeated calls return the same path holding the resource's
		// current contents.
		File xml = new File(context().getFilesDir(), "uniMagCfg.xml");
		try (InputStream in = ReaderHarness.class.getResourceAsStream("/uniMagCfg.xml")) {
			Files.copy(in, xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return xml.getPath();
	}

	/** The headset broadcast: state 1 plugged in, 0 out. */
	public static void plug(int state) {
		// Idling the main looper runs the registered receiver before plug returns, so tests can
		// check events right after the call.
		context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		ShadowLooper.idleMainLooper();
	}

	/** A reader loaded with the shipped configuration, listening, plugged in and connected. */
	public uniMagReader connectedReader() throws Exception {
		uniMagReader reader = new uniMagReader(this, context());
		reader.setConfigurationXMLFile(configFile());
		// A failed load turns into an assertion here instead of a later connect that never
		// happens.
		if (!reader.reloadXMLFile(false)) {
			throw new AssertionError("configuration not loaded");
		}
		reader.registerListen();
		// The reply must be queued before the plug-in, because the connect begins as soon as the
		// broadcast is handled.
		ReaderStandIn.queueReply(POWER_UP);
		plug(1);
		if (!waitFor("connected", 15000)) {
			throw new AssertionError("not connected: " + events);
		}
		return reader;
	}

	/** Waits until an event starting with prefix was reported, running the main looper. */
	public boolean waitFor(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so the list is scanned at least once even when ms is zero or negative.
		do {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return true;
					}
				}
			}
			// Work posted to the main looper only runs when the test thread idles it, so the wait
			// pumps the looper; the 20 ms sleep gives library threads time to run.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * The commands in what the phone played (ShadowAudioTrack writes, 8-bit PCM), without the
	 * FF00 preamble and the 2 kHz pairs around them. A symbol is ten pulses of 9, 7, 6 or 5 frames
	 * (2-bit values 0..3; 11 frames: "K"); a hex pair goes out second digit first, low bits first.
	 */
	public static List<String> commandsPlayed(List<byte[]> played) {
		List<String> out = new ArrayList<String>();
		synchronized (played) {
			for (byte[] pcm : played) {
				List<Integer> pulses = new ArrayList<Integer>();
				int run = 0;
				// Only even-indexed bytes are read, so each step of two bytes counts as one frame;
				// a pulse is a run of 0xFF (-1) frames, closed by the first other value.
				for (int i = 0; i < pcm.length; i += 2) {
					if (pcm[i] == -1)
						run++;
					else if (run > 0) {
						pulses.add(run);
						run = 0;
					}
				}
				StringBuilder s = new StringBuilder();
				// Forty pulses make one symbol, and only the first pulse of each group of ten is
				// read. A trailing remainder of fewer than forty pulses is dropped.
				for (int k = 0; k + 40 <= pulses.size(); k += 40) {
					int[] v = new int[4];
					for (int j = 0; j < 4; j++)
						v[j] = "9765".indexOf(Integer.toString(pulses.get(k + 10 * j)));
					// An 11-frame first pulse is a K symbol; it is written as "KK" so the string
					// stays in hex pairs.
					if (pulses.get(k) == 11)
						s.append("KK");
					else
						s.append(Character.forDigit(v[2] | v[3] << 2, 16)).append(Character.forDigit(v[0] | v[1] << 2, 16));
				}
				// KK runs are trimmed from both ends; a buffer whose remainder does not start with
				// ff00 is not a command and is skipped, e.g. "KKff00ff0002...KK" becomes "02...".
				String f = s.toString().replaceAll("^(KK)*", "").replaceAll("(KK)*$", "");
				if (f.startsWith("ff00"))
					out.add(f.replaceAll("^(ff00)*", ""));
			}
		}
		return out;
	}

	public boolean getUserGrant(int type, String message) {
		// The type asked about is recorded before the answer, so tests can assert the question
		// even when grant is false.
		events.add("grant " + type);
		return grant;
	}

	public void onReceiveMsgToConnect() {
		events.add("toConnect");
	}

	public void onReceiveMsgConnected() {
		events.add("connected");
	}

	public void onReceiveMsgDisconnected() {
		events.add("disconnected");
	}

	public void onReceiveMsgTimeout(String message) {
		events.add("timeout " + message);
	}

	public void onReceiveMsgToSwipeCard() {
		events.add("toSwipe");
	}

	public void onReceiveMsgProcessingCardData() {
		events.add("processing");
	}

	public void onReceiveMsgCardData(byte flag, byte[] data) {
		// Both fields are written before the event is added under the list's lock, so a test that
		// has seen "card" reads this call's data.
		cardFlag = flag;
		cardData = data;
		events.add("card " + flag);
	}

	public void onReceiveMsgCommandResult(int commandID, byte[] r) {
		// Same ordering as for card data: the payload is visible once "result" is seen.
		result = r;
		resultId = commandID;
		events.add("result " + commandID);
	}

	public void onReceiveMsgFailureInfo(int index, String message) {
		events.add("failure " + index);
	}

	public void onReceiveMsgAutoConfigProgress(int percent) {
		events.add("progress " + percent);
	}

	public void onReceiveMsgAutoConfigProgress(int percent, double value, String profileName) {
		events.add("progress " + percent + " " + profileName);
	}

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
		// Kept so a test can inspect the profile an auto-configuration finished with.
		completedProfile = profile;
		events.add("completed");
	}
}

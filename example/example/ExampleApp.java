/*
 * Runs the library end to end under Robolectric against ReaderStandIn. It copies the configuration
 * XML resource to a temp file, loads this phone's profile, then drives connect, get version and
 * card swipe in that order. Each step queues ReaderStandIn's reply before it triggers the action.
 * waitFor then pumps the main looper until the matching callback sets its flag. The
 * uniMagReaderMsg callbacks print what arrives, and three of them set the volatile flags that the
 * test thread polls.
 */
package example;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import stubs.ReaderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it, on Robolectric with the reader stand-in: load the configuration,
 * listen, plug the reader in, ask its version, swipe the card whose track is given in -Dtrack.
 * Run: mvn -q test -Dtest=ExampleApp -Dtrack='%B4111111111111111^DOE/JOHN^2512?'
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements uniMagReaderMsg {
	/**
	 * Set by onReceiveMsgConnected, onReceiveMsgCommandResult and onReceiveMsgCardData and never
	 * reset, so each waitFor only detects the first event of its kind. They are volatile so the
	 * polling thread sees writes made on whichever thread delivers the callback.
	 */
	private volatile boolean connected, versionReceived, cardReceived;

	@Test
	public void run() throws Exception {
		String track = System.getProperty("track", "%B4111111111111111^DOE/JOHN^2512?");
		// UniMagConfigHelper reads Build.MANUFACTURER and Build.MODEL once, in its constructor, so
		// these must be set before the reader is created for the profile lookup to use them.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone1");
		// The library reads its configuration from a file path, so the classpath resource is
		// copied out to a temp file first.
		File xml = File.createTempFile("uniMagCfg", ".xml");
		try (InputStream in = getClass().getResourceAsStream("/uniMagCfg.xml")) {
			Files.copy(in, xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ReaderStandIn.install();
		Context context = RuntimeEnvironment.getApplication();

		uniMagReader reader = new uniMagReader(this, context);
		reader.setConfigurationXMLFile(xml.getPath());
		// False means this phone's manufacturer and model were not found in the file; the run only
		// prints it and goes on.
		System.out.println("reloadXMLFile: " + reader.reloadXMLFile(false));
		reader.registerListen();

		// Queued before the plug-in broadcast so the reply is already waiting when connecting
		// starts; the trailing CR ends a power-up string.
		ReaderStandIn.queueReply("IDT UniMag SPP\r".getBytes(StandardCharsets.US_ASCII));
		// A headset plug with state 1 is the event registerListen reacts to; getUserGrant below
		// answers true, so connecting goes ahead.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(() -> connected);
		System.out.println("reader type: " + reader.getAttachedReaderType());

		// Queued before the command is sent, so the answer is ready when the reader listens for
		// it.
		ReaderStandIn.queueReply(ReaderStandIn.reply("V2.01".getBytes(StandardCharsets.US_ASCII)));
		System.out.println("sendCommandGetVersion: " + reader.sendCommandGetVersion());
		waitFor(() -> versionReceived);

		System.out.println("startSwipeCard: " + reader.startSwipeCard());
		Thread.sleep(500);
		// The track is wrapped in a leading NUL byte and a trailing CR before ReaderStandIn plays
		// it as a swipe.
		ReaderStandIn.swipe(("\0" + track + "\r").getBytes(StandardCharsets.US_ASCII));
		waitFor(() -> cardReceived);

		// Teardown order: stop listening, release the reader, then remove ReaderStandIn.
		reader.unregisterListen();
		reader.release();
		ReaderStandIn.uninstall();
	}

	/**
	 * Pumps the Robolectric main looper every 20 ms, so queued broadcasts and posted work run, for
	 * up to 20 s. The condition is checked once more after the loop, so a flag set during the last
	 * sleep still passes.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("no answer from the reader");
		}
	}

	/** The bytes as text, control bytes shown as dots. */
	private static String text(byte[] data) {
		// Every byte outside printable ASCII 0x20 to 0x7e becomes a dot, e.g. bytes 02 41 0D give
		// ".A.".
		return new String(data, StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7e]", ".");
	}

	private static void print(String callback, Object data) {
		System.out.println(callback + (data == null ? "" : ": " + data));
	}

	public boolean getUserGrant(int type, String message) {
		print("getUserGrant", type + " " + message);
		// Returning true grants every request without asking the user.
		return true;
	}

	public void onReceiveMsgToConnect() {
		print("onReceiveMsgToConnect", null);
	}

	public void onReceiveMsgConnected() {
		print("onReceiveMsgConnected", null);
		connected = true;
	}

	public void onReceiveMsgDisconnected() {
		print("onReceiveMsgDisconnected", null);
	}

	public void onReceiveMsgTimeout(String message) {
		print("onReceiveMsgTimeout", message);
	}

	public void onReceiveMsgToSwipeCard() {
		print("onReceiveMsgToSwipeCard", null);
	}

	public void onReceiveMsgProcessingCardData() {
		print("onReceiveMsgProcessingCardData", null);
	}

	public void onReceiveMsgCardData(byte flag, byte[] data) {
		print("onReceiveMsgCardData", "flag " + flag + ", " + text(data));
		cardReceived = true;
	}

	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
		print("onReceiveMsgCommandResult", commandID + ", " + text(result));
		// Any command result sets the flag, not only the version reply.
		versionReceived = true;
	}

	public void onReceiveMsgFailureInfo(int index, String message) {
		print("onReceiveMsgFailureInfo", index + " " + message);
	}

	public void onReceiveMsgAutoConfigProgress(int percent) {
		print("onReceiveMsgAutoConfigProgress", percent);
	}

	public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName) {
		print("onReceiveMsgAutoConfigProgress", percent + " " + result + " " + profileName);
	}

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
		print("onReceiveMsgAutoConfigCompleted", profile.getModelNumber());
	}
}

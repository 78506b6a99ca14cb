/*
 * Drives the reader's XML profile lookup under Robolectric. Each load sets Build's manufacturer,
 * model and device, writes a small file with a version summary and the given body, and asks a
 * fresh reader to reload it. The first test checks which model entries match the phone, and the
 * second how a support_status string maps onto each ReaderType. Only one reader lives at a time;
 * load and tearDown release the previous one.
 */
package IDTech.MSR.XMLManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import IDTech.MSR.uniMag.ReaderHarness;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReader.SupportStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The lookup of this phone's profile in the configuration file, as the app's reloadXMLFile does
 * it: manufacturer and model from Build (spaces removed), "num_" tags, the device attribute, the
 * least count of settings, the support status string.
 */
@RunWith(RobolectricTestRunner.class)
public class uniMagConfigXMLManagerTest {
	/**
	 * Records the callbacks as text in events; the first test checks that none of them starts with
	 * "failure".
	 */
	private final ReaderHarness app = new ReaderHarness();
	private uniMagReader reader;

	@After
	public void tearDown() {
		if (reader != null) {
			reader.release();
		}
	}

	/** A model entry with eight settings (the least a profile needs) and a support status. */
	private static String model(String tag, String attributes, String support) {
		// attributes is inserted right after the tag name, so it must begin with a space when it
		// is not empty.
		return "<" + tag + attributes + "><InputFreq>48000</InputFreq><OutputFreq>48000</OutputFreq>"
				+ "<WaveDirct>0</WaveDirct><highThreshold>4000</highThreshold><lowThreshold>-4000</lowThreshold>"
				+ "<min>2</min><max>8</max><baudRate>9600</baudRate><support_status val=\"" + support
				+ "\"/></" + tag + ">";
	}

	/** Loads the file with the phone given; true when a profile was found for it. */
	private boolean load(String manufacturer, String phoneModel, String device, String body) throws Exception {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(phoneModel);
		ShadowBuild.setDevice(device);
		File xml = new File(ReaderHarness.context().getFilesDir(), "cfg.xml");
		// The three version parts in Summary come back joined as "3.1.7".
		Files.write(xml.toPath(), ("<cfg><Summary><Version><SDKMajorVersion>3</SDKMajorVersion><SDKMinorVersion>1"
				+ "</SDKMinorVersion><XMLVersion>7</XMLVersion></Version></Summary>" + body + "</cfg>")
				.getBytes(StandardCharsets.US_ASCII));
		if (reader != null) {
			reader.release();
		}
		reader = new uniMagReader(app, ReaderHarness.context());
		reader.setConfigurationXMLFile(xml.getPath());
		return reader.reloadXMLFile(false);
	}

	@Test
	public void lookupFindsThisPhonesModel() throws Exception {
		// Under the maker tag: Phone1 plain, a num_ entry for model 9000, Phone2 limited to two
		// devices, Phone3 both device-limited and general, and Phone4 without baudRate and
		// support_status; Phone5 sits under another maker.
		String file = "<Acme>" + model("Phone1", "", "UM2=S") + model("num_9000", "", "UM2=M")
				+ model("Phone2", " device=\"alpha;Beta\"", "UM2=S") + model("Phone3", " device=\"alpha\"", "UM2=S")
				+ model("Phone3", "", "UM2=M") + "<Phone4><InputFreq>48000</InputFreq><OutputFreq>48000</OutputFreq>"
				+ "<WaveDirct>0</WaveDirct><highThreshold>4000</highThreshold><lowThreshold>-4000</lowThreshold>"
				+ "<min>2</min><max>8</max></Phone4></Acme><Other>" + model("Phone5", "", "UM2=S") + "</Other>";
		// "Phone 1" matches the Phone1 tag because spaces are removed from the model, and its
		// UM2=S gives SUPPORTED for UM_II.
		assertTrue(load("Acme", "Phone 1", "dev", file));
		assertEquals("3.1.7", reader.getXMLVersionInfo());
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		// a model name that starts with a digit is found under "num_"
		assertTrue(load("Acme", "9000", "dev", file));
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		// the device attribute lists the devices the entry is for, any case
		assertTrue(load("Acme", "Phone2", "beta", file));
		// gamma is not in "alpha;Beta" and there is no general Phone2 entry, so nothing is found.
		assertFalse(load("Acme", "Phone2", "gamma", file));
		// an entry for another device is skipped, the general one taken
		assertTrue(load("Acme", "Phone3", "gamma", file));
		// MAYBE_SUPPORTED shows the general entry, with UM2=M, was taken, not the alpha one with
		// UM2=S.
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		// seven settings are too few; an unknown model or a model of another maker is not found
		assertFalse(load("Acme", "Phone4", "dev", file));
		assertFalse(load("Acme", "Phone9", "dev", file));
		assertFalse(load("Acme", "Phone5", "dev", file));
		// After a lookup finds nothing, every status reads UNSUPPORTED.
		assertEquals(SupportStatus.UNSUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		// A model that is not found is not reported through the failure callback.
		assertTrue(app.events.stream().noneMatch(e -> e.startsWith("failure")));
	}

	@Test
	public void supportStatusStringIsParsed() throws Exception {
		assertTrue(load("Acme", "Phone1", "dev",
				"<Acme>" + model("Phone1", "", "um2g=s; UMP = M;UM2=u;SHUTTLE=M;SHUTTLE=x;FOO=S;UM2G=U=S") + "</Acme>"));
		// um2g=s sets UM though written in lower case; the later UM2G=U=S has two '=' and is
		// skipped, so it does not override.
		assertEquals(SupportStatus.SUPPORTED, reader.getSupportStatus(ReaderType.UM));
		// " UMP = M" still parses, so spaces around the key and the letter are trimmed.
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_PRO));
		// A lower-case u reads as UNSUPPORTED.
		assertEquals(SupportStatus.UNSUPPORTED, reader.getSupportStatus(ReaderType.UM_II));
		// pairs with an unknown letter or not of the form a=b are skipped
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.SHUTTLE));
		// a UM and a Pro that differ: maybe
		assertEquals(SupportStatus.MAYBE_SUPPORTED, reader.getSupportStatus(ReaderType.UM_OR_PRO));
	}
}

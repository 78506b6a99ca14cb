/*
 * Turns the XML file into a StructConfigParameters for this phone. The manufacturer and model tags
 * are fixed from Build when the object is built, and setPathFileName chooses the file.
 * loadingXMLFile then parses the file and copies every field of the matching entry into a new
 * profile, which getConfigParams returns. A failed or unmatched load keeps the previous profile.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Finds this phone's profile in the configuration XML file. The phone is named as in the file's
 * tags: the manufacturer and model from Build with spaces removed (e.g. "DROID RAZR" gives
 * "DROIDRAZR"). The file is read from the path set; nothing is downloaded.
 */
public class UniMagConfigHelper {
	private final uniMagReaderMsg cbMagReaderMsg;
	private final Context mContext;
	private final String strManufacture;
	private final String strModel;
	private String strPathFileName = null;
	private StructConfigParameters myConfigParams = null;
	private String strXMLVersion = "Unknown";
	private int SDKMajorVersion = 0;
	private int SDKMinorVersion = 0;

	public UniMagConfigHelper(uniMagReaderMsg _callback, Context ctx) {
		cbMagReaderMsg = _callback;
		mContext = ctx;
		// Read once here, so the phone's name is fixed for this object's lifetime; a null Build
		// value becomes "".
		strManufacture = toTagForm(Build.MANUFACTURER);
		strModel = toTagForm(Build.MODEL);
	}

	private static String toTagForm(String name) {
		if (name == null)
			return "";
		// Only spaces are removed; case and other characters stay, e.g. "Model A 1" gives
		// "ModelA1".
		return name.replace(" ", "");
	}

	public void setSDKMajorVersionInfo(int major) {
		SDKMajorVersion = major;
	}

	public void setSDKMinorVersionInfo(int minor) {
		SDKMinorVersion = minor;
	}

	public String getModel() {
		return strModel;
	}

	public String getManufacture() {
		return strManufacture;
	}

	/** "SDKMajor.SDKMinor.XMLVersion" from the Summary of the file last loaded, else "Unknown". */
	public String getXMLVersionInfo() {
		return strXMLVersion;
	}

	public void setPathFileName(String strFileName) {
		strPathFileName = strFileName;
	}

	/**
	 * Reads the file set by setPathFileName and looks this phone up. Throws FileNotFoundException
	 * when no file is set or it cannot be read; returns false when the file holds no profile for
	 * this phone. bAutomaticallyUpdate would allow fetching a newer file; no source is known, so
	 * the file at the path is used as it is.
	 */
	public boolean loadingXMLFile(boolean bAutomaticallyUpdate) throws FileNotFoundException {
		if (strPathFileName == null)
			throw new FileNotFoundException("No configuration XML file set");
		File file = new File(strPathFileName);
		// A directory or an unreadable file is reported the same way as a missing one.
		if (!file.isFile() || !file.canRead())
			throw new FileNotFoundException("Cannot read " + strPathFileName);

		uniMagConfigXMLManager xmlManager = new uniMagConfigXMLManager();
		xmlManager.setPathFileName(strPathFileName);
		// Set before the phone lookup, so the version changes even if the phone is not found;
		// major 3, minor 0 and build 12 give "3.0.12".
		strXMLVersion = xmlManager.getSDKMajorVersion() + "." + xmlManager.getSDKMinorVersion() + "."
				+ xmlManager.getXMLBuildVersion();
		// No match leaves myConfigParams as it was, so the previous profile stays in effect.
		if (!xmlManager.ReadXMLCfgByModel(strManufacture, strModel))
			return false;

		// A new object on each load, so a profile already returned by getConfigParams is never
		// changed by a reload.
		StructConfigParameters params = new StructConfigParameters();
		// The model number is this phone's tag form, not a value read from the file.
		params.setModelNumber(strModel);
		params.setDirectionOutputWave(xmlManager.getDirectionOutputWave());
		params.setVersionToTestOtherDirection(xmlManager.getVersionToTestOtherDirection());
		params.setWaveDirection(xmlManager.getWaveDirection());
		params.setFrequenceInput(xmlManager.getFrequenceInput());
		params.setFrequenceOutput(xmlManager.getFrequenceOutput());
		params.sethighThreshold(xmlManager.gethighThreshold());
		params.setlowThreshold(xmlManager.getlowThreshold());
		params.setBaudRate(xmlManager.getBaudRate());
		params.setMin(xmlManager.getMin());
		params.setMax(xmlManager.getMax());
		params.setPreAmbleFactor(xmlManager.getPreAmbleFactor());
		params.setRecordBufferSize(xmlManager.getRecordBufferSize());
		params.setRecordReadBufferSize(xmlManager.getRecordReadBufferSize());
		params.setPowerupLastBeforeCMD(xmlManager.getPowerupLastBeforeCMD());
		params.setPowerupWhenSwipe(xmlManager.getPowerupWhenSwipe());
		params.setForceHeadsetPlug(xmlManager.getForceHeadsetPlug());
		params.setShuttleChannel(xmlManager.getShuttleChannel());
		params.setVolumeLevelAdjust(xmlManager.getVolumeLevelAdjust());
		// setSupportStatuses copies the table into its own array, so the XML manager's array is
		// not kept.
		params.setSupportStatuses(xmlManager.getSupportStatuses());
		// Assigned only after every field is filled in.
		myConfigParams = params;
		return true;
	}

	/** The profile the last successful loadingXMLFile found; null before. */
	public StructConfigParameters getConfigParams() {
		return myConfigParams;
	}
}

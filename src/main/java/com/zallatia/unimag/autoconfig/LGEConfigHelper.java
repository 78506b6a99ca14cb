package com.zallatia.unimag.autoconfig;

/**
 * A subclass of ConfigHelper for the LGE Devices.
 */
public class LGEConfigHelper extends ConfigHelper {

	static {
		// Replaces only the inherited static input list; other lists stay unchanged.
		INPUT_FREQUENCY_LIST = new int[] { 48000, 16000, 44100, 32000, 22050 };
	}

	public LGEConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}

}

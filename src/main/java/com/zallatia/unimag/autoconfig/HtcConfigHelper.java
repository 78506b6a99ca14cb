package com.zallatia.unimag.autoconfig;

/**
 * A subclass of ConfigHelper for the HTC Devices.
 */
public class HtcConfigHelper extends ConfigHelper {

	static {
		// Replaces the inherited static candidate lists once, when this class is initialized.
		INPUT_FREQUENCY_LIST = new int[] { 48000, 16000, 44100, 22050 };
		BAUD_RATE_LIST = new int[] { 9600, 4800, 2400 };
	}

	public HtcConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}
}

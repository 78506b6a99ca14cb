package com.zallatia.unimag.autoconfig;

/**
 * A subclass of ConfigHelper for the Samsung Devices.
 */
public class SamsungConfigHelper extends ConfigHelper {

	static {
		// Replaces the inherited static input and baud-rate lists when this class is initialized.
		INPUT_FREQUENCY_LIST = new int[] { 48000, 44100, 22050 };
		BAUD_RATE_LIST = new int[] { 9600, 4800, 2400 };
	}

	public SamsungConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}

}

/*
 * Replaces the helper's candidate lists when the class loads: three output rates, six input rates
 * starting at 48000 Hz, and three baud rates.
 */
package com.zallatia.unimag.autoconfig;

/**
 * A subclass of ConfigHelper for the Motorola Devices.
 */
public class MotorolaConfigHelper extends ConfigHelper {

	static {
		OUTPUT_FREQUENCY_LIST = new int[] { 48000, 44100, 24000 };
		INPUT_FREQUENCY_LIST = new int[] { 48000, 32000, 24000, 22050, 44100, 16000 };
		BAUD_RATE_LIST = new int[] { 9600, 4800, 2400 };
	}

	public MotorolaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);

	}

}

package com.zallatia.unimag.autoconfig;

/**
 * Auto-detect tester configuration for Motorola devices.
 */

public class MotorolaConfigHelper extends ConfigHelper {

    static {
        // Assigning these inherited static lists replaces them for every ConfigHelper once this
        // class loads.
        OUTPUT_FREQUENCY_LIST = new int[] { 44100, 48000, 24000 };

        INPUT_FREQUENCY_LIST = new int[] { 32000, 24000, 22050, 48000, 44100 };

        BAUD_RATE_LIST = new int[] { 4800, 9600, 2400 };
    }

    public MotorolaConfigHelper(String manufacturer, String model) {
        super(manufacturer, model);
    }

}

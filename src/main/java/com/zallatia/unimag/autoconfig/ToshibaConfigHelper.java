/*
 * Adds nothing to ConfigHelper: the constructor passes manufacturer and model straight to it.
 */
package com.zallatia.unimag.autoconfig;

/**
 * A subclass of ConfigHelper for the Toshiba Devices.
 */
public class ToshibaConfigHelper extends ConfigHelper {

	public ToshibaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}

}

/*
 * Declares the calls a reader helper makes into a joined firmware tool; an implementation should
 * hold the Lock from setCommandSyncSignal while sending so the two never overlap.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.util.concurrent.locks.Lock;

/**
 * What uniMagReaderHelper calls on the firmware tool it is joined to (setSDKToolProxy): it stops
 * the tool's command before sending its own, hands on the profile and the headset plug events, and
 * shares its command lock so the two never send at once.
 */
public interface uniMagReaderToolProxy {
	public void stopSendCommand();

	public void setCfgParas(StructConfigParameters cfgParams);

	public void msgHeadsetPlugIn();

	public void msgHeadsetPlugOut();

	public void setCommandSyncSignal(Lock sync);
}

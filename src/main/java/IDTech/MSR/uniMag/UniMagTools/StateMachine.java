/*
 * Static fields with no volatile or locks. commandID starts at 5, not 0, because this numbering
 * uses 5 for no pending command. Its values share no meaning with the reader's StateMachine, so
 * the two must not be compared.
 */
package IDTech.MSR.uniMag.UniMagTools;

/**
 * The firmware tool's command state, apart from the reader's (IDTech.MSR.uniMag.StateMachine) and
 * numbered on its own: 5 unknown (no command pending), 6 set baud rate, 7 get version, 8 download
 * BIN block, 9 end download, 10 get challenge, 11 enter bootloader mode.
 * commandRequireType is the reply form the pending command expects: 1 power-up string ending in
 * CR, 2 ACK (06, framed 06 02 ... 03 LRC) or NAK (15), 3 a block's ACK/NAK, 4 the end of
 * download's ACK/NAK.
 */
public class StateMachine {
	public static int commandID = 5;
	public static int commandRequireType = 0;
	public static boolean setBaudRateState = false;
}

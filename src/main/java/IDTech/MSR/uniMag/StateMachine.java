/*
 * Static volatile fields shared by all reader-path threads without a lock; each read and write is
 * atomic, but a group of fields can be seen half updated.
 */
package IDTech.MSR.uniMag;

/**
 * The reader path's shared state. commandID: the command awaiting its reply (0: none; names in
 * StateList). commandRequireType: the reply format DataManage.checkFormat expects (1 power-up
 * string, 2 and 3 command reply, 4 card data, 5 power probe). uniMagUnit: the attached reader
 * (0 unknown, 1 UM or Pro, 2 UM II, 4 Shuttle).
 */
public class StateMachine {
	public static volatile int commandID = 0;
	public static volatile int commandRequireType = 0;
	public static volatile int uniMagUnit = 0;
	public static volatile boolean connectedState = false;
	public static volatile boolean setBaudRateState = false;
	public static volatile boolean isTriedSetBaudRate = false;
}

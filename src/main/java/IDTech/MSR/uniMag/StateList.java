/*
 * Maps a reader command id to a readable name for timer names and logs. Ids without a name, such
 * as 5 or 27 to 29, come back as "Command" plus the number, e.g. 5 gives "Command5".
 */
package IDTech.MSR.uniMag;

/**
 * Names of the reader path's command ids (StateMachine.commandID), for timer names and logs.
 */
public class StateList {
	public static String getInfoFromCommandID(int commandID) {
		switch (commandID) {
		case 0:
			return "Idle";
		case 1:
			return "Connect";
		case 2:
			return "SetBaudRate";
		case 3:
			return "TurnOnTDES";
		case 4:
			return "TurnOnAES";
		case 6:
			return "GetVersion";
		case 7:
			return "GetSetting";
		case 8:
			return "SwipeCard";
		case 9:
			return "GetPowerupString";
		case 10:
			return "HealthCheck";
		case 11:
			return "HexStringCommand";
		case 12:
			return "SetDefaultAll";
		case 13:
			return "GetSerialNumber";
		case 14:
			return "GetNextKSN";
		case 15:
			return "EnableErrorNotification";
		case 16:
			return "DisableErrorNotification";
		case 17:
			return "EnableExpirationDate";
		case 18:
			return "DisableExpirationDate";
		case 19:
			return "EnableForceEncryption";
		case 20:
			return "DisableForceEncryption";
		case 21:
			return "SetPrePAN";
		case 22:
			return "ClearBuffer";
		case 23:
			return "TestSwipeCard";
		case 24:
			return "TestCommand";
		case 25:
			return "GetAttachedReaderType";
		case 26:
			return "GetLongString";
		case 30:
			return "SetBaudRateForAutoConfig";
		default:
			// Unnamed ids never fail, so callers can pass any id straight through.
			return "Command" + commandID;
		}
	}
}

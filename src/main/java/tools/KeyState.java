package tools;

/**
 * Keeps held keys as bits in one mask, so several keys can be down at once.
 */
public final class KeyState {
	public static final int KEY_NUM1 = 49;
	private static int keyMask = 0;

	/**
	 * Keys without a mask bit map to 0, so they leave the mask unchanged.
	 */
	public static void press(int keyCode) {
		keyMask |= keyToMask(keyCode);
	}
	public static void release(int keyCode) {
		keyMask &= ~keyToMask(keyCode);
	}

	// Maps a device key code to its bit in the key mask
	private static int keyToMask(int keyCode){
		switch (keyCode) {
			case -20:
				return 16;
			case -6:
				return 2;
			case -5:
				return 8;
			case -2:
				return 4;
			case -1:
				return 1;
			default:
				return 0;
		}
	}
	// Maps keypad digits and symbols onto the matching device key codes
	public static int normalizeKey(int keyCode){
		switch (keyCode) {
			case -22:
			case '#':
				return -22;
			case -21:
			case '*':
				return -21;
			case -20:
			case '5':
				return -20;
			case -6:
			case '8':
				return -6;
			case -5:
			case '6':
				return -5;
			case -2:
			case '4':
				return -2;
			case -1:
			case '2':
				return -1;
			case KEY_NUM1:
				return KEY_NUM1;
		}
		return 0;
	}
}

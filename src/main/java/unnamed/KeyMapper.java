/*
 * Translates key codes through one of four fixed tables; mapKey passes its argument through until
 * setKeyTable runs, under table 0, and for codes outside -1 to -7.
 */
package unnamed;

public final class KeyMapper {

	private static boolean active = false;
	private static int index = 0;

	// a mapping table of all supported keys; table 0 leaves key codes unchanged
	private static final int[][] keyTables = {
			{ -1, -2, -3, -4, -5, -6, -7 },
			{ -1, -6, -2, -5, -20, -21, -22 },
			{ 1, 6, 2, 5, 20, 21, 22 }, { -1, -2, -3, -4, -5, -21, -22 } };

	public static final void setKeyTable(final int tableIndex) {
		index = tableIndex;
		// An index past the last table falls back to table 0.
		if (index >= keyTables.length) {
			index = 0;
		}

		active = true;
	}

	public static final int mapKey(final int key) {
		// no mapping
		if (!active) {
			return key;
		}

		// no mapping required
		if (index == 0) {
			return key;
		}

		// Code -k reads column k-1; in table 1, -2 gives -6.
		switch (key) {
		case -1:
			return keyTables[index][0];
		case -2:
			return keyTables[index][1];
		case -4:
			return keyTables[index][3];
		case -5:
			return keyTables[index][4];
		case -6:

			return keyTables[index][5];

		case -3:
			return keyTables[index][2];
		case -7:
			return keyTables[index][6];
		}

		return key;
	}
}

// The settings of the game and of the room being played, and the state flags that rooms and
// the game set: settings [0] room, [2] scrap quota of the meter, [3] alarm seconds, [4] Leo's
// HP, [5] marker mode (3 hides the marker); a tile linked to a flag of value 5 works reversed.
public final class GameConfig {
    public static short[] settings = {0, 0, 10, 30, 100, 0};
    public static byte[] flags = new byte[16];

    public static void setFlag(short pIndex, short pValue)
    {
        // The value is cut to a byte: 300 is stored as 44, and -1 as -1.
        flags[pIndex] = (byte) pValue;
    }

    // The defaults, before a room's own settings
    public static void resetSettings()
    {
        // settings[0], the room, is kept; loadNext later writes the room's own values over [2] to
        // [5].
        settings[2] = 10;
        settings[3] = 30;
        settings[4] = 100;
        settings[5] = 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
    }
}

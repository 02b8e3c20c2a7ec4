/*
 * Holds fixed configuration constants for the app, one of them a string decrypted once when the
 * class is initialised.
 */
package app.config2;

import app.crypto2.StringFogHolder;

public final class AppConfig {
    public static final boolean enabled = true;
    public static final AppConfig instance = new AppConfig();
    public static final float scale = 1.2f;
    public static final String tag = StringFogHolder.impl.decrypt(new byte[]{4, -122, 7, -81, -30, 91}, new byte[]{98, -29, 106, -50, -114, 62, 37, -18});
    public static final int maxCount = 100;

    /**
     * The private constructor leaves the instance field as the only object of this class.
     */
    private AppConfig() {
    }

    static {
        // These two decrypt calls run during class initialisation, and their results are not
        // stored.
        StringFogHolder.impl.decrypt(new byte[]{-125, 73, -127, 2}, new byte[]{-17, 44, -25, 118, 111, 77, -88, -37});
        StringFogHolder.impl.decrypt(new byte[]{-102, -71, -75, 102, -10}, new byte[]{-24, -48, -46, 14, -126, 121, -124, 84});
    }
}

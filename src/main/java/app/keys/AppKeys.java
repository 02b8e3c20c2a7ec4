/*
 * Provides seven string constants, each decrypted in the static initialiser from its own byte
 * array and its own eight-byte key. All of them are set before any of them can be read.
 */
package app.keys;

import app.crypto2.StringFogHolder;

public final class AppKeys {
    /**
     * Each field is a blank static final, so adding a key needs both a field here and an
     * assignment in the static block, or compilation fails.
     */
    public static final String userTokenKey;
    public static final String REMOTE_LOSS_0_5;
    public static final String REMOTE_LOSS_6_10;
    public static final String REMOTE_LOSS_11_15;
    public static final String REMOTE_LOSS_16_25;
    public static final String REMOTE_LOSS_ABOVE_25;
    public static final String seventhKey;

    private AppKeys() {}

    static {
        new AppKeys();
        byte[] firstEnc = new byte[]{125, 39, -66, -33, -31, -3, -114, 113, 96, 38, -94, -35, -22, -10};
        // If any decrypt call throws, class initialisation fails with ExceptionInInitializerError,
        // and every later use of AppKeys fails too.
        userTokenKey = StringFogHolder.impl.decrypt(firstEnc, new byte[]{63, 114, -19, -106, -81, -72, -35, 34});
        byte[] secondEnc = new byte[]{-128, 1, -36, -32, 72, -70, -47, -112, -105, 12, -41, -108};
        REMOTE_LOSS_0_5 = StringFogHolder.impl.decrypt(secondEnc, new byte[]{-46, 64, -120, -91, 23, -10, -108, -58});
        byte[] thirdEnc = new byte[]{-79, -16, -89, -121, 58, -31, -58, -39, -90, -3, -84, -16};
        REMOTE_LOSS_6_10 = StringFogHolder.impl.decrypt(thirdEnc, new byte[]{-29, -79, -13, -62, 101, -83, -125, -113});
        byte[] fourthEnc = new byte[]{-8, -96, 63, -10, 74, 7, 86, 37, -17, -83, 52, -128};
        REMOTE_LOSS_11_15 = StringFogHolder.impl.decrypt(fourthEnc, new byte[]{-86, -31, 107, -77, 21, 75, 19, 115});
        byte[] fifthEnc = new byte[]{34, 13, 79, -56, -80, 77, -33, 61, 53, 0, 68, -71};
        REMOTE_LOSS_16_25 = StringFogHolder.impl.decrypt(fifthEnc, new byte[]{112, 76, 27, -115, -17, 1, -102, 107});
        byte[] sixthEnc = new byte[]{35, 24, -113, -101, 31, -117, 87, 11, 52, 21, -124, -21};
        REMOTE_LOSS_ABOVE_25 = StringFogHolder.impl.decrypt(sixthEnc, new byte[]{113, 89, -37, -34, 64, -57, 18, 93});
        // The seventh array is ten bytes long, two fewer than the arrays for the second to sixth
        // keys.
        byte[] seventhEnc = new byte[]{82, 71, -87, -79, -91, -102, -27, -3, 73, 87};
        seventhKey = StringFogHolder.impl.decrypt(seventhEnc, new byte[]{0, 19, -22, -18, -28, -54, -75, -94});
    }
}

/*
 * Exposes a single label string, decrypted from a twenty-byte array with an eight-byte key when
 * the class is first loaded.
 */
package app.constants;

import app.crypto2.StringFogHolder;

public final class AppLabels {
    public static final AppLabels instance = new AppLabels();
    public static final String text;
    private AppLabels() {}

    static {
        byte[] txtEnc = new byte[]{37, -98, 67, -7, -107, 42, -108, 36, 46, -126, 48, -101, -108, 54, -106, 47, 37, -16, 66, -102};
        text = StringFogHolder.impl.decrypt(txtEnc, new byte[]{107, -47, 99, -69, -64, 121, -35, 106});
    }
}

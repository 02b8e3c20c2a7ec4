/*
 * Looks up error descriptors by integer id in a shared static map, and builds a fallback
 * descriptor when the id has no entry. The fallback's name, description and source text are held
 * as byte arrays and decrypted through StringFogHolder.Decryptor on each miss. Only getItem reads
 * the map; no shown code adds entries.
 */
package app.catalog;

import app.crypto2.StringFogHolder;

import java.util.LinkedHashMap;

public final class Catalog {

    public static final Catalog INSTANCE;

    static {
        // Created once, when the class initializes; the private constructor means this is the only
        // instance.
        INSTANCE = new Catalog();
    }

    /**
     * A LinkedHashMap keeps entries in insertion order; getItem treats a key mapped to null the
     * same as an absent key.
     */
    public static final LinkedHashMap<Integer, SdkErrorDescriptor> cache = new LinkedHashMap<>();

    private Catalog() { }

    // Ids not in the cache get a fallback descriptor built from encrypted strings; it is not cached.
    public static SdkErrorDescriptor getItem(int id) {
        // Map.get returns null both for unknown ids and for ids mapped to null, so both cases take
        // the fallback path.
        SdkErrorDescriptor cached = cache.get(id);
        if (cached == null) {
            byte[] nameCipher = new byte[]{88, (byte) -7, (byte) -91, (byte) -110, 21, (byte) -45, 114, 69, 72, (byte) -27, (byte) -68, (byte) -109, 8};
            byte[] nameKey = new byte[]{32, (byte) -36, (byte) -125, (byte) -126, 72, (byte) -23, 67, 42};
            // Each miss decrypts all three strings again, so repeated misses repeat the work.
            String name = StringFogHolder.Decryptor.decrypt(nameCipher, nameKey);
            // Fallback descriptors always get the DEFAULT category.
            Category cat = Category.DEFAULT;

            byte[] descriptionCipher = new byte[]{92, (byte) -91, (byte) -4, 105, (byte) -118, (byte) -109, 77, (byte) -114, 35, (byte) -47, (byte) -7, 33, (byte) -6, (byte) -118, 40, (byte) -1, 7, (byte) -86, (byte) -77, 7, (byte) -104, (byte) -33, 48, (byte) -125, 82, (byte) -106, (byte) -7, 104, (byte) -119, (byte) -100, 76, (byte) -103, 7, (byte) -33, (byte) -50, 46, (byte) -16, (byte) -122, 32, (byte) -1, 50, (byte) -119, (byte) -80, 21, (byte) -95, (byte) -45, 33, (byte) -83, 94, (byte) -124, (byte) -59, 105, (byte) -113, (byte) -78, 77, (byte) -114, 35, (byte) -47, (byte) -7, 33, (byte) -14, (byte) -106, 37, (byte) -7, 58, (byte) -69};
            byte[] descriptionKey = new byte[]{(byte) -90, 65, 115, (byte) -122, 69, 49, (byte) -63, 81};
            String description = StringFogHolder.Decryptor.decrypt(descriptionCipher, descriptionKey);

            byte[] srcCipher = new byte[]{108, 16, 54, 11, (byte) -90, (byte) -14, (byte) -61, 57, 90, 16, 54, 27, (byte) -70, (byte) -21, (byte) -62, 36, 13, 17, 117, 29, (byte) -67, (byte) -21, (byte) -33, 51, 73, 94, 119, 16, (byte) -84, (byte) -71, (byte) -50, 57, 88, 18, 114, 94, (byte) -90, (byte) -10, (byte) -39, 118, 79, 27, 54, 19, (byte) -87, (byte) -23, (byte) -35, 51, 73, 94, 98, 17, (byte) -24, (byte) -8, (byte) -115, 59, 66, 12, 115, 94, (byte) -69, (byte) -23, (byte) -56, 53, 68, 24, 127, 29, (byte) -24, (byte) -54, (byte) -23, 29, 13, 27, 100, 12, (byte) -89, (byte) -21, (byte) -115, 53, 66, 26, 115, 80};
            byte[] srcKey = new byte[]{9, 45, 76, 62, (byte) -55, (byte) -14, (byte) -116, 127};
            String src = StringFogHolder.Decryptor.decrypt(srcCipher, srcKey);

            // The fallback keeps the requested id: getItem(42) on a miss returns id 42 with the
            // shared fallback texts. It is never cached, so each call returns a new object.
            return new SdkErrorDescriptor(id, name, cat, description, src);
        }
        return cached;
    }
}

/*
 * Which auth checks TmkTranslationSDK.verify runs (see AuthVerifier): DEFAULT and ALL run the
 * online check and then the offline licence stage (ALL also fails on an offline failure), ONLINE
 * stops after the online check, OFFLINE runs the offline licence stage only.
 */
package co.rendania.translation

enum class TmkAuthVerifyMode {
    DEFAULT,
    ALL,
    ONLINE,
    OFFLINE,
}

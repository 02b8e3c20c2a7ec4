package co.rendania.translation.offlinemodel

/** Where an offline model package stands, from not downloaded to ready. */
enum class TmkOfflineModelPackageState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    UNZIPPING,
    READY,
    NEEDS_UPDATE,
    DOWNLOAD_INCOMPLETE,
}

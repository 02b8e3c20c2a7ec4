package co.rendania.translation

/** Bound reference to [TmkTranslationSDK.requestOfflineLicenseStage] on [receiver]. */
internal class RequestOfflineLicenseStage(private val receiver: TmkTranslationSDK) : Function1<Function1<in TmkLicenseStageCallback, out Unit>, Unit> by { listener ->
    receiver.requestOfflineLicenseStage(listener)
}

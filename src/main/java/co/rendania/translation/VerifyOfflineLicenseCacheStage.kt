package co.rendania.translation

/** Bound reference to [TmkTranslationSDK.verifyOfflineLicenseCacheStage] on [receiver]. */
internal class VerifyOfflineLicenseCacheStage(private val receiver: TmkTranslationSDK) : Function1<Function1<in TmkOfflineLicenseCacheVerificationStageCallback, out Unit>, Unit> by { listener ->
    receiver.verifyOfflineLicenseCacheStage(listener)
}

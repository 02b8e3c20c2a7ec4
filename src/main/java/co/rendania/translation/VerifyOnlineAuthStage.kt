package co.rendania.translation

/** Bound reference to [TmkTranslationSDK.verifyOnlineAuthStage] on [receiver]. */
internal class VerifyOnlineAuthStage(private val receiver: TmkTranslationSDK) : Function1<Function1<in TmkAuthStageCallback, out Unit>, Unit> by { listener ->
    receiver.verifyOnlineAuthStage(listener)
}

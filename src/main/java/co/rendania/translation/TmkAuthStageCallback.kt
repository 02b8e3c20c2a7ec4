/*
 * Results the three auth stages hand to AuthVerifier: the online token stage and the licence
 * request stage end in Unit, the licence cache stage says whether a usable cache exists.
 */
package co.rendania.translation

typealias TmkAuthStageCallback = Result<Unit>
typealias TmkOfflineLicenseCacheVerificationStageCallback = Result<Boolean>
typealias TmkLicenseStageCallback = Result<Unit>

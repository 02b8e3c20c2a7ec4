/*
 * Resolves an offline capability from a license that is either cached through the store or newly
 * issued by the server, and hands the license text to the SDK applier. resolveLicense reads the
 * cached text and passes it to applyLicense. It clears both the applier state and the cached file
 * when the result is unusable, is one of the listed failures, or throws. requestLicense trims and
 * checks its arguments, then issueLicense fetches a key, asks the issuer for a license,
 * Base64-decodes it, writes it to the store and applies it. applyLicense parses the text for
 * metadata, lets the applier judge it and merges both into an OfflineCapability, while
 * logRawLicense logs only length and metadata.
 */
package co.rendania.translation.auth.license

import android.content.Context

import crypto.StringFogHolder
import auth.api.BusinessException
import auth.api.RemoteAuthException

import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import co.rendania.translation.auth.model.LicenseIssueRequest

import java.util.Base64

/**
 * 离线授权主入口。
 *
 * 1. 优先读取本地缓存 license，交给 SDK 验证；缓存无效时清除并返回 null。
 * 2. 签发 license 后写入本地缓存并交给 SDK 应用。
 */
class LicenseManager(
    private val store: LicenseStorage = FileLicenseStorage(),
    private val parser: LicenseParser = LicenseParser,
    private val keyManager: KeyManager = LicenseKeyProviderImpl(),
    private val issuer: LicenseIssuer = LicenseIssuerImpl,
    private val licenseApplier: LicenseApplier = OfflineLicenseServiceImpl
) {
    /**
     * LOG_TAG tags every diagnostic line this class writes through SdkDiagnosisManager.
     */
    companion object {
        private val LOG_TAG = StringFogHolder.IMPL.decrypt(
            byteArrayOf(
                -99, 117, 10, 25, 101, -88, 126, -106, -69, 112, 9, 27,
                127, -93, 73, -65, -94, 124, 31, 28, 120, -87, 105, -93
            ),
            byteArrayOf(-46, 19, 108, 117, 12, -58, 27, -38)
        )
        /**
         * Sent as modelBundleVersion in each issue request, independent of the productId argument,
         * which only keys the cache write and the applier call.
         */
        private val PRODUCT_ID = StringFogHolder.IMPL.decrypt(
            byteArrayOf(),
            byteArrayOf(94, 52, 79, 60, -20, -71, -64, -75)
        )
    }

    /**
     * 读取并应用本地缓存 license；缓存无效或读取失败时清除 SDK 状态与本地缓存并返回 null。
     */
    fun resolveLicense(context: Context, productId: String): OfflineCapability? {
        // Every store and applier call below receives this application context rather than the
        // caller's context.
        val appContext = context.applicationContext
        // Whitespace is trimmed before the blank check, so an all-space id fails require with
        // IllegalArgumentException; the trimmed value is what keys both the cache read and the
        // apply.
        val normalizedProductId = productId.trim()
        require(normalizedProductId.isNotBlank()) {
            StringFogHolder.IMPL.decrypt(
                byteArrayOf(
                    23, 117, -104, -14, -97, 124, -78, -82, 23, 107, -108,
                    -29, -47, 97, -110, -21, 17, 116, -127, -29, -120
                ),
                byteArrayOf(116, 25, -15, -105, -15, 8, -31, -53)
            )
        }
        // On a cache miss nothing is read or applied; the miss is logged and null is returned.
        if (store.hasLicense(appContext)) {
            // Any exception raised while reading, parsing or applying the cached text lands in
            // getOrElse below. Because runCatching is inline, the return statements inside the
            // lambda exit resolveLicense directly.
            return runCatching {
                SdkDiagnosisManager.logSdk(
                    LOG_TAG,
                    "auth.license.cache_hit path=${store.getLicenseFile(appContext).absolutePath}"
                )
                val rawLicense = store.readValue(appContext, normalizedProductId)
                logRawLicense(rawLicense, StringFogHolder.IMPL.decrypt(byteArrayOf(), byteArrayOf()))
                // applyLicense parses before applying, so a parser exception here also counts as a
                // broken cache and reaches the cleanup in getOrElse.
                val applyResult = applyLicense(appContext, rawLicense, normalizedProductId)
                // Only a success status that the capability also reports as usable is returned
                // straight away with the cache kept.
                if (applyResult.authStatus.isSuccess && applyResult.isUsable) {
                    return applyResult
                }
                // A status the SDK accepts but that isUsable rejects is handled like an invalid
                // cache: the applier is cleared, the file deleted and null returned.
                if (applyResult.authStatus.isSuccess && !applyResult.isUsable) {
                    SdkDiagnosisManager.logSdk(
                        LOG_TAG,
                        StringFogHolder.IMPL.decrypt(
                            byteArrayOf(
                                79, -66, -89, -108, 63, -65, -23, 122, 75, -91, -96, -103, 63,
                                -80, -31, 122, 70, -82, -116, -103, 105, -93, -23, 107, 75, -81
                            ),
                            byteArrayOf(46, -53, -45, -4, 17, -45, -128, 25)
                        ),
                        'W'
                    )
                    licenseApplier.clearLicense(appContext)
                    store.deleteLicense(appContext)
                    return null
                }
                // 只有 SDK 明确判定本地 license 无效、已失效或与当前客户端不匹配时才清除缓存；其余状态原样返回。
                when (applyResult.authStatus) {
                    // By this point every success status has already returned, so each listed
                    // status is a failure that wipes the cache and yields null. A failure status
                    // outside this list returns the capability with failureReason set to its
                    // diagnostic summary, and the file stays on disk.
                    OfflineLicenseApplyStatus.EMPTY_CONTENT,
                    OfflineLicenseApplyStatus.DECRYPT_OR_PARSE_FAILED,
                    OfflineLicenseApplyStatus.SIGNATURE_INVALID,
                    OfflineLicenseApplyStatus.CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
                    OfflineLicenseApplyStatus.MODEL_KEY_EMPTY,
                    OfflineLicenseApplyStatus.EXPIRED_OR_NOT_YET_VALID -> {
                        SdkDiagnosisManager.logSdk(
                            LOG_TAG,
                            "auth.license.cache_invalid status=${applyResult.authStatus.diagnosticSummary}",
                            'W'
                        )
                        licenseApplier.clearLicense(appContext)
                        store.deleteLicense(appContext)
                        null
                    }

                    else -> applyResult
                }
            }.getOrElse {
                // Only the throwable's message is logged; the cleanup mirrors the invalid-cache
                // branch, so an exception never leaves the cached file in place after this call.
                SdkDiagnosisManager.logSdk(
                    LOG_TAG,
                    "auth.license.cache_decrypt_failed action=reissue_required error=${it.message}",
                    'W'
                )
                licenseApplier.clearLicense(appContext)
                store.deleteLicense(appContext)
                null
            }
        } else {
            SdkDiagnosisManager.logSdk(
                LOG_TAG,
                StringFogHolder.IMPL.decrypt(
                    byteArrayOf(
                        -84, 38, 8, -107, 117, -111, 117, -90, -88, 61, 15, -104, 117,
                        -98, 125, -90, -91, 54, 35, -112, 50, -114, 111, -84, -93, 52
                    ),
                    byteArrayOf(-51, 83, 124, -3, 91, -3, 28, -59)
                )
            )
            return null
        }
    }

    /**
     * 强制向服务端重新签发 license，并完成本地持久化 + SDK 应用。
     */
    fun requestLicense(context: Context, packageName: String, productId: String): OfflineCapability {
        // requestLicense always goes to the issuer, even when a cached license exists; both
        // arguments are trimmed and must be non-blank.
        val normalizedPackageName = packageName.trim()
        require(normalizedPackageName.isNotBlank()) {
            StringFogHolder.IMPL.decrypt(
                byteArrayOf(),
                byteArrayOf(-82, 110, -24, 121, -120, -41, 85, -44)
            )
        }
        val normalizedProductId = productId.trim()
        require(normalizedProductId.isNotBlank()) {
            StringFogHolder.IMPL.decrypt(
                byteArrayOf(
                    42, 104, 70, -110, -63, 29, -38, 5, 42, 118, 74,
                    -125, -113, 0, -6, 64, 44, 105, 95, -125, -42
                ),
                byteArrayOf(73, 4, 47, -9, -81, 105, -119, 96)
            )
        }
        // The caller's context is reduced to its application context before issuing.
        return issueLicense(
            appContext = context.applicationContext,
            packageName = normalizedPackageName,
            productId = normalizedProductId
        )
    }

    /**
     * Unlike requestLicense, this method trims and checks nothing, so callers must pass already
     * normalized values.
     */
    fun issueLicense(
        appContext: Context,
        packageName: String,
        productId: String
    ): OfflineCapability {
        // The value from keyManager is sent as devicePublicKey in the request.
        val accessToken = keyManager.fetchKey()
        // bundleIdentifier comes from the context's own package name, while the packageName
        // argument is only passed separately to the issuer.
        val request = LicenseIssueRequest(
            devicePublicKey = accessToken,
            appBinding = AuthTokenIssueRequest.AppBinding(
                platform = StringFogHolder.IMPL.decrypt(
                    byteArrayOf(-49, -27, -30, -61, -56, 105, -25),
                    byteArrayOf(-82, -117, -122, -79, -89, 0, -125, -95)
                ),
                bundleIdentifier = appContext.packageName
            ),
            modelBundleVersion = PRODUCT_ID
        )
        // The elapsed time covers the network call and the decode, and is read at costMs only
        // after both succeed.
        val startTime = System.currentTimeMillis()
        SdkDiagnosisManager.logSdk(
            LOG_TAG,
            "auth.license.issue.start packageName=${appContext.packageName} " +
                "modelBundleVersion=offline-pack-260520"
        )

        // RemoteAuthException and BusinessException pass through unchanged; any other exception is
        // logged and rethrown as IllegalStateException with the original as its cause.
        val response = try {
            issuer.issueLicense(packageName, request)
        } catch (e: RemoteAuthException) {
            throw e
        } catch (e: BusinessException) {
            throw e
        } catch (e: Exception) {
            SdkDiagnosisManager.logSdk(
                LOG_TAG,
                "auth.license.reissue_failed network_or_auth_required error=${e.message}",
                'E'
            )
            throw IllegalStateException(
                StringFogHolder.IMPL.decrypt(
                    byteArrayOf(
                        79, -4, 30, -78, 73, 38, 54, -52, -22, 18,
                        -16, 49, -79, -27, -69, 98, -76, 112, -14, 65,
                        -62, -15, -30, 4, -73, 48, -110, 107, -85, -67,
                        -4, 91, -27, 54, -3, 49, -72, -16, -76, 81,
                        -110, 114, -58, 75, -63, -35, -59, 5, -118, 33,
                        -101, 74, -92, -68, -42, 97, -28, 40, -45
                    ),
                    byteArrayOf(3, -107, 125, -41, 39, 85, 83, -20)
                ),
                e
            )
        }
        val licenseValue = response.license
        // The server value is decoded as standard Base64 into UTF-8 text; invalid Base64 makes
        // decode throw IllegalArgumentException, which the try above does not cover.
        val linceByte = Base64.getDecoder().decode(licenseValue)
        val licenseContent = String(linceByte, Charsets.UTF_8)
            .takeIf { it.isNotBlank() }
        // Decoded text that is empty or only whitespace is rejected here, before anything is
        // written to the cache.
        if (licenseContent == null) {
            throw IllegalStateException(
                StringFogHolder.IMPL.decrypt(
                    byteArrayOf(
                        121, 53, 109, -66, 74, -106, 85, 16, 71, 57, 125, -85, 75, -117, 67,
                        85, 21, 56, 107, -72, 75, -127, 85, 16, 83, 61, 103, -73, 65, -127
                    ),
                    byteArrayOf(53, 92, 14, -37, 36, -27, 48, 48)
                )
            )
        }
        val costMs = System.currentTimeMillis() - startTime
        // A missing licenseId is replaced by a fallback string used only in the log line below.
        val licenseId = response.licenseId ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(27, -51, 50),
            byteArrayOf(117, -92, 94, -65, 10, -81, 58, -113)
        )
        // licenseLength reports the length of the Base64 string from the response, not of the
        // decoded text.
        SdkDiagnosisManager.logSdk(
            LOG_TAG,
            "auth.license.issue.success durationMs=$costMs licenseId=$licenseId " +
                "licenseLength=${response.license.length}"
        )
        logRawLicense(licenseContent, StringFogHolder.IMPL.decrypt(byteArrayOf(), byteArrayOf()))
        // 仅在 license 解码后非空时才写入缓存。
        store.writeValue(appContext = appContext, value = licenseContent, productId = productId)
        // The file is written before apply. If the SDK returns a non-success status, the file
        // stays and the capability comes back with failureReason set. A success status that is not
        // usable instead triggers clear, delete and an IllegalStateException.
        val offlineCapability = applyLicense(appContext, licenseContent, productId)
        if (offlineCapability.authStatus.isSuccess) {
            if (!offlineCapability.isUsable) {
                licenseApplier.clearLicense(appContext)
                store.deleteLicense(appContext)
                throw IllegalStateException(
                    StringFogHolder.IMPL.decrypt(
                        byteArrayOf(
                            58, -88, -20, 23, -18, -112, -48, 59, 57, -89, -23, 30,
                            -23, -115, -48, 59, 16, -74, -6, 18, -11, -101, -47
                        ),
                        byteArrayOf(117, -50, -118, 123, -121, -2, -75, 27)
                    )
                )
            }
        }
        return offlineCapability
    }

    /**
     * 统一把 license 原文交给 SDK，并同步返回一份“业务侧是否可用”的结论。
     */
    fun applyLicense(appContext: Context, licenseText: String, productId: String): OfflineCapability {
        // Parsing runs before the applier sees the text, so a parse exception ends the method
        // before applyLicense on the applier is called.
        val parsedContent = parser.parseLicense(licenseText)
        val applyResult = licenseApplier.applyLicense(appContext, licenseText, productId)
        // The three fallbacks only fill the log line; the returned capability keeps the parsed
        // fields as they are, null included.
        val expiresAt = parsedContent.expiresAtEpochSec ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(92, -96, -67),
            byteArrayOf(50, -55, -47, -83, 92, 23, -76, 110)
        )
        val modelBundleVersion = parsedContent.modelBundleVersion ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(-1, -91, -120),
            byteArrayOf(-111, -52, -28, 78, -30, 65, -106, -107)
        )
        val licenseId = parsedContent.licenseId ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(4, 80, 29),
            byteArrayOf(106, 57, 113, 126, -89, -32, -12, -4)
        )
        SdkDiagnosisManager.logSdk(
            LOG_TAG,
            "auth.license.apply.status=${applyResult.diagnosticSummary} " +
                "expiresAt=$expiresAt " +
                "modelBundleVersion=$modelBundleVersion " +
                "licenseId=$licenseId"
        )
        // licenseFilePath always comes from the store, even for text just issued by the server,
        // and failureReason is null exactly when the status reports success.
        return OfflineCapability(
            authStatus = applyResult,
            languagePairs = parsedContent.languagePairs,
            includedModelIds = parsedContent.includedModelIds,
            expiresAtEpochSec = parsedContent.expiresAtEpochSec,
            modelBundleVersion = parsedContent.modelBundleVersion,
            licenseId = parsedContent.licenseId,
            licenseFilePath = store.getLicenseFile(appContext).absolutePath,
            failureReason = if (applyResult.isSuccess) null else applyResult.diagnosticSummary
        )
    }

    fun logRawLicense(licenseText: String, source: String) {
        // A parse failure is swallowed here, so malformed text still produces a log line with
        // fallback values instead of propagating from this method.
        val parsedContent = runCatching { parser.parseLicense(licenseText) }.getOrNull()
        val licenseId = parsedContent?.licenseId ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(-86, -31, 40),
            byteArrayOf(-60, -120, 68, 48, 43, -109, -18, -38)
        )
        val modelBundleVersion = parsedContent?.modelBundleVersion ?: StringFogHolder.IMPL.decrypt(
            byteArrayOf(101, -116, 103),
            byteArrayOf(11, -27, 11, 68, 101, 8, 17, 17)
        )
        // Only the source label, the text length and two metadata fields are logged; the license
        // text itself is not included.
        SdkDiagnosisManager.logSdk(
            LOG_TAG,
            "auth.license.raw.hidden source=$source length=${licenseText.length} " +
                "licenseId=$licenseId " +
                "modelBundleVersion=$modelBundleVersion"
        )
    }

}

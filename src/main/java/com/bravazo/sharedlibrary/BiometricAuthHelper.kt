/*
 * Reports whether the device can confirm the user with a biometric, picking the platform API by
 * SDK level: BiometricManager with weak biometrics from API 30, its older no-argument check on API
 * 29, and FingerprintManager below that. Any exception is logged and counts as no.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

object BiometricAuthHelper {
    /** True when the device has biometric hardware with at least one enrolled biometric. */
    @JvmStatic
    fun canAuthenticate(context: Context): Boolean {
        return try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                    // BIOMETRIC_WEAK also accepts weaker sensors; any other status, such as no
                    // hardware or nothing enrolled, gives false.
                    manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                    @Suppress("DEPRECATION")
                    manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
                }
                else -> {
                    @Suppress("DEPRECATION")
                    val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager ?: return false
                    @Suppress("DEPRECATION")
                    manager.isHardwareDetected && manager.hasEnrolledFingerprints()
                }
            }
        } catch (t: Throwable) {
            Logger.log("canAuthenticate", t)
            false
        }
    }
}

package mu.mips.mips_payment_sdk.Util

import android.util.Log

/**
 * Writes the SDK's messages to android.util.Log under one tag; use the shared instance.
 */
class LogManager private constructor() {

    fun error(message: String?) {
        Log.e(TAG, message ?: "unknown error")
    }

    companion object {
        private const val TAG = "MipsPaymentSdk"

        val shared = LogManager()
    }
}

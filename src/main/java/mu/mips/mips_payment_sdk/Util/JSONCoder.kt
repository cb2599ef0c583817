package mu.mips.mips_payment_sdk.Util

import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor means only the companion functions are used; no instance can be created.
 * Each function returns its result or the error that org.json threw; exactly one of the two is null.
 */
class JSONCoder private constructor() {

    companion object {

        /** Nested maps become nested JSON objects. */
        fun encodeJson(map: Map<String, Any?>): Pair<String?, Exception?> {
            return try {
                Pair(JSONObject(map).toString(), null)
            } catch (ex: JSONException) {
                Pair(null, ex)
            }
        }

        fun decodeJson(json: String): Pair<JSONObject?, Exception?> {
            return try {
                Pair(JSONObject(json), null)
            } catch (ex: JSONException) {
                Pair(null, ex)
            }
        }
    }
}

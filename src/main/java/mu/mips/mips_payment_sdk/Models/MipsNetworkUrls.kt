package mu.mips.mips_payment_sdk.Models

/**
 * The gateway's addresses: paymentUrlGenerator answers with a payment page for an order,
 * paymentConfirmationUrl with the order's status.
 */
public class MipsNetworkUrls(
    public val paymentUrlGenerator: String,
    public val paymentConfirmationUrl: String
) {
    companion object {
        /**
         * The addresses MIPS_Payment_Fragent calls. A setting: host apps point it at their gateway
         * before creating the fragment; it starts out at this machine.
         */
        public var defaultUrls = MipsNetworkUrls(
            "http://127.0.0.1:8080/payment_url",
            "http://127.0.0.1:8080/confirmation"
        )
    }
}

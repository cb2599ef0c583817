package mu.mips.mips_payment_sdk.Models

/**
 * The merchant's login to the gateway, sent as HTTP Basic authorization with every NetworkAdaptor request.
 */
public class MerchantCredentials(
    public val username: String,
    public val password: String
) {
}

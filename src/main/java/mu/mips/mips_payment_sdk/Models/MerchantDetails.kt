package mu.mips.mips_payment_sdk.Models

/**
 * These fields populate the "authentify" block of every NetworkAdaptor request.
 */
public class MerchantDetails(
    public val sIdMerchant: String, //put your own merchant id from mips
    public val salt: String,
    public val sCipherKey: String,
    public val id_entity: String,
    public val id_operator: String,
    public val operator_password: String
) {
}

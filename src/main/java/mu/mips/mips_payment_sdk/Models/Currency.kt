package mu.mips.mips_payment_sdk.Models

/**
 * ISO 4217 codes of the currencies an order can be priced in; rawValue is the code the gateway reads.
 */
public enum class Currency(public val rawValue: String) {
    MUR("MUR"),
    EUR("EUR"),
    USD("USD")
}

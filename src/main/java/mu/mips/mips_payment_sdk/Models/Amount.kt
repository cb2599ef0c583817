package mu.mips.mips_payment_sdk.Models

/**
 * The order's price and its currency: price goes out as the order's "amount", currency.rawValue as
 * its "currency".
 */
public class Amount(
    public val price: Double,
    public val currency: Currency
) {
}

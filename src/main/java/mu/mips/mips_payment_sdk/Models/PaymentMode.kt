package mu.mips.mips_payment_sdk.Models

/**
 * Defines the payment mode chosen based on the required payment experience
 */

public enum class PaymentMode {
    /**
     * Callers pick one constant to match the payment experience they need.
     */
    INSTANT,
    JUICE,
    BANK_TRANSFER
}

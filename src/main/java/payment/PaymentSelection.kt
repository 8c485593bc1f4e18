package payment

/** The payment method picked for a purchase; empty when none is. */
data class PaymentSelection(val method: String)

package wallet

import shared.PaymentSharedViewModel

/** The payment method for funding the wallet. */
class PurchaseWalletViewModel : PaymentSharedViewModel()

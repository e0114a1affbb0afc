/*
 * Two kinds of payment: from the account, or through a payment system.
 */
package couk.basedating.datingpro.modules.payments.models;

public enum PaymentType {
	ACCOUNT, PAYMENT_SYSTEM
}

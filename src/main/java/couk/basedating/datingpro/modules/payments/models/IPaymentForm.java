/*
 * Read access to the card fields a payment form collects.
 */
package couk.basedating.datingpro.modules.payments.models;

public interface IPaymentForm {
	public String getCvc();
	public String getCardNumber();
	public Integer getExpMonth();
	public Integer getExpYear();
}

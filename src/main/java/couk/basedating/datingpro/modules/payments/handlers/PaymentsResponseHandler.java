/*
 * Callback for PaymentsApiClient results; every method has an empty body, so callers override only
 * the overloads they expect.
 */
package couk.basedating.datingpro.modules.payments.handlers;

import couk.basedating.datingpro.modules.payments.models.Currency;

public class PaymentsResponseHandler {
	public void onSuccess() {}

	public void onSuccess(String[] messages) {}
	public void onSuccess(Currency[] currencies) {}

	public void onSuccess(Integer id_payment, String[] messages) {}

	public void onFailure(String[] errors) {}
}

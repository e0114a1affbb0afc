/*
 * Package-private callback with empty default bodies for a single currency, a currency list, or an
 * error text.
 */
package couk.basedating.datingpro.modules.payments.models;

abstract class CurrencyHandler {
	void onSuccess(Currency currency) {}
	void onSuccess(Currency[] currencies) {}
	void onFailure(String errorText) {}
}

/*
 * Wraps two payment endpoints as POST calls through the shared ApiClient singleton: sending a
 * payment and fetching the currency list. Each call builds RequestParams, posts them, and turns
 * the raw response map and the server message lists into calls on a PaymentsResponseHandler.
 * Server errors become an array of error texts. A malformed or failed response becomes
 * Base.getApiError(). A valid response becomes typed results.
 */
package couk.basedating.datingpro.modules.payments.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import couk.basedating.datingpro.modules.payments.models.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentsApiClient {
	/**
	 * Api client
	 */
	private static PaymentsApiClient instance;

	/**
	 * Base api methods
	 */
	private static final String payMethod           = "payments/send";
	private static final String getCurrenciesMethod = "payments/get_currencies";

	/**
	 * Api client singleton
	 */
	public static synchronized PaymentsApiClient getInstance() {
		// Created lazily on first use; synchronized keeps two threads from each building their own
		// instance.
		if (instance == null) {
			instance = new PaymentsApiClient();
		}

		return instance;
	}

	/**
	 * Request data key error
	 */
	private static final String ERROR_API_GID = "PAYMENTS_API";

	/**
	 * Send a payment
	 *
	 * @param system_gid      string System gid
	 * @param payment_type    string Payment type (account or system)
	 * @param amount          float Amount
	 * @param currency_gid    string Currency gid
	 * @param payment_data    HashMap<string,string> Data required for the system
	 * @param resultHandler   PaymentsResponseHandler Payments response handler
	 */
	public void pay(String system_gid,
	                String payment_type,
	                float amount,
	                String currency_gid,
	                HashMap<String,String> payment_data,
	                final PaymentsResponseHandler resultHandler) {
		// Fields are sent under the names written here, so payment_type travels as
		// payment_type_gid, amount as a float and payment_data as a nested map.
		RequestParams requestParams = new RequestParams();
		requestParams.put("system_gid", system_gid);
		requestParams.put("payment_type_gid", payment_type);
		requestParams.put("amount", amount);
		requestParams.put("currency_gid", currency_gid);
		requestParams.put("payment_data", payment_data);

		ApiClient.getInstance().post(payMethod, requestParams, new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response,
			                      ArrayList<ApiMessage> errors,
			                      ArrayList<ApiMessage> messages) {

				// Any server error takes priority over the payload: the texts of all errors go to
				// onFailure and the response body is not inspected.
				if (!errors.isEmpty()) {
					ArrayList<String> errorTexts = new ArrayList<>();
					for (ApiMessage item : errors) {
						errorTexts.add(item.getText());
					}
					resultHandler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
					errorTexts.clear();
				} else {
					// Success needs response.payment.payment_data, each a LinkedTreeMap, the map
					// type Gson uses for JSON objects. If either is missing or has another type,
					// the generic API error is reported instead.
					if (response.containsKey("payment") && response.get("payment") instanceof LinkedTreeMap) {
						Map<String, Object> payment = (Map<String, Object>) response.get("payment");

						if (payment.containsKey("payment_data") && payment.get("payment_data") instanceof LinkedTreeMap) {
							Map<String, Object> paymentData = (Map<String, Object>) payment.get("payment_data");
							Integer id_payment = null;
							if (paymentData.containsKey("id_payment")) {
								// The id is read through its string form, so a value "42" becomes
								// 42; without an id_payment key the handler receives null.
								id_payment = Integer.parseInt(String.valueOf(paymentData.get("id_payment")));
							}

							ArrayList<String> messageTexts = new ArrayList<>();
							for (ApiMessage item : messages) {
								messageTexts.add(item.getText());
							}
							// Both success overloads are called, one with the id and one without,
							// so a handler can override whichever one it needs.
							resultHandler.onSuccess(id_payment, messageTexts.toArray(new String[messageTexts.size()]));
							resultHandler.onSuccess(messageTexts.toArray(new String[messageTexts.size()]));
							messageTexts.clear();
						} else {
							resultHandler.onFailure(Base.getApiError());
						}
					} else {
						resultHandler.onFailure(Base.getApiError());
					}
				}

				// Runs after the result handler in every branch above.
				super.onSuccess(response, errors, messages);
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
				// The error lists from the failed call are ignored and only the generic API error
				// text is passed on.
				resultHandler.onFailure(Base.getApiError());
				super.onFailure(response, errors, successes);
			}
		});
	}

	/**
	 * Sends no parameters; results arrive through onSuccess(Currency[]) or onFailure.
	 */
	public void getCurrencies(final PaymentsResponseHandler resultHandler) {
		RequestParams requestParams = new RequestParams();

		ApiClient.getInstance().post(getCurrenciesMethod, requestParams, new ApiResponseHandler() {
			@Override
			public void onSuccess(Map<String, Object> response,
			                      ArrayList<ApiMessage> errors,
			                      ArrayList<ApiMessage> messages) {
				if (!errors.isEmpty()) {
					ArrayList<String> errorTexts = new ArrayList<>();
					for (ApiMessage item : errors) {
						errorTexts.add(item.getText());
					}
					resultHandler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
					errorTexts.clear();
				} else {
					if (!response.containsKey("currencies")) {
						resultHandler.onFailure(Base.getApiError());
					} else {
						// getting currencies
						ArrayList<Map<String, Object>> currency_data = null;
						try {
							// Unchecked cast: a value that is not an ArrayList throws
							// ClassCastException, which is reported and leaves currency_data null;
							// a null value also stays null.
							currency_data = (ArrayList<Map<String, Object>>) response.get("currencies");
						} catch (Exception e) {
							Base.reportCrash(e);
						}

						// Null falls back to an empty list, so the handler then gets an empty
						// array rather than a failure.
						if (currency_data == null) {
							currency_data = new ArrayList<>();
						}

						ArrayList<Currency> fillData = new ArrayList<>();

						for (Map<String, Object> m : currency_data) {
							try {
								// A currency whose map fails to load is reported and skipped, and
								// the remaining entries are still added.
								fillData.add((new Currency()).load(m));
							} catch (Exception e) {
								Base.reportCrash(e);
							}
						}


						currency_data.clear();
						resultHandler.onSuccess(fillData.toArray(new Currency[fillData.size()]));
						fillData.clear();
					}
				}
				super.onSuccess(response, errors, messages);
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
				resultHandler.onFailure(Base.getApiError());
				super.onFailure(response, errors, successes);
			}
		});
	}
}

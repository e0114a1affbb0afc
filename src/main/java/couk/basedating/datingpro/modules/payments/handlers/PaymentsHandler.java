/*
 * Callback contract for setting up a payment system: success gets the system and its payment data,
 * failure gets the system and an integer error code.
 */
package couk.basedating.datingpro.modules.payments.handlers;

import couk.basedating.datingpro.modules.payments.models.system.iSystem;

import java.util.Map;

abstract public class PaymentsHandler {
	abstract public void onInitSuccess(iSystem system, Map<String,Object> paymentData);
	abstract public void onInitFailure(iSystem system, int errno);
}

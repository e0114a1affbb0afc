/*
 * Callback that receives one Stripe Token per addToList call.
 */
package couk.basedating.datingpro.modules.payments.models;

import com.stripe.android.model.Token;

public interface TokenList {
	public void addToList(Token token);
}

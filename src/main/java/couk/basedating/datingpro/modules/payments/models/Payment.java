/*
 * Plain holder for one payment: type, system, amount, currency and extra data.
 */
package couk.basedating.datingpro.modules.payments.models;

import java.util.Map;

public class Payment {
	public String type;
	public String system;
	public float amount;
	public String currency;
	public Map<String, Object> data;

}

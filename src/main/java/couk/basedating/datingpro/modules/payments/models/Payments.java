package couk.basedating.datingpro.modules.payments.models;

import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.payments.models.system.Stripe;
import couk.basedating.datingpro.modules.payments.models.system.iSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches payment system objects and the currency list, and maps result codes to string keys.
 */
public class Payments {

	/** errors map */
	public static int ERROR                = 0x00000002;
	/**
	 * Each error code is a single distinct bit. The map keys them one by one, so an OR of several
	 * codes has no entry.
	 */
	public static int ERROR_AMOUNT_EMPTY   = 0x00000004;
	public static int ERROR_AMOUNT_ZERO    = 0x00000008;
	public static int ERROR_CARD_NUMBER_SHORT    = 0x00000010;
	public static int ERROR_CARD_NUMBER    = 0x00000020;
	public static int ERROR_CVC            = 0x00000040;
	public static int ERROR_MONTH          = 0x00000080;
	public static int ERROR_YEAR           = 0x00000100;
	public static int ERROR_EXPIRY_DATE    = 0x00000200;
	public static int ERROR_CARD           = 0x00000400;
	public static int ERROR_PUBLISH_WORD   = 0x00000800;
	public static HashMap<Integer, String> error   = new HashMap<Integer, String>();
	static {
		error.put(ERROR, "payments_error");
		error.put(ERROR_AMOUNT_EMPTY, "payments_error_amount_empty");
		error.put(ERROR_AMOUNT_ZERO, "payments_error_amount_zero");
		error.put(ERROR_CARD_NUMBER_SHORT, "payments_error_card_number_short");
		error.put(ERROR_CARD_NUMBER, "payments_error_card_number");
		error.put(ERROR_CVC, "payments_error_cvc");
		error.put(ERROR_MONTH, "payments_error_month");
		error.put(ERROR_YEAR, "payments_error_year");
		error.put(ERROR_EXPIRY_DATE, "payments_error_expiry_date");
		error.put(ERROR_CARD, "payments_error_card");
		error.put(ERROR_PUBLISH_WORD, "payments_error_publish_word");
	}

	/**
	 * Shares the value 2 with ERROR, so look each code up only in its own map.
	 */
	public static int SUCCESS_PAYMENT      = 0x00000002;
	public static HashMap<Integer, String> success = new HashMap<Integer, String>();
	static {
		success.put(SUCCESS_PAYMENT, "payments_success_payment");
	}


	/** Private fields */
	private ArrayList<String> systemGUIDs;
	private Currency[] currencies;
	private Currency currency;

	private Map<String, iSystem>systemObjects = new HashMap<String, iSystem>();

	public Payments() {

	}

	/**
	 * Get current currency
	 *
	 * @return Currency object
	 */
	public Currency getCurrency() {
		// The first default found is cached. If several items are default the last one wins. With
		// none, currency stays null and is searched again on the next call.
		if (currency == null && currencies != null) {
			for(Currency item : currencies) {
				if (item.isDefault()) {
					currency = item;
				}
			}
		}
		return currency;
	}

	/**
	 * Get currency object
	 *
	 * @return Currency[] array
	 */
	public Currency[] getCurrencies() {
		return currencies;
	}


	/**
	 * Get all systems
	 * @return Systems guid ArrayList<String>
	 */
	public ArrayList<String> getSystems() {
		// An empty list is rebuilt, not only a null one.
		if (systemGUIDs == null || systemGUIDs.size() == 0) {
			systemGUIDs = defaultSystemGuids();
		}
		return systemGUIDs;
	}

	/**
	 * The default system guids
	 * @return System guid ArrayList<String>
	 */
	private ArrayList<String> defaultSystemGuids() {
		return new ArrayList<String>(Arrays.asList(Stripe.GUID));
	}



	/**
	 * Creates the payment system object for the given guid once and caches it
	 *
	 * @param systemGuid system guid, capitalised to form the class name
	 * @return the system object, or null if it could not be created
	 */
	public iSystem initSystem(String systemGuid) {
		try {

			// making sure the system does not exist
			if (!systemObjects.containsKey(systemGuid)) {
				// Only the first character is capitalised, e.g. "stripe" becomes "Stripe". An
				// empty guid throws StringIndexOutOfBoundsException.
				String systemGuidClassName = systemGuid.substring(0, 1).toUpperCase() + systemGuid.substring(1);
				try {
					// An instantiation failure is reported and leaves no entry, so this call
					// returns null and the next call tries again.
					systemObjects.put(systemGuid, (iSystem) Class.forName("com.pilotgroup.pgpayments.models.system." + systemGuidClassName).newInstance());
				} catch (InstantiationException e) {
					Base.reportCrash(e);
				} catch (IllegalAccessException e) {
					Base.reportCrash(e);
				}
			}

			return systemObjects.get(systemGuid);

		} catch (ClassNotFoundException e) {
			// A missing class is reported and nothing is cached.
			Base.reportCrash(e);
		}
		return null;
	}

	public void addMoney() {

	}
}

/*
 * Implements IPaymentForm by reading four EditText fields of an activity each time a getter is
 * called, so the values are the ones current at submit time.
 */
package couk.basedating.datingpro.modules.payments.models;

import android.app.Activity;
import android.widget.EditText;

import couk.basedating.datingpro.modules.payments.R;

/**
 * Card fields of the add-money screen, read when the user submits the form. An expiry field that
 * is empty or not a number gives null.
 */
public class CardForm implements IPaymentForm {
    private EditText mCardNumber;
    private EditText mExpMonth;
    private EditText mExpYear;
    private EditText mCvc;

    public CardForm(Activity activity) {
        // findViewById needs the activity's layout to be set already; otherwise these fields are
        // null.
        mCardNumber = (EditText) activity.findViewById(R.id.card_number);
        mExpMonth = (EditText) activity.findViewById(R.id.exp_month);
        mExpYear = (EditText) activity.findViewById(R.id.exp_year);
        mCvc = (EditText) activity.findViewById(R.id.cvc);
    }

    @Override
    public String getCvc() {
        // Card number and CVC are returned exactly as typed, with no trimming or checks.
        return mCvc.getText().toString();
    }

    @Override
    public String getCardNumber() {
        return mCardNumber.getText().toString();
    }

    @Override
    public Integer getExpMonth() {
        return toInteger(mExpMonth);
    }

    @Override
    public Integer getExpYear() {
        return toInteger(mExpYear);
    }

    private Integer toInteger(EditText field) {
        try {
            // Whitespace is trimmed first, so " 07 " gives 7; text such as "ab", an empty field or
            // a number beyond int range gives null.
            return Integer.valueOf(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

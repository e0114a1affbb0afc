// Stand-in for the card service's Card model, with its own checks of the number (digits, length,
// Luhn sum), the expiry (month 1-12, not past) and the CVC (3 digits, 4 for a 34/37 number).
// Written for this project from the app's calls.
package com.stripe.android.model;

import java.util.Calendar;

/**
 * Validates a card before it is tokenised: validateCard passes only for 12 to 19 digits once
 * spaces and dashes are removed, a Luhn sum divisible by 10, an expiry no earlier than the current
 * month (two-digit years read as 20xx), and a CVC whose length fits the number.
 */
public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String currency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.trim().replaceAll("[\\s-]+", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear() {
        return expYear != null && fullYear(expYear) >= Calendar.getInstance().get(Calendar.YEAR);
    }

    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return fullYear(expYear) > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d{3,4}")) {
            return false;
        }
        boolean fourDigits = number != null && (number.startsWith("34") || number.startsWith("37"));
        return cvc.length() == (fourDigits ? 4 : 3);
    }

    private static int fullYear(int year) {
        return year < 100 ? 2000 + year : year;
    }
}

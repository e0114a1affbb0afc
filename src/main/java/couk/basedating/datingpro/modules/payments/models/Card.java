/*
 * Plain holder for card details: number, expiry month and year, and CVC.
 */
package couk.basedating.datingpro.modules.payments.models;

public class Card {
    public String number;
    public int expMonth;
    public int expYear;
    public String cvc;
}

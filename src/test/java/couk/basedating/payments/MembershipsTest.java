/*
 * Buys a membership period from the balance and follows the app back to the services screen. The
 * test moves the services pager to its second page, opens the Silver group and selects the second
 * entry of the period spinner. It then confirms the write-off and checks the server balance, the
 * confirmation text and the purchased marker on the Silver row.
 */
package couk.basedating.payments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;

import couk.basedating.datingpro.modules.users_payments.R;
import couk.basedating.datingpro.modules.users_payments.ServicesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Memberships: the groups, one group's page, buying a period from the balance. */
public class MembershipsTest extends PaymentsTest {

    /** Alex (25) buys 90 days of Silver (25); back on the memberships tab Silver is active. */
    @Test
    public void buysAMembershipPeriodFromTheBalance() {
        signIn("alex@example.com", "pass1234");
        ServicesActivity services = launch(ServicesActivity.class);
        ((android.support.v4.view.ViewPager) services.findViewById(R.id.services_pager)).setCurrentItem(1);
        RecyclerView groups = (RecyclerView) services.findViewById(R.id.memberships);
        row(groups, R.id.membership_name, "Silver").findViewById(R.id.membership_box).performClick();

        final Activity group = follow(services);
        waitForText(group, "See your guests");
        final Button buy = (Button) group.findViewById(R.id.buyBtn);
        ((Spinner) group.findViewById(R.id.periodSpinner)).setSelection(1);
        // The button's label follows the selected period, so waiting for it makes sure the
        // selection took effect before the click.
        waitUntil(() -> buy.getText().toString().equals("Write off 25$"));
        buy.performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> startedFrom(group) != null);
        // The starting balance of 25 minus the 25 price of the period leaves 0.
        assertEquals(0, balance("alex@example.com"), 0.001);
        Activity after = follow(group);
        assertTrue(after instanceof ServicesActivity);
        waitForText(after, "Your membership \"Silver\" is active till");
        RecyclerView list = (RecyclerView) after.findViewById(R.id.memberships);
        assertTrue(visible(row(list, R.id.membership_name, "Silver").findViewById(R.id.tvPurchasedGroup)));
    }
}

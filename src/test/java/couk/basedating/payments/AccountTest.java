package couk.basedating.payments;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import couk.basedating.datingpro.modules.users_payments.AccountActivity;
import couk.basedating.datingpro.modules.users_payments.R;
import stubserver.PaymentsApi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account page: balance, own services and packages, activating an owned service. */
public class AccountTest extends PaymentsTest {

    /** Gina (balance 40) owns an active service and the starter pack, whose services wait. */
    @Test
    public void showsBalanceServicesAndPackagesAndActivatesOne() {
        login("gina@example.com");
        AccountActivity screen = launch(AccountActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.account_list);

        View own = row(list, R.id.services_title, "Services");
        waitForText(screen, "$40");
        assertTrue(shows(screen, "Starter pack"));
        assertFalse("an active service offers no activation", visible(own.findViewById(R.id.activate)));

        View waiting = row(list, R.id.name, "Highlight in search");
        assertTrue(visible(waiting.findViewById(R.id.activate)));
        waiting.findViewById(R.id.activate).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        waitForText(screen, "is active till");
        waiting = row(list, R.id.name, "Highlight in search");
        assertFalse(visible(waiting.findViewById(R.id.activate)));
        assertTrue(visible(waiting.findViewById(R.id.activated)));
        assertTrue(PaymentsApi.hasActiveService(7, "highlight_in_search"));
    }
}

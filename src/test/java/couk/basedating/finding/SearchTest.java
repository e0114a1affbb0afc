package couk.basedating.finding;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.ResultsActivity;
import couk.basedating.datingpro.modules.users.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends FindingTest {

    @Test
    public void searchWithFiltersPagesThroughResultsAndOpensAProfile() {
        signInAsAlex();
        for (int i = 0; i < 12; i++) {
            addMember("woman" + i, "female", "1994-01-0" + (i % 9 + 1), 51.5, -0.1);
        }
        SearchActivity search = launch(SearchActivity.class);
        RadioGroup lookingFor = (RadioGroup) search.findViewById(R.id.looking_for);
        lookingFor.findViewWithTag("female").performClick();
        ((EditText) search.findViewById(R.id.etAgeFrom)).setText("25");
        ((EditText) search.findViewById(R.id.etAgeTo)).setText("35");
        search.findViewById(R.id.btSearch).performClick();

        Activity results = follow(search);
        // 12 added women and bella, emma, gina, kate of the seed: a page of 12 and the footer.
        RecyclerView list = waitForRows(results, R.id.users_list_rv, 13);
        // Bella is highlighted in search, so she comes first; then the newest members.
        assertTrue(text(list, 0, R.id.user_name).startsWith("bella,"));
        assertTrue(text(list, 1, R.id.user_name).startsWith("woman"));
        View more = row(list, 12).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        list = waitForRows(results, R.id.users_list_rv, 17);
        assertEquals(View.GONE, row(list, 16).findViewById(R.id.btMore).getVisibility());

        row(list, 0).findViewById(R.id.user_card).performClick();
        Intent profile = shadowOf(results).getNextStartedActivity();
        assertEquals("couk.basedating.datingpro.modules.users.ProfileActivity", profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("id", 0));
    }
}

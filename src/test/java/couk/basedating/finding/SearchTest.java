/*
 * Tests the member search from the filter form to the paged results and a profile, and also
 * results opened directly with a filters JSON. The first test adds twelve members, so that with
 * the seeded matches the results run past one page. The form turns its fields into a JSON string
 * extra that the results screen sends on, and fields left empty are dropped. Rows are counted with
 * the footer included.
 */
package couk.basedating.finding;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.ResultsActivity;
import couk.basedating.datingpro.modules.users.SearchActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends FindingTest {

    @Test
    public void searchWithFiltersPagesThroughResultsAndOpensAProfile() {
        signInAsAlex();
        for (int i = 0; i < 12; i++) {
            // The birth day cycles through 1 to 9 (i % 9 + 1 gives 1 for i = 0 and again for i =
            // 9), so the single-digit day after the "0" prefix always forms a valid date.
            addMember("woman" + i, "female", "1994-01-0" + (i % 9 + 1), 51.5, -0.1);
        }
        SearchActivity search = launch(SearchActivity.class);
        RadioGroup lookingFor = (RadioGroup) search.findViewById(R.id.looking_for);
        // The radio buttons are found by tag, which is the user type the form sends.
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
        // The highlighted first result has id 2.
        assertEquals(2, profile.getIntExtra("id", 0));
    }

    @Test
    public void anEmptyAgeIsLeftOutAndNoMatchShowsTheEmptyText() {
        signInAsAlex();
        SearchActivity search = launch(SearchActivity.class);
        ((EditText) search.findViewById(R.id.etAgeFrom)).setText("70");
        search.findViewById(R.id.btSearch).performClick();

        Intent intent = shadowOf(search).peekNextStartedActivity();
        // The empty upper age is left out of the JSON. The user type stays an empty string because
        // no radio button was chosen.
        assertEquals("{\"user_type\":\"\",\"age_min\":\"70\"}", intent.getStringExtra("filters"));
        final Activity results = follow(search);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.findViewById(R.id.tvNoUsers).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, results.findViewById(R.id.users_list_rv).getVisibility());
    }

    @Test
    public void placeAndOnlineFiltersNarrowTheResults() {
        signInAsAlex();
        // Emma and Kate live in France; only Emma is online.
        RecyclerView list = waitForRows(showResults("{\"id_country\":\"FR\",\"online_status\":\"1\"}"), R.id.users_list_rv, 2);
        assertTrue(text(list, 0, R.id.user_name).startsWith("emma,"));
        // Bella, Ivy and Leo (unconfirmed) live in England; only Ivy in Bristol.
        list = waitForRows(showResults("{\"id_country\":\"GB\",\"id_region\":\"1\",\"id_city\":\"3\"}"), R.id.users_list_rv, 2);
        assertTrue(text(list, 0, R.id.user_name).startsWith("ivy,"));
    }

    /**
     * Starts the results screen directly with a filters JSON, which skips the form.
     */
    private static Activity showResults(String filters) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
        intent.putExtra("filters", filters);
        return launch(ResultsActivity.class, intent);
    }
}

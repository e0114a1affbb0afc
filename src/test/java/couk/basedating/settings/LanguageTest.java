/*
 * Tests the language screen against the stub server. The list shows English and Deutsch with the
 * active one marked, and choosing Deutsch switches the stored language code, the loaded page texts
 * and the title. The second test shows that a refused reload after a change keeps the new code and
 * hides the progress, and that a refused change keeps the current language marked. The helpers
 * read rows by adapter position and let the looper run when a row is not bound yet.
 */
package couk.basedating.settings;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import couk.basedating.AppTest;
import couk.basedating.application.models.Language;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.LanguageActivity;
import couk.basedating.datingpro.R;
import stubserver.Reply;
import stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LanguageTest extends AppTest {

    @Test
    public void choosingAnotherLanguageSwitchesTheTexts() {
        final LanguageActivity screen = launch(LanguageActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.languages_list);
        assertEquals(Arrays.asList("English", "Deutsch"), names(list));
        // [true, false] means the English row shows its active mark and the Deutsch row does not.
        assertEquals(Arrays.asList(true, false), marked(list));

        row(list, 1).findViewById(R.id.language_item).performClick();
        // Both conditions must hold: the title is translated and the progress is no longer
        // visible, so the reload after the change has finished.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Sprache".equals(String.valueOf(screen.getSupportActionBar().getTitle()))
                        && screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
            }
        });

        // The language map's "code" entry becomes "de" once the change is accepted.
        assertEquals("de", Language.getInstance().get().get("code"));
        assertEquals("Einstellungen", LanguagePages.getInstance().get("page_settings", ""));
        assertEquals(Arrays.asList(false, true), marked(list));
    }

    @Test
    public void aRefusedReloadHidesTheProgressAndARefusedChangeKeepsTheLanguage() {
        // The server takes the change to Deutsch, but the reload after it is refused.
        StubServer.get().route("mobile/init", r -> Reply.errors("Service unavailable"));
        LanguageActivity screen = launch(LanguageActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.languages_list);
        row(list, 1).findViewById(R.id.language_item).performClick();
        settle();
        // After the refused reload, the progress is gone and the list is visible again.
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The change itself was accepted, so the code is already "de" even though the reload
        // failed.
        assertEquals("de", Language.getInstance().get().get("code"));

        StubServer.get().route("mobile/change_lang", r -> Reply.errors("Unknown language"));
        row(list, 0).findViewById(R.id.language_item).performClick();
        settle();

        // A refused change leaves the code and the row marks as they were, with Deutsch still
        // marked.
        assertEquals("de", Language.getInstance().get().get("code"));
        assertEquals(Arrays.asList(false, true), marked(list));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    private static View row(RecyclerView list, int position) {
        // If no view holder is bound at that position, the looper runs for 100 ms and the lookup
        // is repeated; a row still unbound throws a NullPointerException on the next line.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            // The list binds its rows again in the next frame after a change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Walks every adapter position rather than only the attached children, using row to bind
        // any that are missing.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.language_name)).getText().toString());
        }
        return names;
    }

    private static List<Boolean> marked(RecyclerView list) {
        List<Boolean> marks = new ArrayList<>();
        // A row counts as marked when its language_active view is VISIBLE.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            marks.add(row(list, i).findViewById(R.id.language_active).getVisibility() == View.VISIBLE);
        }
        return marks;
    }
}

package couk.basedating.contact;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.virtual_gifts.VirtualGiftsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GiftsTest extends ContactTest {

    static RecyclerView myGifts(String waitFor) {
        VirtualGiftsActivity gifts = (VirtualGiftsActivity) fromDrawer(launch(MainActivity.class), R.id.nav_virtual_gifts);
        waitForText(gifts, waitFor);
        return (RecyclerView) gifts.findViewById(R.id.gifts_list);
    }

    @Test
    public void myGiftsAndAcceptingAPendingOne() {
        signInAs("alex");
        RecyclerView list = myGifts("For you!");
        // dan's gift waits for an answer; emma's was accepted before
        assertTrue(visibleTexts(row(list, 0)).contains("dan"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.status_block).getVisibility());
        row(list, 0).findViewById(R.id.btn_approve).performClick();
        waitForText(row(list, 0), "Gift accepted");
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.status_block).getVisibility());
    }

    @Test
    public void aDeclinedGiftIsNoLongerPending() {
        signInAs("alex");
        RecyclerView list = myGifts("For you!");
        row(list, 0).findViewById(R.id.btn_decline).performClick();
        waitForText(row(list, 0), "Gift declined");
        list = myGifts("For you!");
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.status_block).getVisibility());
    }
}

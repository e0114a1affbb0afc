package couk.basedating.finding;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import couk.basedating.AppTest;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Store;
import stubserver.StubServer;

/**
 * What the finding tests share: the seeded member they sign in as, members they add to the stub
 * server, and waiting for a list to show.
 */
abstract class FindingTest extends AppTest {
    static final String PASSWORD = "pass1234";

    /** Alex (id 1, London, a man looking for women aged 25 to 40). */
    static void signInAsAlex() {
        signInAs("alex@example.com");
    }

    static void signInAs(String email) {
        signIn(email, PASSWORD);
    }

    /** Adds a confirmed member, shown in search, to the stub server. */
    static Store.User addMember(String nickname, String type, String birthDate, double lat, double lon) {
        Store.User u = new Store.User();
        u.nickname = nickname;
        u.email = nickname + "@example.com";
        u.password = PASSWORD;
        u.userType = type;
        u.lookingUserType = type.equals("male") ? "female" : "male";
        u.birthDate = birthDate;
        u.idCountry = "GB";
        u.idRegion = 1;
        u.idCity = 1;
        u.lat = lat;
        u.lon = lon;
        return StubServer.get().store().addUser(u);
    }

    /** Waits until the list holds that many rows (its footer included) and lays them out. */
    static RecyclerView waitForRows(Activity activity, int id, final int rows) {
        final RecyclerView list = (RecyclerView) activity.findViewById(id);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    /** The text of a TextView in a row of a laid-out list. */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The row view at a position of a laid-out list. */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}

package couk.basedating.contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.concurrent.Callable;

import couk.basedating.AppTest;
import couk.basedating.datingpro.modules.im.ImActivity;

public class ProbeTest extends AppTest {
    @Test
    public void probe() {
        stubserver.StubServer.verbose = true;
        final boolean[] done = {false};
        couk.basedating.datingpro.modules.users.api.UsersApiClient.getInstance().login("alex@example.com", "pass1234", new couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler() {
            @Override
            public void onSuccess() {
                couk.basedating.application.Base.getInstance().init(new couk.basedating.application.handlers.MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }
                });
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] && couk.basedating.application.models.Settings.isUserLogin();
            }
        });
        final Activity a = launch(ImActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = (RecyclerView) a.findViewById(couk.basedating.datingpro.R.id.contacts);
                return rv.getAdapter().getItemCount() > 1;
            }
        });
        System.out.println("TEXTS " + visibleTexts(a.getWindow().getDecorView()));
    }
}

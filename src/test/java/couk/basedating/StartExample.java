package couk.basedating;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The README's start: the host's part only. With the stub server running, it launches the
 * manifest's launcher activity with the real Application, lets it load its data and prints what
 * the screen shows. Run by `mvn test -Dtest=StartExample`; no part of the test suite.
 */
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        final Activity activity = launch(type, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) activity.findViewById(couk.basedating.datingpro.R.id.new_registered);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
            }
        });
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}

/*
 * Checks that a boot-completed broadcast makes the app start its backend service. Clearing the
 * started services first means the service found afterwards came from the broadcast, and settle
 * lets the receiver run before the check.
 */
package couk.basedating.settings;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.AppTest;
import couk.basedating.backend.BackendService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BootTest extends AppTest {

    @Test
    public void afterBootTheBackendServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(BackendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

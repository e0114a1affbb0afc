/*
 * Starts BackendService for every broadcast delivered to this receiver, whatever its action.
 */
package couk.basedating.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, BackendService.class);
        context.startService(startServiceIntent);
    }
}

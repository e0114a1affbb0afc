/*
 * Started service that owns a scheduled thread pool running a periodic task. When the service is
 * destroyed, or the app's task is removed, it tears that pool down together with BackendManager.
 */
package couk.basedating.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import couk.basedating.backend.models.BackendManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendService extends Service {

    private ScheduledExecutorService scheduleTaskExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId is 1 only on the first start of this service instance, so repeated start
        // requests create no further executors. The first run has zero delay.
        if (startId == 1) {
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

            // Schedules an empty task to run every 12 hours
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                }
            }, 0, 12, TimeUnit.HOURS);

        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BackendService1", "on task removed");
        super.onTaskRemoved(rootIntent);
        // Stopping here leads to onDestroy, which performs the shutdown.
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d("BackendService1", "on destroy");
        BackendManager.getInstance().stop();
        if (scheduleTaskExecutor != null) {
            // shutdownNow interrupts a running task and discards pending runs. The null check
            // covers destruction before any start command.
            scheduleTaskExecutor.shutdownNow();
        }
        super.onDestroy();
    }



}

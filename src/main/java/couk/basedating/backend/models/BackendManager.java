/*
 * Runs a polling loop on a Handler that batches every registered ARequest into one map keyed by
 * request name, sends it through BackendApiClient.backend, and passes each named part of the reply
 * back to the matching request. The single instance is created on first use, and its constructor
 * schedules the first tick. A tick sends only while active is true; start() sets it and stop()
 * clears it. isRunning stays true from the send until onFinish, so start() and setTimeout() do not
 * add a second tick while a call is in flight. After each call, the next tick is posted timeout
 * seconds later.
 */
package couk.basedating.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import couk.basedating.application.Base;
import couk.basedating.backend.api.BackendApiClient;
import couk.basedating.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackendManager {

    private static BackendManager instance;
    /**
     * Given in seconds, and every delay multiplies it by 1000, so the default 10 means 10000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 10;
    protected ArrayList<ARequest> requests = new ArrayList<>();
    private boolean active = false;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean isRunning = false;

    /**
     * Field initializers run before the constructor body, so handler and runnable already exist
     * when execute() is called here; handler is bound to the looper of the thread that first calls
     * getInstance.
     */
    private BackendManager(){
        execute();
    }

    public static synchronized BackendManager getInstance(){
        if(null == instance){
            instance = new BackendManager();
        }
        return instance;
    }

    public static void addRequest(ARequest request){
        getInstance().requests.add(request);
    }

    public static void addRequests(ARequest[] requests){
        for(ARequest request : requests){
            addRequest(request);
        }
    }

    public static void setRequests(ArrayList<ARequest> requests){
        // Replaces the list object itself, so later adds and removes change the caller's list.
        getInstance().requests = requests;
    }

    public static void removeRequests(ARequest[] requests){
        for(ARequest request : requests){
            removeRequest(request);
        }
    }

    public static void removeRequest(ARequest request){
        // ArrayList.remove(Object) removes only the first entry equal to the request.
        getInstance().requests.remove(request);
    }

    public void handleResponse(Map<String, Object> data) {
        // Only requests whose name is a key in the reply are called, and each gets the value under
        // its name cast to a map; a value that is not a map throws ClassCastException, which the
        // onSuccess wrapper reports.
        for(ARequest request : requests){
            if(data.containsKey(request.getName())){
                request.handler((Map<String, Object>) data.get(request.getName()));
            }
        }
    }

    public Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    public void start(){
        active = true;
        // After stop() no tick is scheduled any more: start the loop again.
        if(!isRunning) {
            // Removing first leaves at most one tick pending, even when start() is called
            // repeatedly.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, timeout*1000);
        }
    }

    public void stop(){
        Log.d("BackendManager", "Stopping backend");
        active = false;
        // Removes only pending ticks; a call already in flight still reaches onFinish, which posts
        // a tick that finds active false and just reschedules.
        handler.removeCallbacks(runnable);
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
        // With no call in flight, the pending tick is dropped and a tick runs at once; otherwise
        // the new value applies when onFinish posts the next tick.
        if(!isRunning) {
            handler.removeCallbacks(runnable);
            execute();
        }
    }

    public void resetTimeout(){
        // Does not reschedule; the default applies at the next posting.
        timeout = DEFAULT_TIMEOUT;
    }

    private void execute(){
        // While inactive nothing is sent, and the loop waits another timeout so it can resume
        // after start().
        if(!active){
            handler.postDelayed(runnable, timeout*1000);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // Two requests with the same name send only the later one's data, but handleResponse still
        // calls both handlers with the same reply part.
        for(ARequest request : requests){
            data.put(request.getName(), request.getData());
        }
        // Set before the asynchronous call so that start() and setTimeout() see a call in flight.
        isRunning = true;
        BackendApiClient.getInstance()
            .backend(data, new BackendResponseHandler(){
                @Override
                public void onSuccess(Map<String, Object> data){
                    try {
                        handleResponse(data);
                    }
                    catch (Exception err){
                        Base.reportCrash(err);
                    }
                }

                @Override
                public void onFailure(String[] Errors){
                    Log.e("Heartbeat show", TextUtils.join(", ", Errors));
                }

                @Override
                public void onFinish(){
                    // Clears the in-flight flag and schedules the next tick timeout seconds after
                    // this call ends.
                    isRunning = false;
                    handler.postDelayed(runnable, timeout*1000);
                    super.onFinish();
                }
        });
    }
}

/*
 * Forwards the six lifecycle callbacks of each subclassing activity to one listener taken from
 * MyApp in onCreate, always after the superclass call. The listener is null-checked at every call
 * and dropped in onDestroy.
 */
package eu.talrelor.xmastree;

import android.os.Bundle;

public abstract class BaseActivity extends com.trello.rxlifecycle4.components.support.RxAppCompatActivity {
    /**
     * Looked up once per instance; when null, each callback does only the superclass work.
     */
    private ActivityLifecycleListener lifecycleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lifecycleListener = MyApp.getActivityLifecycleListener();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityCreated(this);
        }
        // Drop the default window background
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityDestroyed(this);
        }

        // Cleared after the destroy event so the finished activity no longer holds the listener.
        lifecycleListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityPaused(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityResumed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (lifecycleListener != null) {
            lifecycleListener.onActivityStopped(this);
        }
    }

    /**
     * Receives the forwarded events; each method gets the activity that raised it.
     */
    public interface ActivityLifecycleListener {
        void onActivityStarted(BaseActivity activity);

        void onActivityDestroyed(BaseActivity activity);

        void onActivityPaused(BaseActivity activity);

        void onActivityCreated(BaseActivity activity);

        void onActivityResumed(BaseActivity activity);

        void onActivityStopped(BaseActivity activity);

    }
}

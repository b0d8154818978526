// Stand-in for the Play in-app update API (not served here): no store, so never an update.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoStoreUpdateManager();
    }

    /** No store to ask: never an update, so no flow starts and no install state ever changes. */
    private static final class NoStoreUpdateManager implements AppUpdateManager {
        private final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            return new DoneTask<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
            return false;
        }
    }

    /** A task that already has its result; each success listener is called on the main looper. */
    private static final class DoneTask<T> extends Task<T> {
        private final T result;

        DoneTask(T result) {
            this.result = result;
        }

        @Override
        public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
            return this;
        }
    }
}

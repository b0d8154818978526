// Stand-in for the Play in-app update API (not served here): no store, so never an update.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}

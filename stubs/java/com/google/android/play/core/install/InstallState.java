// Stand-in for the Play in-app update API (not served here): no store, so never an update.
package com.google.android.play.core.install;

/** The state of an update install, as reported to {@link InstallStateUpdatedListener}. */
public abstract class InstallState {
    public abstract int installStatus();
}

// Stand-in for the Play in-app update API (not served here): no store, so never an update.
package com.google.android.play.core.tasks;

/** The outcome of an update-API call, delivered to listeners. */
public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);
}

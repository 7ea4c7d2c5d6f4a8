// Stand-in for the DeltaDNA Android SDK's EngageListener: the answer to an engagement request.
package com.deltadna.android.sdk.listeners;

public interface EngageListener<E> {
    void onCompleted(E engagement);

    void onError(Throwable t);
}

// Stand-in for the DeltaDNA Android SDK's NotInitialisedException: DDNA.instance() before initialise.
package com.deltadna.android.sdk.exceptions;

public class NotInitialisedException extends RuntimeException {
    public NotInitialisedException() {
        super("DDNA is not initialised");
    }
}

// Stand-in for the vendor's game SDK, which no registry serves; a real app uses the vendor's own.
package com.bsgamesdk.android.callbacklistener;

public interface InitCallbackListener
{
    void onSuccess();

    void onFailed();
}

// Stand-in for the vendor's game SDK, which no registry serves; a real app uses the vendor's own.
package com.bsgamesdk.android.callbacklistener;

import android.os.Bundle;

public interface CallbackListener
{
    void onSuccess(Bundle bundle);

    void onFailed(BSGameSdkError error);

    void onError(BSGameSdkError error);
}

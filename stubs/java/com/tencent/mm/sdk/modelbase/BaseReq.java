// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), a sign-in service that no registry serves.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseResp.KEY_TYPE, getType());
    }
}

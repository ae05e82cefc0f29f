// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), a sign-in service that no registry serves.
// WeChat is not here: a sent request is only recorded (SENT_REQUESTS); WeChat's reply arrives as an
// intent to the app's WXEntryActivity whose extras are a SendAuth.Resp bundle.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<Bundle> SENT_REQUESTS = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                bundle.putString("_wx_appid", appId);
                SENT_REQUESTS.add(bundle);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                // Only SendAuth replies get through here; the real SDK also handles other reply
                // types.
                if (extras == null || extras.getInt(BaseResp.KEY_TYPE) != SendAuth.TYPE) {
                    return false;
                }
                handler.onResp(new SendAuth.Resp(extras));
                return true;
            }
        };
    }
}

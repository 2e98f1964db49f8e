package io.dcloud.uniplugin.yunxin;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.easecallkit.base.EaseCallType;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * uni-app module: logs into the chat service and starts one-to-one calls.
 */
public class YunXinModule extends WXModule {

    /**
     * @param options userId and authorization (the chat service's token)
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject options) {
        YunXinHelper.getInstance(mWXSDKInstance.getContext())
                .init(options.getString("userId"), options.getString("authorization"));
    }

    /**
     * @param options targetUserId, callType ("voice", otherwise video), and the call's param:
     *                nickName and headImage of the callee, fnickName and fheadImage of the caller
     * @param callback gets {callTime} in ms when the call ends
     */
    @JSMethod(uiThread = true)
    public void startVideoCall(JSONObject options, JSCallback callback) {
        Map<String, Object> param = new HashMap<>(options);
        String targetUserId = (String) param.remove("targetUserId");
        EaseCallType callType = "voice".equals(param.remove("callType"))
                ? EaseCallType.SINGLE_VOICE_CALL : EaseCallType.SINGLE_VIDEO_CALL;
        YunXinHelper.getInstance(mWXSDKInstance.getContext())
                .startVideoCall(targetUserId, callType, param, callback);
    }
}

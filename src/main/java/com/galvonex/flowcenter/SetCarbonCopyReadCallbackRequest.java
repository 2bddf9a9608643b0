/*
 * Builds and sends a request that registers a callback link for carbon-copy read status. Callers
 * set appId and callback, then request() validates, appends the access token to the host URL,
 * POSTs the JSON body and parses the reply.
 */
package com.galvonex.flowcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.common.Configuration;
import com.galvonex.common.TokenManager;
import com.galvonex.util.IOUtil;
import com.galvonex.util.Utils;

/**
 * 设置抄送已读状态回调链接
 */
public class SetCarbonCopyReadCallbackRequest {
    /**
     * Joined as host + this path + token, so the token fills the trailing accessToken query
     * parameter.
     */
    private static final String URL = "/gateway/flowcenter/native/carboncopy/callback?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;
    private String appId;       // appId
    private String callback;    // 回调链接

    private SetCarbonCopyReadCallbackRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    /**
     * Package-private factory, and the constructor is private, so instances are made only through
     * this method.
     */
    static SetCarbonCopyReadCallbackRequest create(Configuration configuration, TokenManager tokenManager) {
        return new SetCarbonCopyReadCallbackRequest(configuration, tokenManager);
    }

    /**
     * 设置 appId
     *
     * @param appId APPID
     */
    public SetCarbonCopyReadCallbackRequest withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * 设置回调链接
     *
     * @param callback 回调链接
     */
    public SetCarbonCopyReadCallbackRequest withCallback(String callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only appId is required. An unset callback passes this check and is left out of the body,
     * because fastjson drops null values by default.
     */
    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
    }

    /**
     * 发起请求
     *
     * @return 响应数据
     *
     * @throws IllegalArgumentException 参数不合法时
     */
    public JSONObject request() throws IllegalArgumentException {
        // Runs before the token is fetched, so a missing appId throws before any network call.
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(), configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * Public and not validated, so it can build the JSON body without calling check() or sending
     * anything.
     */
    public String getRequestParameter() {
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("callback", callback);
        return param.toJSONString();
    }
}

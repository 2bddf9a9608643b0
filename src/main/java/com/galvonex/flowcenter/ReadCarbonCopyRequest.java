/*
 * Marks carbon copies of an app as read on the gateway. Callers set the appId and add business
 * ids, then call request. request checks both, obtains the team access token from the shared
 * TokenManager (which may refresh it first), sends the ids as a JSON array in a POST and parses
 * the response.
 */
package com.galvonex.flowcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.common.Configuration;
import com.galvonex.common.TokenManager;
import com.galvonex.util.IOUtil;
import com.galvonex.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReadCarbonCopyRequest {
    private static final String URL = "/gateway/flowcenter/native/carboncopy/read?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;

    private String appId;
    private List<String> bizId;

    private ReadCarbonCopyRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    /**
     * Only code in this package, such as FlowCenter, can create instances.
     */
    static ReadCarbonCopyRequest create(Configuration configuration, TokenManager tokenManager) {
        return new ReadCarbonCopyRequest(configuration, tokenManager);
    }

    public ReadCarbonCopyRequest withAppId(final String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Each call adds one id to a list created on first use.
     */
    public ReadCarbonCopyRequest addBizId(final String bizId) {
        if (this.bizId == null) {
            this.bizId = new ArrayList<>();
        }
        this.bizId.add(bizId);
        return this;
    }

    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
        if (Utils.isEmpty(bizId)) {
            throw new IllegalArgumentException("bizId不能为空");
        }
    }

    public JSONObject request() {
        check();
        // The token is passed in the query string, not in the body.
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(),
                configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * Public and usable without request; it skips check.
     */
    public String getRequestParameter() {
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("bizId", bizId);
        return param.toJSONString();
    }
}

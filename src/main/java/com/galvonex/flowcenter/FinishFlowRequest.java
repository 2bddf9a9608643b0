/*
 * Marks flow instances of an app as finished on the gateway. The builder collects the appId and
 * flow ids. request checks them, gets the team access token through the TokenManager shared with
 * the other requests of the same FlowCenter, POSTs the JSON body with the configured timeouts and
 * parses the reply into a JSONObject.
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

public class FinishFlowRequest {
    private static final String URL = "/gateway/flowcenter/native/instance/finish?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;

    private String appId;
    private List<String> flowId;

    private FinishFlowRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static FinishFlowRequest create(Configuration configuration, TokenManager tokenManager) {
        return new FinishFlowRequest(configuration, tokenManager);
    }

    public FinishFlowRequest withAppId(final String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Each call appends one id; the list is created lazily and accepts duplicates.
     */
    public FinishFlowRequest addFlowId(final String flowId) {
        if (this.flowId == null) {
            this.flowId = new ArrayList<>();
        }
        this.flowId.add(flowId);
        return this;
    }

    /**
     * Both checks must pass before request contacts the gateway. appId is tested first, so it is
     * the field reported when both are missing.
     */
    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
        if (Utils.isEmpty(flowId)) {
            throw new IllegalArgumentException("flowId不能为空");
        }
    }

    public JSONObject request() {
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(),
                configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    public String getRequestParameter() {
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("flowId", flowId);
        // toJSONString renders the list as a JSON array of strings.
        return param.toJSONString();
    }
}

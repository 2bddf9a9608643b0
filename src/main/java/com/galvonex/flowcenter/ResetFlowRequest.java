/*
 * Builds and sends a reset request to the flow center. The package-level create factory binds a
 * configuration, which supplies the host and timeouts, and a token manager. Chained setters
 * collect an app id and one or more flow ids. request validates them, posts the JSON from
 * getRequestParameter to the host plus the reset path with a fresh access token appended, and
 * parses the reply into a JSONObject. Ids accumulate across addFlowId calls, so reusing one
 * instance resends every id added so far.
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

/**
 * 流程中枢-重办待办/任务
 */
public class ResetFlowRequest {
    /**
     * The path ends with the accessToken query key, so request appends the token value directly
     * after it.
     */
    private static final String URL = "/gateway/flowcenter/native/instance/reset?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;
    private String appId;
    private List<String> flowId;

    private ResetFlowRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static ResetFlowRequest create(Configuration configuration, TokenManager tokenManager) {
        return new ResetFlowRequest(configuration, tokenManager);
    }

    /**
     * 流程类型，应用ID
     *
     * @param appId
     * @return
     */
    public ResetFlowRequest withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * 要重办的待办/任务id，示例：d10fb2967fe223b85adddbbe9aad4423
     *
     * @param flowId
     * @return
     */
    public ResetFlowRequest addFlowId(String flowId) {
        // The list is created on first use, so it stays null until an id is added; check rejects
        // the request in that state.
        if (this.flowId == null) {
            this.flowId = new ArrayList<>();
        }
        this.flowId.add(flowId);
        return this;
    }

    /**
     * Checks the app id first, then the id list, and throws IllegalArgumentException naming the
     * first one that Utils.isEmpty reports as empty.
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
        // Validation runs before the token is fetched, so an incomplete request throws before any
        // network call is made.
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(), configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    public String getRequestParameter() {
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("flowId", flowId);
        return param.toJSONString();
    }
}

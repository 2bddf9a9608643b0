package com.galvonex.flowcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.common.Configuration;
import com.galvonex.common.TokenManager;
import com.galvonex.util.IOUtil;
import com.galvonex.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProcessTodoRequest {
    private static final String URL = "/gateway/flowcenter/native/todo/done?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;

    private String appId;
    private List<String> bizId;

    private ProcessTodoRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static ProcessTodoRequest create(Configuration configuration, TokenManager tokenManager) {
        return new ProcessTodoRequest(configuration, tokenManager);
    }

    public ProcessTodoRequest withAppId(final String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Lazily creates the list; repeated calls append, keeping order and duplicates.
     */
    public ProcessTodoRequest addBizId(final String bizId) {
        if (this.bizId == null) {
            this.bizId = new ArrayList<>();
        }
        this.bizId.add(bizId);
        return this;
    }

    /**
     * Throws before any token fetch or HTTP call when Utils.isEmpty flags appId or the id list.
     */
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
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(),
                configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * Builds the body from the current builder state without validating, so it can be called
     * before request.
     */
    public String getRequestParameter() {
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("bizId", bizId);
        return param.toJSONString();
    }
}

/*
 * Entry point that owns one TokenManager for its Configuration and hands it to every request
 * builder it creates. All requests from one FlowCenter therefore reuse the same cached tokens.
 * Each getter returns a new, empty builder, and the force methods let callers renew tokens on
 * demand.
 */
package com.galvonex.flowcenter;

import com.galvonex.common.Configuration;
import com.galvonex.common.TokenManager;

public class FlowCenter {
    private final Configuration configuration;
    private final TokenManager tokenManager;

    public FlowCenter(final Configuration configuration) {
        this.configuration = configuration;
        // Created once here, so separate FlowCenter instances fetch and cache tokens
        // independently, even with the same configuration.
        tokenManager = new TokenManager(configuration);
    }

    /**
     * Delegates to the shared TokenManager, so every builder from this FlowCenter sees the renewed
     * token on its next request.
     */
    public void forceRefreshAccessToken() {
        tokenManager.forceRefreshAccessToken();
    }

    public void forceRefreshFileAccessToken() {
        tokenManager.forceRefreshFileAccessToken();
    }

    /**
     * A new builder per call, so builders are not shared between callers unless a caller reuses
     * one.
     */
    public DeleteFlowRequest getDeleteFlowRequest() {
        return DeleteFlowRequest.create(configuration, tokenManager);
    }

    public DeleteTodoRequest getDeleteTodoRequest() {
        return DeleteTodoRequest.create(configuration, tokenManager);
    }

    public FinishFlowRequest getFinishFlowRequest() {
        return FinishFlowRequest.create(configuration, tokenManager);
    }

    public InitRequest getInitRequest() {
        return InitRequest.create(configuration, tokenManager);
    }

    public ProcessTodoRequest getProcessTodoRequest() {
        return ProcessTodoRequest.create(configuration, tokenManager);
    }

    public ReadCarbonCopyRequest getReadCarbonCopyRequest() {
        return ReadCarbonCopyRequest.create(configuration, tokenManager);
    }

    public ResetFlowRequest getResetFlowRequest() {
        return ResetFlowRequest.create(configuration, tokenManager);
    }

    public SaveDraftRequest getSaveDrafrRequest() {
        return SaveDraftRequest.create(configuration, tokenManager);
    }

    public SendCarbonCopyRequest getSendCarbonCopyRequest() {
        return SendCarbonCopyRequest.create(configuration, tokenManager);
    }

    public SendTodoRequest getSendTodoRequest() {
        return SendTodoRequest.create(configuration, tokenManager);
    }

    public SetCarbonCopyReadCallbackRequest getSetCarbonCopyReadCallbackRequest() {
        return SetCarbonCopyReadCallbackRequest.create(configuration, tokenManager);
    }
}

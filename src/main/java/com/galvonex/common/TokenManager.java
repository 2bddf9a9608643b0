/*
 * Obtains and caches two independent access tokens from the gateway. One is a team-scope token
 * built from the app id, eid and cloudflow secret. The other is a resGroupSecret-scope file token
 * built from eid and the file secret. Each public getter checks its own deadline field: when that
 * field is 0 it does a full fetch, once the deadline has passed it refreshes with the stored
 * refresh token, and otherwise it returns the cached value. The two token sets share only the
 * Configuration and the HTTP helper. The force methods skip the deadline check.
 */
package com.galvonex.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.util.IOUtil;

/**
 * Token管理类
 */
public class TokenManager {

    /**
     * Safety margin of 30 minutes (1,800,000 ms) taken off each server lifetime, so tokens are
     * renewed before the gateway expires them.
     */
    private static final int TOKEN_REFRESH_TIME = 30 * 60 * 1000;
    private final Configuration configuration;
    private String accessToken;
    private String refreshToken;
    /**
     * Epoch-millisecond deadline after which the team token is refreshed. 0 doubles as the
     * not-yet-fetched marker, so a failed first fetch leaves it at 0 and the next call retries the
     * full fetch.
     */
    private long expiredUntil;
    private String fileAccessToken;
    private String fileRefreshToken;
    private long fileExpiredUntil;

    public TokenManager(Configuration configuration) {
        this.configuration = configuration;
    }

    private String post(String url, String param) {
        return IOUtil.post(url, param, configuration.getConnectTimeout(), configuration.getReadTimeout());
    }

    public String getAccessToken() {
        checkAndRefreshAccessToken();
        return accessToken;
    }

    private void checkAndRefreshAccessToken() {
        if (notInitialized()) {
            doGetAccessToken();
        } else if (refreshTimeExceed()) {
            refreshAccessToken();
        }
    }

    private boolean notInitialized() {
        return expiredUntil == 0L;
    }

    private boolean refreshTimeExceed() {
        return System.currentTimeMillis() >= expiredUntil;
    }

    private void doGetAccessToken() {
        JSONObject param = new JSONObject();
        param.put("appId", configuration.getCloudflowAppId());
        param.put("eid", configuration.getEid());
        param.put("secret", configuration.getCloudflowSecret());
        param.put("timestamp", System.currentTimeMillis());
        param.put("scope", "team");

        String url = configuration.getHost() + "/gateway/oauth2/token/getAccessToken";
        String retString = post(url, param.toJSONString());
        JSONObject jsonObject = JSON.parseObject(retString);
        // On an unsuccessful response nothing is changed, so the cached values and the deadline
        // stay as they were.
        if (jsonObject.getBooleanValue("success")) {
            JSONObject data = jsonObject.getJSONObject("data");
            accessToken = data.getString("accessToken");
            refreshToken = data.getString("refreshToken");
            // Example: expireIn 7200 seconds gives now + 7,200,000 − 1,800,000, a deadline 90
            // minutes ahead. Any expireIn of 1800 or less yields a deadline already passed, so
            // every call refreshes.
            expiredUntil = System.currentTimeMillis() + data.getIntValue("expireIn") * 1000 - TOKEN_REFRESH_TIME;
            // A negative result resets the deadline to the 0 marker, which sends the next call to
            // a full fetch instead of a refresh.
            if (expiredUntil < 0) {
                expiredUntil = 0L;
            }
        }
    }

    private void refreshAccessToken() {
        JSONObject param = new JSONObject();
        param.put("appId", configuration.getCloudflowAppId());
        param.put("eid", configuration.getEid());
        param.put("refreshToken", refreshToken);
        param.put("timestamp", System.currentTimeMillis());
        param.put("scope", "team");

        String url = configuration.getHost() + "/gateway/oauth2/token/refreshToken";
        String retString = post(url, param.toJSONString());
        JSONObject jsonObject = JSON.parseObject(retString);
        // If the refresh fails, the old token and the past deadline remain, so the next getter
        // call attempts the refresh again.
        if (jsonObject.getBooleanValue("success")) {
            JSONObject data = jsonObject.getJSONObject("data");
            refreshToken = data.getString("refreshToken");
            accessToken = data.getString("accessToken");
            expiredUntil = System.currentTimeMillis() + data.getIntValue("expireIn") * 1000 - TOKEN_REFRESH_TIME;
            if (expiredUntil < 0) {
                expiredUntil = 0L;
            }
        }
    }

    /**
     * Renews the team token regardless of its deadline. Without a refresh token it goes straight
     * to a full fetch. Otherwise it tries a refresh first, and falls back to a full fetch when
     * there was no previous token or the refresh left the token unchanged; a failed refresh also
     * leaves it unchanged.
     */
    public void forceRefreshAccessToken() {
        if (refreshToken == null) {
            doGetAccessToken();
            return;
        }
        String prevAccessToken = accessToken;
        refreshAccessToken();
        String currAccessToken = accessToken;
        if (prevAccessToken == null || prevAccessToken.equals(currAccessToken)) {
            doGetAccessToken();
        }
    }

    public String getFileAccessToken() {
        checkAndRefreshFileAccessToken();
        return fileAccessToken;
    }

    /**
     * Same flow as the team fetch, but with the file secret, the resGroupSecret scope and no app
     * id; results go only into the file fields.
     */
    private void doGetFileAccessToken() {
        JSONObject param = new JSONObject();
        param.put("eid", configuration.getEid());
        param.put("secret", configuration.getFileSecret());
        param.put("scope", "resGroupSecret");
        param.put("timestamp", System.currentTimeMillis());

        String url = configuration.getHost() + "/gateway/oauth2/token/getAccessToken";
        String retString = post(url, param.toJSONString());
        JSONObject jsonObject = JSON.parseObject(retString);
        if (jsonObject.getBooleanValue("success")) {
            JSONObject data = jsonObject.getJSONObject("data");
            fileAccessToken = data.getString("accessToken");
            fileRefreshToken = data.getString("refreshToken");
            fileExpiredUntil = System.currentTimeMillis() + data.getIntValue("expireIn") * 1000 - TOKEN_REFRESH_TIME;
            if (fileExpiredUntil < 0) {
                fileExpiredUntil = 0L;
            }
        }
    }

    private void refreshFileAccessToken() {
        JSONObject param = new JSONObject();
        param.put("eid", configuration.getEid());
        param.put("scope", "resGroupSecret");
        param.put("timestamp", System.currentTimeMillis());
        param.put("refreshToken", fileRefreshToken);

        String url = configuration.getHost() + "/gateway/oauth2/token/refreshToken";
        String retString = post(url, param.toJSONString());
        JSONObject jsonObject = JSON.parseObject(retString);
        if (jsonObject.getBooleanValue("success")) {
            JSONObject data = jsonObject.getJSONObject("data");
            fileRefreshToken = data.getString("refreshToken");
            fileAccessToken = data.getString("accessToken");
            fileExpiredUntil = System.currentTimeMillis() + data.getIntValue("expireIn") * 1000 - TOKEN_REFRESH_TIME;
            if (fileExpiredUntil < 0) {
                fileExpiredUntil = 0L;
            }
        }
    }

    private void checkAndRefreshFileAccessToken() {
        if (fileTokenNotInitialized()) {
            doGetFileAccessToken();
        } else if (fileRefreshTimeExceed()) {
            refreshFileAccessToken();
        }
    }

    private boolean fileTokenNotInitialized() {
        return fileExpiredUntil == 0L;
    }

    private boolean fileRefreshTimeExceed() {
        return System.currentTimeMillis() >= fileExpiredUntil;
    }

    /**
     * File-token counterpart of forceRefreshAccessToken, with the same fallback to a full fetch
     * when the refresh does not change the token.
     */
    public void forceRefreshFileAccessToken() {
        if (fileRefreshToken == null) {
            doGetFileAccessToken();
            return;
        }
        String prevAccessToken = fileAccessToken;
        refreshFileAccessToken();
        String currAccessToken = fileAccessToken;
        if (prevAccessToken == null || prevAccessToken.equals(currAccessToken)) {
            doGetFileAccessToken();
        }
    }
}

/*
 * Holds the gateway host, the two HTTP timeouts, the team id and the three secrets plus the event
 * key as plain mutable fields that callers fill through setters before handing the object to a
 * client.
 */
package com.galvonex.common;

/**
 * Settings that a caller fills before creating Cloudflow or FlowCenter. The host has no default
 * and must point at a gateway, for example {@code https://gateway.example.com}.
 */
public class Configuration {
    private String host;
    /**
     * An int field left unset stays 0.
     */
    private int connectTimeout;     // 连接超时，毫秒
    private int readTimeout;        // 读取超时，毫秒
    private String eid;             // 团队（企业）ID
    /**
     * Together with cloudflowSecret this obtains the team access token; FlowCenterTest shows that
     * a wrong secret makes a call answer with success false and an errorCode.
     */
    private String cloudflowAppId;
    private String cloudflowSecret;
    private String fileSecret;      // 文件上传密钥
    /**
     * AESEncryptor uses the UTF-8 bytes of this key directly, so it must encode to 16, 24 or 32
     * bytes; a different key makes decryption of a pushed event fail.
     */
    private String cloudflowKey;    // 事件推送解密密钥

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getCloudflowAppId() {
        return cloudflowAppId;
    }

    public void setCloudflowAppId(String cloudflowAppId) {
        this.cloudflowAppId = cloudflowAppId;
    }

    public String getCloudflowSecret() {
        return cloudflowSecret;
    }

    public void setCloudflowSecret(String cloudflowSecret) {
        this.cloudflowSecret = cloudflowSecret;
    }

    public String getFileSecret() {
        return fileSecret;
    }

    public void setFileSecret(String fileSecret) {
        this.fileSecret = fileSecret;
    }

    public String getCloudflowKey() {
        return cloudflowKey;
    }

    public void setCloudflowKey(String cloudflowKey) {
        this.cloudflowKey = cloudflowKey;
    }
}

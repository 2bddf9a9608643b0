/*
 * Collects the settings for initializing a flow type in the flow center and posts them to the
 * gateway's init endpoint. Callers chain the with and addField setters, then call request. request
 * validates the required values, appends the team access token from the shared TokenManager to the
 * URL, POSTs the JSON built by getRequestParameter and returns the parsed reply. Field and its
 * Type enum describe form widgets, each with a title and a widget type string.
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

public class InitRequest {
    /**
     * The limit is in Java chars as counted by String.length, so 200 passes and 201 throws.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 200;
    private static final String URL = "/gateway/flowcenter/native/init?accessToken=";


    private final Configuration configuration;
    private final TokenManager tokenManager;

    private String buid;
    private String typeId;
    private String typeName;
    private String appId;
    private String appName;
    private String mobileUrl;
    private String webUrl;
    private List<Field> field;
    private String creator;
    private String description;

    private InitRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static InitRequest create(Configuration configuration, TokenManager tokenManager) {
        return new InitRequest(configuration, tokenManager);
    }



    public InitRequest withBuid(final String buid) {
        this.buid = buid;
        return this;
    }

    public InitRequest withTypeId(final String typeId) {
        this.typeId = typeId;
        return this;
    }

    public InitRequest withTypeName(final String typeName) {
        this.typeName = typeName;
        return this;
    }

    public InitRequest withAppId(final String appId) {
        this.appId = appId;
        return this;
    }

    public InitRequest withAppName(final String appName) {
        this.appName = appName;
        return this;
    }

    public InitRequest withMobileUrl(final String mobileUrl) {
        this.mobileUrl = mobileUrl;
        return this;
    }

    public InitRequest withWebUrl(final String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    /**
     * Fields are optional and kept in insertion order; the list is created on the first add.
     */
    public InitRequest addField(final Field field) {
        if (this.field == null) {
            this.field = new ArrayList<>();
        }
        this.field.add(field);
        return this;
    }

    public InitRequest withCreator(final String creator) {
        this.creator = creator;
        return this;
    }

    public InitRequest withDescription(final String description) {
        this.description = description;
        return this;
    }

    /**
     * Required values are typeId, typeName, appId, appName and creator, checked in that order so
     * the first missing one is reported. buid, mobileUrl and webUrl are not checked.
     */
    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(typeId)) {
            throw new IllegalArgumentException("typeId不能为空");
        }
        if (Utils.isEmpty(typeName)) {
            throw new IllegalArgumentException("typeName不能为空");
        }
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
        if (Utils.isEmpty(appName)) {
            throw new IllegalArgumentException("appName不能为空");
        }

        if (Utils.isEmpty(creator)) {
            throw new IllegalArgumentException("creator不能为空");
        }
        // Field titles are checked only when at least one field was added.
        if (Utils.isNotEmpty(field)) {
            for (final Field f : field) {
                if (Utils.isEmpty(f.getTitle())) {
                    throw new IllegalArgumentException("field的title字段不能为空");
                }
            }
        }
        if (Utils.isNotEmpty(description)) {
            if (description.length() > MAX_DESCRIPTION_LENGTH) {
                throw new IllegalArgumentException("description最多只支持200个字");
            }
        }
        // This guard runs after the value checks, so a request missing both a value and its
        // configuration reports the value.
        if (configuration == null || tokenManager == null) {
            throw new IllegalArgumentException("configuration或者tokenManager不能为空");
        }
    }

    /**
     * Declares IllegalArgumentException for the validation failures that check throws before any
     * token or HTTP call.
     */
    public JSONObject request() throws IllegalArgumentException {
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(),
                configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * Every builder value is written under its own name. field becomes an array of Field objects,
     * serialized through their getters as title and type.
     */
    public String getRequestParameter() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("buid", buid);
        jsonObj.put("typeId", typeId);
        jsonObj.put("typeName", typeName);
        jsonObj.put("appId", appId);
        jsonObj.put("appName", appName);
        jsonObj.put("mobileUrl", mobileUrl);
        jsonObj.put("webUrl", webUrl);
        jsonObj.put("field", field);
        jsonObj.put("creator", creator);
        jsonObj.put("description", description);
        return jsonObj.toJSONString();
    }

    public static class Field {
        private final String title;
        private final String type;

        /**
         * The enum is reduced to its wire string here, so a null Type throws NullPointerException
         * at construction.
         */
        public Field(final String title, final Type type) {
            this.title = title;
            this.type = type.val;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        /**
         * Each constant maps to the widget name the gateway receives in the type property.
         */
        public enum Type {
            TEXT_WIDGET("textWidget"),
            NUMBER_WIDGET("numberWidget"),
            MONEY_WIDGET("moneyWidget");

            private final String val;

            private Type(final String val) {
                this.val = val;
            }
        }
    }
}

/*
 * Sends a carbon copy of a flow-center task. Instances come only from the package-level create
 * factory, which binds the configuration for host and timeouts and the token manager. Chained
 * setters fill the links, ids, copy targets, optional field entries and reminder settings. Copy
 * and field entries go into lists created on first use, and ttlType is stored as the string
 * carried by a TtlType constant. request validates everything in check, posts the JSON from
 * getRequestParameter to the host plus the carbon-copy path with an access token appended, and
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

/**
 * 流程中枢-发送任务抄送
 */
public class SendCarbonCopyRequest {

    /**
     * The path ends with the accessToken query key, so request appends the token value directly
     * after it.
     */
    private static final String URL = "/gateway/flowcenter/native/carboncopy/send?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;
    private String webLink;
    private String mobileLink;
    private String webFlowLink;
    private String mobileFlowLink;
    private String appId;
    /**
     * Created by the first addCopy call; check requires it to hold at least one entry before
     * request sends anything.
     */
    private List<Copy> copy;
    private String typeId;
    /**
     * As an int field it defaults to 0, which check rejects, so withUrgency must be called with a
     * value from 1 to 5.
     */
    private int urgency;
    private String flowId;
    private String title;
    private String serialNo;
    private List<Field> field;
    private String creator;
    private String creatorOrgId;
    /**
     * Holds the constant's string rather than the enum, so it serializes as "standard" or
     * "natural". It stays null, and is left out of the body, when withTtlType is never called.
     */
    private String ttlType;
    /**
     * Defaults to 0, which passes the ttl check, so a request that never calls withTtl sends ttl
     * 0.
     */
    private int ttl;
    private String activityId;
    private String activityName;

    private SendCarbonCopyRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static SendCarbonCopyRequest create(Configuration configuration, TokenManager tokenManager) {
        return new SendCarbonCopyRequest(configuration, tokenManager);
    }

    /**
     * 协同pc详细地址
     *
     * @param webLink
     * @return
     */
    public SendCarbonCopyRequest withWebLink(String webLink) {
        this.webLink = webLink;
        return this;
    }

    /**
     * 协同Mobile详细地址
     *
     * @param mobileLink
     * @return
     */
    public SendCarbonCopyRequest withMobileLink(String mobileLink) {
        this.mobileLink = mobileLink;
        return this;
    }

    /**
     * pc端流程
     *
     * @param webFlowLink
     * @return
     */
    public SendCarbonCopyRequest withWebFlowLink(String webFlowLink) {
        this.webFlowLink = webFlowLink;
        return this;
    }

    /**
     * 移动端流程
     *
     * @param mobileFlowLink
     * @return
     */
    public SendCarbonCopyRequest withMobileFlowLink(String mobileFlowLink) {
        this.mobileFlowLink = mobileFlowLink;
        return this;
    }

    /**
     * 流程类型，应用ID
     *
     * @param appId
     * @return
     */
    public SendCarbonCopyRequest withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public SendCarbonCopyRequest addCopy(Copy copy) {
        // Entries are only ever appended, so the same copy target added twice is sent twice.
        if (this.copy == null) {
            this.copy = new ArrayList<>();
        }
        this.copy.add(copy);
        return this;
    }

    /**
     * 任务类型ID
     * <p>
     * 示例：signReview (请替换您自己的)
     *
     * @param typeId
     * @return
     */
    public SendCarbonCopyRequest withTypeId(String typeId) {
        this.typeId = typeId;
        return this;
    }

    /**
     * 紧急程度
     * <p>
     * 可选值[1,5]的整数
     *
     * @param urgency
     * @return
     */
    public SendCarbonCopyRequest withUrgency(int urgency) {
        this.urgency = urgency;
        return this;
    }

    /**
     * 唯一的待办ID
     * <p>
     * 示例: leaveBill1
     *
     * @param flowId
     * @return
     */
    public SendCarbonCopyRequest withFlowId(String flowId) {
        this.flowId = flowId;
        return this;
    }

    /**
     * 标题
     *
     * @param title
     * @return
     */
    public SendCarbonCopyRequest withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 流水号，示例: 2020(001) 请替换您自己的
     *
     * @param serialNo
     * @return
     */
    public SendCarbonCopyRequest withSerialNo(String serialNo) {
        this.serialNo = serialNo;
        return this;
    }

    /**
     * 字段对象
     *
     * @param field
     * @return
     */
    public SendCarbonCopyRequest addField(Field field) {
        if (this.field == null) {
            this.field = new ArrayList<>();
        }
        this.field.add(field);
        return this;
    }

    /**
     * 任务创建者id
     *
     * @param creator
     * @return
     */
    public SendCarbonCopyRequest withCreator(String creator) {
        this.creator = creator;
        return this;
    }

    /**
     * 任务创建者所属组织id
     *
     * @param creatorOrgId
     * @return
     */
    public SendCarbonCopyRequest withCreatorOrgId(String creatorOrgId) {
        this.creatorOrgId = creatorOrgId;
        return this;
    }

    /**
     * 待办过期提醒状态类型
     *
     * @param ttlType
     * @return
     */
    public SendCarbonCopyRequest withTtlType(TtlType ttlType) {
        // A null argument throws NullPointerException here, because val is read from it.
        this.ttlType = ttlType.val;
        return this;
    }

    /**
     * ttl值，只能是-1、0或正整数
     *
     * @param ttl
     * @return
     */
    public SendCarbonCopyRequest withTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    /**
     * 应用标识所在应用的唯一ID
     *
     * @param activityId
     * @return
     */
    public SendCarbonCopyRequest withActivityId(String activityId) {
        this.activityId = activityId;
        return this;
    }

    /**
     * 显示在PC待办列表中的应用名称
     *
     * @param activityName
     * @return
     */
    public SendCarbonCopyRequest withActivityName(String activityName) {
        this.activityName = activityName;
        return this;
    }


    /**
     * Checks the values in a fixed order and throws IllegalArgumentException for the first one
     * that fails. mobileLink, mobileFlowLink, serialNo and ttlType are never checked, and field is
     * checked only when it has entries.
     */
    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(webLink)) {
            throw new IllegalArgumentException("webLink不能为空");
        }
        if (Utils.isEmpty(webFlowLink)) {
            throw new IllegalArgumentException("webFlowLink不能为空");
        }
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
        // Only the list itself is checked here. The copyTo and bizId inside each Copy are not
        // checked, unlike the name and value of field entries.
        if (Utils.isEmpty(copy)) {
            throw new IllegalArgumentException("copy不能为空");
        }
        if (Utils.isEmpty(typeId)) {
            throw new IllegalArgumentException("typeId不能为空");
        }
        // Example: urgency 1 and 5 pass, while 0, the unset default, and 6 fail.
        if (urgency < 1 || urgency > 5) {
            throw new IllegalArgumentException("urgency取值范围必须从1到5");
        }
        if (Utils.isEmpty(flowId)) {
            throw new IllegalArgumentException("flowId不能为空");
        }
        if (Utils.isEmpty(title)) {
            throw new IllegalArgumentException("title不能为空");
        }
        // The field list is inspected only when Utils.isNotEmpty accepts it; then a single entry
        // with an empty name or value fails the whole request.
        if (Utils.isNotEmpty(field)) {
            for (Field f : field) {
                if (Utils.isEmpty(f.getName())) {
                    throw new IllegalArgumentException("field的name字段不能为空");
                }
                if (Utils.isEmpty(f.getValue())) {
                    throw new IllegalArgumentException("field的value字段不能为空");
                }
            }
        }
        if (Utils.isEmpty(creator)) {
            throw new IllegalArgumentException("creator不能为空");
        }
        if (Utils.isEmpty(creatorOrgId)) {
            throw new IllegalArgumentException("creatorOrgId不能为空");
        }

        if (Utils.isEmpty(activityId)) {
            throw new IllegalArgumentException("activityId不能为空");
        }
        if (Utils.isEmpty(activityName)) {
            throw new IllegalArgumentException("activityName不能为空");
        }
        // Example: -1, 0 and 30 pass and -2 fails; there is no upper limit for positive values.
        if (ttl < -1) {
            throw new IllegalArgumentException("非法的ttl值，只能是-1、0和其他正整数");
        }
    }

    public JSONObject request() throws IllegalArgumentException {
        // Validation runs before the token is fetched, so an incomplete request throws before any
        // network call is made.
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(), configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * By default fastjson leaves out map entries whose value is null, so unset optional strings
     * such as mobileLink or ttlType drop out of the body, while urgency and ttl always appear as
     * numbers.
     */
    public String getRequestParameter() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("webLink", webLink);
        jsonObj.put("mobileLink", mobileLink);
        jsonObj.put("webFlowLink", webFlowLink);
        jsonObj.put("mobileFlowLink", mobileFlowLink);
        jsonObj.put("appId", appId);
        // fastjson writes each Copy through its getters, so new Copy("u1", "b1") becomes
        // {"copyTo":"u1","bizId":"b1"} inside the copy array.
        jsonObj.put("copy", copy);
        jsonObj.put("typeId", typeId);
        jsonObj.put("urgency", urgency);
        jsonObj.put("flowId", flowId);
        jsonObj.put("title", title);
        jsonObj.put("serialNo", serialNo);
        jsonObj.put("field", field);
        jsonObj.put("creator", creator);
        jsonObj.put("creatorOrgId", creatorOrgId);
        jsonObj.put("ttlType", ttlType);
        jsonObj.put("ttl", ttl);
        jsonObj.put("activityId", activityId);
        jsonObj.put("activityName", activityName);
        return jsonObj.toJSONString();
    }

    /**
     * Immutable name and value pair. Both parts are required by check whenever the entry is in the
     * list.
     */
    public static class Field {
        private final String name;
        private final String value;

        public Field(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Immutable pair of a copy target and a business id. It is written into the copy array of the
     * body; neither part is validated.
     */
    public static class Copy {
        private final String copyTo;
        private final String bizId;

        public Copy(String copyTo, String bizId) {
            this.copyTo = copyTo;
            this.bizId = bizId;
        }

        public String getCopyTo() {
            return copyTo;
        }

        public String getBizId() {
            return bizId;
        }
    }

    /**
     * Reminder modes, each carrying the string that withTtlType stores as ttlType. val is private,
     * and the enclosing class reads it directly.
     */
    public enum TtlType {
        STANDARD("standard"),
        NATURAL("natural");

        private final String val;

        TtlType(String val) {
            this.val = val;
        }
    }

}

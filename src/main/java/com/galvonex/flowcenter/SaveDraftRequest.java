/*
 * Saves draft data in the flow center. Instances come only from the package-level create factory,
 * which binds the configuration for host and timeouts and the token manager. Chained setters fill
 * the draft, and field entries are added one at a time to a list created on first use. request
 * validates the state in check, posts the JSON from getRequestParameter to the host plus the draft
 * save path with an access token appended, and parses the reply into a JSONObject.
 * getRequestParameter can also be called on its own, without validation.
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
 * 流程中枢-保存草稿箱数据
 */
public class SaveDraftRequest {
    private static final String URL = "/gateway/flowcenter/native/draft/save?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;
    private String webFlowLink;
    private String mobileFlowLink;
    private String appId;
    private String typeId;
    /**
     * As an int field it defaults to 0, which check rejects, so withUrgency must be called with a
     * value from 1 to 5 before request.
     */
    private int urgency;
    private String flowId;
    private String title;
    private String serialNo;
    /**
     * Stays null until addField is first called; the list is optional, but every entry added must
     * have a name and a value.
     */
    private List<Field> field;
    private String creator;
    private String creatorOrgId;

    private SaveDraftRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    static SaveDraftRequest create(Configuration configuration, TokenManager tokenManager) {
        return new SaveDraftRequest(configuration, tokenManager);
    }

    /**
     * pc端流程
     *
     * @param webFlowLink
     * @return
     */
    public SaveDraftRequest withWebFlowLink(String webFlowLink) {
        this.webFlowLink = webFlowLink;
        return this;
    }

    /**
     * 移动端流程
     *
     * @param mobileFlowLink
     * @return
     */
    public SaveDraftRequest withMobileFlowLink(String mobileFlowLink) {
        this.mobileFlowLink = mobileFlowLink;
        return this;
    }

    /**
     * 流程类型，应用ID
     *
     * @param appId
     * @return
     */
    public SaveDraftRequest withAppId(String appId) {
        this.appId = appId;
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
    public SaveDraftRequest withTypeId(String typeId) {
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
    public SaveDraftRequest withUrgency(int urgency) {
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
    public SaveDraftRequest withFlowId(String flowId) {
        this.flowId = flowId;
        return this;
    }

    /**
     * 标题
     *
     * @param title
     * @return
     */
    public SaveDraftRequest withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 流水号，示例: 2020(001) 请替换您自己的
     *
     * @param serialNo
     * @return
     */
    public SaveDraftRequest withSerialNo(String serialNo) {
        this.serialNo = serialNo;
        return this;
    }

    /**
     * 字段对象
     *
     * @param field
     * @return
     */
    public SaveDraftRequest addField(Field field) {
        // Entries are only ever appended, so calling addField twice with the same name sends both
        // entries.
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
    public SaveDraftRequest withCreator(String creator) {
        this.creator = creator;
        return this;
    }

    /**
     * 任务创建者所属组织id
     *
     * @param creatorOrgId
     * @return
     */
    public SaveDraftRequest withCreatorOrgId(String creatorOrgId) {
        this.creatorOrgId = creatorOrgId;
        return this;
    }


    /**
     * Checks the values in a fixed order and throws IllegalArgumentException for the first one
     * that fails. mobileFlowLink and serialNo are never checked, and field is checked only when it
     * has entries.
     */
    private void check() throws IllegalArgumentException {
        if (Utils.isEmpty(webFlowLink)) {
            throw new IllegalArgumentException("webFlowLink不能为空");
        }
        if (Utils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId不能为空");
        }
        if (Utils.isEmpty(typeId)) {
            throw new IllegalArgumentException("typeId不能为空");
        }
        // Example: urgency 3 passes, while 6 fails, and so does 0, the value left when withUrgency
        // is never called.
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
    }

    public JSONObject request() throws IllegalArgumentException {
        // Validation runs before the token is fetched and the body is built, so an invalid draft
        // never reaches IOUtil.post.
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        String resp = IOUtil.post(url, getRequestParameter(), configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * By default fastjson leaves out map entries whose value is null, so unset optional strings
     * such as mobileFlowLink or serialNo drop out of the body, while urgency always appears as a
     * number.
     */
    public String getRequestParameter() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("webFlowLink", webFlowLink);
        jsonObj.put("mobileFlowLink", mobileFlowLink);
        jsonObj.put("appId", appId);
        jsonObj.put("typeId", typeId);
        jsonObj.put("urgency", urgency);
        jsonObj.put("flowId", flowId);
        jsonObj.put("title", title);
        jsonObj.put("serialNo", serialNo);
        // fastjson writes each Field through its getters, so new Field("days", "3") becomes
        // {"name":"days","value":"3"} inside the field array.
        jsonObj.put("field", field);
        jsonObj.put("creator", creator);
        jsonObj.put("creatorOrgId", creatorOrgId);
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
     * Immutable pair of a copy target and a business id, exposed through getters.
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

}

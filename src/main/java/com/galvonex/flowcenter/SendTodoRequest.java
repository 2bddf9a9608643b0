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
 * 发送待办
 */
public class SendTodoRequest {
    /**
     * Joined as host + this path + token, so the access token becomes the value of the trailing
     * accessToken query parameter.
     */
    private static final String URL = "/gateway/flowcenter/native/todo/send?accessToken=";
    private final Configuration configuration;
    private final TokenManager tokenManager;
    private String webLink;             // 流程网页端的资源链接地址
    private String mobileLink;          // 流程移动端的资源链接地址
    private String webFlowLink;         // 流程实例的网页端资源链接地址
    private String mobileFlowLink;      // 流程实例的移动端资源链接地址
    private String appId;               // appId
    private List<Todo> todo;            // 待办信息
    private String typeId;              // 流程类型 ID
    private int urgency;                // 紧急程度
    private String processUrl;          // 审批处理链接
    private String flowId;              // 流程 ID
    private String title;               // 标题
    private String serialNo;            // 流水号
    private List<Field> field;          // 摘要字段列表
    private String creator;             // 创建者 ID
    private String creatorOrgId;        // 创建者所在单位 ID
    /**
     * Holds the enum's string value ("standard" or "natural"), not the enum. check() never tests
     * it, so it stays null when withTtlType is not called.
     */
    private String ttlType;             // Ttl 类型
    /**
     * Defaults to 0, which check() accepts, so ttl is optional. Urgency, by contrast, defaults to
     * 0 and fails check() unless it is set.
     */
    private int ttl;                    // 待办存活时长
    private String activityId;          // 待办活动 ID
    private String activityName;        // 待办名称标题

    private SendTodoRequest(Configuration configuration, TokenManager tokenManager) {
        this.configuration = configuration;
        this.tokenManager = tokenManager;
    }

    /**
     * The constructor is private, so this package-private factory is the only way to get an
     * instance.
     */
    static SendTodoRequest create(Configuration configuration, TokenManager tokenManager) {
        return new SendTodoRequest(configuration, tokenManager);
    }

    /**
     * 设置流程网页端的资源链接地址
     */
    public SendTodoRequest withWebLink(String webLink) {
        this.webLink = webLink;
        return this;
    }

    /**
     * 设置流程移动端的资源链接地址
     */
    public SendTodoRequest withMobileLink(String mobileLink) {
        this.mobileLink = mobileLink;
        return this;
    }

    /**
     * 设置流程实例的网页端资源链接地址
     */
    public SendTodoRequest withWebFlowLink(String webFlowLink) {
        this.webFlowLink = webFlowLink;
        return this;
    }

    /**
     * 设置流程实例的移动端资源链接地址
     */
    public SendTodoRequest withMobileFlowLink(String mobileFlowLink) {
        this.mobileFlowLink = mobileFlowLink;
        return this;
    }

    /**
     * 设置 appId
     */
    public SendTodoRequest withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * 添加待办信息
     */
    public SendTodoRequest addTodo(Todo todo) {
        if (this.todo == null) {
            this.todo = new ArrayList<>();
        }
        this.todo.add(todo);
        return this;
    }

    /**
     * 设置流程类型 ID
     */
    public SendTodoRequest withTypeId(String typeId) {
        this.typeId = typeId;
        return this;
    }

    /**
     * 设置待办紧急程度，取值 1 到 5
     */
    public SendTodoRequest withUrgency(int urgency) {
        this.urgency = urgency;
        return this;
    }

    /**
     * 设置审批处理链接
     */
    public SendTodoRequest withProcessUrl(String processUrl) {
        this.processUrl = processUrl;
        return this;
    }

    /**
     * 设置流程实例 ID
     */
    public SendTodoRequest withFlowId(String flowId) {
        this.flowId = flowId;
        return this;
    }

    /**
     * 设置待办标题
     */
    public SendTodoRequest withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 设置流水号
     */
    public SendTodoRequest withSerialNo(String serialNo) {
        this.serialNo = serialNo;
        return this;
    }

    /**
     * 添加待办摘要字段
     */
    public SendTodoRequest addField(Field field) {
        // The list is created lazily, so a request with no fields leaves field null, and check()
        // skips field validation.
        if (this.field == null) {
            this.field = new ArrayList<>();
        }
        this.field.add(field);
        return this;
    }

    /**
     * 设置创建者 ID
     */
    public SendTodoRequest withCreator(String creator) {
        this.creator = creator;
        return this;
    }

    /**
     * 设置创建者所在单位 ID
     */
    public SendTodoRequest withCreatorOrgId(String creatorOrgId) {
        this.creatorOrgId = creatorOrgId;
        return this;
    }

    /**
     * 设置 TTL 类型
     * support values: {@code standard} or {@code natural}
     *
     * @see SendTodoRequest.TtlType
     */
    public SendTodoRequest withTtlType(TtlType ttlType) {
        // Reads ttlType.val, so passing null throws NullPointerException here rather than in
        // check().
        this.ttlType = ttlType.val;
        return this;
    }

    /**
     * 设置待办存活时长，只能是 -1、0 或正整数
     */
    public SendTodoRequest withTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    /**
     * 设置待办活动 ID
     */
    public SendTodoRequest withActivityId(String activityId) {
        this.activityId = activityId;
        return this;
    }

    /**
     * 设置待办名称标题
     */
    public SendTodoRequest withActivityName(String activityName) {
        this.activityName = activityName;
        return this;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so only one message is reported
     * per call. Optional values (mobileLink, mobileFlowLink, processUrl, serialNo, ttlType) are
     * not checked.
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
        if (Utils.isEmpty(todo)) {
            throw new IllegalArgumentException("todo不能为空");
        }
        if (Utils.isEmpty(typeId)) {
            throw new IllegalArgumentException("typeId不能为空");
        }
        // The range is inclusive. For example, 1 and 5 pass, while 0 (the unset default) and 6
        // throw.
        if (urgency < 1 || urgency > 5) {
            throw new IllegalArgumentException("urgency取值范围必须从1到5");
        }
        if (Utils.isEmpty(flowId)) {
            throw new IllegalArgumentException("flowId不能为空");
        }
        if (Utils.isEmpty(title)) {
            throw new IllegalArgumentException("title不能为空");
        }
        // Fields are optional as a list, but every entry present must have a name and then a
        // value. The name is tested first, so an entry missing both reports the name.
        if (Utils.isNotEmpty(field)) {
            for (Field f : field) {
                if (Utils.isEmpty(f.getName())) {
                    throw new IllegalArgumentException("field的name字段不能为空");
                } else if (Utils.isEmpty(f.getValue())) {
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
        // Any value below -1 is rejected. For example, -2 throws, while -1, 0 and 7 pass.
        if (ttl < -1) {
            throw new IllegalArgumentException("非法的ttl值，只能是-1、0和其他正整数");
        }
    }

    /**
     * 发起请求
     *
     * @return 响应数据
     *
     * @throws IllegalArgumentException 参数不合法时
     */
    public JSONObject request() throws IllegalArgumentException {
        // Validation comes before the token lookup, so bad input throws before any token or
        // network call is made.
        check();
        String url = configuration.getHost() + URL + tokenManager.getAccessToken();
        // Timeouts come from the shared Configuration. The raw response text is parsed as a JSON
        // object without checking its contents.
        String resp = IOUtil.post(url, getRequestParameter(), configuration.getConnectTimeout(), configuration.getReadTimeout());
        return JSON.parseObject(resp);
    }

    /**
     * Public and not guarded by check(), so it can build the body for inspection without
     * validating or sending it.
     */
    public String getRequestParameter() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("webLink", webLink);
        jsonObj.put("mobileLink", mobileLink);
        jsonObj.put("webFlowLink", webFlowLink);
        jsonObj.put("mobileFlowLink", mobileFlowLink);
        jsonObj.put("appId", appId);
        jsonObj.put("todo", todo);
        jsonObj.put("typeId", typeId);
        jsonObj.put("urgency", urgency);
        jsonObj.put("processUrl", processUrl);
        jsonObj.put("flowId", flowId);
        jsonObj.put("title", title);
        jsonObj.put("serialNo", serialNo);
        jsonObj.put("field", field);
        jsonObj.put("creator", creator);
        jsonObj.put("creatorOrgId", creatorOrgId);
        // Sent as the plain string value, or as null when no TTL type was set.
        jsonObj.put("ttlType", ttlType);
        jsonObj.put("ttl", ttl);
        jsonObj.put("activityId", activityId);
        jsonObj.put("activityName", activityName);

        // fastjson's toJSONString drops null values by default, so unset optional strings and
        // lists are left out of the body. The int fields urgency and ttl are always present.
        return jsonObj.toJSONString();
    }

    /**
     * 待办对象
     */
    public static class Todo {
        private final String approver;  // 待办处理人 ID
        private final String bizId;     // 业务ID

        public Todo(String approver, String bizId) {
            this.approver = approver;
            this.bizId = bizId;
        }

        public String getApprover() {
            return approver;
        }

        public String getBizId() {
            return bizId;
        }
    }

    /**
     * 待办摘要字段
     */
    public static class Field {
        private final String name;  // 字段名称
        private final String value; // 字段值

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
     * Ttl type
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

package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.FlowCenterApi.required;
import static stub.FlowCenterApi.select;

/**
 * Stand-in for the platform's form paths under /gateway/workflow/form/thirdpart/: templates from
 * stubs/templates.json, and form instances with their flows kept in memory.
 */
class FormApi {
    private static final String BASE = "/gateway/workflow/form/thirdpart/";
    private final JSONArray templates;
    private final Map<String, JSONObject> instances = new LinkedHashMap<>();
    private final Map<String, JSONObject> flows = new LinkedHashMap<>();

    FormApi(Gateway gateway) {
        try (InputStream in = FormApi.class.getResourceAsStream("/templates.json")) {
            templates = JSON.parseArray(new String(Gateway.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gateway.route(BASE + "getTemplates", Gateway.TEAM, Gateway.json(b -> listTemplates(b, "appId")));
        gateway.route(BASE + "getByGroupId", Gateway.TEAM, Gateway.json(b -> listTemplates(b, "groupId")));
        gateway.route(BASE + "viewFormDef", Gateway.TEAM, Gateway.json(b -> template(required(b, "formCodeId"))));
        gateway.route(BASE + "createInst", Gateway.TEAM, Gateway.json(this::createInst));
        gateway.route(BASE + "modifyInst", Gateway.TEAM, Gateway.json(this::modifyInst));
        gateway.route(BASE + "viewFormInst", Gateway.TEAM, Gateway.json(this::viewFormInst));
        gateway.route(BASE + "getFlowStatus", Gateway.TEAM,
                Gateway.json(b -> select(flow(b), "flowInstId", "formInstId", "status")));
        gateway.route(BASE + "getFlowRecord", Gateway.TEAM, Gateway.json(b -> flow(b).getJSONArray("records")));
        gateway.route(BASE + "findFlows", Gateway.TEAM, Gateway.json(this::findFlows));
    }

    /** The templates whose key (appId or groupId) matches, without their widgets. */
    private Object listTemplates(JSONObject body, String key) {
        String value = required(body, key);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            JSONObject template = templates.getJSONObject(i);
            if (value.equals(template.getString(key))) {
                found.add(select(template, "formCodeId", "title", "groupId", "appId"));
            }
        }
        if (found.isEmpty()) {
            throw Gateway.refuse("no template for " + key + ": " + value);
        }
        return found;
    }

    private JSONObject template(String formCodeId) {
        for (int i = 0; i < templates.size(); i++) {
            if (formCodeId.equals(templates.getJSONObject(i).getString("formCodeId"))) {
                return templates.getJSONObject(i);
            }
        }
        throw Gateway.refuse("unknown formCodeId: " + formCodeId);
    }

    /** Expects formCodeId, creator, widgetValue (codeId to value) and details (detail codeId to lines). */
    private Object createInst(JSONObject body) {
        JSONObject template = template(required(body, "formCodeId"));
        String creator = required(body, "creator");
        JSONObject values = widgetValues(template, body);
        JSONObject detail = template.getJSONObject("detail");
        JSONArray lines = new JSONArray();
        JSONObject details = body.getJSONObject("details");
        if (details != null) {
            for (String detailCodeId : details.keySet()) {
                if (!detail.getString("codeId").equals(detailCodeId)) {
                    throw Gateway.refuse("unknown detail codeId: " + detailCodeId);
                }
                JSONArray sent = details.getJSONArray(detailCodeId);
                for (int i = 0; i < sent.size(); i++) {
                    for (String codeId : sent.getJSONObject(i).keySet()) {
                        column(detail, codeId);
                    }
                    lines.add(sent.getJSONObject(i));
                }
            }
        }
        int number = instances.size() + 1;
        JSONObject instance = new JSONObject(true);
        instance.put("formInstId", "inst-" + number);
        instance.put("flowInstId", "flow-" + number);
        instance.put("formCodeId", template.getString("formCodeId"));
        instance.put("widgetValue", values);
        instance.put("lines", lines);
        instances.put(instance.getString("formInstId"), instance);
        JSONObject flow = select(instance, "flowInstId", "formInstId");
        flow.put("title", template.getString("title"));
        flow.put("creator", creator);
        flow.put("status", "running");
        flow.put("records", new JSONArray());
        flows.put(flow.getString("flowInstId"), flow);
        record(flow, "create", creator, values.keySet());
        return select(instance, "formInstId", "flowInstId");
    }

    /** Expects formInstId, operator and widgetValue (codeId to new value). */
    private Object modifyInst(JSONObject body) {
        JSONObject instance = instance(body);
        JSONObject template = template(instance.getString("formCodeId"));
        JSONObject changed = widgetValues(template, body);
        instance.getJSONObject("widgetValue").putAll(changed);
        record(flows.get(instance.getString("flowInstId")), "modify", body.getString("operator"), changed.keySet());
        return select(instance, "formInstId", "widgetValue");
    }

    private Object viewFormInst(JSONObject body) {
        JSONObject instance = instance(body);
        JSONObject template = template(instance.getString("formCodeId"));
        JSONObject widgetMap = new JSONObject(true);
        JSONArray widgets = template.getJSONArray("widgets");
        for (int i = 0; i < widgets.size(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            JSONObject entry = select(widget, "title");
            entry.put("value", instance.getJSONObject("widgetValue").get(widget.getString("codeId")));
            widgetMap.put(widget.getString("codeId"), entry);
        }
        JSONObject detail = template.getJSONObject("detail");
        JSONObject widgetVos = new JSONObject(true);
        JSONArray columns = detail.getJSONArray("columns");
        for (int i = 0; i < columns.size(); i++) {
            widgetVos.put(columns.getJSONObject(i).getString("codeId"), select(columns.getJSONObject(i), "title", "codeId"));
        }
        JSONObject detailEntry = select(detail, "title");
        detailEntry.put("widgetVos", widgetVos);
        detailEntry.put("widgetValue", instance.getJSONArray("lines"));
        JSONObject detailMap = new JSONObject(true);
        detailMap.put(detail.getString("codeId"), detailEntry);
        JSONObject formInfo = new JSONObject(true);
        formInfo.put("widgetMap", widgetMap);
        formInfo.put("detailMap", detailMap);
        JSONObject basicInfo = select(instance, "formInstId", "flowInstId");
        basicInfo.put("formDefId", instance.getString("formCodeId"));
        JSONObject data = new JSONObject(true);
        data.put("basicInfo", basicInfo);
        data.put("formInfo", formInfo);
        return data;
    }

    private Object findFlows(JSONObject body) {
        String creator = required(body, "creator");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject flow : flows.values()) {
            if (creator.equals(flow.getString("creator"))) {
                found.add(select(flow, "flowInstId", "formInstId", "title", "status"));
            }
        }
        return found;
    }

    private JSONObject instance(JSONObject body) {
        JSONObject instance = instances.get(required(body, "formInstId"));
        if (instance == null) {
            throw Gateway.refuse("unknown formInstId: " + body.getString("formInstId"));
        }
        return instance;
    }

    private JSONObject flow(JSONObject body) {
        JSONObject flow = flows.get(required(body, "flowInstId"));
        if (flow == null) {
            throw Gateway.refuse("unknown flowInstId: " + body.getString("flowInstId"));
        }
        return flow;
    }

    /** The body's widgetValue, refused when a codeId is not one of the template's widgets. */
    private static JSONObject widgetValues(JSONObject template, JSONObject body) {
        JSONObject values = body.getJSONObject("widgetValue");
        JSONObject checked = new JSONObject(true);
        if (values != null) {
            for (String codeId : values.keySet()) {
                if (find(template.getJSONArray("widgets"), codeId) == null) {
                    throw Gateway.refuse("unknown widget codeId: " + codeId);
                }
                checked.put(codeId, values.get(codeId));
            }
        }
        return checked;
    }

    private static void column(JSONObject detail, String codeId) {
        if (find(detail.getJSONArray("columns"), codeId) == null) {
            throw Gateway.refuse("unknown detail column codeId: " + codeId);
        }
    }

    private static JSONObject find(JSONArray widgets, String codeId) {
        for (int i = 0; i < widgets.size(); i++) {
            if (codeId.equals(widgets.getJSONObject(i).getString("codeId"))) {
                return widgets.getJSONObject(i);
            }
        }
        return null;
    }

    private static void record(JSONObject flow, String action, String operator, Collection<String> widgets) {
        JSONObject record = new JSONObject(true);
        record.put("action", action);
        record.put("operator", operator);
        record.put("widgets", new ArrayList<>(widgets));
        record.put("time", System.currentTimeMillis());
        flow.getJSONArray("records").add(record);
    }
}

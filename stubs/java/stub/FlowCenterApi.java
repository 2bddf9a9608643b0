package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's flow centre paths under /gateway/flowcenter/native/: flow types,
 * todos, carbon copies, drafts and flow instances, kept in memory.
 */
class FlowCenterApi {
    private static final String BASE = "/gateway/flowcenter/native/";
    private final Map<String, JSONObject> types = new LinkedHashMap<>();
    private final Map<String, JSONObject> flows = new LinkedHashMap<>();
    private final Map<String, JSONObject> todos = new LinkedHashMap<>();
    private final Map<String, JSONObject> copies = new LinkedHashMap<>();
    private final Map<String, JSONObject> drafts = new LinkedHashMap<>();
    private final Map<String, String> readCallbacks = new LinkedHashMap<>();

    FlowCenterApi(Gateway gateway) {
        gateway.route(BASE + "init", Gateway.TEAM, Gateway.json(this::init));
        gateway.route(BASE + "todo/send", Gateway.TEAM, Gateway.json(b -> send(b, "todo", "approver", todos)));
        gateway.route(BASE + "todo/done", Gateway.TEAM, Gateway.json(b -> mark(b, "bizId", todos, "status", "done")));
        gateway.route(BASE + "todo/delete", Gateway.TEAM, Gateway.json(b -> remove(b, "bizId", todos)));
        gateway.route(BASE + "carboncopy/send", Gateway.TEAM, Gateway.json(b -> send(b, "copy", "copyTo", copies)));
        gateway.route(BASE + "carboncopy/read", Gateway.TEAM, Gateway.json(b -> mark(b, "bizId", copies, "status", "read")));
        gateway.route(BASE + "carboncopy/callback", Gateway.TEAM, Gateway.json(this::setReadCallback));
        gateway.route(BASE + "draft/save", Gateway.TEAM, Gateway.json(this::saveDraft));
        gateway.route(BASE + "instance/finish", Gateway.TEAM, Gateway.json(b -> mark(b, "flowId", flows, "status", "finished")));
        gateway.route(BASE + "instance/reset", Gateway.TEAM, Gateway.json(b -> mark(b, "flowId", flows, "status", "running")));
        gateway.route(BASE + "instance/delete", Gateway.TEAM, Gateway.json(b -> remove(b, "flowId", flows)));
    }

    private Object init(JSONObject body) {
        String typeId = required(body, "typeId");
        types.put(typeId, body);
        return select(body, "typeId", "typeName", "appId", "appName");
    }

    /** Records each todo or copy of the list under listKey by its bizId, and the flow they belong to. */
    private Object send(JSONObject body, String listKey, String personKey, Map<String, JSONObject> store) {
        JSONArray list = body.getJSONArray(listKey);
        if (list == null || list.isEmpty()) {
            throw Gateway.refuse(listKey + " is required");
        }
        for (int i = 0; i < list.size(); i++) {
            required(list.getJSONObject(i), "bizId");
        }
        // Checked before anything is stored, so a refused send changes nothing.
        JSONObject flow = saveFlow(body, "running");
        List<JSONObject> recorded = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject entry = select(list.getJSONObject(i), "bizId", personKey);
            entry.put("flowId", flow.getString("flowId"));
            entry.put("title", flow.getString("title"));
            entry.put("status", "open");
            store.put(entry.getString("bizId"), entry);
            recorded.add(entry);
        }
        JSONObject data = new JSONObject();
        data.put("flowId", flow.getString("flowId"));
        data.put(listKey, recorded);
        return data;
    }

    /** Stores the app's callback for read carbon copies. */
    private Object setReadCallback(JSONObject body) {
        readCallbacks.put(required(body, "appId"), body.getString("callback"));
        return select(body, "appId", "callback");
    }

    private Object saveDraft(JSONObject body) {
        JSONObject flow = saveFlow(body, "draft");
        drafts.put(flow.getString("flowId"), body);
        return flow;
    }

    private JSONObject saveFlow(JSONObject body, String status) {
        JSONObject flow = select(body, "flowId", "appId", "typeId", "title", "creator");
        required(flow, "flowId");
        flow.put("status", status);
        flows.put(flow.getString("flowId"), flow);
        return flow;
    }

    /** Sets field to value on each entry named under idKey; refuses all when one is unknown. */
    private Object mark(JSONObject body, String idKey, Map<String, JSONObject> store, String field, String value) {
        List<JSONObject> changed = new ArrayList<>();
        for (String id : known(body, idKey, store)) {
            JSONObject entry = store.get(id);
            entry.put(field, value);
            changed.add(entry);
        }
        return changed;
    }

    private Object remove(JSONObject body, String idKey, Map<String, JSONObject> store) {
        List<JSONObject> removed = new ArrayList<>();
        for (String id : known(body, idKey, store)) {
            removed.add(store.remove(id));
        }
        JSONObject data = new JSONObject();
        data.put("deleted", removed);
        return data;
    }

    private static List<String> known(JSONObject body, String idKey, Map<String, JSONObject> store) {
        JSONArray ids = body.getJSONArray(idKey);
        if (ids == null || ids.isEmpty()) {
            throw Gateway.refuse(idKey + " is required");
        }
        List<String> result = ids.toJavaList(String.class);
        List<String> unknown = new ArrayList<>();
        for (String id : result) {
            if (!store.containsKey(id)) {
                unknown.add(id);
            }
        }
        if (!unknown.isEmpty()) {
            throw Gateway.refuse("unknown " + idKey + ": " + String.join(", ", unknown));
        }
        return result;
    }

    static String required(JSONObject body, String key) {
        String value = body.getString(key);
        if (value == null || value.isEmpty()) {
            throw Gateway.refuse(key + " is required");
        }
        return value;
    }

    static JSONObject select(JSONObject source, String... keys) {
        JSONObject copy = new JSONObject(true);
        for (String key : keys) {
            copy.put(key, source.get(key));
        }
        return copy;
    }
}

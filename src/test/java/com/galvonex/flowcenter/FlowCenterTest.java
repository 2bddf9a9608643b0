package com.galvonex.flowcenter;

import com.alibaba.fastjson.JSONObject;
import com.galvonex.StandIn;
import com.galvonex.common.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.Gateway;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The team token and every request builder through FlowCenter against the stand-in gateway.
 */
class FlowCenterTest {
    private Gateway gateway;
    private FlowCenter flowCenter;

    @BeforeEach
    void start() throws Exception {
        gateway = StandIn.start();
        flowCenter = new FlowCenter(StandIn.configuration(gateway));
    }

    @AfterEach
    void stop() {
        gateway.stop();
    }

    private JSONObject sendTodo(String flowId, String bizId) {
        return flowCenter.getSendTodoRequest().withWebLink("https://oa/leave").withWebFlowLink("https://oa/leave/1")
                .withAppId("app-office").addTodo(new SendTodoRequest.Todo("user-li", bizId)).withTypeId("leave")
                .withUrgency(3).withFlowId(flowId).withTitle("请假").withCreator("user-zhang").withCreatorOrgId("org-1")
                .withActivityId("approve").withActivityName("审批").request();
    }

    private JSONObject sendCopy(String flowId, String bizId) {
        // The same fields as sendTodo, but with a single Copy addressed to user-wang.
        return flowCenter.getSendCarbonCopyRequest().withWebLink("https://oa/leave").withWebFlowLink("https://oa/leave/1")
                .withAppId("app-office").addCopy(new SendCarbonCopyRequest.Copy("user-wang", bizId)).withTypeId("leave")
                .withUrgency(2).withFlowId(flowId).withTitle("请假抄送").withCreator("user-zhang")
                .withCreatorOrgId("org-1").withActivityId("copy").withActivityName("抄送").request();
    }

    /**
     * Asserts success and returns the first entry of an answer whose data is an array.
     */
    private static JSONObject first(JSONObject answer) {
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return answer.getJSONArray("data").getJSONObject(0);
    }

    @Test
    void teamTokenIsFetchedReusedRenewedAndForced() throws Exception {
        // The shared gateway is replaced by one with a short token lifetime, and flowCenter is
        // rebuilt to point at it.
        gateway.stop();
        Properties settings = Gateway.loadSettings();
        settings.setProperty("tokenLifetime", "1802"); // TokenManager renews 1,800 s early: here after 2 s
        gateway = new Gateway(settings, 0);
        flowCenter = new FlowCenter(StandIn.configuration(gateway));
        sendTodo("f1", "b1");
        sendTodo("f2", "b2");
        // The first call fetches a token and the second reuses it, so only one token call is
        // logged.
        assertEquals(Arrays.asList("getAccessToken team"), gateway.tokenCalls);
        // 2.1 s passes the renewal point of 1802 − 1800 = 2 s, so the next call refreshes instead
        // of reusing.
        Thread.sleep(2100);
        assertTrue(sendTodo("f3", "b3").getBooleanValue("success"));
        // Forcing renewal adds a second refresh, not a new fetch.
        flowCenter.forceRefreshAccessToken();
        assertTrue(sendTodo("f4", "b4").getBooleanValue("success"));
        assertEquals(Arrays.asList("getAccessToken team", "refreshToken team", "refreshToken team"), gateway.tokenCalls);

        Configuration wrong = StandIn.configuration(gateway);
        wrong.setCloudflowSecret("not-the-secret");
        flowCenter = new FlowCenter(wrong);
        // A wrong secret is reported in the answer, with success false and errorCode BAD_TOKEN,
        // rather than thrown.
        JSONObject refused = sendTodo("f5", "b5");
        assertFalse(refused.getBooleanValue("success"));
        assertEquals(Gateway.BAD_TOKEN, refused.getIntValue("errorCode"));
    }

    @Test
    void forcedRenewalFetchesAnewWhenTheRefreshFails() throws Exception {
        sendTodo("f1", "b1");
        // A token is now held from the first gateway.
        int port = gateway.port();
        gateway.stop(); // a new stand-in on the same port knows neither token
        gateway = new Gateway(Gateway.loadSettings(), port);
        // The new gateway refuses the refresh of the old token, so the client falls back to
        // fetching a new one; the log shows the refresh first, then the fetch.
        flowCenter.forceRefreshAccessToken();
        assertTrue(sendTodo("f2", "b2").getBooleanValue("success"));
        assertEquals(Arrays.asList("refreshToken team", "getAccessToken team"), gateway.tokenCalls);
    }

    @Test
    void initRegistersTheFlowType() {
        // Registers a flow type with one number field; the answer echoes typeId and typeName.
        JSONObject answer = flowCenter.getInitRequest().withTypeId("leave").withTypeName("请假").withAppId("app-office")
                .withAppName("办公").withCreator("user-zhang").addField(new InitRequest.Field("天数", InitRequest.Field.Type.NUMBER_WIDGET))
                .request();
        assertTrue(answer.getBooleanValue("success"));
        assertEquals("leave", answer.getJSONObject("data").getString("typeId"));
        assertEquals("请假", answer.getJSONObject("data").getString("typeName"));
    }

    @Test
    void sendTodoRecordsEachApprover() {
        JSONObject todo = sendTodo("flow-9", "biz-9").getJSONObject("data").getJSONArray("todo").getJSONObject(0);
        assertEquals("biz-9", todo.getString("bizId"));
        assertEquals("user-li", todo.getString("approver"));
        assertEquals("flow-9", todo.getString("flowId"));
    }

    @Test
    void processTodoMarksItDoneAndNamesUnknownIds() {
        sendTodo("flow-1", "biz-1");
        // Processing the known bizId marks it done.
        assertEquals("done", first(flowCenter.getProcessTodoRequest().withAppId("app-office").addBizId("biz-1").request())
                .getString("status"));
        // One unknown id among the bizIds makes the whole answer unsuccessful, and the error names
        // that id.
        JSONObject unknown = flowCenter.getProcessTodoRequest().withAppId("app-office").addBizId("biz-1").addBizId("biz-x").request();
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("unknown bizId: biz-x", unknown.getString("error"));
    }

    @Test
    void deleteTodoRemovesIt() {
        sendTodo("flow-1", "biz-1");
        JSONObject answer = flowCenter.getDeleteTodoRequest().withAppId("app-office").addBizId("biz-1").request();
        assertEquals("biz-1", answer.getJSONObject("data").getJSONArray("deleted").getJSONObject(0).getString("bizId"));
        // Deleting the same bizId again fails because it is already gone.
        assertFalse(flowCenter.getDeleteTodoRequest().withAppId("app-office").addBizId("biz-1").request()
                .getBooleanValue("success"));
    }

    @Test
    void sendCarbonCopyRecordsEachCopy() {
        JSONObject copy = sendCopy("flow-2", "cc-1").getJSONObject("data").getJSONArray("copy").getJSONObject(0);
        assertEquals("cc-1", copy.getString("bizId"));
        assertEquals("user-wang", copy.getString("copyTo"));
    }

    @Test
    void readCarbonCopyMarksItRead() {
        sendCopy("flow-2", "cc-1");
        // The copy must be sent first; reading it marks it read.
        assertEquals("read", first(flowCenter.getReadCarbonCopyRequest().withAppId("app-office").addBizId("cc-1").request())
                .getString("status"));
    }

    @Test
    void setCarbonCopyReadCallbackStoresIt() {
        JSONObject answer = flowCenter.getSetCarbonCopyReadCallbackRequest().withAppId("app-office")
                .withCallback("https://oa.example.com/cc/read").request();
        assertEquals("app-office", answer.getJSONObject("data").getString("appId"));
        assertEquals("https://oa.example.com/cc/read", answer.getJSONObject("data").getString("callback"));
    }

    @Test
    void saveDraftRecordsItsFlow() {
        // A draft takes only a web flow link, no web link, and carries its fields as name and
        // value pairs.
        JSONObject answer = flowCenter.getSaveDrafrRequest().withWebFlowLink("https://oa/draft/1").withAppId("app-office")
                .withTypeId("leave").withUrgency(1).withFlowId("draft-1").withTitle("草稿").withCreator("user-zhang")
                .withCreatorOrgId("org-1").addField(new SaveDraftRequest.Field("天数", "2")).request();
        assertEquals("draft-1", answer.getJSONObject("data").getString("flowId"));
        assertEquals("draft", answer.getJSONObject("data").getString("status"));
    }

    @Test
    void finishFlowFinishesIt() {
        sendTodo("flow-3", "biz-3");
        // Finishing needs a flow that sendTodo created first.
        assertEquals("finished", first(flowCenter.getFinishFlowRequest().withAppId("app-office").addFlowId("flow-3").request())
                .getString("status"));
    }

    @Test
    void resetFlowReopensIt() {
        sendTodo("flow-3", "biz-3");
        // The flow is finished first so that reset has something to reopen; it then reads running
        // again.
        flowCenter.getFinishFlowRequest().withAppId("app-office").addFlowId("flow-3").request();
        assertEquals("running", first(flowCenter.getResetFlowRequest().withAppId("app-office").addFlowId("flow-3").request())
                .getString("status"));
    }

    @Test
    void deleteFlowRemovesIt() {
        sendTodo("flow-4", "biz-4");
        JSONObject answer = flowCenter.getDeleteFlowRequest().withAppId("app-office").addFlowId("flow-4").request();
        assertEquals("flow-4", answer.getJSONObject("data").getJSONArray("deleted").getJSONObject(0).getString("flowId"));
        // After deletion the flow id is unknown even to finish.
        JSONObject again = flowCenter.getFinishFlowRequest().withAppId("app-office").addFlowId("flow-4").request();
        assertEquals("unknown flowId: flow-4", again.getString("error"));
    }
}

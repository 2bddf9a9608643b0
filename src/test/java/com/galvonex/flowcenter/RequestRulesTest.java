/*
 * Each request builder from FlowCenter is driven through its checks by calling request() and
 * comparing the IllegalArgumentException message it throws. One builder is filled one field at a
 * time, and every step shows which field is reported next, so each test fixes the order of the
 * checks as well as the checks themselves. Length limits and numeric ranges are probed on both
 * sides of each bound. The builder passes all its checks only when the call fails with an
 * UncheckedIOException instead.
 */
package com.galvonex.flowcenter;

import com.galvonex.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.UncheckedIOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules that each builder's check() applies before any call. The host answers nothing, so a
 * request that passes its checks fails on the connection instead.
 */
class RequestRulesTest {
    /**
     * Port 1 on the loopback address is the host named in the class comment, so every request that
     * passes its checks ends in a connection error.
     */
    private final FlowCenter flowCenter = new FlowCenter(StandIn.configuration("http://127.0.0.1:1"));

    /**
     * assertThrows returns the thrown exception, so its message must match exactly. A different
     * exception type, or no exception at all, fails the test.
     */
    private static void refused(String message, Executable request) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, request).getMessage());
    }

    /**
     * Only an UncheckedIOException counts. An IllegalArgumentException here means some check still
     * rejected the builder.
     */
    private static void passesChecks(Executable request) {
        assertThrows(UncheckedIOException.class, request);
    }

    @Test
    void initRequiresItsFieldsInOrderAndLimitsTheDescription() {
        // The with* calls change r itself, which is why each later step still holds the fields set
        // before it. Java evaluates the receiver of a method reference when the reference is
        // built, so each with* call runs before assertThrows starts.
        InitRequest r = flowCenter.getInitRequest();
        refused("typeId不能为空", r::request);
        refused("typeName不能为空", r.withTypeId("leave")::request);
        refused("appId不能为空", r.withTypeName("请假")::request);
        refused("appName不能为空", r.withAppId("app")::request);
        refused("creator不能为空", r.withAppName("办公")::request);
        // The empty title is refused just as a null name is refused further down, so an empty
        // string counts as missing.
        refused("field的title字段不能为空", r.withCreator("u").addField(new InitRequest.Field("", InitRequest.Field.Type.TEXT_WIDGET))::request);
        // A fresh builder is used because r now holds the untitled field, which would be reported
        // before the description.
        InitRequest described = flowCenter.getInitRequest().withTypeId("t").withTypeName("n").withAppId("a").withAppName("b")
                .withCreator("u").withDescription(repeat("字", 201));
        // 201 characters are refused while 200 pass on the next line, so the limit of 200 is
        // inclusive.
        refused("description最多只支持200个字", described::request);
        passesChecks(described.withDescription(repeat("字", 200))::request);
    }

    @Test
    void sendTodoRequiresItsFieldsInOrderWithUrgencyAndTtlInRange() {
        SendTodoRequest r = flowCenter.getSendTodoRequest();
        refused("webLink不能为空", r::request);
        refused("webFlowLink不能为空", r.withWebLink("w")::request);
        refused("appId不能为空", r.withWebFlowLink("wf")::request);
        refused("todo不能为空", r.withAppId("a")::request);
        refused("typeId不能为空", r.addTodo(new SendTodoRequest.Todo("u", "b"))::request);
        // With no urgency set, the range check already fails, so the unset value lies outside 1 to
        // 5.
        refused("urgency取值范围必须从1到5", r.withTypeId("t")::request);
        refused("urgency取值范围必须从1到5", r.withUrgency(6)::request);
        // 6 is refused and 5 gets past the check, which fixes the upper bound at 5 inclusive.
        refused("flowId不能为空", r.withUrgency(5)::request);
        refused("title不能为空", r.withFlowId("f")::request);
        refused("field的name字段不能为空", r.withTitle("t").addField(new SendTodoRequest.Field(null, "v"))::request);
        // A separate builder is needed because r still carries the field with a null name, which
        // is checked first.
        SendTodoRequest valueless = flowCenter.getSendTodoRequest().withWebLink("w").withWebFlowLink("wf").withAppId("a")
                .addTodo(new SendTodoRequest.Todo("u", "b")).withTypeId("t").withUrgency(1).withFlowId("f").withTitle("t")
                .addField(new SendTodoRequest.Field("n", ""));
        refused("field的value字段不能为空", valueless::request);
        // This builder has no fields, and the creator is still the next thing reported, so an
        // empty field list is allowed.
        SendTodoRequest s = flowCenter.getSendTodoRequest().withWebLink("w").withWebFlowLink("wf").withAppId("a")
                .addTodo(new SendTodoRequest.Todo("u", "b")).withTypeId("t").withUrgency(1).withFlowId("f").withTitle("t");
        refused("creator不能为空", s::request);
        refused("creatorOrgId不能为空", s.withCreator("c")::request);
        refused("activityId不能为空", s.withCreatorOrgId("o")::request);
        refused("activityName不能为空", s.withActivityId("i")::request);
        refused("非法的ttl值，只能是-1、0和其他正整数", s.withActivityName("n").withTtl(-2)::request);
        passesChecks(s.withTtl(-1)::request);
    }

    @Test
    void sendCarbonCopyRequiresACopyAndTheSameRanges() {
        SendCarbonCopyRequest r = flowCenter.getSendCarbonCopyRequest().withWebLink("w").withWebFlowLink("wf").withAppId("a");
        refused("copy不能为空", r::request);
        refused("urgency取值范围必须从1到5", r.addCopy(new SendCarbonCopyRequest.Copy("u", "b")).withTypeId("t")::request);
        // The return value is dropped. This works only because each with* call changes r in place.
        r.withUrgency(3).withFlowId("f").withTitle("t").withCreator("c").withCreatorOrgId("o").withActivityId("i");
        refused("activityName不能为空", r::request);
        refused("非法的ttl值，只能是-1、0和其他正整数", r.withActivityName("n").withTtl(-2)::request);
        passesChecks(r.withTtl(0)::request);
    }

    @Test
    void saveDraftRequiresItsFieldsInOrder() {
        SaveDraftRequest r = flowCenter.getSaveDrafrRequest();
        refused("webFlowLink不能为空", r::request);
        refused("appId不能为空", r.withWebFlowLink("wf")::request);
        refused("typeId不能为空", r.withAppId("a")::request);
        refused("urgency取值范围必须从1到5", r.withTypeId("t")::request);
        refused("flowId不能为空", r.withUrgency(1)::request);
        refused("title不能为空", r.withFlowId("f")::request);
        refused("field的value字段不能为空", r.withTitle("t").addField(new SaveDraftRequest.Field("n", null))::request);
        SaveDraftRequest s = flowCenter.getSaveDrafrRequest().withWebFlowLink("wf").withAppId("a").withTypeId("t")
                .withUrgency(1).withFlowId("f").withTitle("t");
        refused("creator不能为空", s::request);
        refused("creatorOrgId不能为空", s.withCreator("c")::request);
        passesChecks(s.withCreatorOrgId("o")::request);
    }

    @Test
    void idListRequestsNeedAnAppIdThenIds() {
        // The appId is reported first even though a bizId is present, so the appId check comes
        // before the id list.
        refused("appId不能为空", flowCenter.getProcessTodoRequest().addBizId("b")::request);
        refused("bizId不能为空", flowCenter.getProcessTodoRequest().withAppId("a")::request);
        refused("bizId不能为空", flowCenter.getDeleteTodoRequest().withAppId("a")::request);
        refused("bizId不能为空", flowCenter.getReadCarbonCopyRequest().withAppId("a")::request);
        refused("appId不能为空", flowCenter.getFinishFlowRequest().addFlowId("f")::request);
        refused("flowId不能为空", flowCenter.getFinishFlowRequest().withAppId("a")::request);
        refused("flowId不能为空", flowCenter.getResetFlowRequest().withAppId("a")::request);
        refused("flowId不能为空", flowCenter.getDeleteFlowRequest().withAppId("a")::request);
        refused("appId不能为空", flowCenter.getSetCarbonCopyReadCallbackRequest().withCallback("https://cb")::request);
        // An appId alone passes, so the callback value is not among the checks.
        passesChecks(flowCenter.getSetCarbonCopyReadCallbackRequest().withAppId("a")::request);
    }

    /**
     * Builds text repeated times times. A count of 0 gives the empty string.
     */
    private static String repeat(String text, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}

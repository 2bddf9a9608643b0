/*
 * Runs each Cloudflow call against a local Gateway that is started on a free port before every
 * test and stopped after it, so no instance, flow or token state carries over and ids start again
 * at inst-1 and flow-1. Answers are fastjson objects with success, data and error keys. Form is
 * exercised through instances read back from the gateway and through an event file that the test
 * encrypts with the configured cloudflowKey and decrypts again with decryptAsForm.
 */
package com.galvonex.cloudflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.StandIn;
import com.galvonex.common.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.EventCipher;
import stub.Gateway;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every Cloudflow call and the file token against the stand-in gateway, and the Form lookups they
 * rest on.
 */
class CloudflowTest {
    private Gateway gateway;
    private Cloudflow cloudflow;

    /**
     * A new gateway per test keeps gateway.tokenCalls and the created ids specific to that test.
     */
    @BeforeEach
    void start() throws Exception {
        gateway = StandIn.start();
        cloudflow = new Cloudflow(StandIn.configuration(gateway));
    }

    @AfterEach
    void stop() {
        // Stopping frees the port for the next test.
        gateway.stop();
    }

    /**
     * Builds a one-entry parameter map, e.g. map("appId", "app-office") gives {appId=app-office}.
     */
    private static <V> Map<String, V> map(String key, V value) {
        Map<String, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** Creates a leave request with two trip lines and answers its ids. */
    private JSONObject createLeave() {
        // The request carries the template code, the creator, widget values keyed by widget code
        // id, and detail lines keyed by the detail table's code id.
        Map<String, Object> param = new HashMap<>();
        param.put("formCodeId", "leave-request");
        param.put("creator", "user-zhang");
        Map<String, Object> widgets = new HashMap<>();
        widgets.put("Te_0", "探亲");
        widgets.put("Nu_0", "3");
        param.put("widgetValue", widgets);
        Map<String, Object> line1 = new HashMap<>();
        line1.put("Te_1", "上海");
        line1.put("Da_0", "2026-12-20");
        // The second line sets only Te_1, so its Da_0 stays absent and reads back as null.
        param.put("details", map("Dd_0", Arrays.asList(line1, map("Te_1", "杭州"))));
        JSONObject answer = cloudflow.createInst(param);
        // The whole answer is the failure message, so a refused creation shows the gateway's
        // error; the data returned holds formInstId and flowInstId.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    /** stubs/event.json encrypted by the stand-in as the platform pushes it. */
    private static String eventCipher() throws Exception {
        // The path is relative, so the tests must run with the project root, where stubs/ lies, as
        // working directory.
        String event = new String(Files.readAllBytes(Paths.get("stubs/event.json")), StandardCharsets.UTF_8);
        // Encrypting with the same cloudflowKey the Cloudflow was configured with lets
        // decryptAsForm recover the event.
        return EventCipher.encrypt(event, Gateway.loadSettings().getProperty("cloudflowKey"));
    }

    private Form decryptEvent() throws Exception {
        return cloudflow.decryptAsForm(eventCipher());
    }

    @Test
    void getTemplatesListsAnAppsTemplates() {
        JSONArray templates = cloudflow.getTemplates(map("appId", "app-office")).getJSONArray("data");
        assertEquals("leave-request", templates.getJSONObject(0).getString("formCodeId"));
        assertEquals("expense-claim", templates.getJSONObject(1).getString("formCodeId"));
        // The app has exactly these two templates, in this order.
        assertEquals(2, templates.size());
    }

    @Test
    void getTemplateListByGroupIdListsAGroupsTemplates() {
        JSONArray templates = cloudflow.getTemplateListByGroupId(map("groupId", "group-finance")).getJSONArray("data");
        assertEquals("expense-claim", templates.getJSONObject(0).getString("formCodeId"));
        assertEquals("purchase-order", templates.getJSONObject(1).getString("formCodeId"));
    }

    @Test
    void getTemplateByCodeIdAnswersItsDefinitionOrNamesAnUnknownCode() {
        JSONObject template = cloudflow.getTemplateByCodeId(map("formCodeId", "leave-request")).getJSONObject("data");
        assertEquals("事由", template.getJSONArray("widgets").getJSONObject(0).getString("title"));
        assertEquals("行程", template.getJSONObject("detail").getString("title"));
        // An unknown code is answered with success false and an error text rather than an
        // exception.
        JSONObject unknown = cloudflow.getTemplateByCodeId(map("formCodeId", "nope"));
        assertFalse(unknown.getBooleanValue("success"));
        assertEquals("unknown formCodeId: nope", unknown.getString("error"));
    }

    @Test
    void createInstAnswersTheInstanceAndItsFlow() {
        JSONObject created = createLeave();
        assertEquals("inst-1", created.getString("formInstId"));
        assertEquals("flow-1", created.getString("flowInstId"));
        Map<String, Object> wrong = new HashMap<>();
        wrong.put("formCodeId", "leave-request");
        wrong.put("creator", "user-zhang");
        wrong.put("widgetValue", map("Xx_9", "?"));
        // A widget code id the template lacks refuses the creation.
        assertEquals("unknown widget codeId: Xx_9", cloudflow.createInst(wrong).getString("error"));
    }

    @Test
    void modifyInstChangesWidgetValues() {
        String formInstId = createLeave().getString("formInstId");
        Map<String, Object> param = new HashMap<>();
        param.put("formInstId", formInstId);
        param.put("operator", "user-zhang");
        param.put("widgetValue", map("Nu_0", "5"));
        // Values travel as strings, so the number 5 is sent and read back as "5".
        assertEquals("5", cloudflow.modifyInst(param).getJSONObject("data").getJSONObject("widgetValue").getString("Nu_0"));
        Form form = cloudflow.getFormInstanceAsForm(map("formInstId", formInstId));
        // Nu_0 is read back under its title, and Te_0, left out of the change, keeps its value.
        assertEquals("5", form.getWidgetValueByTitle("天数"));
        assertEquals("探亲", form.getWidgetValueByTitle("事由"));
    }

    @Test
    void getFormInstanceReadsWidgetAndDetailValues() {
        JSONObject created = createLeave();
        JSONObject raw = cloudflow.getFormInstance(map("formInstId", created.getString("formInstId")));
        assertEquals("leave-request", raw.getJSONObject("data").getJSONObject("basicInfo").getString("formDefId"));
        Form form = cloudflow.getFormInstanceAsForm(map("formInstId", created.getString("formInstId")));
        assertEquals(created.getString("flowInstId"), form.getFlowInstId());
        assertEquals("探亲", form.getWidgetValueByTitle("事由"));
        assertEquals("3", form.getWidgetValueByCodeId("Nu_0"));
        // A detail lookup answers one value per line, in line order.
        assertEquals(Arrays.asList("上海", "杭州"), form.getDetailWidgetValueByTitle("行程", "城市"));
        // A line without the column still adds an entry, as null, so indexes match the lines.
        assertEquals(Arrays.asList("2026-12-20", null), form.getDetailWidgetValueByCodeId("Dd_0", "Da_0"));
    }

    @Test
    void getFlowStatusAnswersTheFlowsStatus() {
        String flowInstId = createLeave().getString("flowInstId");
        assertEquals("running", cloudflow.getFlowStatus(map("flowInstId", flowInstId)).getJSONObject("data").getString("status"));
        // flow-9 was never created on this gateway.
        assertEquals("unknown flowInstId: flow-9", cloudflow.getFlowStatus(map("flowInstId", "flow-9")).getString("error"));
    }

    @Test
    void getFlowRecordAnswersCreationAndChanges() {
        JSONObject created = createLeave();
        Map<String, Object> change = new HashMap<>();
        change.put("formInstId", created.getString("formInstId"));
        change.put("operator", "user-li");
        // A different operator changes only Te_0, so the second record should name just that
        // widget.
        change.put("widgetValue", map("Te_0", "婚假"));
        cloudflow.modifyInst(change);
        JSONArray records = cloudflow.getFlowRecord(map("flowInstId", created.getString("flowInstId"))).getJSONArray("data");
        assertEquals("create", records.getJSONObject(0).getString("action"));
        assertEquals("modify", records.getJSONObject(1).getString("action"));
        assertEquals("user-li", records.getJSONObject(1).getString("operator"));
        // A modify record lists the changed widget code ids, not their values.
        assertEquals(Collections.singletonList("Te_0"), records.getJSONObject(1).getJSONArray("widgets"));
    }

    @Test
    void findFlowsAnswersTheFlowsAUserCreated() {
        createLeave();
        createLeave();
        // Two creations by the same user return flow-1 and flow-2 in creation order; another
        // creator gets an empty list, not an error.
        JSONArray flows = cloudflow.findFlows(map("creator", "user-zhang")).getJSONArray("data");
        assertEquals(Arrays.asList("flow-1", "flow-2"), Arrays.asList(flows.getJSONObject(0).getString("flowInstId"),
                flows.getJSONObject(1).getString("flowInstId")));
        assertTrue(cloudflow.findFlows(map("creator", "user-wang")).getJSONArray("data").isEmpty());
    }

    @Test
    void uploadFileSendsTheFileUnderItsDisplayNameWithAFileToken(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("scan-001.bin");
        // The file name on disk differs from the display name, and the bytes include 0xff and CR
        // LF, so the gateway must report the display name and all 7 bytes.
        Files.write(file, new byte[]{0, 1, 2, (byte) 0xff, '\r', '\n', 'x'});
        JSONObject data = cloudflow.uploadFile("报销发票.pdf", file.toString()).getJSONObject("data");
        assertEquals("报销发票.pdf", data.getString("fileName"));
        assertEquals(7, data.getIntValue("length"));
        // After a forced renewal the next upload still succeeds; the gateway then has logged
        // exactly one token fetch and one refresh, both for the file token.
        cloudflow.forceRefreshFileAccessToken();
        assertTrue(cloudflow.uploadFile("第二份.pdf", file.toString()).getBooleanValue("success"));
        assertEquals(Arrays.asList("getAccessToken resGroupSecret", "refreshToken resGroupSecret"), gateway.tokenCalls);
    }

    @Test
    void uploadOfAMissingPathFailsWithItsCauseAndSendsNoPart(@TempDir Path dir) throws Exception {
        // A missing file fails before anything is sent, with NoSuchFileException as the cause; a
        // later upload of a real file then reports only its own 2 bytes.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> cloudflow.uploadFile("x.txt", dir.resolve("no-such-file").toString()));
        assertInstanceOf(NoSuchFileException.class, e.getCause());
        Path file = Files.write(dir.resolve("real.txt"), new byte[]{1, 2});
        assertEquals(2, cloudflow.uploadFile("real.txt", file.toString()).getJSONObject("data").getIntValue("length"));
    }

    @Test
    void uploadToAnUnreachableGatewayFailsWithItsConnectionCause(@TempDir Path dir) throws Exception {
        // The same Configuration object stays shared with the Cloudflow, so changing its host
        // below redirects the next upload.
        Configuration configuration = StandIn.configuration(gateway);
        Cloudflow uploader = new Cloudflow(configuration);
        Path file = Files.write(dir.resolve("real.txt"), new byte[]{1, 2});
        assertTrue(uploader.uploadFile("real.txt", file.toString()).getBooleanValue("success"));
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            configuration.setHost("http://127.0.0.1:" + closed.getLocalPort());
        }
        RuntimeException e = assertThrows(RuntimeException.class, () -> uploader.uploadFile("real.txt", file.toString()));
        assertInstanceOf(ConnectException.class, e.getCause());
    }

    @Test
    void decryptAsFormReadsAPushedEvent() throws Exception {
        Form form = decryptEvent();
        // The event is a submission that is not an agreement.
        assertTrue(form.isSubmit());
        assertFalse(form.isAgree());
        assertEquals("evt-20261217-0001", form.getEventId());
        assertEquals("inst-1", form.getFormInstId());
        assertEquals("北京出差", form.getWidgetValueByTitle("报销事由"));
        assertEquals(Arrays.asList("机票", "酒店"), form.getDetailWidgetValueByTitle("费用明细", "费用项"));
        // Empty cipher text decrypts to no Form at all.
        assertNull(cloudflow.decryptAsForm(""));
        Configuration otherKey = StandIn.configuration(gateway);
        otherKey.setCloudflowKey("fedcba9876543210");
        String cipher = eventCipher();
        // The event was encrypted under the configured key, so a Cloudflow with any other key
        // cannot decrypt it and throws.
        assertThrows(RuntimeException.class, () -> new Cloudflow(otherKey).decrypt(cipher));
    }

    @Test
    void formLookupsByTitle() throws Exception {
        Form form = decryptEvent();
        // "金额" is both a widget and a detail column: the column, mapped last, wins the title
        assertNull(form.getWidgetValueByTitle("金额"));
        // The code id lookup still reaches the widget whose title the column took over.
        assertEquals("300.00", form.getWidgetValueByCodeId("Mo_0"));
        assertEquals(Arrays.asList("200.00", "100.00"), form.getDetailWidgetValueByTitle("费用明细", "金额"));
        // an unknown title finds nothing
        assertNull(form.getWidgetValueByTitle("不存在"));
        // An unknown column title answers an empty list, not null.
        assertTrue(form.getDetailWidgetValueByTitle("费用明细", "不存在").isEmpty());
        // a detail table without lines still maps its column titles but has no values
        assertEquals("Te_2", form.getWidgetTitle2CodeId().get("附件名"));
        assertTrue(form.getDetailWidgetValueByTitle("附件清单", "附件名").isEmpty());
    }
}

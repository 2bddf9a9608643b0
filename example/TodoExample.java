import com.alibaba.fastjson.JSONObject;
import com.galvonex.common.Configuration;
import com.galvonex.flowcenter.FlowCenter;
import com.galvonex.flowcenter.SendTodoRequest;

import java.io.InputStream;
import java.util.Properties;

/**
 * Example: sends a todo through the flow centre, marks it done and prints both answers. It runs
 * against the stand-in gateway (stubs/) and takes its credentials from stubs/gateway.properties;
 * the first argument, if any, is the gateway's host.
 */
public class TodoExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // The properties file must sit at the classpath root: without it getResourceAsStream
        // yields null and load cannot read anything.
        try (InputStream in = TodoExample.class.getResourceAsStream("/gateway.properties")) {
            settings.load(in);
        }
        Configuration configuration = new Configuration();
        configuration.setHost(args.length > 0 ? args[0] : "http://127.0.0.1:" + settings.getProperty("port"));
        // Both timeouts are in milliseconds, as the Configuration field comments state: 5 s to
        // connect and 10 s to read.
        configuration.setConnectTimeout(5000);
        configuration.setReadTimeout(10000);
        configuration.setEid(settings.getProperty("eid"));
        configuration.setCloudflowAppId(settings.getProperty("cloudflowAppId"));
        configuration.setCloudflowSecret(settings.getProperty("cloudflowSecret"));

        FlowCenter flowCenter = new FlowCenter(configuration);
        // The millisecond clock makes each run's flow id distinct, unless two runs start in the
        // same millisecond.
        String flowId = "leave-" + System.currentTimeMillis();
        // Each with* call fills one field of the builder; nothing is sent until request() runs and
        // returns the parsed answer.
        JSONObject sent = flowCenter.getSendTodoRequest()
                .withWebLink("https://oa.example.com/leave")
                .withWebFlowLink("https://oa.example.com/leave/" + flowId)
                .withAppId("app-office")
                .addTodo(new SendTodoRequest.Todo("user-approver", flowId + "-todo"))
                .withTypeId("leave")
                .withUrgency(3)
                .withFlowId(flowId)
                .withTitle("张三的请假申请")
                .withCreator("user-zhangsan")
                .withCreatorOrgId("org-hr")
                .withActivityId("approve")
                .withActivityName("部门审批")
                .request();
        System.out.println("todo/send: " + sent);

        JSONObject done = flowCenter.getProcessTodoRequest()
                .withAppId("app-office")
                .addBizId(flowId + "-todo")
                .request();
        System.out.println("todo/done: " + done);
    }
}

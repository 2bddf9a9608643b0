/*
 * Tests ApiIntegrationResult.check() and its fastjson serialization. Each test builds a fresh
 * valid supplier result, breaks one rule and expects check() to throw IllegalArgumentException
 * with an exact message. Messages are compared verbatim, so rewording a message in check() breaks
 * these tests.
 */
package com.galvonex.cloudflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An API-integration result is checked against its rules and serialized for the platform.
 */
class ApiIntegrationResultTest {

    /**
     * Null arguments leave a field unset, which is how the id column is built: no title, widget
     * type or showName.
     */
    private static ApiIntegrationResult.Head head(String enName, String zhName, ApiIntegrationResult.WidgetType type,
                                                  ApiIntegrationResult.ShowName showName) {
        ApiIntegrationResult.Head head = new ApiIntegrationResult.Head();
        head.setColEnName(enName);
        head.setColZhName(zhName);
        head.setWidgetType(type);
        head.setShowName(showName);
        return head;
    }

    /**
     * Arguments alternate key and value, so row("id", "s-1", "name", "x") gives {id=s-1, name=x};
     * an odd count fails at pairs[i + 1].
     */
    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * Smallest valid result: an id column, exactly one shown text column, and one hidden person
     * column whose cell is a list of user id strings.
     */
    private static ApiIntegrationResult supplierResult() {
        ApiIntegrationResult result = new ApiIntegrationResult();
        // Wrapping in ArrayList makes the lists mutable so each test can add, remove or replace
        // entries before calling check().
        result.setColList(new ArrayList<>(Arrays.asList(
                head("id", null, null, null),
                head("name", "供应商", ApiIntegrationResult.WidgetType.TEXT_WIDGET, ApiIntegrationResult.ShowName.YES),
                head("owners", "负责人", ApiIntegrationResult.WidgetType.PERSON_WIDGET, ApiIntegrationResult.ShowName.NO))));
        result.setDataList(new ArrayList<>(Collections.singletonList(
                row("id", "s-1", "name", "华东物资", "owners", Arrays.asList("user-1")))));
        result.setRowsCount(1);
        return result;
    }

    /**
     * Asserts both the exception type and its exact message.
     */
    private static void refused(String message, ApiIntegrationResult result) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, result::check).getMessage());
    }

    @Test
    void aGoodResultPassesAndSerializesWithoutItsLookupMap() {
        ApiIntegrationResult result = supplierResult();
        result.check();
        JSONObject json = JSON.parseObject(JSON.toJSONString(result));
        // Index 1 is the name column, since index 0 is id; ShowName.YES is written as the string
        // "true" and TEXT_WIDGET as "textWidget".
        assertEquals("true", json.getJSONArray("colList").getJSONObject(1).getString("showName"));
        assertEquals("textWidget", json.getJSONArray("colList").getJSONObject(1).getString("widgetType"));
        assertEquals("华东物资", json.getJSONArray("dataList").getJSONObject(0).getString("name"));
        // The key headMapByColEnName must be absent from the JSON even after check() has run on
        // the same object.
        assertFalse(json.containsKey("headMapByColEnName"));

        ApiIntegrationResult bad = supplierResult();
        // A data key with no matching column is refused by name.
        bad.getDataList().get(0).put("price", "12");
        refused("dataList中的key未定义，key:price", bad);
    }

    @Test
    void theHeadNeedsOneIdOneShownColumnAndUniqueNames() {
        ApiIntegrationResult result = supplierResult();
        // Removing index 0 drops the id column.
        result.getColList().remove(0);
        refused("缺少id字段", result);
        result = supplierResult();
        // A second column named name, whatever its type, breaks the uniqueness rule.
        result.getColList().add(head("name", "重名", ApiIntegrationResult.WidgetType.TEXT_WIDGET, null));
        refused("colEnName必须唯一: name", result);
        result = supplierResult();
        // Two columns are now shown, yet the expected message is the checkbox one, so check() must
        // test the checkbox rule before counting shown columns.
        result.getColList().add(head("tags", "标签", ApiIntegrationResult.WidgetType.CHECKBOX_WIDGET, ApiIntegrationResult.ShowName.YES));
        refused("多选框不能设置showName为\"true\"", result);
        result = supplierResult();
        // With the only shown column hidden, zero columns are shown, which breaks the exactly-one
        // rule as two would.
        result.getColList().get(1).setShowName(ApiIntegrationResult.ShowName.NO);
        refused("有且只能有1个showName设置为\"true\"", result);
        result = supplierResult();
        // Only the id column may omit widgetType; the message names the offending column.
        result.getColList().add(head("note", "备注", null, null));
        refused("非id列的widgetType不能为空，colEnName:note", result);
    }

    @Test
    void dataAndDefaultValuesFollowTheirColumnTypes() {
        ApiIntegrationResult result = supplierResult();
        // An Integer id is refused; data ids must be strings.
        result.getDataList().get(0).put("id", 1);
        refused("dataList中的id必须为字符串格式", result);
        result = supplierResult();
        // A person column holding a list is not enough: each element must be a String, and 7 is an
        // Integer.
        result.getDataList().get(0).put("owners", Arrays.asList(7));
        refused("选人或选部门控件值类型错误，必须为String类型", result);
        result = supplierResult();
        result.getColList().add(head("level", "等级", ApiIntegrationResult.WidgetType.RADIO_WIDGET, null));
        List<Object> twoOptions = Arrays.asList(row("key", "a", "value", "A"), row("key", "b", "value", "B"));
        // Default values are rows like data rows, with an id and a radio cell shaped as {options:
        // [...]}; two options break the one-option rule for radio buttons.
        result.setDefaultValue(new ArrayList<>(Collections.singletonList(row("id", "d", "level", row("options", twoOptions)))));
        refused("单选框必须且只能设置一个选项", result);
        result = supplierResult();
        result.getColList().add(head("tags", "标签", ApiIntegrationResult.WidgetType.CHECKBOX_WIDGET, null));
        // Checkbox options are checked in dataList too: the value 1 is an Integer, not a string.
        result.getDataList().get(0).put("tags", row("options", Collections.singletonList(row("key", "a", "value", 1))));
        refused("多选框option的key或者value类型错误，必须为字符串类型", result);
    }
}

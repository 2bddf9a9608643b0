/*
 * Validates a paged table payload, meaning its column definitions, data rows and default rows, and
 * throws IllegalArgumentException on the first broken rule. check() runs the column pass first
 * because it fills headMapByColEnName. The two row passes then use that map to find each key's
 * column and its widget type. Each value is routed by widget type to a shape check: plain strings
 * for text-like widgets, option maps for radio and checkbox, and string lists for the person and
 * department pickers. The nested Head and enums describe the columns and expose their string forms
 * through getters.
 */
package com.galvonex.cloudflow;

import com.alibaba.fastjson.annotation.JSONField;
import com.galvonex.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class ApiIntegrationResult {

    private int pageCount;
    private int curPage;
    private int rowsCount;
    private List<Head> colList;
    private List<Map<String, Object>> dataList;
    private List<Map<String, Object>> defaultValue;

    /**
     * Filled by checkHead and keyed by column name, the id column included, and kept out of
     * fastjson serialization. Nothing clears it, so a later check() after colList changes still
     * holds the earlier columns.
     */
    @JSONField(serialize = false, deserialize = false)
    private final Map<String, Head> headMapByColEnName = new HashMap<>();

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(int rowsCount) {
        this.rowsCount = rowsCount;
    }

    public List<Head> getColList() {
        return colList;
    }

    public void setColList(List<Head> colList) {
        this.colList = colList;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public List<Map<String, Object>> getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(List<Map<String, Object>> defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Order matters: checkHead must run first, because without headMapByColEnName filled every
     * non-id row key would fail as undefined. Null or empty row lists skip their checks.
     */
    public void check() throws IllegalArgumentException {
        checkHead();
        checkBody();
        checkDefaultValue();
    }

    private void checkHead() throws IllegalArgumentException {
        List<Head> colList = getColList();
        if (Utils.isEmpty(colList)) {
            throw new IllegalArgumentException("colList不能为空");
        }
        int idCount = 0;
        int showNameCount = 0;
        Set<String> uniqueColEnName = new HashSet<>();
        for (Head head : colList) {
            // The id column is counted but exempt from the name, Chinese name, widget type and
            // uniqueness rules below; more than one id column is rejected after the loop.
            if ("id".equals(head.getColEnName())) {
                idCount++;
            }
            // getShowName gives "true" only for ShowName.YES, while NO and unset both give null.
            // Example: columns set to YES, NO and unset give showNameCount 1 and pass.
            if ("true".equals(head.getShowName())) {
                showNameCount++;
                // Compares the enum field itself rather than its name string, so a checkbox column
                // can never be the display-name column.
                if (WidgetType.CHECKBOX_WIDGET.equals(head.widgetType)) {
                    throw new IllegalArgumentException("多选框不能设置showName为\"true\"");
                }
            }
            if (!"id".equals(head.getColEnName())) {
                // Set.add returns false for a name already seen, so the second occurrence is
                // reported; this runs before the emptiness check.
                if (!uniqueColEnName.add(head.getColEnName())) {
                    throw new IllegalArgumentException("colEnName必须唯一: " + head.getColEnName());
                }
                if (Utils.isEmpty(head.getColEnName())) {
                    throw new IllegalArgumentException("非id列的colEnName不能为空");
                }
                if (Utils.isEmpty(head.getColZhName())) {
                    throw new IllegalArgumentException("非id列的colZhName不能为空");
                }
                if (head.getWidgetType() == null) {
                    throw new IllegalArgumentException("非id列的widgetType不能为空，colEnName:" + head.colEnName);
                }
            }
            // The id column is registered too, although checkData handles "id" keys before any
            // lookup.
            headMapByColEnName.put(head.getColEnName(), head);
        }
        // Tested only after the loop, so any per-column error is reported before a missing or
        // extra id.
        if (idCount == 0) {
            throw new IllegalArgumentException("缺少id字段");
        } else if (idCount > 1) {
            throw new IllegalArgumentException("最多只能设置一个id字段");
        }
        if (showNameCount != 1) {
            throw new IllegalArgumentException("有且只能有1个showName设置为\"true\"");
        }
    }

    private void checkDefaultValue() throws IllegalArgumentException {
        List<Map<String, Object>> defaultValue = getDefaultValue();
        if (Utils.isEmpty(defaultValue)) return;
        checkData(defaultValue);
    }

    private void checkBody() throws IllegalArgumentException {
        List<Map<String, Object>> dataList = getDataList();
        if (Utils.isEmpty(dataList)) return;
        checkData(dataList);
    }

    /**
     * Each row must carry an id key. Every entry needs a non-empty key and a non-null value. Other
     * keys must name a column from colList, with a value that fits that column's widget. Example:
     * with column amount as moneyWidget, {"id":"r1","amount":"12.50"} passes, "amount":12.5 fails
     * as not a String, and key "total" fails as undefined.
     */
    private void checkData(List<Map<String, Object>> dataList) throws IllegalArgumentException {
        for (Map<String, Object> data : dataList) {
            if (!data.containsKey("id")) {
                throw new IllegalArgumentException("dataList中缺少id字段");
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                if (Utils.isEmpty(key)) {
                    throw new IllegalArgumentException("dataList中的key不能为空");
                }
                if (val == null) {
                    throw new IllegalArgumentException("dataList中的value不能为空");
                }
                // The continue skips the column lookup, so the id value is held only to being a
                // String.
                if ("id".equals(key)) {
                    if (!(val instanceof String)) {
                        throw new IllegalArgumentException("dataList中的id必须为字符串格式");
                    }
                    continue;
                }
                Head head = headMapByColEnName.get(key);
                if (head == null) {
                    throw new IllegalArgumentException("dataList中的key未定义，key:" + key);
                }
                checkWidgetValueType(head, val);
            }
        }
    }

    /**
     * Dispatches on the name string from Head.getWidgetType; any name not listed falls through to
     * the unsupported-type error.
     */
    private void checkWidgetValueType(Head head, Object value) {
        String widgetType = head.getWidgetType();
        if (WidgetType.CHECKBOX_WIDGET.name.equals(widgetType)) {
            checkCheckboxValue(value);
        } else if (WidgetType.RADIO_WIDGET.name.equals(widgetType)) {
            checkRadioValue(value);
        } else if (WidgetType.TEXT_WIDGET.name.equals(widgetType)
                || WidgetType.TEXT_AREA_WIDGET.name.equals(widgetType)
                || WidgetType.NUMBER_WIDGET.name.equals(widgetType)
                || WidgetType.MONEY_WIDGET.name.equals(widgetType)
                || WidgetType.DATE_WIDGET.name.equals(widgetType)) {
            checkStringValue(value);
        } else if (WidgetType.PERSON_WIDGET.name.equals(widgetType)
                || WidgetType.DEPARTMENT_WIDGET.name.equals(widgetType)) {
            checkListValue(value);
        } else {
            throw new IllegalArgumentException("不支持的控件类型:" + head.getWidgetType());
        }
    }

    /**
     * A checkbox value must be a map whose "options" entry is a non-empty list, and each option
     * goes through checkOption; other keys in the map are ignored.
     */
    private void checkCheckboxValue(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("多选框值类型错误，必须为Map类型");
        }
        Object options = ((Map<?, ?>) value).get("options");
        if (!(options instanceof List)) {
            throw new IllegalArgumentException("多选框选项类型设置错误，必须为List类型");
        }
        if (((List<?>) options).size() < 1) {
            throw new IllegalArgumentException("多选框必须至少设置一个选项");
        }
        for (Object option : (List<?>) options) {
            checkOption(option);
        }
    }

    /**
     * An option map needs String "key" and "value" entries; a missing entry reads as null and
     * fails the instanceof test.
     */
    private void checkOption(Object option) {
        if (!(option instanceof Map)) {
            throw new IllegalArgumentException("多选框option类型错误，必须为Map类型");
        }
        Object optionKey = ((Map<?, ?>) option).get("key");
        Object optionVal = ((Map<?, ?>) option).get("value");
        if (!(optionKey instanceof String) || !(optionVal instanceof String)) {
            throw new IllegalArgumentException("多选框option的key或者value类型错误，必须为字符串类型");
        }
    }

    private void checkRadioValue(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("单选框值类型错误，必须为Map类型");
        }
        Object options = ((Map<?, ?>) value).get("options");
        if (!(options instanceof List)) {
            throw new IllegalArgumentException("单选框选项类型设置错误，必须为List类型");
        }
        // Same shape as a checkbox value, but exactly one option; an empty list fails here.
        if (((List<?>) options).size() != 1) {
            throw new IllegalArgumentException("单选框必须且只能设置一个选项");
        }
        for (Object option : (List<?>) options) {
            checkOption(option);
        }
    }

    /**
     * An empty list passes because the loop has nothing to test; otherwise every element must be a
     * String.
     */
    private void checkListValue(Object value) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("选人或选部门控件值类型错误，必须为List类型");
        }
        for (Object obj : (List<?>) value) {
            if (!(obj instanceof String)) {
                throw new IllegalArgumentException("选人或选部门控件值类型错误，必须为String类型");
            }
        }
    }

    /**
     * Number, money and date values must be strings as well, so a numeric value such as 100 is
     * rejected.
     */
    private void checkStringValue(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("单行文本、多行文本、数字、金额、日期控件值类型错误，必须为String类型");
        }
    }

    /**
     * Setters take enums while getters return their string forms, and those strings are what
     * checkHead and checkWidgetValueType compare.
     */
    public static class Head {
        private ShowName showName;
        private String colZhName; //中文列名
        private String colEnName; //英文列名
        private WidgetType widgetType;
        private DateFormat dateFormat;

        public void setShowName(ShowName showName) {
            this.showName = showName;
        }

        public void setColZhName(String colZhName) {
            this.colZhName = colZhName;
        }

        public void setColEnName(String colEnName) {
            this.colEnName = colEnName;
        }

        public void setWidgetType(WidgetType widgetType) {
            this.widgetType = widgetType;
        }

        public void setDateFormat(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public String getShowName() {
            return showName != null ? showName.val : null;
        }

        public String getColZhName() {
            return colZhName;
        }

        public String getColEnName() {
            return colEnName;
        }

        public String getWidgetType() {
            return widgetType != null ? widgetType.name : null;
        }

        public String getDateFormat() {
            return dateFormat != null ? dateFormat.fmt : null;
        }
    }

    /**
     * YES maps to "true" and NO to null, so NO and an unset column read the same through
     * getShowName.
     */
    public enum ShowName {
        YES("true"),
        NO(null),
        ;

        private final String val;

        ShowName(String val) {
            this.val = val;
        }
    }

    /**
     * The name string of each constant is what checkWidgetValueType compares against a column's
     * widget type.
     */
    public enum WidgetType {
        TEXT_WIDGET("textWidget"),
        TEXT_AREA_WIDGET("textAreaWidget"),
        NUMBER_WIDGET("numberWidget"),
        MONEY_WIDGET("moneyWidget"),
        RADIO_WIDGET("radioWidget"),
        CHECKBOX_WIDGET("checkboxWidget"),
        DATE_WIDGET("dateWidget"),
        PERSON_WIDGET("personSelectWidget"),
        DEPARTMENT_WIDGET("departmentSelectWidget"),
        ;

        private final String name;

        WidgetType(String name) {
            this.name = name;
        }
    }

    /**
     * fmt is the pattern returned by Head.getDateFormat; none of the value checks read it.
     */
    public enum DateFormat {
        yyyyMM("yyyy-MM"),
        yyyyMMdd("yyyy-MM-dd"),
        yyyyMMddHHmm("yyyy-MM-dd HH:mm"),
        HHmm("HH:mm"),
        ;

        private final String fmt;

        DateFormat(String fmt) {
            this.fmt = fmt;
        }
    }
}

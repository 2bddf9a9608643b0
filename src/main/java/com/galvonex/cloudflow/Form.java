/*
 * Holds one parsed form event: ids, action type, top-level widget values keyed by codeId, detail
 * tables whose rows map codeId to value, and a title-to-codeId map. Cloudflow fills it through the
 * setters. Lookups by title translate through the map first and then delegate to the codeId
 * lookups, which pass stored values to a callback action. The is* checks compare actionType with
 * fixed action strings.
 */
package com.galvonex.cloudflow;

import com.galvonex.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Form
{
	private boolean returned;
	private long eventTime;
	private String actionType;
	private String formDefId;
	private String flowInstId;
	private String formInstId;
	private String interfaceName;
	private String eventId;
	private Map<String, Object> widgetValue;
	private Map<String, DetailInstance> details;
	private Map<String, String> widgetTitle2CodeId;

	/**
	 * Action strings that the is* checks below compare against actionType.
	 */
	private static final String ACTION_DELETE = "delete";
	private static final String ACTION_ABANDON = "abandon";
	private static final String ACTION_WITHDRAW = "withdraw";
	private static final String ACTION_DISAGREE = "disagree";
	private static final String ACTION_REACH = "reach";
	private static final String ACTION_AGREE = "agree";
	private static final String ACTION_BEFORE_SUBMIT = "before_submit";
	private static final String ACTION_SUBMIT = "submit";

	
	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public boolean isReturned() {
		return returned;
	}
	public void setReturned(boolean returned) {
		this.returned = returned;
	}
	public long getEventTime() {
		return eventTime;
	}
	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}
	public String getActionType() {
		return actionType;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	public String getFlowInstId() {
		return flowInstId;
	}
	public void setFlowInstId(String flowInstId) {
		this.flowInstId = flowInstId;
	}
	public String getFormInstId() {
		return formInstId;
	}
	public void setFormInstId(String formInstId) {
		this.formInstId = formInstId;
	}
	public Map<String, Object> getWidgetValue() {
		return widgetValue;
	}
	public Map<String, DetailInstance> getDetails() {
		return details;
	}
	public Map<String, String> getWidgetTitle2CodeId() {
		return widgetTitle2CodeId;
	}
	public void setWidgetValue(Map<String, Object> widgetValue) {
		this.widgetValue = widgetValue;
	}
	public void setDetails(Map<String, DetailInstance> details) {
		this.details = details;
	}
	public String getFormDefId() {
		return formDefId;
	}
	public void setFormDefId(String formDefId) {
		this.formDefId = formDefId;
	}
	
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setWidgetTitle2CodeId(Map<String, String> widgetTitle2CodeId) {
		this.widgetTitle2CodeId = widgetTitle2CodeId;
	}
	
	/**
	 * The constant is the receiver of equals, so a null actionType gives false rather than an
	 * exception.
	 */
	public boolean isSubmit() {
		return ACTION_SUBMIT.equals(getActionType());
	}
	
	public boolean isDelete() {
		return ACTION_DELETE.equals(getActionType());
	}
	
	public boolean isAbandon() {
		return ACTION_ABANDON.equals(getActionType());
	}
	
	public boolean isWithdraw() {
		return ACTION_WITHDRAW.equals(getActionType());
	}
	
	public boolean isDisagree() {
		return ACTION_DISAGREE.equals(getActionType());
	}
	
	public boolean isAgree() {
		return ACTION_AGREE.equals(getActionType());
	}
	
	public boolean isReach() {
		return ACTION_REACH.equals(getActionType());
	}

	/**
	 * Requires widgetTitle2CodeId to be set; an unknown title yields a null codeId, which is then
	 * looked up like any other key.
	 */
	public <T> T getWidgetValueByTitle(String title) {
		String codeId = widgetTitle2CodeId.get(title);
		return getWidgetValueByCodeId(codeId);
	}
	
	/**
	 * The anonymous action can only write through a captured object, hence the holder. The value
	 * stays null when the map is empty or lacks the codeId, and the unchecked cast means a wrong T
	 * fails only at the caller's assignment.
	 */
	public<T> T getWidgetValueByCodeId(String codeId) {
		ValueHolder holder=new ValueHolder();
		doWithWidgetValue(codeId, new WidgetValueAction() {
			@Override
			public void run(String c,Object v) {
				holder.value=v;
			}
		});
		return (T)holder.value;
	}
	
	/**
	 * The action runs at most once and receives null for a codeId that is absent; it is not run at
	 * all when Utils.isNotEmpty rejects the map.
	 */
	public void doWithWidgetValue(String codeid, WidgetValueAction action) {
		Map<String, Object> values = widgetValue;
		if (Utils.isNotEmpty(values)) {
			Object value = values.get(codeid);
			action.run(codeid, value);
		}
	}

	/**
	 * Both the table title and the column title are resolved through the same shared map.
	 */
	public <T> List<T> getDetailWidgetValueByTitle(String detailTitle, String title) {
		String detailCodeId = widgetTitle2CodeId.get(detailTitle);
		String codeId = widgetTitle2CodeId.get(title);
		return getDetailWidgetValueByCodeId(detailCodeId, codeId);
	}
	
	/**
	 * Yields one element per non-empty row, in row order, and rows lacking the column contribute
	 * null. Example: rows [{c1:5},{c1:7}] with codeId c1 give [5, 7]; a null codeId gives an empty
	 * list.
	 */
	public<T> List<T> getDetailWidgetValueByCodeId(String detailCodeId,String codeId) {
		final List<T> result=new ArrayList<>();
		doWithDetailWidgetValue(detailCodeId, codeId, new DetailWidgetValueAction() {
			@Override
			public void run(String c,Object v,Map<String,Object>line) {
				if(codeId!=null&&codeId.equals(c))
				{
					result.add((T)v);
				}
			}
		});
		return result;
	}
	
	/**
	 * Nothing runs when details is empty, the table is unknown or it has no rows; empty rows are
	 * skipped without calling the action.
	 */
	public void doWithDetailWidgetValue(String detailCodeId, String codeId, DetailWidgetValueAction action) {
		Map<String, DetailInstance> values = details;
		if (Utils.isNotEmpty(values)) {
			DetailInstance di = values.get(detailCodeId);
			if (di == null) {
				return;
			}
			
			List<Map<String, Object>> lines = di.getWidgetValue();
			if (Utils.isNotEmpty(lines)) {
				for (Map<String, Object> line : lines) {
					if (Utils.isNotEmpty(line)) {
						Object value = line.get(codeId);
						action.run(codeId, value,line);
					}
				}
			}
		}
	}
	
	/**
	 * Mutable box that lets an anonymous action hand a value back to the enclosing method.
	 */
	public static class ValueHolder
	{
		public Object value;
	}
	
	/**
	 * One detail table: its codeId together with its rows, each row mapping a column codeId to its
	 * value.
	 */
	public static class DetailInstance
	{
		private String detailCodeId;
		private List<Map<String, Object>> widgetValue;
		public String getDetailCodeId() {
			return detailCodeId;
		}
		public void setDetailCodeId(String detailCodeId) {
			this.detailCodeId = detailCodeId;
		}
		public List<Map<String, Object>> getWidgetValue() {
			return widgetValue;
		}
		public void setWidgetValue(List<Map<String, Object>> widgetValue) {
			this.widgetValue = widgetValue;
		}
		
	}
	
	public static interface WidgetValueAction
	{
		public void run(String codeId, Object value);
	}
	
	public static interface DetailWidgetValueAction
	{
		public void run(String codeId, Object value,Map<String,Object> line);
	}
}

/*
 * Wraps a workflow service's HTTP gateway. Each remote method builds a URL from the configured
 * host and an endpoint path, appends an access token from the TokenManager, posts the parameter
 * map as JSON and parses the reply into a JSONObject. Callback payloads are AES-decrypted with the
 * configured key. getFormInstanceAsForm and decryptAsForm both pass the reply's "data" object to
 * parseAsForm, which fills a Form from its "formInfo" and "basicInfo" sections. setFormInfo builds
 * one title-to-codeId map shared by top-level widgets, detail tables and detail columns; uploads
 * use a multipart request carrying the separate file token.
 */
package com.galvonex.cloudflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvonex.common.Configuration;
import com.galvonex.common.TokenManager;
import com.galvonex.util.IOUtil;
import com.galvonex.util.Multipart;
import com.galvonex.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供流程处理易搭应用集成的方法
 *
 *
 */
public class Cloudflow
{
	/**
	 * Supplies the host, timeouts and AES key that every call reads; the reference is fixed at
	 * construction.
	 */
	private final Configuration configuration;
	/**
	 * Built from the same configuration; each gateway method asks it for the access token on every
	 * call, and uploadFile asks it for the file token.
	 */
	private final TokenManager tokenManager;
	
	public Cloudflow(Configuration configuration) {
		this.configuration = configuration;
		this.tokenManager = new TokenManager(configuration);
	}
	
	/**
	 * Every JSON gateway call goes through here, so all of them share the configured connect and
	 * read timeouts; the raw response text is returned for parsing.
	 */
	private String post(String url, String param) {
		return IOUtil.post(url, param, configuration.getConnectTimeout(), configuration.getReadTimeout());
	}
	
	/**
	 * 强制刷新accessToken
	 * 
	 */
	public void forceRefreshAccessToken() {
		tokenManager.forceRefreshAccessToken();
	}
	
	/**
	 * 强制刷新fileAccessToken
	 * 
	 */
	public void forceRefreshFileAccessToken() {
		tokenManager.forceRefreshFileAccessToken();
	}
	
	/**
	 * 获取流程表单实例
	 * 
	 * @param param 获取表单实例参数，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getFormInstance(Map<String, String> param) {
		// The token travels as a query parameter, while the body is the param map serialized as
		// JSON; every gateway method below follows this same three-step pattern.
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/viewFormInst?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 获取流程表单实例，并将结果转换为POJO
	 * 
	 * @param param 获取表单实例参数，具体API参数接口参数，参考官网API说明文档
	 * @return 表单对象，接口未返回数据时为null
	 */
	public Form getFormInstanceAsForm(Map<String, String> param) {
		// Null comes back both when no response object was parsed and when the response has no
		// "data" object, so callers cannot tell those two cases apart.
		JSONObject jsonObject = getFormInstance(param);
		if (jsonObject == null) {
			return null;
		}
		JSONObject data = jsonObject.getJSONObject("data");
		if (data == null) {
			return null;
		}
		return parseAsForm(data);
	}
	
	/**
	 * 获取流程节点流转实例ID
	 * 
	 * @param param 流转实例ID参数，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getFlowRecord(Map<String, String> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/getFlowRecord?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}

	/**
	 * 创建流程表单实例
	 * 
	 * @param param 创建流程表单数据，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject createInst(Map<String, Object> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/createInst?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 更新流程表单实例的控件数据
	 * 
	 * @param param 更新数据参数，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject modifyInst(Map<String, Object> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/modifyInst?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 获取表单模版列表（按组织取）
	 * 
	 * @param param 获取表单模版列表参数，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getTemplateListByGroupId(Map<String, Object> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/getByGroupId?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 获取模板详情
	 * 
	 * @param param 获取模板详情参数，具体API参数接口参数，参考官网API说明文档
	 * @return 返回值，具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getTemplateByCodeId(Map<String, String> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/viewFormDef?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 对加密内容进行解密
	 * 
	 * @param cipher 需要解密的数据
	 * @return 具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject decrypt(String cipher) {
		// Input that Utils.isEmpty rejects returns null without building a decryptor.
		if (Utils.isEmpty(cipher)) {
			return null;
		}
		// A new decryptor is created on each call from the configured key; the decrypted text must
		// be JSON, because it goes straight to the parser.
		AESEncryptor encryptor = new AESEncryptor(configuration.getCloudflowKey());
		String plainText = encryptor.decrypt(cipher);
		return JSON.parseObject(plainText);
	}
	
	/**
	 * 对加密内容进行解密，并包转换成自定义form对象
	 * 
	 * @param cipher 需要解密的数据
	 * @return 自定义form
	 */
	public Form decryptAsForm(String cipher) {
		// Callback payloads carry the form under "data", the same layout as the getFormInstance
		// reply, so both paths share parseAsForm.
		JSONObject jsonObject = decrypt(cipher);
		if (jsonObject == null) {
			return null;
		}
		JSONObject data = jsonObject.getJSONObject("data");
		if (data == null) {
			return null;
		}
		return parseAsForm(data);
	}
	
	/**
	 * 将json格式的data数据转换成form实体
	 * 
	 * @param data json格式的data数据
	 * @return form表单实体对象
	 */
	private Form parseAsForm(JSONObject data) {
		// A missing section leaves the matching Form fields at their defaults: without formInfo
		// the three maps stay null, and without basicInfo the ids stay null, returned is false and
		// eventTime is 0.
		Form form = new Form();
		JSONObject formInfo = data.getJSONObject("formInfo");
		if (formInfo != null) {
			setFormInfo(formInfo, form);
		}
		JSONObject basicInfo = data.getJSONObject("basicInfo");
		if (basicInfo != null) {
			setBasicInfo(basicInfo, form);
		}
		return form;
	}
	
	/**
	 * 给表单设置基本信息，如interfaceName、flowInstId
	 * 
	 * @param basicInfo json格式的基本信息
	 * @param form 表单
	 */
	public void setBasicInfo(JSONObject basicInfo, Form form) {
		// Missing keys give null for strings, while getBooleanValue and getLongValue give false
		// and 0, so an absent eventTime cannot be told apart from a zero one.
		form.setFormDefId(basicInfo.getString("formDefId"));
		form.setFlowInstId(basicInfo.getString("flowInstId"));
		form.setFormInstId(basicInfo.getString("formInstId"));
		form.setActionType(basicInfo.getString("actionType"));
		form.setReturned(basicInfo.getBooleanValue("returned"));
		form.setEventTime(basicInfo.getLongValue("eventTime"));
		form.setEventId(basicInfo.getString("eventId"));
		form.setInterfaceName(basicInfo.getString("interfaceName"));
	}
	
	/**
	 * 给表单设置表单数据，如控件值、明细表数据及控件标题与codeId的对照
	 * 
	 * @param formInfo json格式的表单信息
	 * @param form 表单
	 */
	private void setFormInfo(JSONObject formInfo, Form form) {
		// Either map may be absent; processWidgetValue and the isNotEmpty check skip a missing
		// one, so the form still receives empty maps rather than null.
		JSONObject widgetMap = formInfo.getJSONObject("widgetMap");
		JSONObject detailMap = formInfo.getJSONObject("detailMap");

		// The single title map is shared by widgets, table titles and table columns, and later
		// puts overwrite earlier ones; a title used twice therefore resolves to whichever entry
		// the map iteration reached last.
		Map<String, String> widgetTitle2CodeId = new HashMap<>();
		Map<String, Object> widgetValue = new HashMap<>();

		// 处理widgetValue
		processWidgetValue(widgetMap, widgetValue, widgetTitle2CodeId);

		// 处理detailMap
		Map<String, Form.DetailInstance> newDetailValue = new HashMap<>();
		if (Utils.isNotEmpty(detailMap)) {

			for(Map.Entry<String,Object> entry: detailMap.entrySet())
			{
				String detailCodeId = entry.getKey();
				// Each detail entry must be a JSON object; any other value type throws
				// ClassCastException here.
				JSONObject detailValue = (JSONObject) entry.getValue();

				if (detailCodeId == null ||Utils.isEmpty(detailValue) ) continue;
				
				// 明细表标题
				String title = detailValue.getString("title");
				// Maps the table's title to its codeId, so that Form.getDetailWidgetValueByTitle
				// can find the table by name.
				widgetTitle2CodeId.put(title,detailCodeId);

				// widgetValue
				List<Map<String, Object>> lines = (List<Map<String, Object>>) detailValue.get("widgetValue");
				if (Utils.isNotEmpty(lines)) {
					List<Map<String, Object>> newLines = new ArrayList<>();
					for (Map<String, Object> line : lines) {
						Map<String, Object> newLine = new HashMap<>();
						newLines.add(newLine);
						processDetailWidgetValue(line, newLine);
					}
					Form.DetailInstance di = new Form.DetailInstance();
					di.setWidgetValue(newLines);
					di.setDetailCodeId(detailCodeId);
					// A table with no rows gets no DetailInstance, so lookups on it find nothing,
					// although its title and column mappings are still recorded.
					newDetailValue.put(entry.getKey(), di);
				}

				// widgetVos 这是用于对照detail里面属性的key 与 title的关系
				JSONObject widgetVos = detailValue.getJSONObject("widgetVos");
				if (Utils.isNotEmpty(widgetVos)) {
					processDetailWidgetVos(widgetVos, widgetTitle2CodeId);
				}
			}

		}

		form.setWidgetValue(widgetValue);
		form.setDetails(newDetailValue);
		form.setWidgetTitle2CodeId(widgetTitle2CodeId);
	}

	/**
	 * Unwraps each widget of the form {title, value} into codeId->value and title->codeId.
	 * Example: {"w1":{"title":"Amount","value":100}} puts w1->100 into valueMap and Amount->w1
	 * into the title map.
	 */
	private void processWidgetValue(Map<String, Object> originalMap, Map<String, Object> valueMap,
			Map<String, String> widgetTitle2CodeId) {
		if (Utils.isEmpty(originalMap)) {
			return;
		}

		for(Map.Entry<String,Object> entry: originalMap.entrySet()) {
			String codeId = entry.getKey();
			JSONObject value = (JSONObject) entry.getValue();
			// Entries with a null key or an empty value object are skipped, so they appear in
			// neither map.
			if (codeId == null ||Utils.isEmpty(value) ) continue;

			String title = value.getString("title");
			Object newValue = value.get("value");

			valueMap.put(codeId, newValue);
			widgetTitle2CodeId.put(title, codeId);
		}
	}

	/**
	 * Every column entry must be a JSON object; a column missing its title or codeId puts a null
	 * key or null value into the shared map.
	 */
	private void processDetailWidgetVos(JSONObject widgetVos, Map<String, String> widgetTitle2CodeId) {

		for(Map.Entry<String,Object> entry: widgetVos.entrySet()) {
			JSONObject value = (JSONObject) entry.getValue();
			widgetTitle2CodeId.put(value.getString("title"),value.getString("codeId"));
		}
	}

	/**
	 * Makes a shallow copy of one detail row, keeping each value as given, without the title/value
	 * unwrapping used for top-level widgets.
	 */
	private void processDetailWidgetValue(Map<String, Object> originalMap, Map<String, Object> valueMap) {

		if (Utils.isEmpty(originalMap)) {
			return;
		}

		for(Map.Entry<String,Object> entry: originalMap.entrySet()) {
			String codeId = entry.getKey();
			Object value = entry.getValue();
			valueMap.put(codeId, value);
		}
	}
	
	/**
	 * 获取流程状态
	 * 
	 * @param param 流程状态请求参数，具体API参数接口参数，参考官网API说明文档
	 * @return 具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getFlowStatus(Map<String, String> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/getFlowStatus?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}

	/**
	 * 获取传入应用的所有流程模板
	 * 
	 * @param param 获取模板请求参数，具体API参数接口参数，参考官网API说明文档
	 * @return 具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject getTemplates(Map<String, Object> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/getTemplates?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 用户待办代办流程查询接口
	 * 
	 * @param param 查询代办流程参数，具体API参数接口参数，参考官网API说明文档
	 * @return 具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject findFlows(Map<String, Object> param) {
		String url = configuration.getHost() + "/gateway/workflow/form/thirdpart/findFlows?accessToken=";
		url += tokenManager.getAccessToken();
		String retString = post(url, JSON.toJSONString(param));
		return JSON.parseObject(retString);
	}
	
	/**
	 * 上传文件
	 * 
	 * @param filename 上传后显示的文件名
	 * @param filepath 本地文件路径
	 * @return 具体返回接口JSON格式，参考官网API说明文档
	 */
	public JSONObject uploadFile(String filename, String filepath) {
		// Uses the document service path, not the workflow gateway, and is authorized by the file
		// token rather than the access token.
		String url = configuration.getHost() + "/docrest/doc/file/uploadfile";
		try {
			Multipart mu = null;
			String retString = null;
			try {
				mu = new Multipart(url, "utf-8", tokenManager.getFileAccessToken());
				mu.addFilePart(filename, new File(filepath));
			} finally {
				// finish() produces the response text that is parsed below; without a connection
				// there is nothing to finish, and the constructor's IOException goes on.
				if (mu != null) {
					retString = mu.finish();
				}
			}
			// Reached only when finish() ran; if the Multipart constructor threw, its IOException
			// has already left this block.
			return JSON.parseObject(retString);
		} catch (IOException e) {
			// Wraps any IOException from connecting, adding the file or finishing, so callers need
			// no throws clause.
			throw new RuntimeException(e);
		}
	}
	
}

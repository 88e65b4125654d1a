/*
 * Builds a panel of dimension selectors, each a text box keyed "dim_" plus the lowercased
 * dimension number, whose selections are cached and reported to the parent form. After new data it
 * builds controls from getDimensionList and optional extra elements, then fills them from a
 * "dimsvalue" JSON parameter while the parent shows a loading mask. Clicking a box calls the
 * subclass openF7; the returned rows are written as display names into the box, cached in the page
 * cache as a JSON array under "$dimv_" plus the number, and sent to the parent as
 * "queryDimValues_" plus the number. The parent calls receiveMessage either to validate and
 * collect cached selections or to push new context, which rebuilds the controls.
 */
package kd.epm.epbs.formplugin.common.reportform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.bosscheme.BosSchemeHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 维度控制面板
 */
public abstract class AbstractDimCotrolPanelPlugin extends AbstractFormPlugin
		implements
			DynamicPage,
			InetConsumerService,
			IPluginProviderService {

	private static final Log log = LogFactory.getLog(AbstractDimCotrolPanelPlugin.class);

	public static final String QUERY_VALIDATE = "queryValidate";
	/**
	 * Prefix of the op key sent to the parent; the dimension number, in its original case, is
	 * appended.
	 */
	public static final String QUERY_DIM_VALUES = "queryDimValues_";
	public static final String FORMAT_DIM_CONTROL = "format_dim_control";
	
	/**
	 * Page cache prefix for each dimension's selected members; unlike control keys, the number
	 * after it is not lowercased.
	 */
	protected static final String F7_VALUE_CACHE_PREFIX = "$dimv_";
	/**
	 * Only controls and callback action ids starting with this prefix are routed to F7 handling.
	 */
	protected static final String DIM_CONTROLKEY_PREFIX = "dim_";
	public static final String F7_MAPPING_CACHE = "f7_mapping_cache";

	private Long modelId;

	protected Long getModelId() {
		// The page cache takes precedence; otherwise the custom param is turned into a string,
		// which is "null" when the param is absent, before IDUtils.toLong.
		String s = getView().getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(s)) {
			s = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID") + "";
		}
		modelId = IDUtils.toLong(s);
		return modelId;
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void initialize() {
		super.initialize();
		dynamicInit();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initAfterCreateNewData();
	}
	
	protected void initAfterCreateNewData() {
		// The loading mask is shown on the parent; errors are only logged, and the finally block
		// always hides the mask and sends the parent's actions.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		try {
			parentView.showLoading(new LocaleString(""));
			initDimF7Control();
			initDimF7Value();
			// When the parent cached "default_set_query", a client callback of that name is queued
			// on the parent after controls and values are set.
			if (parentView.getPageCache().get("default_set_query") != null) {
				parentView.addClientCallBack("default_set_query");
			}    
		} catch (Exception e) {
			log.error("dimension controls of the page could not be set up", e);
		} finally {
			parentView.hideLoading();
			getView().sendFormAction(parentView);
		}
	}

	protected final String genDimKey(String dimnumber) {
		// Locale.ENGLISH keeps lowercasing independent of the server locale; for example "Entity"
		// gives "dim_entity".
		return DIM_CONTROLKEY_PREFIX + dimnumber.toLowerCase(Locale.ENGLISH);
	}
	
	protected Element createElementNew(Dimension dim) {
		// Hook for getDimensionList2 entries; a null return skips the dimension, and the default
		// returns null, so nothing extra is added.
		return null;
	}

	protected TextEditElement createElement(String number, String name, String entitynumber) {
		// 维度控件复用为文本编辑框，控件key增加固定前缀
		TextEditElement element = new TextEditElement(name, genDimKey(number), entitynumber);
		Style style = element.getStyle();
		Margin margin = new Margin();
		margin.setRight("10px");
		margin.setBottom("10px");
		style.setMargin(margin);
		// The callback receives the field's FieldAp and sets its background color from
		// BosSchemeHelper.
		element.setCustomStyle((fieldAp) -> {
			FieldAp newfilap = (FieldAp) fieldAp;
			newfilap.setFieldBackColor(BosSchemeHelper.getDynamicControlColor());
		});
		element.setNumber(number);
		element.setLabelDirection("v");
		element.setLabelWidth(new LocaleString("100%"));
		element.setTextAlign("left");
		return element;
	}

	/**
	 * 获取维度列表
	 */
	protected abstract List<Dimension> getDimensionList();

	/**
	 * 维度控件初始化
	 */
	protected void initDimF7Control() {
		// Every call replaces the whole page; receiveMessage calls this again on "bizmodel",
		// discarding the earlier elements.
		Area area = new Area("flexpanelap");
		List<Dimension> dimensionList = getDimensionList();
		for (Dimension dim : dimensionList) {
			Element element = createElement(dim.getNumber(), dim.getName(), dim.getMemberTreemodel());
			area.addElement(element);
		}
		
		List<Dimension> dimensionList2 = getDimensionList2();
		for (Dimension dim : dimensionList2) {
			Element elementNew = createElementNew(dim);
			if (elementNew != null) {
				area.addElement(elementNew);
			}
		}

		Page page = new Page();
		page.addArea(area);
		setPage(getView(), page);
		page.updatePage(getView());
	}

	protected List<Dimension> getDimensionList2(){
		return new ArrayList<Dimension>();
	}
	
	protected void initDimF7Value() {
		// The parameter is a JSON object keyed by dimension number; for example {"Entity":[...]}
		// sets control "dim_entity" to formatControlValue's result and caches the raw value's text
		// under "$dimv_Entity".
		String dimsvalue = (String) getView().getFormShowParameter().getCustomParam("dimsvalue");
		if (StringUtils.isNotEmpty(dimsvalue)) {
			JSONObject json = JSON.parseObject(dimsvalue);
			for (Dimension dim : getDimensionList()) {
				Object v = json.get(dim.getNumber());
				if (v != null) {
					getView().getModel().setValue(genDimKey(dim.getNumber()), formatControlValue(dim, v));
					cacheMemeberData(dim.getNumber(), v.toString());
				}
			}
		}
	} 
	
	/**
	 * Turns a raw stored selection into the value shown in the dimension's control.
	 */
	protected abstract Object formatControlValue(Dimension dim, Object v);

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		getDynamicEntityType(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The control key is passed as the F7 key and the element's number as the dimension
		// number; elements of other types are ignored.
		if (key.startsWith(DIM_CONTROLKEY_PREFIX)) {
			Element c = getElement(key);
			if (c instanceof TextEditElement) {
				openF7(key, ((TextEditElement) c).getNumber());
			}else if(c instanceof BaseEditElement) {
				openF7(key, ((BaseEditElement)c).getNumber());
			} 
		}
	}

	/**
	 * 维度控件点击事件
	 * 
	 * @param key
	 * @param dimnumber
	 */
	protected abstract void openF7(String key, String dimnumber);

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		Element element = getElement(e.getKey());
		if (element != null) {
			onGetControlElement(e, element);
		}
	}

	protected Element getElement(String controlKey) {
		Page page = getPage(getView());
		if (page != null) {
			return page.findElementBySign(controlKey);
		}
		return null;
	}

	protected void onGetControlElement(OnGetControlArgs e, Element element) {
		if (TextEditElement.class.isAssignableFrom(element.getClass())) {
			TextEdit edit = new TextEdit();
			edit.setKey(e.getKey());
			edit.setModel(this.getModel());
			edit.setView(this.getView());
			edit.addClickListener(this);
			e.setControl(edit);
		}else {
			e.setControl(element.getControl(getView()));
		} 
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.startsWith(DIM_CONTROLKEY_PREFIX)) {
			// A null return leaves both the control text and the cache unchanged.
			if (closedCallBackEvent.getReturnData() != null) {
				f7ClosedCallBack(actionId, closedCallBackEvent.getReturnData());
			}
		}
	}

	protected void f7ClosedCallBack(String f7Key, Object returnData) {
		// 选中成员返回值均按相同处理
		StringJoiner names = new StringJoiner(",");
		JSONArray values = new JSONArray();
		if (returnData instanceof ListSelectedRowCollection) {
			for (ListSelectedRow data : ((ListSelectedRowCollection) returnData)) {
				JSONObject map = new JSONObject(16);
				map.put("id", data.getPrimaryKeyValue());
				map.put("number", data.getNumber());
				values.add(map);
				names.add(data.getName());
			}
		} else if (returnData instanceof MultiF7Result) {
			for (EpbsSelectedMember data : ((MultiF7Result) returnData).getSelectedMemberList()) {
				JSONObject map = new JSONObject(16);
				map.put("id", data.getId());
				map.put("viewid", data.getViewId());
				map.put("number", data.getNumber());
				map.put("scope", data.scope());
				values.add(map);
				names.add(data.getName());
			}
		}
		getModel().setValue(f7Key, names.toString());
		updateDimValue(f7Key, values);
	}

	protected void updateDimValue(String f7Key, Object values) {
		Element element = getElement(f7Key);
		// Falls back to the raw key when no element matches, so the message and cache entry then
		// use that key.
		String dimNum = f7Key;
		if(element instanceof TextEditElement) {
			dimNum = ((TextEditElement) element).getNumber();
		}else if(element instanceof BaseEditElement){
			dimNum = ((BaseEditElement) element).getNumber();
		}
		// A null values argument is sent as null, and the cache stores an empty string, which
		// later reads back as no selection.
		sendMessage(getView().getFormShowParameter().getParentFormId(), new EpbsContext(QUERY_DIM_VALUES + dimNum, values));
		
		cacheMemeberData(dimNum, values == null ? "" : values.toString());
	} 
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().updateView("flexpanelap");
	}

	/**================================ 维度成员处理-start ===================================================*/ 
	
	protected void cacheMemeberData(String dimNum, String value) {
		getPageCache().put(F7_VALUE_CACHE_PREFIX + dimNum, value);
	}
	
	protected String getMemberDataCache(String dimNum) {
		return getPageCache().get(F7_VALUE_CACHE_PREFIX + dimNum);
	}
	
	protected JSONArray getMemberJSONDataCache(String dimNum) {
		String dimv = getMemberDataCache(dimNum);
		// A missing or empty cache entry yields null rather than an empty array.
		if (StringUtils.isNotEmpty(dimv)) {
			return JSONArray.parseArray(dimv);
		}
		return null;
	}
	
	protected Object getdimMembers(Dimension dim) {
		JSONArray memberDataCache = getMemberJSONDataCache(dim.getNumber());
		// An empty array is treated the same as no selection.
		if (CollectionUtils.isEmpty(memberDataCache)) {
			return null;
		}
		return memberDataCache;
	}
	
	/**================================ 维度成员处理-end ===================================================*/ 
	
	protected EpbsOperationResult queryValidateAndResolve(IContext context) {
		Map<String, Object> map = new HashMap<>(16);
		// 查询维度配置
		List<Dimension> dimensionList = getDimensionList();
		if (CollectionUtils.isEmpty(dimensionList)) {
			return new EpbsOperationResult(false, ResManager.loadKDString("不存在可用维度。",
					"AbstractDimCotrolPanelPlugin_1", "epm-epbs-formplugin", new Object[0]));
		}
		map.put("dims", dimensionList);
		// 解析维度值
		Map<String, Object> o1 = (Map<String, Object>) map.computeIfAbsent("dimsvalue",
				e -> new HashMap<String, Object>(16));
		// 解析维度配置
		for (Dimension dimension : dimensionList) {
			// 查询维度已选择成员
			Object obj = getdimMembers(dimension);
			// A dimension without a selection fails if its control is gone (the dimension changed)
			// or is required; otherwise null is stored for it and the loop continues, so an
			// optional empty "Entity" gives dimsvalue["Entity"] = null.
			if (obj == null || (obj instanceof Collection && ((Collection) obj).isEmpty())) {
				Element element = getElement(genDimKey(dimension.getNumber()));

				if (element == null) {
					return new EpbsOperationResult(false, ResManager
							.loadKDString("“%s”维度存在变更，需重新初始化页面。", "AbstractDimCotrolPanelPlugin_3",
									"epm-epbs-formplugin", new Object[] { dimension.getName() }));
				} else if (element.isMustInput()) {
					return new EpbsOperationResult(false,
							ResManager.loadKDString("“%s”维度不能为空。", "AbstractDimCotrolPanelPlugin_2",
									"epm-epbs-formplugin", new Object[] { dimension.getName() }));
				}
			}
			o1.put(dimension.getNumber(), obj);
		}
		// On success the map holds "dims", the dimension list, and "dimsvalue", the selections
		// keyed by dimension number.
		return new EpbsOperationResult(true, null, map);
	}

	public EpbsOperationResult receiveMessage(IContext context) {
		// 校验场景
		if (QUERY_VALIDATE.equals(context.getOpKey())) {
			return queryValidateAndResolve(context);
		}

		if ("bizmodel".equals(context.getOpKey())) {
			Map<String, Object> data = (Map<String, Object>) context.getData();
			// Each entry is copied into the page cache as text, and a null value removes its key;
			// getModelId, for example, reads "KEY_MODEL_ID" from here.
			if (data != null) { // 将页面之前的上下文信息，传至动态页面，并缓存起来
				data.forEach((k, v) -> {
					if (v != null) {
						getPageCache().put(k, v.toString());
					} else {
						getPageCache().remove(k);
					}
				});
			}
			// 存在模型变更，重新初始化f7控件
			initDimF7Control();
		}
		// Any other op key gets a default result.
		return new EpbsOperationResult();
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 当所有维度成员被删除，通知父窗口，刷新xx维度成员值为“空”。
		if (e.getChangeSet()[0].getNewValue() == null || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
			updateDimValue(e.getProperty().getName(), null);
		}
	}
}

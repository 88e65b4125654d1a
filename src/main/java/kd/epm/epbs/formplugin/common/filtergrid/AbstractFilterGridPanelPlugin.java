/*
 * Builds a form panel that pairs a filter grid with a dynamically generated control area, and
 * turns the user's filter into stored values. On initialize it calls dynamicInit from DynamicPage
 * and registers itself for the grid's F7 events. After new data, the subclass fills the
 * "flexpanelap" area and the resulting page is stored on the view. Before binding, the grid gets
 * the MetaUtils.clone result of the form's entity type and its columns; after binding, a saved
 * condition is restored from the show parameter. getFormatResultData reads the grid back as
 * condition JSON plus a serialized QFilter, and onGetControl resolves dynamic control keys against
 * the stored page.
 */
package kd.epm.epbs.formplugin.common.filtergrid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MetaUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public abstract class AbstractFilterGridPanelPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener,
		BeforeFilterF7SelectListener, DynamicPage {

	public static final String QUERY_VALIDATE = "queryValidate";
	
	/**
	 * Key of the condition JSON, read from the show parameter's custom params when restoring and
	 * written into the result map of getFormatResultData.
	 */
	public static final String FILTERGRID_VALUE = "filtergridValue";
	/**
	 * Key under which getFormatResultData stores the serialized QFilter built from the same
	 * condition.
	 */
	public static final String FILTERGRID_VALUE2 = "filtergridValue2";
	
	/**
	 * Key of the filter grid control; listener registration, column setup, restore and result
	 * reading all look it up by this key.
	 */
	protected static final String FILTER_GRID_AP = "filtergridap";
	
	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void initialize() {
		super.initialize();
		dynamicInit();
		
		// Registration happens on every initialize, so grid F7 events reach beforeF7Select and
		// filterGridF7Click below.
		addFilterGridListener();
	}
	
	public void addFilterGridListener() {
		FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
		filterGrid.addBeforeF7SelectListener(this);
		filterGrid.addFilterGridF7ClickEvents(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The dynamic area is built only when new data is created; the page stored here is the one
		// getElement later searches.
		initDynamicControl();
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// filter grid
		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRID_AP);
		
		// The grid receives the result of MetaUtils.clone, not the model's entity type object
		// itself, while formatQfilter builds against the model's type.
		MainEntityType dataEntityType = (MainEntityType)MetaUtils.clone(this.getView().getModel().getDataEntityType());
        filterGrid.setMainEntityType(dataEntityType);
        
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(dataEntityType);
        // Columns come from the overridable initDynamicFilterGrid; fillDataIntoFilterGrid later
        // matches saved rows against each column's "fieldName" entry.
        filterGrid.setFilterColumns(initDynamicFilterGrid(getFilterFieldsParameter));
	}
	
	// 配置过滤器字段，默认取主实体字段，如需过滤F7字段，请重写该方法
    protected List<Map<String, Object>> initDynamicFilterGrid(GetFilterFieldsParameter getFilterFieldsParameter) {
    	EntityTypeUtil tool = new EntityTypeUtil();
    	// Alias-empty field properties are requested and field compare types are not, before the
    	// columns are created from the parameter.
    	getFilterFieldsParameter.setNeedAliasEmptyFieldProp(true);
    	getFilterFieldsParameter.setNeedFieldCompareType(false);
        return EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
    }

	/**
	 * 动态初始化
	 * @param area
	 */
	protected abstract void createElements(Area area);

	/**
	 * 控件动态初始化
	 */
	protected final void initDynamicControl() {
		// Each call builds a new page holding the single area "flexpanelap", the same key
		// afterBindData refreshes.
		Area area = new Area("flexpanelap");
		createElements(area);
		Page page = new Page();
		page.addArea(area);
		setPage(getView(), page);
		page.updatePage(getView());
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		getDynamicEntityType(e);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Keys not found in the stored page give null, leaving the control the framework already
		// resolved.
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
		// Text edit elements become a TextEdit bound to this model and view, with this plugin as
		// click listener; other elements build their own control.
		if (TextEditElement.class.isAssignableFrom(element.getClass())) {
			TextEdit edit = new TextEdit();
			edit.setKey(e.getKey());
			edit.setModel(this.getModel());
			edit.setView(this.getView());
			edit.addClickListener(this);
			e.setControl(edit);
		} else {
			e.setControl(element.getControl(getView()));
		}

	}
	
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

	}

	public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().updateView("flexpanelap");
		fillDataIntoFilterGrid();
	}
	
	/**
	 * 把页面参数中已保存的过滤条件回填到过滤器中
	 */
	protected void fillDataIntoFilterGrid() {
		// A null or empty parameter means no condition is restored.
		String jsonStr = (String) this.getView().getFormShowParameter().getCustomParam(FILTERGRID_VALUE);

		if (StringUtils.isNotEmpty(jsonStr)) {
			FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRID_AP);
			FilterCondition filterCondition = SerializationUtils.fromJsonString(jsonStr, FilterCondition.class);
			// 移除过滤器中已不存在的字段，并提示用户
			Set<String> set = new HashSet<>(2);
			// Rows whose field name matches no current grid column are dropped, and the part
			// before the first dot is collected; for example rows on "material.number" and
			// "material.name" both add only "material" to the set.
			filterCondition.getFilterRow().removeIf(e->{
				if (filterGrid.getFilterColumns().stream().noneMatch(a->a.get("fieldName").equals(e.getFieldName())))
				{
					set.add(e.getFieldName().split("\\.")[0]);
					return true;
				}else
					return false;
			});
			if (CollectionUtils.isNotEmpty(set)){
				// The warning lists the dropped names joined by commas, and the cleaned condition
				// is still applied to the grid below.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("字段“%s”已不存在，请重新配置，否则配置条件无法生效。", "AbstractFilterGridPanelPlugin_2", "epm-epbs-formplugin",
						new Object[0]), set.stream().collect(Collectors.joining(","))));

			}

			filterGrid.SetValue(filterCondition);
		}
	}
	
	/**
	 * The result is always built with the success flag true; a conversion failure only adds a
	 * message.
	 */
	public EpbsOperationResult getFormatResultData() {
		Map<String, Object> map = new HashMap<>(16);
		
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

		// With no filter rows the map stays empty.
		if (!filterCondition.getFilterRow().isEmpty()) {
			map.put(FILTERGRID_VALUE, SerializationUtils.toJsonString(filterCondition));
			try {
				// filtergridValue2为构造后的过滤条件
				map.put(FILTERGRID_VALUE2, formatQfilter(filterCondition).toSerializedString());
			}catch (Exception ex) {
				// On failure the map already holds FILTERGRID_VALUE but lacks FILTERGRID_VALUE2.
				return new EpbsOperationResult(true, ResManager.loadKDString("数据转换失败；请检查通用过滤，是否存在字段变更，否则配置的数据将无效。", "AbstractFilterGridPanelPlugin_1", "epm-epbs-formplugin",
						new Object[0]), map);
			}
		}
		return new EpbsOperationResult(true, null, map);
	}
	
	protected QFilter formatQfilter(FilterCondition filterCondition) {
		FilterBuilder filterBuilder = new FilterBuilder(getView().getModel().getDataEntityType(), filterCondition, true);//初始化过滤条件构造器
		filterBuilder.buildFilter(false);
		QFilter qFilter = filterBuilder.getQFilter();
		// The callback rewrites each "=" comparison against QEmptyValue into "is null" with a null
		// value, so a row like "field equals empty" ends up as "field is null".
		QFBuilder.iterator(qFilter,qf-> {
			if ("=".equals(qf.getCP()) && qf.getValue() instanceof QEmptyValue){
				qf.__setValue(null);
				qf.__setCP("is null");
			}
		});
		return filterBuilder.getQFilter();
	}

}

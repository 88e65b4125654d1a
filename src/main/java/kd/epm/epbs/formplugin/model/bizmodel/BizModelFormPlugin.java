/*
 * Backs a form for editing a business model or business domain: a header with number and name, and
 * a dimension entry grid "dimlist" whose selected row is mirrored into a detail panel of "a_"
 * fields. Loading starts in afterCreateNewData, which calls initData to read the record and its
 * dimension rows, clone them when copying, and lock cells per row. Toolbar and operation events
 * lead to number and reference checks, a save through a subclass-supplied action, or modal pages
 * for adding, selecting and managing dimensions, whose results return through closedCallBack. A
 * confirm dialog with a callback id guards unsaved changes before refresh, close or opening the
 * dimension manager. Shared state is the "pkid" value, the page-cache "isCopy" flag, the "id"
 * custom parameter and the model's data-changed flag; subclasses supply the model type, entity
 * name, row loading and building, save action and default dimension types.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.JumpTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.ViewTreeF7SelectListener;

import org.jetbrains.annotations.NotNull;

/**
 * 业务模型基础插件
 */
public abstract class BizModelFormPlugin extends AbstractBaseFormPlugin
		implements RowClickEventListener, IMetaDataEntity, HyperLinkClickListener, IBizModelForm {

	protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelFormPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Hooks toolbar item clicks, row clicks and hyperlink clicks on the dimension grid, and the F7
	 * listener of the "dimview" field. The model id and the current dimension id are read once
	 * here and captured by that listener.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addItemClickListeners("toolbarap");
		EntryGrid entryGrid = this.getControl("dimlist");
		entryGrid.addRowClickListener(this);
		entryGrid.addHyperClickListener(this);

		ViewTreeF7SelectListener viewTreeF7SelectListener = getViewTreeF7SelectListener(getModelId(),
				getCurrentDimId(), this);
		BasedataEdit dimview = (BasedataEdit) this.getControl("dimview");
		dimview.addBeforeF7SelectListener(viewTreeF7SelectListener);
	}

	/**
	 * Returns a view-tree F7 listener that, before each F7 opens, sets the captured dimension and
	 * model ids, a group filter taken from the current row and the common-group check flag, and
	 * then runs the base F7 handling. Subclasses can override it to build another listener.
	 */
	protected ViewTreeF7SelectListener getViewTreeF7SelectListener(long modelId, long dimId,
                                                                    AbstractFormPlugin formPlugin) {
		return new ViewTreeF7SelectListener(formPlugin, dimId) {
							@Override
							public void beforeF7Select(BeforeF7SelectEvent e) {
								// Any exception while preparing these settings is ignored, so
								// super.beforeF7Select still runs with whatever had been set
								// before the exception.
								try {
									setDimensionId(dimId);
									DynamicObject dimListCurrentDy = BizModelFormPlugin.this.getDimListCurrentDy();
									long viewGroupId = BizModelFormPlugin.this.getViewGpIdF7(dimListCurrentDy);
									// A group id of 0 means getViewGpIdF7 found nothing to
									// restrict to, so no group filter is added.
									if (viewGroupId != 0) {
										setGpFilter(new QFilter("id", "=", viewGroupId));
									}
									setModelId(modelId);
									setCheckGpCommonFlag(true);
								} catch (Exception e1) {
								}
								super.beforeF7Select(e);
							}
						};
	}
	/**
	 * Returns the group id of the first view on the enabled relation row that matches the row's
	 * dimension. Biz models match on bizmodel, domains on bizmodel.businessdomainid. It returns 0 for an
	 * unsaved model, another model type, no enabled row, or a row without views.
	 */
	protected long getViewGpIdF7(DynamicObject curRow){
		long bizModelIdOrDomainId = this.getId();
		if(bizModelIdOrDomainId == 0){
			return 0L;
		}
		long currentDimId = curRow.getLong("dimension_id");
		DynamicObject enableDimInfo = null;
		// The dimension and enabled conditions are shared; the model-type branch below adds either
		// the biz model condition or the business domain condition on top of them.
		QFilter filter = new QFilter("dimension", "=", currentDimId).and("isenable", "=", true);
		if(getModelType().isBizModel()){
			enableDimInfo = BusinessDataServiceHelper.loadSingleFromCache(this.getMetaDataEntity(getView(), "epbs_relationmodelentity"),
					"dimmembers,dimmembers.view",
					filter.and("bizmodel", "=", bizModelIdOrDomainId).toArray());

		}else if(getModelType() == BizModelTypeEnum.DOMAIN){
			enableDimInfo = BusinessDataServiceHelper.loadSingleFromCache(this.getMetaDataEntity(getView(), "epbs_relationmodelentity"),
					"dimmembers,dimmembers.view",
					filter.and("bizmodel.businessdomainid", "=", bizModelIdOrDomainId).toArray());
		}
		if(enableDimInfo != null){
			DynamicObjectCollection dimViews = enableDimInfo.getDynamicObjectCollection("dimmembers");
			if(!dimViews.isEmpty()){
				// Only the first view on the relation row decides the group; its ViewBean is taken
				// from the model cache by view id.
				ViewBean view = (ViewBean)this.getModelCache().getViewById(dimViews.get(0).getLong("view_id"));
				return view.getGroupId();
			}
		}
		return 0L;
	}

	/**
	 * Returns 0 when the grid has no current row, for example on a new form before any row is
	 * clicked.
	 */
	protected long getCurrentDimId() {
		DynamicObject dimListCurrentDy = getDimListCurrentDy();
		return dimListCurrentDy != null ? dimListCurrentDy.getLong("dimension_id") : 0L;
	}

	protected abstract BizModelTypeEnum getModelType();

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The copy request is kept in the page cache under "isCopy"; save removes that key after a
		// successful save.
		if (getView().getFormShowParameter().getCustomParam("isCopy") != null) { // 复制
			getView().getPageCache().put("isCopy", "1");
		}

		// The "id" custom parameter is written into "pkid" before initData loads base info and
		// rows.
		Object id = getView().getFormShowParameter().getCustomParam("id");
		if (id != null) {
			getModel().setValue("pkid", id);
		}
		this.getView().setVisible(false, "disableflex", "enableflex");
		this.getView().setVisible(false, "baseinfoap");
		initData();
		// Resetting the flag keeps the values written during loading from counting as user edits,
		// which isChangeData checks before close, refresh and opening the dimension manager.
		getModel().setDataChanged(false);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		if (isCopy()) {
			getModel().setValue("pkid", getView().getFormShowParameter().getCustomParam("id"));
		}
		DynamicObject bizModel = loadBaseInfo();
		setBaseInfo(bizModel);

		initDimList();
		lockDimList();
		getView().updateView("dimlist");
		this.getView().setVisible(false, "baseinfoap");
		this.getView().setVisible(true, "tipap");
		// Loading writes many values through the model; clearing the flag here makes a reloaded
		// form count as unchanged.
		getModel().setDataChanged(false);
		if (isCopy()) {
			getModel().setValue("pkid", 0L);
		}
	}

	/**
	 * Replaces the grid content with the subclass's rows; in copy mode the rows are cloned first
	 * so they carry new ids.
	 */
	public void initDimList() {
		DynamicObject[] dynamicObjects = loadDimList();
		if (isCopy()) {
			dynamicObjects = cloneDimListDataWithCopyOp(dynamicObjects);
		}
		setDimListData(dynamicObjects);
	}

	/**
	 * 加载业务模型基础信息
	 * 
	 * @return 业务模型基础信息
	 */
	protected DynamicObject loadBaseInfo() {
		DynamicObject bizModel = null;
		long id = getId();
		if (id != 0) {
			bizModel = BusinessDataServiceHelper.loadSingle(id, getBizModelEntity());
		}
		return bizModel;
	}

	/**
	 * 加载业务模型的维度列表信息
	 *
	 * @return 维度列表信息
	 */
	protected abstract DynamicObject[] loadDimList();

	/**
	 * 设置业务模型基础信息
	 * 
	 * @param dynamicObject 动态对象
	 */
	protected void setBaseInfo(DynamicObject dynamicObject) {
		// In copy mode only "pkid" is taken from the source, so number and name stay empty and
		// editable for the new model; an existing model gets its number and name and the number
		// field is disabled.
		if (dynamicObject != null) {
			getModel().setValue("pkid", dynamicObject.get("id"));
			if (!isCopy()) {
				getModel().setValue("number", dynamicObject.get("number"));
				getModel().setValue("name", dynamicObject.get("name"));
				this.getView().setEnable(false, "number");
			}
		}
	}

	/**
	 * CloneHelper.clone calls the callback for each old and new object pair; only the new object
	 * is adjusted.
	 */
	protected DynamicObject[] cloneDimListDataWithCopyOp(DynamicObject[] dimList) {
		return CloneHelper.clone(dimList, (oldDy, newDy) -> changeDimListDataIdWithCopy(newDy));
	}

	/**
	 * Each cloned row gets a fresh global id. For biz models the row is also set disabled and
	 * every "dimbasedatas" entry gets "bdenableflag" "0"; domain rows keep their flags.
	 */
	protected void changeDimListDataIdWithCopy(DynamicObject newDy) {
		// id
		newDy.set("id", GlobalIdUtil.genGlobalLongId());
		if (getModelType().isBizModel()) {
			// 复制的维度设为停用状态
			newDy.set("isenable", "0");
			// 重置当前维度"业务主数据应用"的启用标记为"否"
			DynamicObjectCollection dimbasedatas = newDy.getDynamicObjectCollection("dimbasedatas");
			if (CollectionUtils.isNotEmpty(dimbasedatas)) {
				for (DynamicObject dimbasedata : dimbasedatas) {
					dimbasedata.set("bdenableflag", "0");
				}
			}
		}
	}

	/**
	 * 设置维度列表数据
	 * 
	 * @param dimList 维度列表数据
	 */
	public void setDimListData(DynamicObject[] dimList) {
		// Clears the grid, creates one row per element and fills them by position, so element i
		// lands in row i. A null or empty array leaves the grid empty. A KDBizException from one
		// row stops filling that row only, and the loop continues with the next one.
		getModel().deleteEntryData("dimlist");
		if (dimList != null && dimList.length > 0) {
			getModel().batchCreateNewEntryRow("dimlist", dimList.length);
			DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("dimlist");
			for (int i = 0; i < dimList.length; i++) {
				DynamicObject dimRef = dimList[i];
				DynamicObject entry = dynamicObjects.get(i);

				try {
					// 设置维度信息
					setDimRow(dimRef, entry, i);
				} catch (KDBizException e) {

				}
			}
		}
	}

	/**
	 * 设置维度信息
	 * 
	 * @param dimRef 业务模型关系实体维度对象
	 * @param row    维度列表中当前行
	 */
	public void setDimRow(DynamicObject dimRef, DynamicObject row, int rowIndex) {
		// dimRef is either a dimension object itself, recognised by its entity name, or a relation
		// row that refers to a dimension and carries a create type. The grid row id is always
		// copied from dimRef, so for a bare dimension it is the dimension's own id.
		DynamicObject dimension;
		if (dimRef.getDynamicObjectType().getName().equals(this.getMetaDataEntity(getView(), "epbs_dimension"))) {
			dimension = dimRef;
		} else {
			dimension = dimRef.getDynamicObject("dimension");
			row.set("createtype", dimRef.get("createtype"));
		}
		Long id = dimRef.getLong("id");
		row.set("id", id);
		if (dimension != null) {
			row.set("dimension", dimension);
			row.set("dimnumber", dimension.get("number"));
			row.set("dimname", dimension.get("name"));
			row.set("shortnumber", dimension.get("shortnumber"));
			row.set("dimdescription", dimension.get("description"));
			row.set("dimtype", dimension.getString("dtypeid.name"));
			// Views are filled only for dimension types whose cached type says views are shown;
			// other rows keep an empty "dimview".
			if (DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid_id")).isShowView()) {
				// 设置维度视图
				DynamicObjectCollection dimviews = row.getDynamicObjectCollection("dimview");
				DynamicObjectCollection dynamicObjectCollection;
				// Relation rows keep their views under "dimviews" or "dimmembers"; the first name
				// is tried and the second is used when reading the first throws.
				try {
					dynamicObjectCollection = dimRef.getDynamicObjectCollection("dimviews");
				} catch (Exception ee) {
					dynamicObjectCollection = dimRef.getDynamicObjectCollection("dimmembers");
				}
				// With no stored views, a row that carries a business domain id takes the domain's
				// view ids for this dimension, written through the model at rowIndex. Failures in
				// this lookup are ignored and the row stays without views.
				if (dynamicObjectCollection.isEmpty()) {
					try {
						long bizModelDomainId = dimRef.getLong("businessdomainid_id");
						if (bizModelDomainId != 0) {
							long dimensionId = dimension.getLong("id");
							EpbsModelCache modelCache = getModelCache();
							if (modelCache.getDimTypeByDimensionId(dimensionId).isShowView()) {
								BizModelDomainBean bizModelDomainBean = modelCache.getBizModelDomainById(bizModelDomainId);
								List<Long> dimViewIds = bizModelDomainBean.getDimViewIds(dimension.getLong("id"));
								if (dimViewIds != null) {
									getModel().setValue("dimview", dimViewIds.toArray(), rowIndex);
								}
							}
						}
					} catch (Exception eee) {

					}
				}
				// Each stored view becomes a new multi-basedata entry whose "fbasedataid" is the
				// referenced view object.
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					DynamicObject dimView = dimviews.addNew();
					dimView.set("fbasedataid", dynamicObject.get("view"));
				}
				row.set("dimview", dimviews);
			}
		}
		// The check box is true only when "aggoprttype" equals the DYNAMIC_CALC value;
		// getStorageType maps the flag back to the stored value.
		row.set("dynamic_calc", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dimRef.getString("aggoprttype")));
	}

	/**
	 * 属性改变事件
	 * 
	 * @param e 属性改变参数
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void propertyChanged(PropertyChangedArgs e) {
		// Edits to detail-panel fields are copied into the current grid row when needSetRowData
		// accepts the field; by default only "a_dimname" is accepted and needSetDimInfo never
		// triggers, and subclasses widen either hook.
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (needSetRowData(name)) {
			setRowData(name);
		} else if (needSetDimInfo(name)) {
			setDimInfo();
		}
	}

	protected boolean needSetRowData(String field) {
		return "a_dimname".equals(field);
	}

	protected boolean needSetDimInfo(String field) {
		return false;
	}

	protected abstract String getBizModelEntity();

	@Override
	@SuppressWarnings("rawtypes")
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operation = formOperate.getOperateKey();
		// Both save keys check the number. A blank number cancels without a message, checkNumber
		// reports format problems as a KDBizException shown as a tip, and a duplicate number
		// within the same model is rejected only for a new, unsaved record (ADDNEW status and id
		// 0).
		if ("save".equals(operation) || "saveandenable".equals(operation)) {
			String number = (String) getModel().getValue("number");
			if (StringUtils.isBlank(number)) {
				args.setCancel(true);
				return;
			}
			try {
				BizModelServiceHelper.checkNumber(number);
				OperationStatus status = getView().getFormShowParameter().getStatus();
				long id = getId();
				boolean sca = status.equals(OperationStatus.ADDNEW) && id == 0L;
				if (sca && QueryServiceHelper.exists(getBizModelEntity(),
						new QFilter("number", "=", number).and("model", "=", getModelId()).toArray())) {
					getView().showTipNotification(String.format(ResManager.loadKDString("体系内已存在编码为“%s”的模型。",
							"BizModelDomainFormPlugin_23", "epm-epbs-formplugin", new Object[0]), number));
					args.setCancel(true);
				}
			} catch (KDBizException e) {
				getView().showTipNotification(e.getMessage());
				args.setCancel(true);
			}
		} else if ("deleteentry".equals(operation)) {
			// Deleting rows is checked only for a saved record with a selection. For domains every
			// selected dimension goes through judgeRef, and the first failure shows its message
			// and cancels the whole delete; biz models skip this check.
			Long id = getId();
			EntryGrid entryGrid = this.getControl("dimlist");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length > 0 && id != 0) {
				EpbsModelCache modelCache = EpbsModelCacheHelper
						.getCacheClearThreadOnlyForBuildModel(getModelId());
				DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel()
						.getEntryEntity("dimlist");
				for (int selectRow : selectRows) {
					DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
					long dimension = dynamicObject.getLong("dimension_id");
					if (getModelType() == BizModelTypeEnum.DOMAIN) {
						try {
							BizModelServiceHelper.judgeRef(id, dynamicObject.getString("dimname"), dimension, modelCache);
						} catch (KDBizException e) {
							getView().showTipNotification(e.getMessage());
							args.setCancel(true);
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Both refresh buttons share one path; other item keys are left to the base class.
		switch (key) {
		case "btn_refresh":
		case "btn_mrefresh":
			refreshData();
			break;
		case "btn_close":
			close();
			break;
		default:
		}
	}

	/**
	 * With unsaved changes the user must confirm; the "btn_close" callback id leads
	 * confirmCallBack to close the view when the answer is Yes.
	 */
	private void close() {
		if (isChangeData()) {
			this.getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接退出？若不保存，将丢失这些更改。",
					"BizModelDomainFormPlugin_5", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("btn_close", this));
		} else {
			getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (MessageBoxResult.Yes == evt.getResult()) {
			switch (evt.getCallBackId()) {
			case "btn_refresh":
				initData();
				getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelDomainFormPlugin_6",
						"epm-epbs-formplugin", new Object[0]));
				break;
			case "btn_close":
				getView().close();
				break;
			// The custom value carries the dimension id as text; blank means no focus node. If
			// save fails, the dimension management page is not opened.
			case "btn_showdowdku":
				// The model is saved first so the manager page sees the saved dimensions.
				if (!save(true)) {
					break;
				}
				String dimId = evt.getCustomVaule();
				if (StringUtils.isNotBlank(dimId)) {
					showDoWdKu(Long.parseLong(dimId));
				} else {
					showDoWdKu(null);
				}
				break;
			default:
			}
		}
	}

	/**
	 * Builds the header and rows, lets the subclass's action persist them and reports whether it
	 * succeeded. On success the new id is stored in the "id" custom parameter and in "pkid", the
	 * copy flag is cleared so later reloads read the saved record, initData reloads everything and
	 * resets the change flag, and the model type and source fields are locked. On failure the form
	 * keeps its current state.
	 */
	public boolean save(boolean showSuccessMsg) {
		DynamicObject bizModel = buildBizModel();
		List<DynamicObject> dimList = buildDimList();

		AbstractBizModelAction action = getBizModelAction(getModelId(), bizModel, dimList);
		action.setShowSuccessMsg(showSuccessMsg);
		EpbsOperationResult epbsOperationResult = action.doAction();
		if (epbsOperationResult.isSuccess()) {
			long pkId = action.getBizModelId();
			getView().getFormShowParameter().setCustomParam("id", pkId);
			getModel().setValue("pkid", pkId);
			getPageCache().remove("isCopy");
			initData();
			this.getView().setEnable(false, "modeltype", "modelsource");
			return true;
		}
		return false;
	}

	/**
	 * A new record is created when the id is 0; otherwise the stored record is loaded so fields
	 * this form does not edit keep their values. Only number, name and the owning model are
	 * overwritten.
	 */
	public DynamicObject buildBizModel() {
		long id = getId();
		DynamicObject bizModel;
		if (id == 0) {
			bizModel = DynamicObjectUtils.newDynamicObject(getBizModelEntity());
		} else {
			bizModel = BusinessDataServiceHelper.loadSingle(id, getBizModelEntity());
		}
		long modelId = getModelId();
		bizModel.set("number", getModel().getValue("number"));
		bizModel.set("name", getModel().getValue("name"));
		bizModel.set("model", modelId);
		return bizModel;
	}

	/**
	 * 收集维度列表中的数据
	 * 
	 * @return 维度列表
	 */
	abstract List<DynamicObject> buildDimList();

	public boolean isChangeData() {
		return getModel().getDataChanged();
	}

	protected abstract AbstractBizModelAction getBizModelAction(long modelId, DynamicObject bizModel,
			List<DynamicObject> dimList);

	/**
	 * Same guard as close: with unsaved changes the reload waits for a Yes under "btn_refresh",
	 * which confirmCallBack answers with the same reload and success message.
	 */
	public void refreshData() {
		if (isChangeData()) {
			this.getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接刷新？若不保存，将丢失这些更改。",
					"BizModelDomainFormPlugin_7", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("btn_refresh", this));
		} else {
			initData();
			getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelDomainFormPlugin_6",
					"epm-epbs-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A failed operation stops here; a missing result counts as success, so the follow-up
		// steps still run.
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operationResult != null && !operationResult.isSuccess()) {
			return;
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The "save" operation key leads to this plugin's own save, which persists through the
		// subclass action and shows its success message.
		if ("save".equals(operateKey)) { // 保存
			save(true);
		}
		if ("dim_add".equals(operateKey)) { // 添加新的维度
			dimAdd();
		}
		// After rows are removed the detail panel is refreshed from the new current row, and the
		// form is marked changed because the removal is not saved yet.
		if ("deleteentry".equals(operateKey)) { // 删除维度
			setDimInfo();
			getModel().setDataChanged(true);
		} else if ("dowd".equals(operateKey)) { // 维度视图管理
			clickShowDoWdKu(null);
		} else if ("dim_select".equals(operateKey)) {
			dimSelect();
		}
	}

	/**
	 * Opens the modal page for adding a new dimension; its result comes back through the "dim_add"
	 * close callback to dimDddClose. Existing dimension numbers are passed lowercased so the page
	 * can compare them regardless of case. Biz models pass their id only once saved, while domains
	 * always pass "businessdomainid", which is 0 for an unsaved domain.
	 */
	protected void dimAdd() {
		FormShowParameter dimSelectPage = new FormShowParameter();
		dimSelectPage.setFormId(getMetaDataEntity(getView(), "epbs_bizmodel_dim_select"));
		dimSelectPage.getOpenStyle().setShowType(ShowType.Modal);
		dimSelectPage.setCloseCallBack(new CloseCallBack(this, "dim_add"));
		dimSelectPage.setCustomParam("model", getModelId());
		dimSelectPage.setCustomParam("numbers", getModel().getEntryEntity("dimlist").stream()
				.map(o -> o.getString("dimnumber").toLowerCase()).collect(Collectors.toList()));
		long id = getId();
		if (getModelType().isBizModel()) {
			if (id != 0) {
				dimSelectPage.setCustomParam("bizModelId", id);
			}
		} else {
			dimSelectPage.setCustomParam("businessdomainid", id);
		}
		List<String> dimTypeList = getDimTypeListAndFixTypeFlag(dimSelectPage);
		dimSelectPage.setCustomParam("dimTypeList", SerializationUtils.toJsonString(dimTypeList));
		String jumpType = getModelType() == BizModelTypeEnum.DOMAIN ? JumpTypeEnum.BUSS_DOMAIN.getValue()
				: JumpTypeEnum.BIZ_MODEL.getValue();
		dimSelectPage.setCustomParam("jumpType", jumpType);
		getView().showForm(dimSelectPage);
	}

	public BizModelService getBizModelService() {
		return new BizModelService(getModelId());
	}

	/**
	 * Returns the types of the dimensions already in the grid and, as a side effect, sets
	 * "fixTypeList" to "1" on the given page when stored data already exists for this biz model or
	 * domain. The jump type only chooses which of the two data checks runs.
	 */
	@NotNull
	private List<String> getDimTypeListAndFixTypeFlag(FormShowParameter dimSelectPage) {
		List<String> dimTypeList = getDimTypeList();
		String jumpType = getModelType() == BizModelTypeEnum.DOMAIN ? JumpTypeEnum.BUSS_DOMAIN.getValue()
				: JumpTypeEnum.BIZ_MODEL.getValue();
		boolean existCube;
		if (JumpTypeEnum.BIZ_MODEL.getValue().equals(jumpType)) {
			existCube = BizModelServiceHelper.isBizModelExistDataInDb(getModelId(), getId());
		} else {
			existCube = BizModelServiceHelper.isDomainExistDataInDb(getModelId(), getId());
		}

		if (existCube) {
			dimSelectPage.setCustomParam("fixTypeList", "1");
		}
		return dimTypeList;
	}

	/**
	 * 不存在公共视图或当前模型视图的维度
	 *
	 * @return 不存在可用视图成员的维度集合
	 */
	@NotNull
	private Set<Long> getCommonViewScopeNotExistsDims() {
		// Checks every dimension in the cache's dimension-to-views map, ignoring view groups. A
		// dimension is usable when one of its views has common scope or, for a saved record,
		// belongs to this biz model or domain id. Example: with id 7, a dimension whose only view
		// has biz model id 5 and no common view ends up in the returned set; a dimension with only
		// groups does too.
		Set<Long> commonViewScopeNotExistsDims = new HashSet<>(16);
		long id = getId();
		Map<Long, Map<String, ViewBean>> dimViewMap = getModelCache().getDimViewMap();
		for (Map.Entry<Long, Map<String, ViewBean>> entry : dimViewMap.entrySet()) {
			boolean commonViewScopeExists = false;
			for (ViewBean viewBean : entry.getValue().values()) {
				if (viewBean.isGroup()) {
					continue;
				}
				if (viewBean.getViewScopeEnum() == ViewScopeEnum.COMMOM ||
						id != 0 && (id == viewBean.getBizModelId() || id == viewBean.getBusinessdomainId())) {
					commonViewScopeExists = true;
					break;
				}
			}
			if (!commonViewScopeExists) {
				commonViewScopeNotExistsDims.add(entry.getKey());
			}
		}
		return commonViewScopeNotExistsDims;
	}

	/**
	 * 新增模型时获取维度添加的过滤条件
	 *
	 * @return 维度添加过滤条件
	 */
	protected QFilter getDimSelectQfiter() {
		long modelId = getModelId();
		EpbsModelCache modelCache = getModelCache();
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
		List<Long> selectedIds = entryEntity.stream().map(o -> o.getLong("dimension_id")).collect(Collectors.toList());
		qFilter.and(new QFilter("model", "=", getModelId()));
		if (!selectedIds.isEmpty()) {
			qFilter.and(new QFilter("id", "not in", selectedIds));
			Set<Long> typeSet = new HashSet<>(16);
			// Entity and Custom types may appear several times, so only other types are excluded.
			// Example: rows holding one Custom dimension and one dimension of another type exclude
			// both dimension ids but only the second one's type. Rows with dimension id 0 stay in
			// the id list but are skipped here.
			selectedIds.forEach(c -> {
				if (c != 0) {
					DimensionBean dimension = modelCache.getDimensionById(c);
					DimTypeBean dimType = dimension.getDimType();
					// 单独处理组织以及自定义维度类型, 支持多个维度
					DimTypeEnum dimTypeEnum = dimType.getDimTypeEnum();
					if (DimTypeEnum.Entity != dimTypeEnum && DimTypeEnum.Custom != dimTypeEnum) {
						typeSet.add(dimension.getDimType().getId());
					}
				}
			});
			if (!typeSet.isEmpty()) {
				qFilter.and(new QFilter("dtypeid", "not in", typeSet));
			}
		}

		// 去掉没有可用视图成员的维度
		Set<Long> commonViewScopeNotExistsDims = getCommonViewScopeNotExistsDims();
		// This condition is always added, also when the set is empty.
		qFilter.and(new QFilter("id", "not in", commonViewScopeNotExistsDims));

		// 过滤路由维度,起始属性
		qFilter.and(new QFilter("dtypeid.type", "<>", DimTypeEnum.Route.getValue()));
		qFilter.and(new QFilter("dtypeid.type", "<>", DimTypeEnum.From.getValue()));
		return qFilter;
	}

	/**
	 * Opens a modal multi-select list of dimensions limited by getDimSelectQfiter, sized 960 by
	 * 580 pixels and without filter panels or title; the chosen rows return through "dim_select"
	 * to dimSelectClose.
	 */
	private void dimSelect() {
		ListShowParameter selFormParam = new ListShowParameter();
		selFormParam.setBillFormId(this.getMetaDataEntity(getView(), "epbs_dimension"));
		selFormParam.getOpenStyle().setShowType(ShowType.Modal);
		selFormParam.setFormId("bos_listf7");
		List<QFilter> qFilters = selFormParam.getListFilterParameter().getQFilters();
		qFilters.add(getDimSelectQfiter());

		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");

		selFormParam.setShowApproved(true);
		selFormParam.setShowUsed(true);
		selFormParam.setLookUp(true);
		selFormParam.setShowFilter(false);
		selFormParam.setShowQuickFilter(false);
		selFormParam.setShowTitle(false);
		selFormParam.setMultiSelect(true);
		selFormParam.setMustInput(true);
		selFormParam.getOpenStyle().setInlineStyleCss(css);
		selFormParam.setCloseCallBack(new CloseCallBack(this, "dim_select"));
		getView().showForm(selFormParam);
	}

	/**
	 * Maps the dynamic-calculation flag to its storage value: true gives DYNAMIC_CALC and false
	 * gives STORED, the reverse of the mapping in setDimRow.
	 */
	protected String getStorageType(Boolean dynamicCalc) {
		return dynamicCalc ? BizModelStorageTypeEnum.DYNAMIC_CALC.getValue()
				: BizModelStorageTypeEnum.STORED.getValue();
	}

	/**
	 * 显示维度管理页面
	 */
	public void showDoWdKu(Long focusNodeId) {
		// The manager needs a saved record, so an unsaved model only gets a tip.
		Long id = getId();
		if (id == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先保存模型。", "BizModelDomainFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection dynamicObjectCollection = getView().getModel()
				.getEntryEntity("dimlist");
		List<Long> dimList = Lists.newArrayListWithExpectedSize(16);
		if (dynamicObjectCollection != null) {
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				dimList.add(dynamicObject.getLong("dimension_id"));
			}
		}
		FormShowParameter openParam = new FormShowParameter();
		openParam.setFormId(getMetaDataEntity(getView(), "epbs_dimension_manager"));
		// The page id combines this page, the form id, the record id and the JSON list of grid
		// dimension ids, so a different dimension set produces a different page id.
		openParam.setPageId(
				getView().getPageId() + openParam.getFormId() + id + SerializationUtils.toJsonString(dimList));
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(openParam, getView(), getBizAppId());
		if (getModelType().isBizModel()) {
			openParam.setCustomParam("bizModelId", id);
		} else {
			openParam.setCustomParam("domainId", id);
		}
		openParam.setCustomParam("bizModelIdOrBusId", id);
		// "enable" is "2" when this form has no "enable" property and the form's own value
		// otherwise.
		if (dynamicObjectCollection != null) {
			if (getModel().getProperty("enable") == null) {
				openParam.setCustomParam("enable", "2");
			} else {
				openParam.setCustomParam("enable", getModel().getValue("enable"));
			}
		}
		String jumpType = getModelType() == BizModelTypeEnum.DOMAIN ? JumpTypeEnum.BUSS_DOMAIN.getValue()
				: JumpTypeEnum.BIZ_MODEL.getValue();
		openParam.setCustomParam("jumpType", jumpType);
		// A non-null focus id is passed so the manager can start on that dimension; null from the
		// toolbar leaves it out.
		if (focusNodeId != null) {
			openParam.setCustomParam("focusNodeId", focusNodeId);
		}
		List<String> dimTypeList = getDimTypeListAndFixTypeFlag(openParam);
		openParam.setCustomParam("dimTypeList", SerializationUtils.toJsonString(dimTypeList));

		OrmLocaleValue tilte = ((OrmLocaleValue) getModel().getValue("name"));
		openParam.setCaption(ResManager.loadKDString(String.format(
				ResManager.loadKDString("维度管理-%s模型", "BizModelDomainFormPlugin_21", "epm-epbs-formplugin", new Object[0]),
				tilte.getDefaultItem()), "BizModelDomainFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
		// Closing the manager comes back as "showDoWdKu_close", which reloads this form through
		// refreshData.
		openParam.setCloseCallBack(new CloseCallBack(this, "showDoWdKu_close"));
		getView().showForm(openParam);
	}

	/**
	 * 维度列表中已有维度的类型
	 * 
	 * @return 维度类型列表
	 */
	@NotNull
	private List<String> getDimTypeList() {
		// Gives one type value per grid row that has a dimension, in row order and keeping
		// duplicates, so two Custom rows yield two Custom entries.
		DynamicObjectCollection dynamicObjectCollection = getView().getModel()
				.getEntryEntity("dimlist");
		List<String> dimTypeList = Lists.newArrayListWithExpectedSize(16);
		EpbsModelCache modelCache = getModelCache();
		if (dynamicObjectCollection != null) {
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				long dimensionId = dynamicObject.getLong("dimension_id");
				if (dimensionId != 0L) {
					DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
					dimTypeList.add(dimType.getDimTypeEnum().getValue());
				}
			}
		}
		return dimTypeList;
	}

	/**
	 * 添加新的维度页面关闭
	 * 
	 * @param closedCallBackEvent 关闭回调事件
	 */
	protected void dimDddClose(ClosedCallBackEvent closedCallBackEvent) {
		// The add page returns a map with "dimension", "dimviewId" and "dynamicCalc"; a null map,
		// as on cancel, changes nothing. The dimension is loaded, appended as a new row marked
		// ADDDMIN with the chosen view and flag, cells are relocked, and the new row is clicked so
		// its details show.
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (returnData != null) {
			Long dimensionId = (Long) returnData.get("dimension");
			DynamicObject dimension = BusinessDataServiceHelper.loadSingle(
					this.getMetaDataEntity(getView(), "epbs_dimension"),
					"id,number,shortnumber,name,description,dtypeid.name,dtypeid.shortnumber,dtypeid.type",
					new QFilter("id", "=", dimensionId).toArray());
			int row = getModel().createNewEntryRow("dimlist");
			DynamicObject entryRow = getModel().getEntryRowEntity("dimlist", row);
			initNewDimRow(entryRow, dimension);
			entryRow.set("createtype", BizModelCreateTypeEnum.ADDDMIN.getValue());
			setEntryView(entryRow, row, this.getModelCache(), dimensionId, (Long) returnData.get("dimviewId"));
			entryRow.set("dynamic_calc", returnData.get("dynamicCalc"));
			getView().updateView("dimlist", row);
			lockDimList();
			clickRow(row);
		}
	}

	protected void dimSelectClose(ClosedCallBackEvent closedCallBackEvent) {
		// Loads all chosen dimensions in one query, then keeps the order of the returned selection
		// and skips ids the query did not find. The rows are appended in one batch, each gets a
		// default view and a redraw, and the first new row is clicked.
		EpbsModelCache modelCache = getModelCache();
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
		if (primaryKeyValues.length > 0) {
			String dimensionMetaData = this.getMetaDataEntity(getView(), "epbs_dimension");
			Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimensionMetaData,
					"id,number,shortnumber,name,description,dtypeid.name,dtypeid.shortnumber,dtypeid.type",
					new QFilter("id", "in", primaryKeyValues).toArray());
			if (!dimensionMap.isEmpty()) {
				List<DynamicObject> dimList = new ArrayList<>(10);
				for (ListSelectedRow selectedRow : returnData) {
					DynamicObject dimension = dimensionMap.get((selectedRow.getPrimaryKeyValue()));
					if (dimension != null) {
						dimList.add(dimension);
					}
				}
				if (!dimList.isEmpty()) {
					IDataModel model = getModel();
					int[] rows = model.batchCreateNewEntryRow("dimlist", dimList.size());
					for (int i = 0; i < dimList.size(); i++) {
						int row = rows[i];
						DynamicObject dimension = dimList.get(i);
						DynamicObject entryRow = getModel().getEntryRowEntity("dimlist", rows[i]);
						initNewDimRow(entryRow, dimension);
						setDefaultView(entryRow, row, modelCache, dimension.getLong("id"));
						getView().updateView("dimlist", row);
					}
					lockDimList();
					clickRow(rows[0]);
				}
			}
		}
	}

	/**
	 * Moves the grid focus and selection to the row and fills the detail panel from it.
	 */
	protected void clickRow(int rowIndex) {
		EntryGrid entryGrid = getView().getControl("dimlist");
		entryGrid.entryRowClick(rowIndex);
		entryGrid.selectRows(rowIndex);
		setDimInfo();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Routes each dialog result by the action id set when the dialog was opened; other ids are
		// left to the base class.
		String actionId = closedCallBackEvent.getActionId();
		if ("dim_add".equals(actionId)) { // 添加数据的弹框关闭事件
			dimDddClose(closedCallBackEvent);
		} else if ("dim_select".equals(actionId)) {
			dimSelectClose(closedCallBackEvent);
		} else if ("showDoWdKu_close".equals(actionId)) {
			refreshData();
		}
	}

	/**
	 * Fills a new row from a dimension with a fresh global id and the DIMLIB relation type; create
	 * type, views and the dynamic flag are left to the caller.
	 */
	protected void initNewDimRow(DynamicObject entryRow, DynamicObject dimension) {
		entryRow.set("id", GlobalIdUtil.genGlobalLongId());
		entryRow.set("dimension", dimension);
		entryRow.set("dimension_id", dimension.getLong("id"));
		entryRow.set("dimnumber", dimension.get("number"));
		entryRow.set("shortnumber", dimension.get("shortnumber"));
		entryRow.set("dimname", dimension.get("name"));
		entryRow.set("dimdescription", dimension.get("description"));
		entryRow.set("dimtype", dimension.get("dtypeid.name"));
		entryRow.set("type", RelationTypeEnum.DIMLIB.getType());
	}

	/**
	 * 行点击事件
	 * 
	 * @param evt 行点击事件参数
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on the dimension grid refresh the detail panel.
		String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
		if ("dimlist".equals(entryGridKey)) {
			setDimInfo();
		}
	}

	protected void setDimInfo() {
		// 查看信息,不应该改变getModel().getDataChanged()的值
		boolean dataChanged = getModel().getDataChanged();
		DynamicObject entryRowEntity = getDimListCurrentDy();
		setDimInfo(entryRowEntity);
		getView().updateView("splitpanel_right");
		if (!dataChanged) {
			getModel().setDataChanged(false);
		}
	}

	protected void setDimInfo(DynamicObject entryRowEntity) {
		// With a row, the tip is hidden and the detail fields take the row's values; without one,
		// the tip is shown and the fields are cleared, with the dynamic flag set to false.
		if (entryRowEntity != null) {
			this.getView().setVisible(false, "tipap");
			this.getView().setVisible(true, "baseinfoap");
			Object dimensionNum = entryRowEntity.get("dimnumber");
			long dimensionId = entryRowEntity.getLong("dimension_id");
			getModel().setValue("a_dimnumber", dimensionNum);
			getModel().setValue("a_dimname", entryRowEntity.get("dimname"));
			getModel().setValue("a_dimdescription", entryRowEntity.get("dimdescription"));
			getModel().setValue("a_dimension", dimensionId);
			getModel().setValue("a_dynamic_calc", entryRowEntity.get("dynamic_calc"));
		} else {
			this.getView().setVisible(false, "baseinfoap");
			this.getView().setVisible(true, "tipap");
			getModel().setValue("a_dimnumber", null);
			getModel().setValue("a_dimname", null);
			getModel().setValue("a_dimdescription", null);
			getModel().setValue("a_dimension", null);
			getModel().setValue("a_dynamic_calc", false);
		}
	}

	protected void setRowData(String field) {
		// Copies a detail field into the current row under the name without its first "a_".
		// Example: "a_dimname" on current row 2 sets "dimname" of row 2. Nothing is written when
		// there is no current row.
		int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("dimlist");
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("dimlist",
				entryCurrentRowIndex);
		if (null != entryRowEntity) {
			getModel().setValue(field.replaceFirst("a_", ""), getModel().getValue(field), entryCurrentRowIndex);
		}
	}

	/**
	 * 当点击维度编码后的超链接后,打开维度管理页面
	 * 
	 * @param hyperLinkClickEvent 超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Only the number and dimension columns act, and rows without a dimension (id 0) are
		// ignored.
		String column = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		if ("dimnumber".equals(column) || "dimension".equals(column)) {
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("dimlist", rowIndex);
			long dimId = entryRowEntity.getLong("dimension_id");
			if (dimId != 0L) {
				clickShowDoWdKu(dimId);
			}
		}
	}

	protected void clickShowDoWdKu(Long dimId) {
		// With unsaved changes, a new model only gets a tip, while a saved model asks whether to
		// save first and the Yes branch of confirmCallBack saves and then opens the manager.
		// Without changes the manager opens directly.
		if (isChangeData()) {
			if (getId() == 0L) {
				getView().showTipNotification(ResManager.loadKDString("请先保存模型。", "BizModelDomainFormPlugin_11",
						"epm-epbs-formplugin", new Object[0]));
				return;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_showdowdku", this);
			this.getView().showConfirm(ResManager.loadKDString("检测到您对当前界面有改动，是否保存当前模型？",
					"BizModelMuitlFormPlugin_19", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
					ConfirmTypes.Delete, confirmCallBacks, null, dimId == null ? "" : String.valueOf(dimId));
		} else {
			showDoWdKu(dimId);
		}
	}

	protected void createLackDimList() {
		// Adds a row for every default dimension type from the subclass that no grid row has yet,
		// using the default dimension ids DefaultDimensionEnum returns for those types. Ids the
		// query does not find are skipped and the rest keep the order of the id list.
		List<String> dimTypeList = getDimTypeList();
		List<DimTypeEnum> lackDimTypes = new ArrayList<>(10);
		for (DimTypeEnum dimTypeEnum : this.getDefaultDimTypeList()) {
			if (!dimTypeList.contains(dimTypeEnum.getValue())) {
				lackDimTypes.add(dimTypeEnum);
			}
		}
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
		List<Long> defaultDimIds = DefaultDimensionEnum.getDefaultDimIds(modelCache, lackDimTypes);
		if (!defaultDimIds.isEmpty()) {
			Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(this.getMetaDataEntity(getView(), "epbs_dimension"),
					"id,name,number,shortnumber,dtypeid",
					new QFilter("id", "in", defaultDimIds).toArray());
			List<DynamicObject> dimDys = new ArrayList<>(10);
			defaultDimIds.forEach(o -> {
						DynamicObject dynamicObject = dimensionMap.get(o);
						if (dynamicObject != null) {
							dimDys.add(dynamicObject);
						}
					});
			if (!dimDys.isEmpty()) {
				// New rows are appended after the existing ones, so entry i sits at sourceSize +
				// i. Example: 3 existing rows and 2 defaults fill entries 3 and 4.
				int sourceSize = getModel().getEntryEntity("dimlist") == null ? 0
						: getModel().getEntryEntity("dimlist").size();
				int[] rows = getModel().batchCreateNewEntryRow("dimlist", dimDys.size());
				DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("dimlist");
				for (int i = 0; i < dimDys.size(); i++) {
					DynamicObject dim = dimDys.get(i);
					DynamicObject entry = dynamicObjects.get(sourceSize + i);
					long dimensionId = dim.getLong("id");
					entry.set("id", GlobalIdUtil.genGlobalLongId());
					entry.set("dimension", dim);
					entry.set("dimnumber", dim.get("number"));
					entry.set("shortnumber", dim.get("shortnumber"));
					entry.set("dimname", dim.get("name"));
					entry.set("dimtype", dim.getString("dtypeid.name"));
					entry.set("type", RelationTypeEnum.DIMLIB.getType());
					DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
					entry.set("dimdescription", dimensionBean.getDesc());
					// Default rows start as dynamically calculated; outside domains they are also
					// required and of the NORMAL master data type.
					entry.set("dynamic_calc", true);
					if (getModelType() != BizModelTypeEnum.DOMAIN) {
						entry.set("ismustinput", true);
						entry.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
					}
					setDefaultView(entry, rows[i], modelCache, dimensionId);
				}
			}
			getView().updateView("dimlist");
		}
	}

	protected void setDefaultView(DynamicObject entry, int row, EpbsModelCache modelCache, long dimensionId) {
		// Looks for a non-group view of the dimension and, when the enabled relation row gives a
		// view group, only inside that group. queryOne takes a single match; with none, the row
		// keeps no view.
		QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("isgroup", "=", false);
		long viewGpIdF7 = getViewGpIdF7(entry);
		if (viewGpIdF7 != 0L) {
			qFilter.and(new QFilter("parent", "=", viewGpIdF7));
		}
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_struct_view"),
				"id", qFilter.toArray());
		if (dynamicObject != null) {
			setEntryView(entry, row, modelCache, dimensionId, dynamicObject.getLong("id"));
		}
	}

	private void setEntryView(DynamicObject entry, int row, EpbsModelCache modelCache, long dimensionId, long viewId) {
		// Only dimension types that show views get one. The view is loaded with id, number and
		// name and appended as a new entry, so views already on the row stay.
		DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
		if (dimType.isShowView()) {
			QFilter viewIdQf = new QFilter("id", "=", viewId);
			String viewMetadata = this.getMetaDataEntity(getView(), "epbs_struct_view");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMetadata,
					"id,number,name", new QFilter[]{viewIdQf});
			DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("dimview");
			DynamicObject baseData = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
			baseData.set("fbasedataid", dynamicObject);
			dynamicObjectCollection.add(baseData);
			entry.set("dimview", dynamicObjectCollection);
		}
	}

	protected void lockDimList() {
		// Applies lockDimRow to every grid row by index, using the model cache for dimension
		// types.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
		EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId());
		for (int i = 0; i < entryEntity.size(); i++) {
			lockDimRow(modelCache, entryEntity.get(i), i);
		}
	}

	protected void lockDimRow(EpbsModelCache modelCache, DynamicObject dynamicObject, int index) {
		// The view cell is editable only for types that show views, and not for consolidation rows
		// or, in a biz model, rows added from a business domain. The dynamic flag is locked only
		// for consolidation rows. A row without a dimension gets its view cell disabled and its
		// flag cell left as it is.
		long dimensionId = dynamicObject.getLong("dimension_id");
		if (dimensionId != 0L) {
			DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
			// 合并结果集的维度不能设置视图
			String createType = dynamicObject.getString("createtype");
			boolean isConsolidation = BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(createType);
			// 业务模型中从业务域添加的维度不能设置视图
			boolean isFromDomain = BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType) && getModelType() != BizModelTypeEnum.DOMAIN;
			getView().setEnable(dimType.isShowView() && !isConsolidation && !isFromDomain, index, "dimview");
			getView().setEnable(!isConsolidation, index, "dynamic_calc");
		} else {
			getView().setEnable(false, index, "dimview");
		}
	}

	protected abstract List<DimTypeEnum> getDefaultDimTypeList();

	/**
	 * Collects the view ids of a row. When the row has none, the list holds the single default
	 * view id of its dimension from the model cache.
	 */
	public static List<Long> getViewIds(EpbsModelCache modelCache, DynamicObject dimRow) {
		List<Long> viewIds = dimRow.getDynamicObjectCollection("dimview").stream()
				.map(o -> o.getLong("fbasedataid_id"))
				.collect(Collectors.toList());
		if (viewIds.isEmpty()) {
			ViewBean defaultView = modelCache.getDefaultView(dimRow.getLong("dimension_id"));
			viewIds.add(defaultView.getId());
		}
		return viewIds;
	}
}

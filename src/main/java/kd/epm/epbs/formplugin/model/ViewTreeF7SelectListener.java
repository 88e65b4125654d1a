/*
 * Guards the opening of a view-group lookup and passes it context. The owner sets the dimension,
 * model, business model, domain, an optional group filter and preselected rows through setters
 * before the user opens the lookup. beforeF7Select then either cancels with a tip or copies these
 * values into the lookup's show parameters. ViewTreeListF7Plugin reads those parameters to build
 * its tree filter.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

public class ViewTreeF7SelectListener implements BeforeF7SelectListener {
	
	private final AbstractFormPlugin formPlugin;
	private Long dimensionId;
	/**
	 * Passed to the lookup as its preselected rows, which ViewTreeListF7Plugin uses to focus the
	 * tree.
	 */
	private Object[] selectRows;
	/**
	 * Added on top of the tree filter in ViewTreeListF7Plugin. It is sent as a serialized string.
	 */
	private QFilter gpFilter;
	private Long bizModelId;
	
	private Long domainId;
	
	private Long modelId;
	/**
	 * 检查当前维度是否存在当前模型的公共视图或私有视图
	 */
	private Boolean checkGpCommonFlag = false;
	
	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Boolean getCheckGpCommonFlag() {
		return checkGpCommonFlag;
	}

	public void setCheckGpCommonFlag(Boolean checkGpCommonFlag) {
		this.checkGpCommonFlag = checkGpCommonFlag;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	/**
	 * The dimension may still be unset here and set later through setDimensionId. The lookup stays
	 * blocked until IDUtils.isNull no longer reports it.
	 */
	public ViewTreeF7SelectListener(AbstractFormPlugin formPlugin, Long dimensionId) {
		this.formPlugin = formPlugin;
		this.dimensionId = dimensionId;
	}
	

	public Object[] getSelectRows() {
		return selectRows;
	}

	public void setSelectRows(Object[] selectRows) {
		this.selectRows = selectRows;
	}

	public QFilter getGpFilter() {
		return gpFilter;
	}

	public void setGpFilter(QFilter gpFilter) {
		this.gpFilter = gpFilter;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (IDUtils.isNull(dimensionId)) {
			formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "ViewTreeF7SelectListener_1", "epm-epbs-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		
		// Because of short-circuiting, checkGpCommon and its tip run only when the flag is set. It
		// returns true when no fitting view exists.
		if (checkGpCommonFlag && checkGpCommon()) {
			e.setCancel(true);
			return;
		}
		
		// Lookups started by typing a number are cancelled, so a value can be chosen only through
		// the opened list.
		if ("setItemByNumber".equals(e.getSourceMethod())) {
			e.setCancel(true);
			return;
		}
		
		
		// Null values are passed on as they are, and in ViewTreeListF7Plugin a null business model
		// and domain mean "common views only".
		e.getFormShowParameter().setCustomParam("bizModelId", bizModelId);
		
		e.getFormShowParameter().setCustomParam("domainId", domainId);
		
		e.getFormShowParameter().setCustomParam("modelId", modelId);
		
		e.getFormShowParameter().setCustomParam("dimensionId", dimensionId);
        if (gpFilter != null) {
        		// The receiving plugin rebuilds it with QFilter.fromSerializedString.
        		e.getFormShowParameter().setCustomParam("gpFilter", gpFilter.toSerializedString());
        }
        if (selectRows != null) {
        		// Assumes the lookup opens a list form, since the cast fails otherwise.
        		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        		listShowParameter.setSelectedRows(selectRows);
        }
	}
	
	private boolean checkGpCommon() {
		// Needs modelId to be set, because the views are read from that model's cache.
		Collection<ViewBean> viewCollection = EpbsModelCacheHelper.get(getModelId()).getViewCollectionByDim(dimensionId);
		boolean commonViewScopeExists = false;
		if (viewCollection == null) {
			return commonViewScopeExists;
		}
		// The first view that is common, belongs to the same business model, or belongs to the
		// same domain ends the loop. For example, with bizModelId 5, a private view whose
		// bizModelId is 5 passes.
		for (ViewBean viewBean : viewCollection) {		
			if (viewBean.getViewScopeEnum() != null && (viewBean.getViewScopeEnum() == ViewScopeEnum.COMMOM)) {
				commonViewScopeExists = true;
				break;
			} else if (bizModelId != null && bizModelId.longValue() == viewBean.getBizModelId()) {
				commonViewScopeExists = true;
				break;
			} else if (domainId != null && domainId.longValue() == viewBean.getBusinessdomainId()) {
				commonViewScopeExists = true;
				break;
			}
		}
		
		// The result means "block the lookup", so it is true only when no view fits, and the tip
		// is shown at that point.
		if (!commonViewScopeExists) {
			formPlugin.getView().showTipNotification(ResManager.loadKDString("当前维度不存在当前模型的私有视图或公共视图。", "ViewTreeF7SelectListener_2", "epm-epbs-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

}

/*
 * Fills an entry grid with target rows of a distribution scheme and returns the rows the user
 * picks to the opening form. On new data it queries the target list, filtered by the srcModelId
 * and schemeId custom parameters, and copies each result into a new entry row. The OK button wraps
 * each selected row in a select bean, hands the list back to the parent and closes the view.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.bean.McSchemeTarBean;
import kd.epm.epbs.business.erp.bean.McSchemeTarSelectBean;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EpbsMcDisSchemeTarFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

	public static final String BIZ_MODEL = "bizmodel";
	public static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this click listener is what routes the OK button press to click().
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long srcModelId = IDUtils.toLong2(getFormCustomParam("srcModelId"));
		Long schemeId = IDUtils.toLong2(getFormCustomParam("schemeId"));

		QFBuilder qfBuilder = new QFBuilder();
		// A filter is added only for a positive id. With neither id positive, nothing is queried
		// and the method returns early.
		if (srcModelId > 0L) {
			qfBuilder.add(new QFilter("model", QCP.equals, srcModelId));
		}
		if (schemeId > 0L) {
			qfBuilder.add(new QFilter("id", QCP.equals, schemeId));
		}
		if (qfBuilder.getFilters().isEmpty()) {
			return;
		}
		DynamicObjectCollection mcSchemeBeans = McSchemeService.getInstance().queryTarList(qfBuilder.toFilter());
		if (!mcSchemeBeans.isEmpty()){
			// The returned row indexes are used both for the query result and for the entry
			// collection. They line up only while the entry starts empty, as it does on new data.
			int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, mcSchemeBeans.size());
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
			for (int row : rows) {
				DynamicObject tarEntryBean = mcSchemeBeans.get(row);
				DynamicObject dynamicObject = entryEntity.get(row);
				dynamicObject.set("tenant_id", tarEntryBean.getString("tenant_id"));
				dynamicObject.set("tenantName", tarEntryBean.getString("tenantName"));
				dynamicObject.set("tarModel", tarEntryBean.getLong("tarModel"));
				dynamicObject.set("tarModelNum", tarEntryBean.getString("tarModelNum"));
				dynamicObject.set("tarModelName", tarEntryBean.getString("tarModelName"));
				dynamicObject.set("tarBizModel", tarEntryBean.getLong("tarBizModel"));
				dynamicObject.set("tarBizModelNum", tarEntryBean.getString("tarBizModelNum"));
				dynamicObject.set("tarBizModelName", tarEntryBean.getString("tarBizModelName"));
				dynamicObject.set("remark", tarEntryBean.getString("remark"));
			}
			this.getView().updateView(ENTRYENTITY);
		}
		// Clearing the changed flag keeps the prefilled rows from counting as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			btnOkClick();
		}
	}

	protected void btnOkClick() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		// Rows are taken in the order the grid reports its selection; an empty selection returns
		// an empty list to the parent.
		int[] selectRows = entryGrid.getSelectRows();

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		List<McSchemeTarBean> list = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			DynamicObject dynamicObject = entryEntity.get(selectRow);
			McSchemeTarSelectBean mcSchemeTarSelectBean = new McSchemeTarSelectBean(dynamicObject);
			// The tenant name is set explicitly on top of the bean built from the row.
			mcSchemeTarSelectBean.setTenantName(dynamicObject.getString("tenantName"));
			list.add(mcSchemeTarSelectBean);
		}
		this.getView().returnDataToParent(list);
		this.getView().close();
	}

}

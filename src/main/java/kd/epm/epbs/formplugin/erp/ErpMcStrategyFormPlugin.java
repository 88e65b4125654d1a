/*
 * Lists the strategy master records of the current model in the "entryentity" grid and writes
 * checkbox edits back to them. refresh loads the beans by model id, clears the grid, then adds one
 * row per bean and fills it through modifyRow before redrawing the grid. refresh runs when the
 * "model" user-memory node changes, when bar_refresh is clicked, and after an edit of isaddsub or
 * ismodify. In the edit case, updateMaster stores the new flag first, so the reload shows the
 * stored state.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 集成平台--集团集成--策略中心--策略定义
 *
 */
public class ErpMcStrategyFormPlugin extends AbstractBaseListPlugin {

	@Override public void afterChangeUserMemoryKey(UserMemoryProp.Tree  curNode, Object value, UserMemoryBean bean) {
		if(curNode.getControlKey().equals("model")) {
			refresh();
		}
	}

	@Override protected ModelF7ParamContext getModelF7Param() {
		return ModelListHelper.createTempModelF7Ctx2Erp(getView().getFormShowParameter());
	}

	protected void refresh() {
		Map<String, McStrategyBean> beans = ErpMcStrategyHelper.getMasterBeans(getModelId());
		getModel().deleteEntryData("entryentity");
		beans.forEach((number, bean)->{
			modifyRow(bean, getModel().createNewEntryRow("entryentity"));
		});
		getView().updateView("entryentity");
	}

	protected void modifyRow(McStrategyBean bean, int i) {
		// Init mode keeps these loaded values from counting as user edits; otherwise
		// propertyChanged would write each loaded flag back and refresh again for every row.
		getModel().beginInit();
		getModel().setValue("number", bean.getNumber(), i);
		getModel().setValue("name", bean.getNameString(), i);
		getModel().setValue("ismodify", bean.isModify(), i);
		// The bean decides whether its checkbox may be edited: isModify2Disable true locks the
		// ismodify cell of this row only.
		getView().setEnable(!bean.isModify2Disable(), i, "ismodify");
		getModel().setValue("isaddsub", bean.isAddSub(), i);
		getView().setEnable(!bean.isAddSub2Disable(), i, "isaddsub");
		getModel().setValue("modifier", bean.getModifier(), i);
		getModel().setValue("modifytime", bean.getModifytime(), i);
		getModel().endInit();
	}

	@Override public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if(evt.getItemKey().equals("bar_refresh")) {
			refresh();
		}
	}

	@Override public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if(e.getProperty().getName().equals("isaddsub") || e.getProperty().getName().equals("ismodify")) {
			// An edit changes one cell, so only the first change entry is read.
			ChangeData changeData = e.getChangeSet()[0];
			int rowIndex = changeData.getRowIndex();
			// The row's number is the key that updateMaster uses to find the master record.
			String number = (String)getModel().getValue("number", rowIndex);
			boolean value = (boolean)changeData.getNewValue();
			// The property name itself is the stored key, e.g. ticking ismodify sends {"ismodify":
			// "1"} and unticking sends "0".
			ErpMcStrategyHelper.updateMaster(getModelId(), number, Collections.singletonMap(e.getProperty().getName(), value ? "1" : "0"));
			refresh();
		}
	}
}

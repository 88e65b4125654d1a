/*
 * Tree-list lookup for picking a view member of one dimension from epbs_struct_view. The tree
 * holds group rows, filtered by dimension, by view scope from the caller's business model or
 * domain, and by an optional serialized filter. The list holds non-group rows of the dimension
 * that are direct children of the focused node. When the caller preselected rows, the tree focuses
 * on the parent of the first one. Otherwise it clicks the first child.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

public class ViewTreeListF7Plugin extends AbstractTreeListF7Plugin implements IMetaDataEntity {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        QFilter qFilter = getGroupFilter();
        DynamicTreeContext context = new DynamicTreeContext(getMetaDataEntity(this.getView(), "epbs_struct_view"));
        context.setSelectFields("id,number,name,parent");
        // Tree nodes and list rows (see setFilter) are both ordered by createtime.
        context.setOrderby("createtime");
        context.setqFilters(qFilter.toArray());
        context.setMultiRoot(true);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
        if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
			// Only the first preselected row decides the focus.
			Object primaryKeyValue = listSelectedRowCollection.get(0).getPrimaryKeyValue();
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(this.getView(), "epbs_struct_view"), "parent",
					new QFilter("id", "=", primaryKeyValue).toArray());
			if (dynamicObject != null) {
				// If the row is not found, the focus stays null and the first child is clicked
				// instead.
				context.setFocusTreeId(dynamicObject.getString("parent"));
			}
		}
		if (context.getFocusTreeId() == null) {
			context.setClickFirstChild(true);
		}
        return context;
    }
    
    private QFilter getGroupFilter() {
        Object dimension = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter qFilter = new QFilter("dimension", "=", dimension).and("isgroup", "=", true);
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
    		Object domainId = this.getView().getFormShowParameter().getCustomParam("domainId");
    		// With neither id set, only common views show. A business model id other than a Long 0
    		// allows that model's views or common ones. Otherwise a domain id other than 0 does
    		// the same for the domain. For example, bizModelId 0 with domainId 7 takes the domain
    		// branch, while bizModelId 0 with no domain adds no scope condition.
    		if (bizModelId == null && domainId == null) {
    			qFilter.and("type", "=", ViewScopeEnum.COMMOM.getValue());
    		} else if (bizModelId != null && !Objects.equals(bizModelId, 0L)) {
    			qFilter.and(new QFilter("bizmodel", "=", bizModelId).or("type", "=", ViewScopeEnum.COMMOM.getValue()));
    		} else if (domainId !=null && !Objects.equals(domainId, 0L)) {
    			qFilter.and(new QFilter("businessdomain", "=", domainId).or("type", "=", ViewScopeEnum.COMMOM.getValue()));
    		}
    		// The caller's filter is ANDed on top of the scope conditions.
    		String gpFilter = (String) this.getView().getFormShowParameter().getCustomParam("gpFilter");
    		if (gpFilter != null) {
    			qFilter.and(QFilter.fromSerializedString(gpFilter));
    		}
    		return qFilter;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("createtime");
        Object dimension = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String focusNodeId = getFocusNodeId();
        e.addCustomQFilter(new QFilter("dimension", "=", dimension));
        e.addCustomQFilter(new QFilter("isgroup", "=", false));
        // Only direct children of the focused node are listed, not deeper descendants. Without a
        // focus, all non-group members of the dimension show.
        if (focusNodeId != null) {
            try {
				e.addCustomQFilter(new QFilter("parent", "=", Long.parseLong(focusNodeId)));
			} catch (NumberFormatException ex) {
				// 节点id不是数字时不按父节点过滤
			}
        }
    }
    
}

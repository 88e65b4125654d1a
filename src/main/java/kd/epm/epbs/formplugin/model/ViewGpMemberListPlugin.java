/*
 * Shows the dimension members that belong to one view group, taking the group id, dimension id and
 * dimension name from the form's custom parameters. Before the list is built, each property of the
 * group becomes a text column. The query is limited to the group and to any search text, and each
 * property cell is filled from a property cache that is loaded on first use and reused for every
 * later row. Pressing enter in the search box refreshes the list, which runs setFilter again with
 * the new key.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.prop.PropServiceHelper;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ViewGpMemberListPlugin extends AbstractBaseListPlugin implements SearchEnterListener {

	private static final Log log = LogFactory.getLog(ViewGpMemberListPlugin.class);

	private EpbsPropCache epbsPropCache;
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String dimName = (String) this.getView().getFormShowParameter().getCustomParam("dimName");
		// When no dimName was passed, String.format writes "null" into the heading.
		this.getModel().setValue("membername", String.format(ResManager.loadKDString("%s维度成员", "ViewGpMemberListPlugin_1", "epm-epbs-formplugin", new Object[0]), dimName));
		this.getView().setVisible(false, new String[] { "shownumber" });
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search searchMember = getView().getControl("searchmember");
		// Enter events from the search box come back to search(), which refreshes the list.
		searchMember.addEnterListener(this);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Object viewGpId = getView().getFormShowParameter().getCustomParam("viewGpId");
		// Keeps members of the group whose reftype is "0", plus reftype "1" references whose
		// referenced member lies in another group. For example, with viewGpId 10, a reftype "1"
		// row whose refmember.viewgp is 10 is dropped, and one with 20 is kept.
		QFilter gpFilter = new QFilter("viewgp", "=", viewGpId);
		gpFilter
		.and(
				new QFilter("reftype", "=", "0")
				.or(
					new QFilter("reftype", "=", "1")
					.and("refmember.viewgp", "<>", viewGpId)
				)
			);
		e.addCustomQFilter(gpFilter);
		Search search = (Search) this.getControl("searchmember");
		// The key is read from the control each time the filter is built, so a refresh picks up
		// the current text.
		String searchKey = search.getSearchKey();
		
		if (StringUtils.isNotEmpty(searchKey) && StringUtils.isNotEmpty(searchKey)) { 
			// A key of " A1 " becomes "%A1%", a contains match on number or name.
			String like = "%" + searchKey.trim() + "%";
			e.addCustomQFilter(new QFilter("number", "like", like).or("name", "like", like));			
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		Search source = (Search)searchEnterEvent.getSource();
		if("searchmember".equals(source.getKey())) {
			BillList billList = (BillList)this.getControl("billlistap");
			// Clears the selection first, so rows picked under the old search are not carried into
			// the new result.
			billList.clearSelection();
			billList.refresh();
		}
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		Object viewGpId = getView().getFormShowParameter().getCustomParam("viewGpId");
		// Without a group id, no property columns are added and only the list's own columns
		// remain.
		if (viewGpId == null) {
			return;
		}
		Collection<PropBean> props = PropServiceHelper.filterPropBeans(this.getModelId(), this.getDimensionId(), null, (Long) viewGpId);
		for (PropBean prop : props) {
			String name = prop.getName().getLocaleValue();
			String number = prop.getNumber();
			// A property numbered "color" gets the column key "prop_color", and packageData strips
			// the prefix again to look up the value.
			args.addListColumn(BillListUtil.createDynamicTextListColumn("prop_" + number, name));
		}
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		DynamicObject dyObject = (DynamicObject) e.getRowData();
		AbstractColumnDesc column = (AbstractColumnDesc)e.getSource();
		String fieldKey = column.getFieldKey();
		try {
			// Called for every cell, but the cache is built only on the first call.
			EpbsPropCache epbsPropCache = getEpbsPropCache(getModelId(), getDimensionId());
			Map<String, MemberPropBean> memberPropMap = epbsPropCache.getMemberPropMap(dyObject.getLong("id"));
			// A column with no "prop_" prefix keeps its key, and when the map has no entry the
			// cell keeps the value set by the superclass.
			MemberPropBean memberPropBean = memberPropMap.get(fieldKey.replaceFirst("prop_", ""));
			if (memberPropBean != null) {
				e.setFormatValue(memberPropBean.getShowPropValueName());
			}
		} catch (Exception ex) {
			// Any failure, such as a null member map, is only logged, so the cell keeps its
			// default and the remaining rows still render.
			log.error("packageData failed for column " + fieldKey, ex);
		}
	}
	
	private long getDimensionId() {
		// The form must be opened with a Long dimensionId. A missing value fails on unboxing.
		return (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
	}
	
	
	/**
	 * Later calls return the first cache even when they pass different ids.
	 */
	public EpbsPropCache getEpbsPropCache(long modelId, long dimensionId) {
		if (epbsPropCache == null) {
			epbsPropCache = EpbsPropCacheHelper.get(modelId, dimensionId);
		}
		return this.epbsPropCache;
	}
}

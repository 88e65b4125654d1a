/*
 * Drives a list-style member picker for one dimension, with two grids: the base member list for
 * normal dimensions and a view-member list used when the parameter is in view mode. The F7
 * parameter is loaded from the page cache, checked, and reused until the cached version changes.
 * Each grid's setFilter builds its query from the parameter's list filter, the selected tree node
 * (alone, with direct children, or with all descendants), the search box, column filters and the
 * permission ids. The grid that does not fit the current mode is forced to return no rows. Tree
 * clicks, the children checkbox and searches store state in the page cache and refresh the visible
 * grid.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.base.AbstractListF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache , ISelectedF7Cache {

	/**
	 * Lazily loaded parameter shared by every handler in this page; getF7Parameter should be used
	 * rather than the field, since it revalidates against the cached version.
	 */
	private AbstractMemberF7Parameter f7Parameter =null;

	public AbstractMemberF7Parameter getF7Parameter(){
		// 参数版本变化时重新加载
		if(f7Parameter!=null){
			// A version in the page cache that differs from the held parameter's version drops the
			// held copy, so the next step reloads it.
			String version = getF7ParamVersion(getPageCache());
			if(version!=null && Long.valueOf(version).compareTo(f7Parameter.getVersion())!=0){
				f7Parameter=null;
			}
		}
		// A reload calls check and then loadData, in that order, before the parameter is used; a
		// missing cached parameter raises a business exception with a retry message.
		if(f7Parameter == null) {
			f7Parameter = getF7FromCache(getPageCache());
			if(f7Parameter==null){
				throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试","MemberListF7_1","epm-epbs-formplugin",new Object[0]));
			}
			// 检查参数
			f7Parameter.check();
			// 加载缓存的数据对象
			f7Parameter.loadData();
		}
		return f7Parameter;
	}

	@Override
	public void initialize() {
		super.initialize();

		// 加载 F7 参数
		f7Parameter =loadF7Parameter(getView(),getPageCache());


		// The base list is bound to the dimension's member entity. The view list is set up as a
		// lookup on the view-member form, with the parameter's preselected rows.
		BillList _baseList = getControl("billlistap");
		if(_baseList!=null && f7Parameter!=null){
			_baseList.setEntityId(f7Parameter.baseEntityNumber());

			_baseList.setOrderBy(f7Parameter.getOrderBy());
		}
		BillList _viewList = getControl("viewmembers");
		if(_viewList!=null && f7Parameter!=null){
			if(f7Parameter.isView()) {
				_viewList.getContext().setBillFormId(f7Parameter.getViewMemberFormId());
				_viewList.getContext().setLookup(true);
				_viewList.getContext().setBillListId(_viewList.getKey());
				if (getView().getFormShowParameter() instanceof ListShowParameter) {
					_viewList.getContext().setIsolationOrg(((ListShowParameter) getView().getFormShowParameter()).isIsolationOrg());
				}
			}
			_viewList.setOrderBy(f7Parameter.getOrderBy());
			if(f7Parameter.isView()) {
				_viewList.putSelectedRows(f7Parameter.selectedListRows());
			}

			// Page size comes from the user's saved list settings for the view-member form, or
			// 1000 rows when none are saved.
			ListUserConfig listUserConfig = ListUserConfig.retrieve(f7Parameter.getViewMemberFormId());
			if (listUserConfig != null) {
				_viewList.setPageRow(listUserConfig.getPageRows());
			} else {
				_viewList.setPageRow(1000);
			}
		}

		Label caption = getControl("caption");
		if(caption!=null && f7Parameter!=null){
			caption.setText(ResManager.loadResFormat(ResManager.loadKDString("%1维度成员",
					"MemberListF7_2","epm-epbs-formplugin",new Object[0]),"MemberListF7_3","epm-eb-formplugin",f7Parameter.getDimensionName()));

		}

	}


	@Override
	protected void initData() {
		AbstractMemberF7Parameter _f7Param = this.getF7Parameter();

		this.getModel().setValue("cbchildren",_f7Param.isIncludeChildren());

		BillList list = getControl("billlistap");
		if(list!=null){
			list.setMulti(_f7Param.isMultiSelect());

			list.setEntityId(_f7Param.baseEntityNumber());
			// A filter is only set when the grid has none yet, so a filter already set on the grid
			// is not replaced.
			if(list.getQueryFilterParameter().getQFilters().isEmpty()){
				list.setFilter(_f7Param.listFilter().toFilter());
			}
			list.setOrderBy(_f7Param.getOrderBy());

		}
		if(_f7Param.isView()){
			BillList viewList = getControl("viewmembers");
			if(viewList!=null) {
				viewList.setMulti(_f7Param.isMultiSelect());
				if (viewList.getQueryFilterParameter().getQFilters().isEmpty()) {
					viewList.setFilter(_f7Param.listFilter().toFilter());
				}
				viewList.setOrderBy(_f7Param.getOrderBy());
			}
		}
	}

	@Override
	protected void initUI(EventObject e) {	}

	@Override
	protected void showUI(){
		AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
		this.getView().setFormTitle(new LocaleString(
				ResManager.loadResFormat(ResManager.loadKDString("%1维度成员列表", "MemberListF7_3", "epm-epbs-formplugin", new Object[0]),
						"MemberListF7_0", "epm-eb-formplugin", _f7Param.getDimensionName())));

		this.getView().setVisible(_f7Param.isShowChildren(), "cbchildren");
		this.getView().setEnable(_f7Param.isShowChildren(), "cbchildren");

		// Only one of the two grids is visible at a time; the multi-select panel shows only for
		// multi-select pickers.
		if (_f7Param.isView()) {
			showViewMember();
		} else {
			showMembers();
		}
		this.getView().setVisible(_f7Param.isMultiSelect(), new String[]{"flexpanelap5"});

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);

		AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
		// In view mode a hidden memberid column is added, so each packaged row carries the member
		// id that beforePackageData copies into id.
		if(_f7Param.isView() ){
			// 隐藏的 memberid 列
			IListColumn column = createListColumn("memberid", "memberid");
			column.setVisible(0);
			args.addListColumn(column);
		}
	}

	/**
	 * 创建动态列配置
	 */
	protected DynamicTextListColumn createDynamicColumn(String fieldKey
			, String caption){
		return createDynamicColumn(fieldKey, caption,"120px");
	}

	/**
	 * Uses the field key as the format expression, key, field name and list key; the two-argument
	 * overload defaults the width to 120px.
	 */
	protected DynamicTextListColumn createDynamicColumn(@NotNull  String fieldKey
			, @NotNull String caption,@NotNull String width){
		DynamicTextListColumn column = new DynamicTextListColumn();
		column.setFormatExpression(fieldKey);

		setCommonColumn(column, fieldKey, caption,width);
		return column;
	}

	protected ListColumn createListColumn(@NotNull String fieldKey
			, @NotNull String caption){
		ListColumn column = new ListColumn();
		setCommonColumn(column, fieldKey, caption,"120px");
		return column;
	}

	/**
	 * Every created column is centred and has ordering and filtering switched off.
	 */
	protected void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey
			, @NotNull String caption,@NotNull String width){
		column.setKey(fieldKey);
		column.setFieldName(fieldKey);
		column.setListFieldKey(fieldKey);
		column.setColumnOrderAndFilter(false);
		column.setCaption(new LocaleString(caption));
		column.setWidth(new LocaleString(width));
		column.setTextAlign("center");
		// 设定为可选,默认隐藏
		column.setVisible(11);
	}

	/**
	 * Only pages from the view-member entity are rewritten, so returned row ids are member ids
	 * rather than view-row ids.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent evt) {
		super.beforePackageData(evt);
		if (evt.getSource() instanceof ListModel) {
			ListModel listModel = (ListModel) evt.getSource();
			if (getF7Parameter().getViewMemberFormId().equals(listModel.getEntityId())) {
				// 视图成员行以 memberid 作为 id
				DynamicObjectCollection data = evt.getPageData();
				if (!data.isEmpty()) {
					DynamicObject tmpObj = data.get(0);

					// Only the first row is checked for a memberid property; that row type is then
					// assumed for the whole page.
					if (tmpObj != null && tmpObj.getDataEntityType().getProperties().containsKey("memberid")) {
						for (DynamicObject _member : data) {
							_member.set("id", _member.get("memberid"));
						}
					}
				}
			}
		}
	}



	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
	}


	/**
	 * Toggling the children checkbox re-runs setFilter through a refresh of whichever grid the
	 * mode shows.
	 */
	@Override
	protected void propertyChanged_children(PropertyChangedArgs evt) {
		super.propertyChanged_children(evt);

		getCacheNodeId(getPageCache());
		AbstractMemberF7Parameter _F7Param=getF7Parameter();

		if(_F7Param.isView()){
			refreshViewList();
		}else{
			refreshList();
		}

	}

	/**
	 * The view id is read from the model before the selection cached in the page is returned to
	 * the caller.
	 */
	@Override
	protected void click_submit(EventObject evt) {
		AbstractMemberF7Parameter f7Param =getF7Parameter();
		f7Param.setViewId((Long)this.getModel().getValue("view_id"));

		returnSelectedDataNew(getView(),f7Param, getSelectedIdsFromCache(getPageCache()),getDataParams());
	}
	/**
	 * Extra values passed with the returned selection; empty here, and subclasses can override it.
	 */
	protected Map<String,Object> getDataParams(){
		return Maps.newHashMap();
	}
	/**
	 * Returns null to the parent so the caller gets no selection, then closes the page.
	 */
	@Override
	protected void click_cancel(EventObject evt) {
		this.getView().returnDataToParent(null);
		this.getView().close();
	}

	/**
	 * The clicked node id is cached first, because getCusBuilder reads it when the refreshed grid
	 * rebuilds its filter.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);
		String nodeId = (String)evt.getNodeId();
		cacheNodeId(getPageCache(),nodeId);
		showMembers();

		AbstractMemberF7Parameter f7Param = getF7Parameter();
		if(f7Param.isView()){
			showViewMember();
			refreshViewList();
		}else {
			showMembers();
			refreshList();
		}
	}

	/**
	 * 显示成员面板
	 */
	protected void showMembers() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"billlistap"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"viewmembers"});
	}

	/**
	 * 显示视图成员面板。
	 */
	protected void showViewMember() {
		this.getView().setVisible(Boolean.TRUE, new String[]{"viewmembers"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"billlistap"});
	}


	/**
	 * A grid that does not fit the mode gets an always-false filter and no other filters, so it
	 * loads nothing.
	 */
	@Override
	public void setFilter(SetFilterEvent evt) {
		super.setFilter(evt);

		AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
		BillList billList =null;
		if(evt.getSource() instanceof  BillList){
			billList = (BillList)evt.getSource();
			if(!_f7Param.isView() && "viewmembers".equals(billList.getKey())){
				evt.getQFilters().clear();
				evt.getQFilters().add(new QFilter("1","=",0));
				return;
			}
		}
		if (_f7Param.isView()) {
			// 视图
			if(billList!=null && "billlistap".equals(billList.getKey())) {
				evt.getQFilters().clear();
				evt.getQFilters().add(new QFilter("id", "=", 0L));
				return;
			}

		} else {
			// 非视图
			if(billList!=null && "viewmembers".equals(billList.getKey())) {
				evt.getQFilters().clear();
				evt.getQFilters().add(new QFilter("id", "=", 0L));
				return;
			}
		}


		// The list filter replaces any filters set before this handler, while the tree, search and
		// column filters go into the custom filters.
		QFBuilder cusBuilder = getCusBuilder(_f7Param);

		evt.getQFilters().clear();
		evt.getQFilters().addAll(_f7Param.listFilter().toList());

		evt.getCustomQFilters().addAll(cusBuilder.toList());

		// 列筛选
		if(billList!=null) {
			// Column header filters are kept in the grid state as a Base64-serialised filter
			// collection and are added back on each query.
			AbstractGrid.GridState state = billList.getEntryState();

			if (state.getColumnQFilter() != null) {
				evt.getCustomQFilters().addAll((Collection<? extends QFilter>) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()));
			}
		}

		// 需要校验数据权限
		if(_f7Param.isVerifyPermission()){

			// A null id set adds no permission filter; an empty set matches pk = 0, which excludes
			// every row. Otherwise the parameter's own permission filter wins over an "in" list.
			Set<Long> permissionIds = _f7Param.getPermissionIds();
			if (permissionIds!=null) {
				QFilter filter;
				if (permissionIds.isEmpty()) {
					filter = new QFilter(_f7Param.pkField(), "=", 0L);
				} else {
					filter = _f7Param.getPermissionIdFilter()==null?
							new QFilter(_f7Param.pkField(), "in", permissionIds):_f7Param.getPermissionIdFilter();
				}
				evt.setDataPermQFilters(Collections.singletonList(filter));
			}
		}
	}

	protected  QFBuilder getCusBuilder(AbstractMemberF7Parameter _f7Param){
		String selectNodeId = getCacheNodeId(getPageCache());
		Long _selectNodeId;
		// With no node cached, the parameter's root member is used as the starting node.
		if(StringUtils.isEmpty(selectNodeId)){
			_selectNodeId = _f7Param.getRootMemberId();
		}else{
			_selectNodeId = IDUtils.toLong(selectNodeId);
		}

		// 处理子成员!
		QFBuilder cusBuilder = new QFBuilder();

		DynamicObject currMember = null;

		// In view mode the member id is looked up in the view entity by model, dimension and
		// memberid, and the filter then uses that view row's id.
		if(_f7Param.isView()) {

			QFBuilder builder=new QFBuilder();
			builder.add("model","=",_f7Param.getModelId());
			builder.add("dimension","=",_f7Param.getDimensionId());
			builder.add("memberid","=",_selectNodeId);

			currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.getEntityNumber(), "id,longnumber", builder.toArray());
			if(currMember!=null) {
				_selectNodeId=currMember.getLong("id");
			}
		}else{
			currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.getEntityNumber(), "id,longnumber");
		}
		// longnumber joins ancestor numbers with "!", so for a node with longnumber "A!B" the
		// pattern "A!B!%" matches "A!B!C" and "A!B!C!D". If the node cannot be loaded, only its
		// own id is matched.
		if(isIncludeChildren()){
			// 处理 包含子成员时,加载子成员
			QFilter includeFilter = new QFilter("id", "=",_selectNodeId);
			if(currMember!=null) {
				includeFilter.or("longnumber", "like", currMember.getString("longnumber") + "!%");
			}
			cusBuilder.add(includeFilter);
		}else{
			// Without the children option the node and its direct children (parent = node) are
			// listed.
			QFilter includeFilter = new QFilter("id", "=",_selectNodeId);
			includeFilter.or("parent","=",_selectNodeId);
			cusBuilder.add(includeFilter);
		}

		// 处理搜索
		QFilter searchFilter = getSearchFilter();
		// Search text from the search box is AND-ed with the node filter when it yields a filter.
		if(searchFilter!=null){
			cusBuilder.add(searchFilter);
		}
		return cusBuilder;
	}

	/**
	 * Returns null when the search control is missing or its text is empty.
	 */
	protected QFilter getSearchFilter() {
		Search search = this.getControl("searchlist");
		if(search!=null){
			String _searchText = search.getSearchKey();
			if(StringUtils.isNotEmpty(_searchText)){
				QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);

				if(searchFilter!=null){
					return searchFilter;
				}
			}
		}
		return null;
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
	}

	/**
	 * Double-clicking a row is cancelled, so a row cannot be picked that way.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// 禁用掉
		evt.setCancel(true);
	}

	/**
	 * A search only stores the text in the control; the refresh makes setFilter read it through
	 * getSearchFilter.
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		super.search(evt);

		AbstractMemberF7Parameter _F7Param = this.getF7Parameter();
		if(_F7Param.isView()){
			refreshViewList();
		}else{
			refreshList();
		}
	}
}

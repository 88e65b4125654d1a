/*
 * Lists models or app records together with their administrators, and opens an assignment page for
 * one selected row. Selecting a tab stores an admin type code in the page cache, and getBizType
 * reads it back; setFilter, createListColumns and the custom data provider all branch on that
 * value. setFilter turns user filters on the display-only columns (usersname, creatorname,
 * appnums) into real conditions, and for non-super users it limits rows to the models they
 * administer. The data provider queries the current type's form one page at a time, then fills
 * usersname with the joined names of each row's admin users and groups.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminPermService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 指定管理员插件
 */
public class ModelManagerPlugin extends AbstractBaseListPlugin implements CreateListDataProviderListener, TabSelectListener, CreateListColumnsListener{

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin on the bill list as data provider, filter and column listener, and
		// as tab listener on "tabap"; without these calls the custom paging, filter rewriting and
		// column placement never run.
		BillList billList = this.getControl("billlistap");
		billList.addCreateListDataProviderListener(this);
		billList.addSetFilterListener(this::setFilter);
		this.getBillList().addCreateListColumnsListener(this::createListColumns);
		EpbsControlUtils.addTabSelectListener(this.getView(),this, new String[] { "tabap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(this.getView().getFormShowParameter().getAppId());
		// The tab strip is hidden unless the form was opened from the EPBS app, so in other apps
		// the admin type cannot be changed through a tab.
		if (appTypeEnum != AppTypeEnum.EPBS) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabap" });
		}
	}

	/**
	 * Returns null for a super user, meaning no restriction; otherwise it returns the model ids
	 * administered by the current user or their groups for the current type, plus app ids for
	 * getAppAdminPerm resolved through the app cache. Callers treat null and empty differently,
	 * because an empty collection leaves no visible rows.
	 */
	private Collection<Long> getModelIds() {
		Collection<Long> modelIds = null;
		if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId())) {
			modelIds = this.querModelAdmin(UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(), this.getBizType());
			for(String appNum:BizAdminHelper.getAppAdminPerm()){
				modelIds.add(AppUtils.getAppCache().getId(appNum));
			}
		}
		return modelIds;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Collection<Long> modelIds = this.getModelIds();
		BizAdminTypeEnum adminTypeEnum = this.getBizType();
		for (QFilter qFilter : e.getQFilters()) {
			QFBuilder.iterator(qFilter,filter ->{
				// For the model type the number column is shown from shownumber, matching the
				// alias used in getData.
				if(filter.getProperty().equals("number") && BizAdminTypeEnum.EPBS_MODEL == adminTypeEnum){
					filter.__setProperty("shownumber");
				}else if(filter.getProperty().equals("usersname")){//人员过滤
					// usersname is a blank placeholder column, so a name filter becomes an id "in"
					// filter: the name is matched against users and user groups, then mapped to
					// the model ids they administer.
					filter.__setProperty("id");
					if(modelIds == null){//系统管理员不过滤
						filter.__setValue(this.queryModelAdminByUserAndUserGroupByName(new QFilter("name",filter.getCP(),filter.getValue()).toArray(),adminTypeEnum));
					}else{//不是系统管理员
						// For non-super users the matches are intersected with modelIds, so a name
						// search cannot show models outside the user's own set.
						filter.__setValue(CollectionUtils.retainAll(modelIds,this.queryModelAdminByUserAndUserGroupByName(new QFilter("name",filter.getCP(),filter.getValue()).toArray(),adminTypeEnum)));
					}
					filter.__setCP("in");
				}else if (filter.getProperty().equals("creatorname")) {

					filter.__setProperty("creator.name");

					// For other admin types these columns are not shown, so the condition is
					// replaced by the constant comparison 1 = 1 and no longer restricts rows.
					if(adminTypeEnum != BizAdminTypeEnum.EPBS_MODEL) {
						filter.__setCP("=");
						filter.__setValue(1);
						filter.__setProperty("1");
					}
				}else if(filter.getProperty().equals("appnums") && adminTypeEnum != BizAdminTypeEnum.EPBS_MODEL) {
					filter.__setCP("=");
					filter.__setValue(1);
					filter.__setProperty("1");
				}
			});
		}
		//匹配源应用
		if(BizAdminTypeEnum.EPBS_MODEL == adminTypeEnum){
			AppTypeEnum  appTypeEnum = AppTypeEnum.getEnumByAppnum(this.getView().getFormShowParameter().getAppId());
			// Opening from EPBS itself lists models whose source app is EMR.
			if(appTypeEnum == AppTypeEnum.EPBS){
				appTypeEnum = AppTypeEnum.EMR;
			}
			e.getQFilters().add(new QFilter("srcappnum","=",appTypeEnum.getAppNum()));
		}else{
			// For other types only rows whose number is one of the adapter apps' numbers are
			// listed.
			e.getQFilters().add( new QFilter("number", "in", BizAdminHelper.getBizAdminAdapterApp().stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList())));
		}
		// A null value means super user, so no id restriction is added.
		if(modelIds != null){
			e.getQFilters().add(new QFilter("id","in",modelIds));
		}
	}

	/**
	 * User and group keys that match the same name filter are passed together as "user" values,
	 * because admin records keep both kinds in one user field.
	 */
	private Collection<Long> queryModelAdminByUserAndUserGroupByName(QFilter[] qfs,BizAdminTypeEnum adminTypeEnum){
		List<Object> bosUserIds = QueryServiceHelper.queryPrimaryKeys("bos_user",qfs,null,-1);
		List<Object> userGroupIds = QueryServiceHelper.queryPrimaryKeys("bos_usergroup",qfs,null,-1);
		List<Object> ar = new ArrayList<>(bosUserIds.size()+userGroupIds.size());

		ar.addAll(bosUserIds);
		ar.addAll(userGroupIds);
		return this.querModelAdmin(ar,adminTypeEnum);
	}

	/**
	 * Returns the model field of admin records whose user is in userIds and whose admintype equals
	 * the given type's value.
	 */
	private Collection<Long> querModelAdmin(Collection  userIds,BizAdminTypeEnum adminTypeEnum){
		return  ModelAdminPermService.getInstance().queryModelAdmin(new QFilter("user","in",userIds).and("admintype","=",adminTypeEnum.getValue()),"model");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("distribute".equals(key)) {
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Exactly one selected row is required, since the page assigns admins for a single
			// model.
			if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "ModelManagerPlugin_1", "epm-epbs-formplugin", new Object[0]));
				return;
			}
			Long modelid = (Long) selectedRows.get(0).getPrimaryKeyValue();
			// The callback id "distribute" is what closedCallBack checks to show its success
			// message.
			ModelAdminAssignHelper.openPage(this.getView(), modelid, this.getBizType(), new CloseCallBack(this, "distribute"));
		}else if("bar_refresh".equals(key)){
			billListRefresh();
		}
	}

	/**
	 * Clearing the selection after refresh keeps a stale row from being used by the next
	 * distribute click.
	 */
	private void billListRefresh() {
		BillList billList = (BillList) this.getControl("billlistap");
		billList.refreshData();
		billList.clearSelection();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The message appears only when the child page returned data, but the list is refreshed
		// after any close, including a cancel.
		if (actionId.equals("distribute") && e.getReturnData() != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("分配完成。", "ModelManagerPlugin_2", "epm-epbs-formplugin", new Object[0]));
		}
		this.billListRefresh();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Validation is skipped only for a super user who also has app admin permissions.
		if (!PermissionServiceHelper.isSuperUser(RequestContext.getOrCreate().getCurrUserId()) || CollectionUtils.isEmpty(BizAdminHelper.getAppAdminPerm())) {
			validateModelAdmin(e);
		}
	}

	/**
	 * Fills id2Names in place; getData calls it for users and then groups with the same ids, so a
	 * group name replaces a user name stored under the same id.
	 */
	private void getNames(String entityId, Collection<Long> ids, Map<Long, String> id2Names) {
		QueryServiceHelper.query(entityId, "id,name", new QFilter[]{new QFilter("id", "in", ids)}).forEach(e -> {
			id2Names.put(e.getLong("id"), e.getString("name"));
		});
	}

	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {


		args.setListDataProvider(new ListDataProvider() {

			// Read once when the provider is built, so later tab changes reach it only through a
			// new provider.
			private BizAdminTypeEnum adminTypeEnum = getBizType();

			private QueryResult queryResult = null;

			@Override
			public DynamicObjectCollection getData(int start, int limit) {

				QueryBuilder queryBuilder = this.getQueryBuilder();
				String orderBys = ModelManagerPlugin.this.getBillList().getEntryState().getSortInfo();
				// usersname is selected as a blank string so the column exists in the result
				// before getData fills it.
				String selectFields = "id,number,name, ' ' as usersname" ;
				if(adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL){
					if(StringUtils.isNotEmpty(orderBys)){
						if(orderBys.contains("number")){
							// number is only an alias of shownumber here, so sorting must use the
							// real field; "number desc" becomes "shownumber desc".
							orderBys = orderBys.replace("number","shownumber");
						}
					}
					selectFields = "id,shownumber as number,name,creator.name as creatorname,appnums, ' ' as usersname" ;
				}


				DataSet dataSet = QueryServiceHelper.queryDataSet(adminTypeEnum.getFormId(), adminTypeEnum.getFormId(), selectFields, queryBuilder.getFilters(), orderBys);
				// Paging is applied to the sorted result, taking limit rows starting at start.
				dataSet = dataSet.limit(start,limit);

				DynamicObjectCollection dys = ORMUtil.toDynamicObjectCollection(dataSet,"epbs_model_admin");

				// An empty page sets the total count and skips the admin name lookup.
				if(dys.isEmpty()){
					this.getQueryResult().setCollection(dys);
					this.getQueryResult().setDataCount(this.getRealCount());
					return dys;
				}

				Map<Long, List<Long>> model2UserIds = new HashMap<>(16);
				List<Long> ids=dys.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				Set<Long> userids = new HashSet<>(16);
				// One query loads admin records for every model on the page; each model's list
				// keeps the order and any duplicates of the records.
				QueryServiceHelper.query("epbs_model_admin", "model,usertype,user", new QFilter[]{new QFilter("model", "in", ids)}).forEach(a -> {
					model2UserIds.computeIfAbsent(a.getLong("model"), b -> new ArrayList<>(10)).add(a.getLong("user"));
					userids.add(a.getLong("user"));
				});

				Map<Long, String> id2names = new HashMap<>(16);
				ModelManagerPlugin.this.getNames("bos_user", userids, id2names);
				ModelManagerPlugin.this.getNames("bos_usergroup", userids, id2names);
				// Each row is copied field by field into a new object before usersname is set. A
				// model with admins 10 and 20 named A and B gets "A;B"; an id with no known name
				// adds an empty part, giving "A;".
				return dys.stream().map(e -> {
					DynamicObject d = new DynamicObject(e.getDynamicObjectType());
					for (IDataEntityProperty p : e.getDynamicObjectType().getProperties()) {
						d.set(p.getName(), e.get(p.getName()));
					}
					String names = model2UserIds.getOrDefault(e.getLong("id"), Collections.emptyList()).stream().map(p -> id2names.getOrDefault(p, "")).collect(Collectors.joining(";"));
					d.set("usersname", names);
					return d;
				}).collect(Collectors.toCollection(DynamicObjectCollection::new));
			}

			// Counts rows under the same filters without paging; getMaxCount returns the same
			// number.
			public int getRealCount(){
				DataSet dataSet = QueryServiceHelper.queryDataSet(adminTypeEnum.getFormId(), adminTypeEnum.getFormId(), "id", this.getQueryBuilder().getFilters(), null);
				return dataSet.count("id",false);
			}

			public int getMaxCount(){
				return this.getRealCount();
			}

		});
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// The last character of the tab key is stored as the admin type code, so a key ending in
		// "2" stores "2"; the list then refreshes to use the new type.
		this.getPageCache().put("adminType",tabKey.substring(tabKey.length()-1,tabKey.length()));
		billListRefresh();
	}
	/**
	 * Every type-dependent branch in this class reads the cached code through this method, and
	 * getByType maps it to an enum value.
	 */
	public BizAdminTypeEnum getBizType() {
		return BizAdminTypeEnum.getByType(this.getPageCache().get("adminType"));
	}


	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// Only the model type has the appnums and creatorname columns, labelled from the display
		// names of the epbs_model_admin properties.
		if(BizAdminTypeEnum.EPBS_MODEL == this.getBizType()){
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_model_admin");
			ComboListColumn comboListColumn =BillListUtil.createComboListColumn("appnums","appnums",dataEntityType.getProperty("appnums").getDisplayName().toString());
			args.addListColumn(comboListColumn);
			// Each new column is removed and then inserted again, which moves appnums to index 2
			// and creatorname to index 4.
			args.getListColumns().remove(comboListColumn);
			args.getListColumns().add(2,comboListColumn);
			
			ListColumn listColumn = BillListUtil.createListColumn("creatorname", dataEntityType.getProperty("creatorname").getDisplayName().toString());
			args.addListColumn(listColumn);
			args.getListColumns().remove(listColumn);
			args.getListColumns().add(4, listColumn);
		}
		//使用 blankFieldCanOrderAndFilter 区分基础字段和扩展字段，当字段是基础字段设置true可以正常过滤和排序
		args.getListColumns().stream().forEach(e->e.setBlankFieldCanOrderAndFilter(true));
	}
}

/*
 * Opens a modal list lookup driven by a TreeListF7Context and builds the filter that limits its
 * rows to the focused tree node. createListShowParameter copies the context's settings onto a
 * ListShowParameter and stores the whole context, serialized, as a custom parameter. getCtx reads
 * it back on the list side. genListQFilter then turns the focus node into either a long-number
 * filter or an id "in" filter built by genTreeIdListRange. When the tree root is a PermTreeNode,
 * nodes without permission are left out of the range.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.PermTreeNode;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class TreeListSelectedF7Helper {

	public static final String TREE_LIST_CACAHE = "treelistcacahe";
	public static final String ENABLE_LIST_SELECTED = "enableListSelected";

	/**
	 * Deserializes the context saved under TREE_LIST_CACAHE through ThreadCache's loader; yields
	 * null when the parameter is empty.
	 */
	public static TreeListF7Context getCtx(FormShowParameter formShowParameter) {
		return (TreeListF7Context) ThreadCache.get("", () -> {
			String customParam = (String) formShowParameter.getCustomParam(TREE_LIST_CACAHE);
			if (StringUtils.isNotEmpty(customParam)) {
				return (TreeListF7Context) ObjectSerialUtil.deSerializedBytes(customParam);
			}
			return null;
		});
	}


	/**
	 * The close callback is attached before the form is shown, so the lookup result returns to
	 * pluginProxy under closeCallBackId.
	 */
	public static void openF7(String formId, TreeListF7Context context, AbstractFormPlugin pluginProxy, String closeCallBackId) {
		createListShowParameter(formId,	context, listShowParameter ->  {
			listShowParameter.setCloseCallBack(new CloseCallBack(pluginProxy, closeCallBackId));
			pluginProxy.getView().showForm(listShowParameter);
		});
	}



	/**
	 * 创建列表F7 参数
	 *
	 */
	public static ListShowParameter createListShowParameter(String formId, TreeListF7Context context
			, Consumer<ListShowParameter> consumer) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId(formId);
		listShowParameter.setBillFormId(context.getBillFormId());
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setShowTitle(false);
		listShowParameter.setMultiSelect(context.isMultiSelect());
		listShowParameter.setLookUp(true);
		listShowParameter.setShowUsed(false);
		listShowParameter.setShowApproved(false);// 取消默认已使用、已审核的显示

		if (CollectionUtils.isNotEmpty(context.getSelectRecords())) {
			listShowParameter.setSelectedRows(context.getSelectRecords().toArray(new Object[]{}));
		}
		// 设置树形列表的相关参数
		listShowParameter.setCustomParam(TREE_LIST_CACAHE, ObjectSerialUtil.toByteSerialized(context));
		// Runs last, so the consumer gets the parameter with every setting and the serialized
		// context already applied.
		consumer.accept(listShowParameter);
		return listShowParameter;
	}


	/**
	 * Builds the list filter for the focus node; the result depends on isQueryByLongNumber, and
	 * onlyLeaf adds a leaf condition in both modes.
	 */
	public static QFilter genListQFilter(TreeListF7Context context, TreeNode root, String focusNodeId) {
		String baseEntityId = context.getBaseEntityId();
		String billFormId = context.getBillFormId();
		String fieldKey = "id"; // 列表的
		// 基础资料的ID 作为 右边列表的ID
		if (!baseEntityId.equals(billFormId)) {
			// If no referring field is found, the filter falls back to "id".
			String tmpfieldKey = CommonServiceHelper.getRefField(baseEntityId, billFormId); // 列表中使用的字段
			if (StringUtils.isNotEmpty(tmpfieldKey)) {
				fieldKey = tmpfieldKey;
			}
		}
		QFilter qFilter ;

		if(context.isQueryByLongNumber()){
			List<QFilter> filterList = Arrays.stream(context.getqFilters()).collect(Collectors.toList());
			// Drops a tree condition isleaf = false so leaf records can still appear in the list.
			filterList.removeIf(o -> o.getProperty().equals("isleaf") && o.getCP().equals("=") && Objects.equals(o.getValue(),false));

			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new ArrayList<>(filterList));


			// "0" and "root" mean no specific node is focused, so only the context's remaining
			// filters apply.
			if (!"0".equals(focusNodeId) && !"root".equals(focusNodeId)) {
				filterList = Collections.singletonList(new QFilter("id", "=", IDUtils.toLong(focusNodeId)));
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(baseEntityId, "id,longnumber", filterList.toArray(new QFilter[0]));
				if(!dynamicObjects.isEmpty())
				{
					QFBuilder _qfBuilder = new QFBuilder();
					dynamicObjects.forEach(o -> {
						_qfBuilder.or("id", "=", o.getLong("id"));
						// For a focus record with long number "01", this matches the record's own
						// id or any long number starting "01!", such as "01!02".
						_qfBuilder.or("longnumber","like",o.getString("longnumber") + "!%");
					});
					qfBuilder.add(_qfBuilder.toFilter());
				}
			}
			qFilter = qfBuilder.toFilter();
		} else {
			// If the focus node is not in the tree, the range is empty and the "in" filter matches
			// nothing.
			qFilter = new QFilter(fieldKey, "in", genTreeIdListRange(context, root, focusNodeId));
		}

		if (context.isOnlyLeaf()) {
			qFilter.and(new QFilter("isleaf", "=", true));
		}
		return qFilter;
	}

	/**
	 * 生成限制范围
	 *
	 */
	public static Collection<Long> genTreeIdListRange(TreeListF7Context context, TreeNode root, String focusNodeId) {
		// 是否递归
		return genTreeIdListRange(root, focusNodeId, context.isQueryAllChilds());
	}


	/**
	 * Returns a check that accepts every node, or for a PermTreeNode root checks isHasperm; each
	 * visited node is then cast to PermTreeNode.
	 */
	private static Function<TreeNode, Boolean> getTreeNodeTreeFun(TreeNode root) {
		Function<TreeNode, Boolean> fun = e -> true;
		if (root instanceof PermTreeNode){
			fun = e -> ((PermTreeNode) e).isHasperm();
		}
		return fun;
	}


	/**
	 * 生成限制范围
	 *
	 */
	public static Collection<Long> genTreeIdListRange(TreeNode root, String focusNodeId, boolean isQueryAllChilds) {
		Function<TreeNode, Boolean> fun = getTreeNodeTreeFun(root);
		Collection<Long> ids = new ArrayList<>(10);
		TreeNode treeNode = root.getTreeNode(focusNodeId);
		if (treeNode != null) {
			if (isQueryAllChilds) {
				// The focus node joins the range only if the permission check accepts it.
				if(fun.apply(treeNode)){
					ids.add(IDUtils.toLong(focusNodeId));
				}

				// Walks the nodes under the focus node and keeps only those the check accepts.
				treeNode.iterate(100, e -> {
							if(fun.apply(e)){
								ids.add(IDUtils.toLong(e.getId()));
							}
				});

			} else {
				// The non-recursive case adds the focus id without the permission check.
				ids.add(IDUtils.toLong(focusNodeId));
			}
		}
		return ids;
	}

}

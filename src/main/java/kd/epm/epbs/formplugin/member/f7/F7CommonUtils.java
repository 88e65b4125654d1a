/*
 * Collects helpers shared by the member F7 pages: mapping a tree control to a selection type code,
 * clearing the cached selection together with tree check marks and the entry grid, and turning
 * free search text into a number/name query filter. Search text is trimmed and scrubbed, then
 * split on spaces into OR-ed terms, and each term is split on "&" into AND-ed parts. Each part
 * becomes a "number like %x% or name like %x%" filter.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 成员F7通用的工具函数
 */
public class F7CommonUtils implements ISelectedF7Cache {

	public static final Log log = LogFactory.getLog(F7CommonUtils.class);

	/**
	 * Builds a new instance on each call; the class keeps no state of its own, so instances are
	 * interchangeable.
	 */
	public static F7CommonUtils get(){
		return new F7CommonUtils();
	}

	/**
	 * Maps the control key to the selection type code used in SelectedMember: "lefttree" to "1",
	 * "treeproperty" to "2", "treevar" to "3". Any other key falls back to "1".
	 */
	public String getDataType(@NotNull Control control) {
		String controlKey = control.getKey();
		String dataType = "1";
		if ("lefttree".equals(controlKey)) {
			dataType = "1";
		} else if ("treeproperty".equals(controlKey)) {
			dataType = "2";
		} else if ("treevar".equals(controlKey)) {
			dataType = "3";
		}
		return dataType;
	}


	public void clearMemberRange(@NotNull IFormView view, @NotNull IDataModel dataModel,
								 @NotNull IPageCache pageCache) {

		// The selection is read before the cache is cleared, because unClearTreeNode needs each
		// entry's type to pick the tree to uncheck.
		Map<String, SelectedMember> selectData = getSelectedIdsFromCache(pageCache);

		unClearTreeNode(view, new ArrayList<>(selectData.keySet()), selectData);

		cacheSelectMemberNew(pageCache, null);
		dataModel.deleteEntryData("entryentity");
	}

	/**
	 * Splits the node ids by the type cached for each one, then unchecks them in the matching
	 * tree; a tree that is absent from the view or has no ids to uncheck is skipped.
	 */
	public void unClearTreeNode(@NotNull IFormView view, List<String> nodes, Map<String, SelectedMember> selectData) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
		List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());
		List<String> varIds = Lists.newArrayListWithExpectedSize(nodes.size());
		for (String nodeId : nodes) {
			SelectedMember selectedMember = selectData.get(nodeId);
			if (selectedMember != null) {
				String type = selectedMember.getType();
				if ("2".equals(type)) {
					propIds.add(nodeId);
				} else if ("1".equals(type)) {
					memberIds.add(nodeId);
				} else if ("3".equals(type)) {
					varIds.add(nodeId);
				}
			} else {
				// With no cached type, the id is unchecked in both the member and property trees,
				// but not in the variable tree.
				memberIds.add(nodeId);
				propIds.add(nodeId);
			}
		}
		TreeView treeView = (TreeView) view.getControl("lefttree");
		if (treeView != null && !memberIds.isEmpty()) {
			treeView.uncheckNodes(memberIds);
		}
		TreeView propView = (TreeView) view.getControl("treeproperty");
		if (propView != null && !propIds.isEmpty()) {
			propView.uncheckNodes(propIds);
		}

		TreeView varView = (TreeView) view.getControl("treevar");
		if (varView != null && !varIds.isEmpty()) {
			varView.uncheckNodes(varIds);
		}
	}


	/**
	 * Returns null for empty text. For example, "a b&c" becomes (a) OR ((b) AND (c)), where each
	 * part matches number or name containing it.
	 */
	public static QFilter getSearchFilter(String searchText) {
		if (StringUtils.isEmpty(searchText)) {
			return null;
		}
		String _searchText = searchText.trim();
		_searchText = filterIllegality(_searchText);

		// Spaces take priority; "&" is only tried on the whole text when no space split produced a
		// filter.
		QFilter searchFilter = getSearchFilter(_searchText, " ", true);
		if (searchFilter == null) {
			searchFilter = getSearchFilter(_searchText, "&", false);
		}
		if (searchFilter == null) {
			searchFilter = new QFilter("number", "like", "%" + _searchText + "%")
					.or("name", "like", "%" + _searchText + "%");
		}

		return searchFilter;
	}

	/**
	 * Keys are regular expressions handed to replaceAll: full-width space and ampersand are
	 * normalised, "%" is dropped, and case-insensitive " and " / " or " words are removed.
	 */
	private final static HashMap<String, String> replaceArgs = new HashMap<>();


	static {
		replaceArgs.put("　", " ");
		replaceArgs.put("＆", "&");
		replaceArgs.put("%", "");
		replaceArgs.put("(?i) and ", "");
		replaceArgs.put("(?i) or ", "");
	}

	private static String filterIllegality(String searchText) {
		if (StringUtils.isEmpty(searchText)) {
			return searchText;
		}
		for (Map.Entry<String, String> entry : replaceArgs.entrySet()) {
			searchText = searchText.replaceAll(entry.getKey(), entry.getValue());
		}

		return searchText;
	}

	private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr) {
		QFilter searchFilter = null;
		// The separator must appear after index 0; text that only starts with it yields null here.
		if (searchText.indexOf(SEP_MARK) > 0) {
			String[] tmpStr = searchText.split(SEP_MARK);
			for (int i = 0, in = tmpStr.length; i < in; i++) {
				String _tmpStr = tmpStr[i].trim();
				// Two separators in a row leave an empty term, which would match every row.
				if (_tmpStr.isEmpty()) {
					continue;
				}

				// Each space-separated term is split again on "&", so the two levels nest.
				QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false);
				if (tmpFilter == null) {
					tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%")
							.or("name", "like", "%" + _tmpStr + "%");
				}

				if (searchFilter == null) {
					searchFilter = tmpFilter;
				} else if (isOr) {
					searchFilter.or(tmpFilter);
				} else {
					searchFilter.and(tmpFilter);
				}
			}
		}
		return searchFilter;
	}


}

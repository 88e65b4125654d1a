package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The child pages a page opened in its containers: their page ids by form id, kept in the opener's page
 * cache, so messages can reach them and they can be closed again.
 */
public class InteractivePageUtil {
    private static final String KEY_PREFIX = "interactive_page_";

    /** The page ids of open child pages of this form; empty when there are none. */
    public static Collection<String> getPageId(IPageCache pageCache, String formId) {
        String ids = formId == null ? null : pageCache.get(KEY_PREFIX + formId);
        Collection<String> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (!id.isEmpty()) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /** The page ids of all open child pages, of any form. */
    public static Collection<String> getAllPageIds(IPageCache pageCache) {
        Collection<String> list = new ArrayList<>();
        for (String key : pageCache.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX)) {
                list.addAll(getPageId(pageCache, key.substring(KEY_PREFIX.length())));
            }
        }
        return list;
    }

    /** A page id for a child page of this form, remembered as open: the opener's page id and the form id. */
    public static String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pageId = pageCache.getPageId() + "_" + formId;
        Set<String> ids = new LinkedHashSet<>(getPageId(pageCache, formId));
        ids.add(pageId);
        pageCache.put(KEY_PREFIX + formId, String.join(",", ids));
        return pageId;
    }

    /**
     * The same; with newPage, the page ids remembered before for this form are forgotten and the new page
     * gets an id of its own (one more page of the form opened in place of the last).
     */
    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean newPage) {
        if (!newPage) {
            return getPageIdAndCache(pageCache, formId);
        }
        int seq = pageCache.get("interactive_pageseq") == null ? 0 : Integer.parseInt(pageCache.get("interactive_pageseq"));
        pageCache.put("interactive_pageseq", String.valueOf(++seq));
        String pageId = pageCache.getPageId() + "_" + formId + "_" + seq;
        pageCache.put(KEY_PREFIX + formId, pageId);
        return pageId;
    }

    public static void closePage(IFormView view, String formId) {
        closePage(view, formId, true);
    }

    /** Closes the open child pages of this form (no form: nothing); forgetThem also drops their page ids. */
    public static void closePage(IFormView view, String formId, boolean forgetThem) {
        if (StringUtils.isEmpty(formId)) {
            return;
        }
        for (String pageId : getPageId(view.getPageCache(), formId)) {
            IFormView child = view.getViewNoPlugin(pageId);
            if (child != null) {
                child.close();
            }
        }
        if (forgetThem) {
            view.getPageCache().remove(KEY_PREFIX + formId);
        }
    }
}

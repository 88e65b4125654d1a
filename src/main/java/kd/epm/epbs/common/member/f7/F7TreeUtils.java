package kd.epm.epbs.common.member.f7;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

/**
 * The trees a member selector builds whole and keeps in its page cache, so that a search finds their nodes.
 */
public class F7TreeUtils {
    /** Keeps the root of a tree under this key. */
    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root) {
        pageCache.put(key, SerializationUtils.serializeToBase64(root));
    }

    /** The root kept under this key; null when no tree was kept. */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        String serial = pageCache.get(key);
        return serial == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(serial);
    }
}

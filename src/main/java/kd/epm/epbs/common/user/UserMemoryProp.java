package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Which fields of a page are remembered for the user: a tree whose root is the model field and whose
 * children depend on their parent (a new parent value resets them).
 */
public class UserMemoryProp implements Serializable {
    private final Tree root;
    private String appId;
    private List<String> f7Fields;

    public UserMemoryProp(Tree root) {
        this.root = root;
    }

    /** The memory of a selector of an app: the fields it remembers (setF7Fields), under a root field or none. */
    public UserMemoryProp(String appId, Tree root) {
        this.appId = appId;
        this.root = root;
    }

    public String getAppId() {
        return appId;
    }

    /** The keys a selector remembers values under; null for a page's memory. */
    public List<String> getF7Fields() {
        return f7Fields;
    }

    public void setF7Fields(List<String> f7Fields) {
        this.f7Fields = f7Fields;
    }

    public Tree getRoot() {
        return root;
    }

    /**
     * A remembered field: the control it is shown in and the key its value is remembered under.
     */
    public static class Tree implements Serializable {
        private final String controlKey;
        private final String key;
        private final List<Tree> children = new ArrayList<>();

        public Tree(String controlKey, String key) {
            this.controlKey = controlKey;
            this.key = key;
        }

        public String getControlKey() {
            return controlKey;
        }

        public String getKey() {
            return key;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        /** The node of this field (by control key) in this subtree, or null. */
        public Tree findTree(String name) {
            if (controlKey.equals(name)) {
                return this;
            }
            for (Tree c : children) {
                Tree t = c.findTree(name);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }

        /** Visits each child; the visit goes on into a child's own children only when the child's visit returns true. */
        public void iterate(BiPredicate<Tree, Tree> visit) {
            for (Tree c : children) {
                if (visit.test(this, c)) {
                    c.iterate(visit);
                }
            }
        }
    }
}

/*
 * Restores and tracks a user's remembered selections on a form: a model id at the root field and
 * dependent fields below it, kept in a UserMemoryBean stored in the page cache.
 * afterCreateNewDataWithUserMemory writes the remembered values into the model; propertyChanged
 * records a user's change and refreshes or clears the dependent child fields through
 * propertyChangedWithUserMemory. The before/after hooks let implementers veto or react to each
 * value set, and both the create path for a non-empty bean and every recorded change save the bean
 * back to the page cache.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CommonServiceHelper;

public interface IUserMemoryPlugin<T extends UserMemoryBean> {
    IFormView getView();

    <T> UserMemoryBean initUserMemoryBean();

    default boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        return true;
    }

    default void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
    }

    default <T> UserMemoryBean afterCreateNewDataWithUserMemory() {
        UserMemoryBean bean = initUserMemoryBean();
        // An empty bean is returned as is and not saved.
        if (UserQuerySelectHelper.isEmptyUserMemoryBean(bean)) {
            return bean;
        }
        // Values are restored only when a model id is remembered and the root field's control
        // exists on this view.
        if (bean.getModelId() != 0L && getView().getControl(bean.getProp().getRoot().getControlKey()) != null) {
            // All restores sit between beginInit and endInit, and endInit runs even when the root
            // hook vetoes.
            getView().getModel().beginInit();
            if (beforeChangeUserMemoryKey(bean.getProp().getRoot(), bean.getModelId(), bean)) {
                getView().getModel().setValue(bean.getProp().getRoot().getControlKey(), bean.getModelId());
                afterChangeUserMemoryKey(bean.getProp().getRoot(), bean.getModelId(), bean);
                // 数据的主字段children = 业务数据
                bean.getProp().getRoot().iterate((parent, child) -> {
                    if (getView().getControl(child.getControlKey()) == null) {
                        return false;
                    }
                    if (beforeChangeUserMemoryKey(child, bean.get(child.getKey()), bean)) {
                        getView().getModel().setValue(child.getControlKey(), bean.get(child.getKey()));
                        afterChangeUserMemoryKey(child, bean.get(child.getKey()), bean);
                        return true;
                    }
                    return false;
                });
            }
            getView().getModel().endInit();
        }
        // The bean is saved even if no value was written, e.g. when the model id is 0.
        UserQuerySelectHelper.saveAndCache(bean, getView().getPageCache());
        return bean;
    }

    /**
     *  处理数据更改之后，设置链接的值
     */
    default void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        UserMemoryBean bean = getUserMemoryBean();

        if (UserQuerySelectHelper.isEmptyUserMemoryBean(bean)) {
            return;
        }
        UserMemoryProp.Tree tree = bean.getProp().getRoot().findTree(name);

        if (tree == null) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry counts; a null new value is ignored, and the old/new test
        // compares references, not equals.
        if (changeSet.length > 0 && changeSet[0].getNewValue() != null && changeSet[0].getNewValue() != changeSet[0].getOldValue()) {
            Object dy = changeSet[0].getNewValue();
            Object val = dy;
            if (dy instanceof DynamicObject) {
                // Basedata values are remembered by their id rather than the object.
                val = ((DynamicObject) dy).getLong("id");
            }
            bean.putLinkValue(tree.getKey(), val);
            afterChangeUserMemoryKey(tree, val, bean);
            // The raw new value, not the id, is passed on to update dependent children.
            propertyChangedWithUserMemory(tree, dy, bean);
            UserQuerySelectHelper.saveAndCache(bean, getView().getPageCache());
        }
    }

    default boolean propertyChangedWithUserMemory(UserMemoryProp.Tree curtree, Object value, UserMemoryBean bean) {
        if (curtree.hasChildren()) {
            curtree.iterate((parent, child) -> {
                if (getView().getControl(child.getControlKey()) == null) {
                    return false;
                }
                UserMemoryBean childBean = bean.findMainFieldBean(child.getKey());
                // A child takes the value from the bean found for its key; if there is none or the
                // hook vetoes, the child and its direct children are cleared to null.
                if (childBean != null && beforeChangeUserMemoryKey(child, childBean.get(child.getKey()), bean)) {
                    Object v = childBean.get(child.getKey());
                    CommonServiceHelper.setModelValue(getView(), child.getControlKey(), v);
                    afterChangeUserMemoryKey(child, v, bean);
                    return true;
                } else {
                    CommonServiceHelper.setModelValue(getView(), child.getControlKey(), null);
                    afterChangeUserMemoryKey(child, null, bean);
                    child.iterate((parent2, c2) ->{
                        CommonServiceHelper.setModelValue2Check(getView(), c2.getControlKey(), null);
                        afterChangeUserMemoryKey(c2, null, bean);
                        return true;
                    });
                    return false;
                }
            });
        }
        // Always returns true, whatever happened to the children.
        return true;
    }

    /**
     * 得到业务页面的存储参数的bean
     *
     * @return 返回业务页面的存储参数的bean
     */
    default <T> UserMemoryBean getUserMemoryBean() {
        // Falls back to UserQuerySelectHelper.EMPTY when the page cache holds no bean, which
        // callers test with isEmptyUserMemoryBean.
        return UserQuerySelectHelper.getUserMemoryCache(getView().getPageCache(), () -> UserQuerySelectHelper.EMPTY);
    }
}

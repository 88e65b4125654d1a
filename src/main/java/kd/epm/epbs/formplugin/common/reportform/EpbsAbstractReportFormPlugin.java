/*
 * Base report plugin that wires the report filter and the model F7 field, checks required fields
 * before a query, and keeps the user's last filter choices in a user-memory bean held in the page
 * cache. Changing the model, whether through a filter scheme or by editing the field, runs through
 * `formatDimsFormPanel`. Subclasses override that hook to rebuild the dimension area. In the
 * scheme path, the model must first be among the effective model ids from `getModelF7Param`;
 * otherwise the field is cleared and a no-permission tip is shown. The same `F7ParamContext` also
 * limits what the model F7 list offers.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.Collection;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bosscheme.BosSchemeHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.ICheckAccessFunction;
import kd.epm.epbs.formplugin.IModelId;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;

public abstract class EpbsAbstractReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, SearchListener, IModelId, IUserMemoryPlugin, ICheckAccessFunction {
    /**
     * Key of the report filter control; `initRegister`, `setDefaultValue` and subclasses all look
     * it up, so the form must contain a control with this key.
     */
    protected static final String REPORT_FILTER_KEY = "reportfilterap";
    protected static final String REPORT_LIST_KEY = "reportlistap";
    public static final String DIMS_VALUE_KEY = "dimsvalue";

    /**
     * Key of the model basedata field. Overriding it changes which field gets the F7 listener,
     * where `getModelId` reads from, and which property triggers the panel rebuild.
     */
    protected String getModelSign() {
        return "model";
    }
    private void initRegister() {
        // `getControl` is used without a null check, so a missing filter control fails here while
        // listeners are being registered.
        ReportFilter reportFilter = this.getControl(REPORT_FILTER_KEY);
        reportFilter.addClickListener(this);
        reportFilter.addItemClickListener(this);
        reportFilter.addSearchListener(this);
    }
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        initRegister();
        // Only the model field gets the F7 listener by default; subclasses can call
        // `addF7SelectListener` with more keys.
        this.addF7SelectListener(this, getModelSign());
    }

    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        // A null key array does nothing, and keys that resolve to no `BasedataEdit` are skipped
        // without error.
        if (keys == null) {
            return;
        }
        for (String ckey : keys) {
            BasedataEdit basedataEdit = this.getControl(ckey);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 检查如果为空给出提示
     *
     * @param queryParam
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A true result ends the query at once, before the superclass check runs.
        if (ControlValIfNullUtil.validateFail2ShowTips(getView())) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only the access check runs here; `super.preOpenForm` is not called.
        preOpenFormCheckAccess(e);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultValue();
    }

    public long getModelId() {
        // Reads the id from the field named by `getModelSign` through the `IModelId` helper;
        // `changeUserMemoryBean` treats 0 as no model chosen.
        return getModelId(this.getView(), this.getModelSign());
    }

    protected void setDefaultValue(){
        // When no scheme exists or none is marked default, the form is filled from user memory;
        // otherwise the default scheme supplies the values.
        Collection<FilterScheme> filterSchemes = BosSchemeHelper.initSchemeList(this.getControl(REPORT_FILTER_KEY), e->e);
        if (CollectionUtils.isEmpty(filterSchemes)||!filterSchemes.stream().anyMatch(e->e.isDefault())){
            //空界面
            afterCreateNewDataWithUserMemory();
        }
    }
    protected F7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(this.getView());
    }
    /**
     * 切换模型后续操作
     *
     * @param scheme
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // Nothing happens when the scheme is null or carries no model.
        if (scheme == null || scheme.getDynamicObject(getModelSign()) == null) {
            return;
        }

        //判断切换模型是否有权限
        if (getModelF7Param().getEffectiveModelIds().contains(scheme.getDynamicObject(getModelSign()).getLong("id"))) {
            changeUserMemoryBean();
            formatDimsFormPanel(null, scheme);
        } else {
            setValueAndAfterChangeUserMemoryKey(getModelSign(), null);
            this.getView().showTipNotification(ModelPermHelper.getNoModelPermMsg(scheme.getDynamicObject(getModelSign()).getString("name")));
        }
    }
    protected void setValueAndAfterChangeUserMemoryKey(String key, Object value) {
        // The value change and the memory callback run between `beginInit` and `endInit`, and
        // `updateView` then pushes the result to the client once.
        this.getModel().beginInit();
        this.getView().getModel().setValue(key, null);
        UserMemoryBean userMemoryBean = getUserMemoryBean();
        // The memory callback runs only when the cached bean is not empty, starting at the root
        // node of its property tree with a null value.
        if (!UserQuerySelectHelper.isEmptyUserMemoryBean(userMemoryBean)) {
            afterChangeUserMemoryKey(userMemoryBean.getProp().getRoot(), null, userMemoryBean);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 查询前判断必填项是否已填入
     *
     * @param param
     * @return
     */
    protected boolean verfiyData(ReportQueryParam param) {
        // Unlike `verifyQuery`, this shows the first message from `validate` itself and returns
        // false.
        Optional<String> validate = ControlValIfNullUtil.validate(this.getView());
        if (validate.isPresent()) {
            getView().showTipNotification(validate.get());
            return false;
        }
        return true;
    }

    /**
     * 根据模型id动态控制界面
     *
     * @param modelDy
     * @param name
     * @return
     */
    protected boolean formatDimsFormPanel(String name, DynamicObject modelDy) {
        return true;
    }

    /**
     * F7弹出前，修改返回数据
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the model field's F7 is changed, and its list is limited by the same context used
        // for the permission check in `afterSetModelValue`.
        if (e.getProperty().getName().equals(getModelSign())) {
            ModelListHelper.handleModelShowParam((ListShowParameter) e.getFormShowParameter(), getModelF7Param());
        }
    }

    @Override
    public UserMemoryBean getUserMemoryBean() {
        // The bean is read from the page cache; `initUserMemoryBean` is only the supplier used
        // when the cache has none.
        return UserQuerySelectHelper.getUserMemoryCache(this.getView().getPageCache(), () -> initUserMemoryBean());
    }

    /**
     * 模型切换
     */
    protected void changeUserMemoryBean() {
        UserMemoryBean bean = getUserMemoryBean();
        if (!UserQuerySelectHelper.isEmptyUserMemoryBean(bean)) {
            //从单数据包界面获取模型值
            long modelId = getModelId();
            // With no model selected, the bean is left as it was and the page cache is not
            // written.
            if (modelId == 0L) {
                return;
            }
            bean.setModelId(modelId);
            // Walks every node of the memory tree. For each child whose control exists on this
            // form, it stores the current value under the child key, linked to the parent node's
            // key. Basedata values are stored as their id through `IDUtils.toLong2`, and null
            // values are skipped. The callback returns true for every node.
            bean.getProp().getRoot().iterate((tree, child) -> {
                if (getControl(child.getControlKey()) != null) {
                    Object value = this.getModel().getValue(child.getControlKey());
                    if (value instanceof DynamicObject) {
                        bean.putLinkValue(child.getKey(), IDUtils.toLong2(value), tree.getKey());
                    } else if (value != null) {
                        bean.putLinkValue(child.getKey(), value, tree.getKey());
                    }
                }
                return true;
            });
            // Writes the updated bean back into the page cache as serialized bytes.
            getPageCache().put("epbs.usermemoryCache", ObjectSerialUtil.toByteSerialized(bean));
        }
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        return UserQuerySelectHelper.get(this.getView(), this.getModelSign(), () -> getModelF7Param());
    }

    /**
     * Empty, so search events registered in `initRegister` do nothing here unless a subclass
     * overrides this.
     */
    public void search(SearchEvent searchEvent) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The interface's user-memory handling runs first. A model change then rebuilds the panel
        // from the new value in the first change-set entry.
        IUserMemoryPlugin.super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals(getModelSign())) {
            formatDimsFormPanel(name, (DynamicObject) e.getChangeSet()[0].getNewValue());
        }
    }
}

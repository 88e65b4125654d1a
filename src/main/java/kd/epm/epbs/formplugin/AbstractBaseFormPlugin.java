/*
 * Gates form opening on an access check, then passes init, entity-type, control and
 * property-change events to the DynamicPage hooks when the subclass also implements DynamicPage.
 * Button and toolbar clicks are vetoed through the operation-permission check. It holds one lazily
 * built EpbsModelCache for the current model and drops it whenever the model field changes, so the
 * next getModelCache call reloads it for the new model id. Operation log entries carry the app id
 * from the show parameter and the model id, plus either the current entity's name or an entity
 * number the caller supplies.
 */
package kd.epm.epbs.formplugin;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class AbstractBaseFormPlugin extends AbstractFormPlugin
        implements EpbsBaseFunction, IMetaDataEntity, IPermItemCheckListener, IModelId, IOperationLog, ICheckAccessFunction {

    /**
     * Filled on first use by getModelCache and set back to null in propertyChanged when the model
     * field changes, so a cache built for the previously selected model is not reused.
     */
    private EpbsModelCache modelCache;

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public long getModelId() {
        return getModelId(this.getView(), getModelSign());
    }

    public boolean isAddNewStatus() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    @Override
    public void initialize() {
        super.initialize();
        // A subclass that also implements DynamicPage gets its dynamicInit hook after the
        // framework's own initialization has run.
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).dynamicInit();
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The access check runs before the framework's preOpenForm. If it cancels the event,
        // returning early keeps the base handling from running for a form that will not open.
        preOpenFormCheckAccess(e);
        if (e.isCancel()) return;
        super.preOpenForm(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // For a DynamicPage, getDynamicEntityType handles the event in place of the superclass.
        // Only other plugins fall back to super.getEntityType.
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).getDynamicEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Plugins that are not a DynamicPage leave the event untouched, and the superclass is not
        // called here.
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).getDynamicControl(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage)this).dynamicProChange(e);
        }

        String name = e.getProperty().getName();
        // Changing the model field makes the cached model data stale. For example, switching from
        // model 100 to model 200 clears the cache, so getModelCache next loads the cache for 200.
        // The DynamicPage hook runs before this reset.
        if (name.equals(getModelSign())) {
            this.modelCache = null;
        }
    }


    public IClientViewProxy getClientViewProxy () {
        return this.getView().getService(IClientViewProxy.class);
    }


    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // The click source is cast to Control, and its key is the identifier handed to the
        // permission check.
        String key = ((Control)evt.getSource()).getKey();

        try {
            checkOperationPerm(key);
        } catch (KDBizException e) {
            // A denied permission both cancels the click and rethrows the exception, so the error
            // propagates to the framework. The list plugin instead shows the message as a
            // notification.
            evt.setCancel(true);
            throw e;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        try {
            checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            // Same veto as beforeClick, keyed by the toolbar item key: the click is cancelled and
            // the exception is rethrown.
            evt.setCancel(true);
            throw e;
        }

    }


    public EpbsModelCache getModelCache() {
        // Resolves getModelId only on first use and keeps the result until propertyChanged clears
        // it.
        if (this.modelCache == null) {
            this.modelCache = EpbsModelCacheHelper.get(this.getModelId());
        }
        return this.modelCache;
    }

    /*************日志start******/
    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion)  {
        OperationLogUtil.writeLog(getBizAppId(), this.getBizEntityNumber(), opName, opDescriotion, getModelId());
    }

    @Override
    public void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        this.writeLog(entityNumber, entityNumber, opName, primaryKeyValues);
    }

    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        // Without primary keys the log carries no description. With keys, the numbers of those
        // records looked up in baseEntity are turned into the description.
        MultiLangEnumBridge opDescriotion = null;
        if (primaryKeyValues != null) {
            List<String> numbers = this.getEntityDataNumber(baseEntity, primaryKeyValues);
            opDescriotion = this.getOpDescriotionByNumber(numbers);
        }
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName, opDescriotion, getModelId());
    }
}

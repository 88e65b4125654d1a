/*
 * Base form plugin for an embedded authorization-setting page. When new data is created it caches
 * the model ID, runs the subclass initialisation and then clears the changed flag. Unsaved edits
 * are tracked by an "authdatachanged" flag kept in the parent view's page cache. receiveMessage
 * drives saving: "validateOrSaveOp" first runs validateData and beforeSave, then saveData builds
 * an AuthSetSaveOp through genSaveData and the flag is cleared. Subclasses override these hooks to
 * add their own rules.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.permission.data.AuthSetSaveOp;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 抽象的权限信息设置基类对象
 *
 */
public class AbstractAuthSetFormPlugin extends AbstractFormPlugin
        implements TabSelectListener, TreeNodeClickListener, InetConsumerService {

    /**
     * 通过此方法可以拿到数据，单据的形态是新增
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The model ID is cached before initAfterCreateNewData runs and the flag is cleared after
        // it, so values set during initialisation do not count as user edits.
        super.afterCreateNewData(e);

        // 设置模型信息
        getView().getPageCache().put(AuthSetF7Helper.SELECT_MODEL_CACHE, getModelId() + "");

        // 单据数据初始化工作
        initAfterCreateNewData();
        // 设置数据变动
        this.setChanged(false);
    }

    /**
     * 单据初始化获取数据后的回调  ，子类复写做一些自己的特殊的初始化工作
     */
    protected void initAfterCreateNewData() {
        // Subclasses that override this without calling super leave hasperm visible.
        getView().setVisible(false, new String[]{"hasperm"});
    }

    /**
     * 页签切换
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 子类实现自己的逻辑

    }

    /**
     * 获取模型ID
     */
    public Long getModelId() {
        return D.l(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    protected boolean isDefaultSet() {
        // Only the string "1" marks the default setting; any other value or a missing parameter
        // means a model-specific setting.
        return "1".equals(getView().getFormShowParameter().getCustomParam("fromSource"));
    }

    public String getAppNum() {
        // Takes the text before the first underscore, e.g. form ID "epbs_authset" gives "epbs"; a
        // form ID with no underscore is returned whole.
        return getView().getFormShowParameter().getFormId().split("_")[0];
    }

    /**
     * 校验数据
     */
    protected boolean validateData() {
        return true;
    }


    /**
     * 操作前
     */
    protected boolean beforeSave(){
        return true;
    }

    /**
     * 保存数据
     */
    protected void saveData() {
        long modelId = getModelId();
        // A model ID of 0 skips the save entirely.
        if (modelId != 0) {
            AuthSetSaveOp optr = genSaveData(modelId);
            optr.save();
        }
    }

    public AuthTypeEnum getAuthType() {
        // The authtype parameter must be a numeric string in byte range, or Byte.parseByte throws
        // NumberFormatException.
        return AuthTypeEnum.indexof(Byte.parseByte((String) getView().getFormShowParameter().getCustomParam("authtype")));
    }

    /**
     * 数据是否发生了变化
     */
    protected boolean isDataChanged() {
        // The flag lives in the parent view's page cache, so the host page and this child page
        // read and write the same value.
        return "1".equals(getView().getParentView().getPageCache().get("authdatachanged"));
    }

    public void setChanged(boolean flag) {
        if (flag) {
            getView().getParentView().getPageCache().put("authdatachanged", "1");
        } else {
            getView().getParentView().getPageCache().remove("authdatachanged");
        }
    }

    /**
     * 生成保存对象
     */
    protected AuthSetSaveOp genSaveData(long modelId) {
        // For the default setting the operation is built with model 0 instead of the real ID; the
        // auth type comes from the same authtype parameter.
        return new AuthSetSaveOp(isDefaultSet() ? 0l : modelId, getAppNum(), AuthSetF7Helper.getAuthType(getView()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 给指定字段变化打标识
        if (e.getProperty().getName().equals("hasperm")) {
            // Only hasperm edits set the flag; other field changes leave it as it was.
            this.setChanged(true);
        }
    }

    /**
     * 接收跨页面的消息
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        // saveOp saves without validation, while validateOrSaveOp returns a failed result and
        // keeps the changed flag when validateData or beforeSave returns false; unknown keys just
        // return a default result.
        if (context.getOpKey().equals("saveOp")) {
            saveData();
            this.setChanged(false);
        } else if (context.getOpKey().equals("validateOrSaveOp")) {
            if (!validateData() || !beforeSave()) {
                return new EpbsOperationResult(false, null);
            }
            saveData();
            this.setChanged(false);
        }
        //其他的暂时不管，子类自己重写处理
        return new EpbsOperationResult();
    }
}

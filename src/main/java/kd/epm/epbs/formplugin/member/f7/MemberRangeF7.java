package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * The member range editor: what was picked (members, property values, variables), a row each in the entry
 * (entryentity) with its scope, level and exclusion. The rows are the range: OK (btn_sure) returns the
 * picked members of the rows as the rows set them, cancel (btn_cancel) returns nothing.
 */
public class MemberRangeF7 extends AbstractFormPlugin implements IMemberF7Parameter, ISelectedF7Cache {
    protected static final String ENTRY = "entryentity";

    private AbstractMemberF7Parameter f7Parameter = null;

    /** The parameter, read again from the page cache when another plug-in of the page cached a newer one. */
    protected AbstractMemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常，请退出页面后重试。", "MemberRangeF7_0", "epm-epbs-formplugin"));
            }
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        f7Parameter = loadF7Parameter(getView(), getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_sure", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addMember(getView(), getModel(), getPageCache(), ENTRY, getF7Parameter());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initUI(e);
    }

    /** Fills the rows with what was picked before the editor opened; the rows start empty. */
    protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                             @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param) {
        dataModel.deleteEntryData(controlKey);
    }

    /** The level and exclude columns show when the parameter asks for them; a locked range keeps its scope. */
    protected void initUI(EventObject evt) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        getView().setVisible(f7Param.isShowLevel(), "level");
        getView().setVisible(f7Param.isShowExclude(), "exclude");
        if (f7Param.isLockRangeSelect()) {
            getView().setEnable(Boolean.FALSE, "scope");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_sure".equals(key)) {
            returnSelectedDataNew(getView(), getF7Parameter(), getSelectedData(), getDataParams());
        } else if ("btn_cancel".equals(key)) {
            getView().returnDataToParent(null);
            getView().close();
        }
    }

    /** A scope "to a level" (170, 180) makes the row's level editable. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("scope".equals(e.getProperty().getName())) {
            for (ChangeData change : e.getChangeSet()) {
                String scope = (String) change.getNewValue();
                getView().setEnable("170".equals(scope) || "180".equals(scope), change.getRowIndex(), "level");
            }
        }
    }

    /** The picked members in the order of the rows, each with the scope, level and exclusion of its row. */
    protected Map<String, SelectedMember> getSelectedData() {
        Map<String, SelectedMember> cached = getSelectedIdsFromCache(getPageCache());
        Map<String, SelectedMember> selected = new LinkedHashMap<>(cached.size());
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            String pk = getSelectPk(row);
            SelectedMember member = cached.get(pk);
            if (member != null) {
                String scope = row.getString("scope");
                if (StringUtils.isNotEmpty(scope)) {
                    member.setScope(Integer.parseInt(scope));
                }
                member.setLevel(row.getInt("level"));
                member.setExclude(row.getBoolean("exclude"));
                selected.put(pk, member);
            }
        }
        return selected;
    }

    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }
}

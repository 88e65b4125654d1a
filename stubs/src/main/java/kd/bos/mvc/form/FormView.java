/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;

import host.Client;
import host.Meta;
import host.Session;

/**
 * An open form page. Controls are made on first use from the form metadata (the class it names, so the
 * project's casts hold) or from the fields (base-data, combo and plain edits); a key the metadata lacks is
 * offered to the plug-ins' onGetControl. What the page sends to the browser goes to the client record.
 */
public class FormView implements IFormView {
    protected FormShowParameter parameter;
    protected Meta meta;
    protected IDataModel model;
    protected PageCache pageCache;
    protected final FormViewPluginProxy proxy = new FormViewPluginProxy();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final java.util.Set<String> disabled = new java.util.HashSet<>();
    protected final java.util.Set<String> customControls = new java.util.HashSet<>();
    private final Map<String, Control> madeBefore = new HashMap<>();
    protected Object returnData;
    private Object savedPk;
    protected boolean closed;
    private boolean binding;

    public void init(FormShowParameter parameter, Meta meta, IDataModel model) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = model;
        this.pageCache = new PageCache(parameter.getPageId());
    }

    /** Whether the user can act on this control (not disabled by setEnable). */
    public boolean isEnabled(String key) {
        return !disabled.contains(key);
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && customControls.contains(key)) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            e.setControl(createControl(key));
            for (IFormPlugin p : proxy.getPlugIns()) {
                p.onGetControl(e);
            }
            c = e.getControl();
            if (c instanceof kd.bos.form.control.AbstractGrid && madeBefore.get(key) instanceof kd.bos.form.control.AbstractGrid) {
                ((kd.bos.form.control.AbstractGrid) c).takeState((kd.bos.form.control.AbstractGrid) madeBefore.get(key));
            }
            if (c != null) {
                controls.put(key, c);
            }
            return (T) c;
        }
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                OnGetControlArgs e = new OnGetControlArgs(this, key);
                for (IFormPlugin p : proxy.getPlugIns()) {
                    p.onGetControl(e);
                }
                return (T) e.getControl();
            }
            if (isAddedField(key)) {
                // a field the plug-ins added to the page's entity type gets its control from them
                OnGetControlArgs e = new OnGetControlArgs(this, key);
                e.setControl(c);
                for (IFormPlugin p : proxy.getPlugIns()) {
                    p.onGetControl(e);
                }
                c = e.getControl() == null ? c : e.getControl();
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Whether the key is a field of the page's entity type that the form's metadata does not have. */
    private boolean isAddedField(String key) {
        return model != null && meta.map("controls").get(key) == null && meta.entityType().getProperty(key) == null
                && model.getDataEntityType().getProperty(key) != null;
    }

    protected Control createControl(String key) {
        String cls = meta.map("controls").get(key);
        Control c = null;
        if (cls != null) {
            c = Session.newControl(cls);
        } else {
            // before the model is made (initialize), the form's own entity type
            IDataEntityProperty p = (model != null ? model.getDataEntityType() : meta.entityType()).getProperty(key);
            if (p instanceof kd.bos.entity.property.EntryProp
                    && ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") != null) {
                // a field of several base-data records
                c = new kd.bos.form.field.MulBasedataEdit();
            } else if (p instanceof kd.bos.entity.property.EntryProp) {
                c = new kd.bos.form.control.EntryGrid();
            } else if (p instanceof BasedataProp) {
                c = new BasedataEdit();
            } else if (p instanceof ComboProp) {
                c = new ComboEdit();
            } else if (p != null) {
                c = new FieldEdit();
            }
        }
        if (c instanceof kd.bos.list.BillList && meta.map("lists").get(key) != null) {
            // a list on a form shows the entity the metadata's "lists" gives it
            ((kd.bos.list.BillList) c).setBillFormId(meta.map("lists").get(key));
            // a list the metadata names in "singleLists" selects one row at a time
            ((kd.bos.list.BillList) c).setMulti(!meta.strings("singleLists").contains(key));
        }
        if (c != null) {
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) proxy;
        }
        if (type == kd.bos.form.IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> Client.record(this, "action " + action + ": " + param);
        }
        return null;
    }

    public FormViewPluginProxy getPluginProxy() {
        return proxy;
    }

    @Override
    public IFormView getParentView() {
        return Session.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public IFormView getMainView() {
        return Session.mainView();
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getParentFormId() == null) {
            p.setParentFormId(getFormId());
        }
        if (p.getAppId() == null) {
            p.setAppId(parameter.getAppId());
        }
        Session.open(p, true);
    }

    @Override
    public void showTipNotification(String msg) {
        Client.record(this, "tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Client.record(this, "error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Client.record(this, "success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        Client.record(this, "message: " + msg);
    }

    @Override
    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        Client.record(this, "operation result: " + (result.isSuccess() ? "success" : result.getMessage()));
    }

    /**
     * Here the type only goes unused and the message is recorded as plain text; the platform's
     * message box takes its icon and style from the MessageTypes value.
     */
    @Override
    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        String head = msg == null ? "" : msg;
        Client.record(this, "message: " + head + (detail == null || detail.isEmpty() ? "" : (head.isEmpty() ? "" : " ") + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Client.record(this, "confirm (" + options + "): " + msg);
        Session.pendingConfirm(this, listener);
    }

    /**
     * Here detail, type and buttonNames go unused, and only the message and options are recorded;
     * the platform's confirm box shows the detail and uses the given captions on its buttons.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonNames, String customValue) {
        Client.record(this, "confirm (" + options + "): " + msg);
        Session.pendingConfirm(this, listener, customValue);
    }

    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey) {
        return Session.operation(this, operationKey);
    }

    @Override
    public void openUrl(String url) {
        Client.record(this, "open url: " + url);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
        Client.record(this, (Boolean.TRUE.equals(enable) ? "enable " : "disable ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        String[] rowKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rowKeys[i] = keys[i] + "#" + row;
        }
        setEnable(enable, rowKeys);
    }

    /**
     * The duration goes unused here; in the platform it sets how long the tip stays on screen, in
     * milliseconds.
     */
    @Override
    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        Client.record(this, "title: " + title);
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        if (properties.containsKey("items")) {
            // a container built at run time: its fields
            Client.record(this, "control " + key + ": " + properties.get("items"));
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Client.record(this, (Boolean.TRUE.equals(visible) ? "show " : "hide ") + Arrays.toString(keys));
    }

    /** Sends a control's current state; for an entry grid, its rows. */
    @Override
    public void updateView(String key) {
        if (model != null && model.getDataEntityType().getProperty(key) instanceof kd.bos.entity.property.EntryProp) {
            int total = model.getDataEntity().getDataEntityState().getEntryRowCount(key);
            StringBuilder sb = new StringBuilder("grid " + key + ": " + model.getEntryRowCount(key) + " rows"
                    + (total > model.getEntryRowCount(key) ? " of " + total : ""));
            for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity(key)) {
                sb.append("\n  ").append(host.Runner.text(row));
            }
            Client.record(this, sb.toString());
        }
    }

    /** Sends the whole page again: the page binds its data anew (beforeBindData, afterBindData). */
    @Override
    public void updateView() {
        if (binding) {
            return;
        }
        binding = true;
        try {
            plugins().forEach(p -> p.beforeBindData(new java.util.EventObject(this)));
            plugins().forEach(p -> p.afterBindData(new java.util.EventObject(this)));
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp && model.getEntryRowCount(p.getName()) > 0) {
                    updateView(p.getName());
                }
            }
        } finally {
            binding = false;
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Client.record(this, "return data: " + host.Runner.text(data));
    }

    /** What the page gives its opener on close: what it returned, else the record it saved. */
    @Override
    public Object getReturnData() {
        return returnData != null ? returnData : savedPk;
    }

    public void saved(Object pk) {
        savedPk = pk;
    }

    @Override
    public void download(String url) {
        Client.record(this, "download: " + url);
    }

    @Override
    public void close() {
        if (!closed) {
            Session.close(this);
        }
    }

    public void markClosed() {
        closed = true;
        Client.record(this, "closed");
    }

    @Override
    public void activate() {
        Client.record(this, "activate");
    }

    /**
     * The body is empty here; in the platform, this sends the given view's pending client actions
     * with this response, so that view's updates reach the browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The callbacks the browser is to make, taken once. */
    public List<String> takeClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return names;
    }

    /**
     * The text goes unused here and only "loading" is recorded; the platform shows the given text
     * in its loading mask.
     */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        Client.record(this, "loading");
    }

    @Override
    public void hideLoading() {
        Client.record(this, "loaded");
    }

    /**
     * A new request: the page's plug-ins are made anew, as each request of the platform makes them
     * (initialize, registerListener); what they keep lives in the page, its cache and its controls. The
     * controls made before keep their listeners, the new plug-ins standing in for the old ones (and a
     * listener they make anew for the old one of its class). Custom controls are made anew (onGetControl).
     * A request serves one page: it starts with an empty thread cache.
     */
    public void renewPlugins() {
        kd.bos.cache.ThreadCache.clear();
        customControls.stream().filter(controls::containsKey).forEach(k -> madeBefore.put(k, controls.remove(k)));
        Map<Object, Object> renewed = new java.util.IdentityHashMap<>();
        for (IFormPlugin old : proxy.getPlugIns()) {
            try {
                IFormPlugin p = old.getClass().getDeclaredConstructor().newInstance();
                p.setView(this);
                renewed.put(old, p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<List<Object>, List<Object>> kept = new java.util.IdentityHashMap<>();
        controls.values().forEach(c -> c.listenerLists().forEach(l -> kept.put(l, new ArrayList<>(l))));
        List<IFormPlugin> fresh = new ArrayList<>();
        proxy.getPlugIns().forEach(p -> fresh.add((IFormPlugin) renewed.get(p)));
        proxy.getPlugIns().clear();
        proxy.getPlugIns().addAll(fresh);
        fresh.forEach(IFormPlugin::initialize);
        fresh.forEach(p -> p.registerListener(new java.util.EventObject(this)));
        kept.forEach((list, before) -> {
            // a listener the new plug-ins made anew (not a plug-in) stands in for the old one of its class
            List<Object> made = new ArrayList<>();
            list.forEach(l -> {
                if (before.stream().noneMatch(b -> b == l) && !renewed.containsValue(l)) {
                    made.add(l);
                }
            });
            list.clear();
            for (Object l : before) {
                Object anew = renewed.containsKey(l) ? null : made.stream().filter(m -> m.getClass() == l.getClass()).findFirst().orElse(null);
                made.remove(anew);
                list.add(renewed.containsKey(l) ? renewed.get(l) : anew != null ? anew : l);
            }
        });
    }

    public List<IFormPlugin> plugins() {
        return new ArrayList<>(proxy.getPlugIns());
    }
}

/* Host stand-in plumbing: the open pages, the page life cycle, confirms and the current user. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Session {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
            "kd.bos.list.", "kd.bos.filter.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.form.control.grid."};
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static int pageSeq;
    private static String mainPageId;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static String confirmValue;
    private static long userId = 1L;
    private static FormShowParameter lastRefused;

    private Session() {
    }

    /** Starts over: no pages, an empty store and record, user 1. */
    public static void reset() {
        VIEWS.clear();
        pageSeq = 0;
        mainPageId = null;
        confirmView = null;
        confirmListener = null;
        userId = 1L;
        Store.reset();
        Client.reset();
        kd.bos.cache.ThreadCache.clear();
    }

    public static long userId() {
        return userId;
    }

    public static void setUserId(long id) {
        userId = id;
    }

    /** The parameter of the last open that was refused; the runner's enter starts it behind the checks. */
    public static FormShowParameter lastRefused() {
        return lastRefused;
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static FormView mainView() {
        return view(mainPageId);
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    public static List<IFormPlugin> plugins(IFormView view) {
        return view instanceof FormView ? ((FormView) view).plugins() : List.of();
    }

    /**
     * Opens a page: plug-ins from its metadata, initialize, getEntityType, registerListener, preOpenForm
     * (when checks is true; a cancel stops the open), new or loaded data, beforeBindData, afterBindData,
     * then a list loads its rows. Returns null when the open was cancelled.
     */
    public static FormView open(FormShowParameter p, boolean checks) {
        // a list parameter that names no bill opens its form as a page of its own
        boolean list = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null;
        Meta meta = Meta.require(list ? ((ListShowParameter) p).getBillFormId() : p.getFormId());
        // a list opened on a list form of its own (not bos_list) takes that form's plug-ins and controls
        Meta formMeta = !list ? meta : p.getFormId() == null || p.getFormId().startsWith("bos_") ? meta.list() : Meta.require(p.getFormId());
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pageSeq));
        }
        FormView v = list ? new ListView() : new FormView();
        v.init(p, formMeta, null);
        List<String> pluginClasses = new ArrayList<>(formMeta.strings("plugins"));
        pluginClasses.addAll(p.getCustPlugins());
        for (String cls : pluginClasses) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                plugin.setView(v);
                v.getPluginProxy().getPlugIns().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + meta.id + ": " + e, e);
            }
        }
        List<IFormPlugin> plugins = v.plugins();
        plugins.forEach(IFormPlugin::initialize);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(formMeta.entityType());
        plugins.forEach(pl -> pl.getEntityType(typeArgs));
        MainEntityType type = typeArgs.getNewEntityType() == null ? typeArgs.getOriginalEntityType() : typeArgs.getNewEntityType();
        FormModel model = new FormModel(type, v);
        v.setModel(model);
        plugins.forEach(pl -> pl.registerListener(new EventObject(v)));
        if (checks) {
            PreOpenFormEventArgs e = new PreOpenFormEventArgs(p);
            for (IFormPlugin pl : plugins) {
                pl.preOpenForm(e);
            }
            if (e.isCancel()) {
                Client.record(v, "open refused" + (e.getCancelMessage() == null ? "" : ": " + e.getCancelMessage()));
                lastRefused = p;
                return null;
            }
        }
        VIEWS.put(p.getPageId(), v);
        if (mainPageId == null || view(mainPageId) == null) {
            mainPageId = p.getPageId();
        }
        Client.record(v, "opened " + (list ? "list " : "") + p.getFormId() + " as " + p.getOpenStyle().getShowType() + " (" + p.getPageId() + ")");
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null && meta.hasTable()) {
            // a page set new and given a record starts as a copy of it (no ids)
            DynamicObject data = Store.get().loadOne(meta.id, pk);
            if (data != null && p.getStatus() == OperationStatus.ADDNEW && p.isStatusGiven()) {
                data.set("id", 0L);
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : type.getProperties()) {
                    if (e instanceof kd.bos.entity.property.EntryProp) {
                        data.getDynamicObjectCollection(e.getName()).forEach(row -> row.set("id", 0L));
                    }
                }
            }
            if (data != null) {
                model.setDataEntity(data);
            }
            plugins.forEach(pl -> pl.afterLoadData(new EventObject(v)));
        } else {
            plugins.forEach(pl -> pl.afterCreateNewData(new EventObject(v)));
        }
        // a report's default filter scheme sets the filter's values
        formMeta.map("controls").forEach((key, cls) -> {
            if ("ReportFilter".equals(cls)) {
                ((kd.bos.report.filter.ReportFilter) v.getControl(key)).loadDefaultScheme();
            }
        });
        model.setDataChanged(false);
        plugins.forEach(pl -> pl.beforeBindData(new EventObject(v)));
        plugins.forEach(pl -> pl.afterBindData(new EventObject(v)));
        if (list && !v.isClosed()) {
            Control grid = v.getControl("billlistap");
            if (grid instanceof BillList) {
                ((BillList) grid).refresh();
            }
        }
        return v;
    }

    /** Closes a page: beforeClosed (a cancel keeps it open), pageRelease, then the opener's close callback gets what it returned. */
    public static void close(FormView v) {
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(v);
        v.plugins().forEach(pl -> pl.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        v.markClosed();
        v.plugins().forEach(pl -> pl.pageRelease(new EventObject(v)));
        VIEWS.remove(v.getPageId());
        // nothing the request kept of the closed page outlives it (a page opened again under its id starts anew)
        kd.bos.cache.ThreadCache.clear();
        CloseCallBack cb = v.getFormShowParameter().getCloseCallBack();
        FormView parent = view(v.getFormShowParameter().getParentPageId());
        if (cb != null && parent != null && kd.bos.form.field.BasedataEdit.F7_CALLBACK.equals(cb.getClassName())) {
            // an F7 selector gives the field the row picked in it
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = v.getReturnData() instanceof kd.bos.entity.datamodel.ListSelectedRowCollection
                    ? (kd.bos.entity.datamodel.ListSelectedRowCollection) v.getReturnData() : ((BillList) v.getControl("billlistap")).getSelectedRows();
            String[] field = cb.getActionId().split("#");
            if (!rows.isEmpty()) {
                parent.getModel().setValue(field[0], rows.get(0).getPrimaryKeyValue(), Integer.parseInt(field[1]));
            }
        } else if (cb != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), v.getReturnData());
            for (IFormPlugin pl : parent.plugins()) {
                if (pl.getClass().getName().equals(cb.getClassName())) {
                    pl.closedCallBack(e);
                }
            }
        }
    }

    /**
     * Runs a form operation: beforeDoOperation (a cancel stops it), the operation (its type from the
     * metadata's "operations", else its key; "newentry:entry" adds a row to that entry, "deleteentry:entry" deletes its selected
     * rows; a list's delete and refresh act on its rows), afterDoOperation.
     * Returns null when cancelled.
     */
    public static OperationResult operation(FormView v, String opKey) {
        String[] spec = v.getMeta().map("operations").getOrDefault(opKey, opKey).split(":");
        String type = spec[0];
        FormOperate op = "save".equals(type) ? new Save() : "saveandnew".equals(type) ? new kd.bos.entity.operate.SaveAndNew()
                : "new".equals(type) ? new kd.bos.form.operate.New() : "newentry".equals(type) ? new kd.bos.form.operate.formop.NewEntry(spec[1])
                : "deleteentry".equals(type) ? new kd.bos.form.operate.formop.DeleteEntry(spec[1])
                : v instanceof ListView && ("delete".equals(type) || "refresh".equals(type) || "enable".equals(type) || "disable".equals(type))
                ? listOperation(type) : new FormOperate();
        op.setOperateKey(opKey);
        op.setType(type);
        op.setView(v);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin pl : v.plugins()) {
            pl.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                Client.record(v, "operation " + opKey + " cancelled: " + before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = op.invoke();
        Client.record(v, result.isSuccess() ? "operation " + opKey + " done" : "error: " + result.getMessage());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        for (IFormPlugin pl : v.plugins()) {
            pl.afterDoOperation(after);
        }
        return result;
    }

    /**
     * A list's delete, enable or disable (of its selected rows, as OperationServiceHelper does them) or refresh
     * (its rows again).
     */
    private static FormOperate listOperation(String type) {
        if ("delete".equals(type)) {
            return new kd.bos.entity.operate.Delete() {
                @Override
                public OperationResult invoke() {
                    return onSelectedRows(view, type);
                }
            };
        }
        return new FormOperate() {
            @Override
            public OperationResult invoke() {
                if ("refresh".equals(type)) {
                    ((BillList) view.getControl("billlistap")).refresh();
                    return new OperationResult();
                }
                return onSelectedRows(view, type);
            }
        };
    }

    private static OperationResult onSelectedRows(IFormView view, String type) {
        BillList list = (BillList) view.getControl("billlistap");
        Object[] ids = list.getSelectedRows().stream().map(kd.bos.entity.datamodel.ListSelectedRow::getPrimaryKeyValue).toArray();
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(type, list.getBillFormId(), ids, null);
    }

    public static void pendingConfirm(FormView v, ConfirmCallBackListener listener) {
        pendingConfirm(v, listener, null);
    }

    public static void pendingConfirm(FormView v, ConfirmCallBackListener listener, String customValue) {
        confirmView = v;
        confirmListener = listener;
        confirmValue = customValue;
    }

    /** Answers the pending confirm: its listener's plug-in (or every plug-in of the page) hears the result. */
    public static void answer(MessageBoxResult result) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm is pending");
        }
        FormView v = confirmView;
        ConfirmCallBackListener l = confirmListener;
        confirmView = null;
        confirmListener = null;
        // an OK answers as Yes
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l == null ? null : l.getCallBackId(), result == MessageBoxResult.OK ? MessageBoxResult.Yes : result);
        e.setCustomVaule(confirmValue);
        if (l != null && l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(e);
        } else {
            v.plugins().forEach(pl -> pl.confirmCallBack(e));
        }
    }

    public static Control newControl(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control class " + simpleName);
    }
}

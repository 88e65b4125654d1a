/* Host stand-in plumbing: the command-line runner that plays the host's part, one script step a line. */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.context.RequestContext;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Reads a script and drives the host stand-in; after each step it prints what the browser would get.
 * <pre>
 * data &lt;file.json&gt;                  load rows into the store: {"entity": [{field: value, ...}], ...}
 * user &lt;id&gt;                         act as this user (default 1)
 * open &lt;formId&gt; [key=value ...]     open a page from the start, as a menu would (bos_list billFormId=x: a list)
 * enter &lt;formId&gt; [key=value ...]    the same, starting after preOpenForm (behind the open-time checks);
 *                                    enter alone starts the page whose open was refused last
 * set &lt;field[#row]&gt; &lt;value&gt;        set a field (of an entry row) (propertyChanged); "null" clears it
 * f7 &lt;field[#row]&gt;                   open a base-data field's selector (beforeF7Select); a row picked in it
 *                                    and close (the child page) set the field
 * filter &lt;key&gt; &lt;field&gt; &lt;op&gt; &lt;v,...&gt;  add a row to a filter grid (op: =, like, in, ...)
 * page &lt;grid&gt; &lt;n&gt;                   move an entry grid to page n
 * click &lt;key&gt;                        click a button (beforeClick, click)
 * item &lt;bar&gt; &lt;itemKey&gt;              click a toolbar item (beforeItemClick, itemClick, then its operation)
 * op &lt;operationKey&gt;                 run a form operation (beforeDoOperation, the operation, afterDoOperation)
 * select &lt;list|grid&gt; &lt;i,j,...|all|none&gt;   tick rows by index (a list's all/none tick or clear all)
 * row &lt;list|grid&gt; &lt;i&gt; [double]       click (or double-click) a row
 * tree &lt;key&gt; click|check|uncheck|expand &lt;id&gt;   act on a tree node
 * remove &lt;card&gt; &lt;value|all&gt;        remove an item (or all) from a selected-items card, or a file (by name) from
 *                                    an attachment panel (afterRemove)
 * tab &lt;key&gt; &lt;page&gt;                  select a tab page
 * upload &lt;key&gt; &lt;file&gt;               upload a file (a path, or an address) to an attachment panel
 * link &lt;list&gt; &lt;field&gt; &lt;i&gt;            click the hyperlink of a list row
 * search &lt;filter&gt; &lt;field=text&gt;        search from a list's filter panel
 * task &lt;class&gt; [key=value ...]       run a scheduled task
 * confirm &lt;yes|no|ok|cancel&gt;         answer the pending confirm
 * child &lt;step&gt;                       run a step in the newest open child page
 * close [json]                       close the newest child page, returning the data to its parent
 * close &lt;formId&gt; [json]              the user closes the newest open page of that form (the page itself, not a child)
 * show                               print the page's values, list rows and custom parameters
 * query                              run the page's report query (its filter's search) and print the rows
 * </pre>
 * When the page the steps act on closes, the next steps act on the page that opened it.
 * Keys of open and enter: parentFormId, parentPageId, appId, status, pkId, pageId, billFormId, caption;
 * any other key is a custom parameter (true and false become booleans, 10L a Long, [1L,2L] a list of Longs,
 * [..] a JSON list).
 */
public final class Runner {
    private final Path base;
    private FormView current;

    public Runner(Path base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Runner <script>");
            System.exit(2);
        }
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path script = Path.of(args[0]);
        Runner runner = new Runner(script.toAbsolutePath().getParent());
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            for (String out : runner.step(line.trim())) {
                System.out.println("  " + out.replace("\n", "\n  "));
            }
        }
    }

    /** Runs one step and gives what it sent to the browser (an uncaught error included, as the user would see it). */
    public List<String> step(String line) {
        int mark = Client.all().size();
        Session.views().forEach(FormView::renewPlugins);
        ThreadCache.clear();
        // what the renewed plug-ins set up again (captions, labels) has reached the browser before
        Client.all().subList(mark, Client.all().size()).clear();
        try {
            run(line);
            clientCallBacks();
            // a page that closed hands the next steps back to the page that opened it
            FormView opener = current == null || !current.isClosed() ? null : Session.view(current.getFormShowParameter().getParentPageId());
            if (opener != null && !opener.isClosed()) {
                current = opener;
            }
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            Client.record(current, "exception: " + t.getMessage());
        }
        return Client.drain();
    }

    public FormView current() {
        return current;
    }

    /** The browser calls back the pages that asked for it, each call a request of its own. */
    private static void clientCallBacks() {
        for (int round = 0; round < 10; round++) {
            boolean any = false;
            for (FormView v : Session.views()) {
                for (String name : v.takeClientCallBacks()) {
                    any = true;
                    int mark = Client.all().size();
                    Session.views().forEach(FormView::renewPlugins);
                    ThreadCache.clear();
                    Client.all().subList(mark, Client.all().size()).clear();
                    Client.record(v, "client callback " + name);
                    kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(v, name);
                    v.plugins().forEach(pl -> pl.clientCallBack(e));
                }
            }
            if (!any) {
                return;
            }
        }
    }

    private void run(String line) {
        String[] w = line.split("\\s+", 3);
        String verb = w[0];
        String arg = w.length > 1 ? w[1] : null;
        String rest = w.length > 2 ? w[2] : null;
        String target = "item".equals(verb) ? rest : "set".equals(verb) || "click".equals(verb) ? arg : null;
        if (target != null && !current.isEnabled(target)) {
            Client.record(current, "refused: " + target + " is disabled");
            return;
        }
        switch (verb) {
            case "data":
                load(base.resolve(arg));
                break;
            case "user":
                Session.setUserId(Long.parseLong(arg));
                break;
            case "open":
            case "enter":
                FormShowParameter p = arg == null ? Session.lastRefused() : parameter(arg, rest);
                if (p == null) {
                    throw new IllegalStateException("no refused page to enter");
                }
                FormView v = Session.open(p, "open".equals(verb));
                if (v != null) {
                    current = v;
                }
                break;
            case "set": {
                String[] fr = arg.split("#");
                if (fr.length > 1) {
                    // the user types in a cell of the row: it becomes the entry's current row
                    for (IDataEntityProperty e : current.getModel().getDataEntityType().getProperties()) {
                        if (e instanceof EntryProp && ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(fr[0]) != null) {
                            current.getModel().setEntryCurrentRowIndex(e.getName(), Integer.parseInt(fr[1]));
                        }
                    }
                }
                current.getModel().setValue(fr[0], "null".equals(rest) ? null : rest, fr.length > 1 ? Integer.parseInt(fr[1]) : 0);
                break;
            }
            case "f7": {
                String[] fr = arg.split("#");
                ((kd.bos.form.field.BasedataEdit) control(fr[0])).f7(fr.length > 1 ? Integer.parseInt(fr[1]) : 0);
                break;
            }
            case "filter": {
                String[] f = rest.split("\\s+", 3);
                ((kd.bos.form.control.FilterGrid) control(arg)).addRow(f[0], f[1], f[2]);
                break;
            }
            case "page":
                ((EntryGrid) control(arg)).page(Integer.parseInt(rest));
                break;
            case "click":
                control(arg).click();
                break;
            case "item": {
                String op = current.getMeta().map("items").get(rest);
                if (control(arg).itemClick(rest, op) && op != null) {
                    Session.operation(current, op);
                }
                break;
            }
            case "op":
                Session.operation(current, arg);
                break;
            case "select":
                select(control(arg), rest);
                break;
            case "row": {
                String[] r = rest.split("\\s+");
                if (control(arg) instanceof BillList) {
                    ((BillList) control(arg)).rowClick(Integer.parseInt(r[0]), r.length > 1 && "double".equals(r[1]));
                } else {
                    ((EntryGrid) control(arg)).userSelect(Integer.parseInt(r[0]));
                }
                break;
            }
            case "link": {
                String[] fr = rest.split("\\s+");
                if (control(arg) instanceof BillList) {
                    ((BillList) control(arg)).hyperLinkClick(fr[0], Integer.parseInt(fr[1]));
                } else if (control(arg) instanceof kd.bos.report.ReportList) {
                    ((kd.bos.report.ReportList) control(arg)).hyperLinkClick(fr[0], Integer.parseInt(fr[1]));
                } else {
                    ((EntryGrid) control(arg)).hyperLinkClick(fr[0], Integer.parseInt(fr[1]));
                }
                break;
            }
            case "search":
                if (control(arg) instanceof FilterContainer) {
                    ((FilterContainer) control(arg)).search(rest);
                } else {
                    ((Search) control(arg)).enter(rest == null ? "" : rest);
                }
                break;
            case "tree": {
                String[] t = rest.split("\\s+");
                TreeView tv = (TreeView) control(arg);
                if ("click".equals(t[0])) {
                    tv.treeNodeClick(null, t[1]);
                } else if ("check".equals(t[0]) || "uncheck".equals(t[0])) {
                    tv.check(t[1], "check".equals(t[0]));
                } else {
                    tv.queryChildren(t[1]);
                }
                break;
            }
            case "remove":
                if (control(arg) instanceof kd.bos.form.control.AttachmentPanel) {
                    ((kd.bos.form.control.AttachmentPanel) control(arg)).remove("all".equals(rest) ? null : rest);
                } else {
                    ((F7SelectedList) control(arg)).remove("all".equals(rest) ? null : rest);
                }
                break;
            case "tab":
                ((Tab) control(arg)).select(rest);
                break;
            case "upload": {
                String url = rest.contains(":/") ? rest : base.resolve(rest).toUri().toString();
                ((kd.bos.form.control.AttachmentPanel) control(arg)).upload(rest.substring(rest.lastIndexOf('/') + 1), url);
                break;
            }
            case "task":
                task(arg, rest);
                break;
            case "confirm":
                Session.answer(answer(arg));
                break;
            case "child": {
                FormView parent = current;
                current = child();
                try {
                    run(line.substring(5).trim());
                } finally {
                    current = parent;
                }
                break;
            }
            case "close": {
                FormView named = arg == null || !arg.matches("[a-z][a-z0-9_]*") || "true".equals(arg) || "false".equals(arg) || "null".equals(arg) ? null
                        : Session.views().stream().filter(x -> arg.equals(x.getEntityId()) && !x.isClosed()).reduce((a, b) -> b).orElse(null);
                if (named != null) {
                    if (rest != null) {
                        named.returnDataToParent(JSON.parse(rest));
                    }
                    named.close();
                    break;
                }
                FormView c = child();
                if (arg != null) {
                    c.returnDataToParent(JSON.parse(line.substring(5).trim()));
                }
                if (c instanceof kd.bos.mvc.list.ListView) {
                    ((kd.bos.mvc.list.ListView) c).closeByUser();
                } else {
                    c.close();
                }
                break;
            }
            case "show":
                Client.record(current, show(current));
                break;
            case "query":
                // the search of the page's report filter
                for (Map.Entry<String, String> c : current.getMeta().map("controls").entrySet()) {
                    if ("ReportFilter".equals(c.getValue())) {
                        ((kd.bos.report.filter.ReportFilter) control(c.getKey())).search();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** Runs a scheduled task as the scheduler would, with the current user's context. */
    private static void task(String className, String rest) {
        Map<String, Object> params = new java.util.HashMap<>();
        if (rest != null) {
            for (String kv : rest.trim().split("\\s+")) {
                params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        try {
            ((AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Client.record(null, "task " + className + " done");
    }

    private static void select(Control c, String rows) {
        if (c instanceof BillList && "all".equals(rows)) {
            ((BillList) c).selectAll();
        } else if (c instanceof BillList && "none".equals(rows)) {
            ((BillList) c).clearAll();
        } else {
            int[] idx = "none".equals(rows) ? new int[0] : Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray();
            if (c instanceof BillList) {
                ((BillList) c).select(idx);
            } else {
                ((EntryGrid) c).userSelect(idx);
            }
        }
    }

    private Control control(String key) {
        Control c = current.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + current.getEntityId());
        }
        return c;
    }

    private FormView child() {
        List<FormView> views = Session.views();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) != current && !views.get(i).isClosed()) {
                return views.get(i);
            }
        }
        throw new IllegalStateException("no child page is open");
    }

    private static MessageBoxResult answer(String a) {
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(a)) {
                return r;
            }
        }
        throw new IllegalArgumentException("answer " + a);
    }

    static FormShowParameter parameter(String formId, String rest) {
        List<String[]> pairs = new ArrayList<>();
        if (rest != null) {
            for (String kv : rest.trim().split("\\s+")) {
                int eq = kv.indexOf('=');
                pairs.add(new String[]{kv.substring(0, eq), kv.substring(eq + 1)});
            }
        }
        boolean list = "bos_list".equals(formId) || pairs.stream().anyMatch(p -> "billFormId".equals(p[0]));
        String kind = list ? "list" : Meta.require(formId).kind();
        FormShowParameter p = list ? new ListShowParameter() : "report".equals(kind) ? new kd.bos.report.ReportShowParameter() : "base".equals(kind) ? new BaseShowParameter()
                : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        if (!"bos_list".equals(formId)) {
            p.setFormId(formId);
        }
        for (String[] kv : pairs) {
            switch (kv[0]) {
                case "parentFormId":
                    p.setParentFormId(kv[1]);
                    break;
                case "parentPageId":
                    p.setParentPageId(kv[1]);
                    break;
                case "appId":
                    p.setAppId(kv[1]);
                    break;
                case "status":
                    p.setStatus(OperationStatus.valueOf(kv[1]));
                    break;
                case "pkId":
                    ((BillShowParameter) p).setPkId(Long.parseLong(kv[1]));
                    break;
                case "pageId":
                    p.setPageId(kv[1]);
                    break;
                case "billFormId":
                    ((ListShowParameter) p).setBillFormId(kv[1]);
                    break;
                case "caption":
                    p.setCaption(kv[1]);
                    break;
                default:
                    p.setCustomParam(kv[0], value(kv[1]));
            }
        }
        return p;
    }

    /** A custom parameter: true/false a boolean, 10L a Long, [1L,2L] a list of Longs, [..] a JSON list, else the text. */
    private static Object value(String v) {
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v.matches("-?\\d+L")) {
            return Long.valueOf(v.substring(0, v.length() - 1));
        }
        if (v.matches("\\[(-?\\d+L)(,-?\\d+L)*]")) {
            List<Long> list = new ArrayList<>();
            for (String n : v.substring(1, v.length() - 1).split(",")) {
                list.add(Long.valueOf(n.substring(0, n.length() - 1)));
            }
            return list;
        }
        return v.startsWith("[") ? JSON.parseArray(v) : v;
    }

    /** Loads {"entity": [rows]} into the store. */
    public static void load(Path file) {
        try {
            JSONObject data = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                for (Object row : (JSONArray) e.getValue()) {
                    Store.get().insert(e.getKey(), (JSONObject) row);
                }
            }
            Client.record(null, "loaded " + file.getFileName());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String show(FormView v) {
        StringBuilder sb = new StringBuilder("values:");
        DynamicObject data = v.getModel().getDataEntity();
        for (IDataEntityProperty p : v.getModel().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                sb.append("\n  ").append(p.getName()).append(": ").append(rows.size()).append(" rows");
                for (DynamicObject r : rows) {
                    sb.append("\n    ").append(text(r));
                }
            } else {
                sb.append("\n  ").append(p.getName()).append(" = ").append(text(data.get(p.getName())));
            }
        }
        Control grid = v.getMeta().kind().equals("list") ? v.getControl("billlistap") : null;
        if (grid instanceof BillList) {
            sb.append("\n  billlistap: ").append(((BillList) grid).getRows().size()).append(" rows, selected ")
                    .append(((BillList) grid).getSelectedRows());
        }
        new java.util.TreeMap<>(v.getFormShowParameter().getCustomParams())
                .forEach((k, x) -> sb.append("\n  parameter ").append(k).append(" = ").append(text(param(x))));
        return sb.toString();
    }

    /** A page's parameter as it reads it: an object sent serialized (Java serialization in Base64) is that object. */
    private static Object param(Object x) {
        if (!(x instanceof String) || !((String) x).startsWith("rO0AB")) {
            return x;
        }
        try {
            return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) x);
        } catch (RuntimeException e) {
            return x;
        }
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDataEntityType() instanceof kd.bos.entity.MainEntityType && d.containsProperty("number")) {
                return d.getPkValue() + "/" + d.getString("number");
            }
            List<String> parts = new ArrayList<>();
            for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    parts.add(p.getName() + "=" + text(d.get(p.getName())));
                }
            }
            return "{" + String.join(", ", parts) + "}";
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof Collection) {
            List<String> parts = new ArrayList<>();
            ((Collection<?>) v).forEach(o -> parts.add(text(o)));
            return parts.toString();
        }
        if (v instanceof Object[]) {
            return text(Arrays.asList((Object[]) v));
        }
        if (v instanceof Map) {
            List<String> parts = new ArrayList<>();
            ((Map<?, ?>) v).forEach((k, x) -> parts.add(k + "=" + text(x)));
            return "{" + String.join(", ", parts) + "}";
        }
        if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean || v instanceof Enum
                || v instanceof java.util.Date || v.getClass().getName().startsWith("kd.bos.entity.datamodel.ListSelectedRow")) {
            return String.valueOf(v);
        }
        return JSON.toJSONString(v);
    }
}

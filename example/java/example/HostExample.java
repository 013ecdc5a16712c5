package example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The host's part, and no more: loads the sample data into the stand-in store, opens the form named
 * by the first argument as a user opens it from a menu (a number after it opens that record), runs
 * the user's actions named by the other arguments, and prints what the view then shows.
 *
 * NAME=VALUE arguments after it are the form's custom parameters (JSON for [..] and {..}); show:FORM
 * followed by them (and a number before them: that record) opens that form from the current view, as a button does.
 * Actions: op:KEY, click:BUTTON, item:TOOLBAR/ITEM, tab:TAB/PAGE, set:FIELD=VALUE[/ROW], f7:FIELD[/ROW],
 * select:PK[,PK], link:ROW/FIELD, open:ROW, node:ID, filter:FIELD (what a list's filter column offers),
 * filter:FIELD<OP>VALUE (a quick filter), confirm:OK|Cancel, close, user:ID (act as that user), child (go on
 * in the form the last action opened), parent.
 */
public class HostExample {
    /**
     * Arguments are read in order: form key, then its record and parameters, then actions. An
     * action that throws prints its message, and the later actions still run.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: FORM_KEY [PK] [ACTION ...]");
            return;
        }
        loadSample();
        FormShowParameter parameter = parameterFor(args[0]);
        // next is the index of the first action. With no record and no parameters it stays 1; for
        // "FORM 12 a=1 op:save" it is 3.
        int next = setRecordAndParams(parameter, args, 1);
        FormView view = FormView.open(parameter, null);
        for (int i = next; i < args.length; i++) {
            System.out.println("> " + args[i]);
            try {
                if (args[i].startsWith("show:")) {
                    // A button of the host opens the form from this view, with the NAME=VALUE arguments after it.
                    FormShowParameter shown = parameterFor(args[i].substring("show:".length()));
                    // setRecordAndParams returns the index after what it consumed, and the loop's
                    // i++ must land there. Example: show:F at 3 and X=1 at 4 returns 5, so i
                    // becomes 4 and the next action read is at 5.
                    i = setRecordAndParams(shown, args, i + 1) - 1;
                    view.showForm(shown);
                } else {
                    // Actions can replace the view (child, parent), so later actions and the final
                    // print use whichever view the last one returned.
                    view = act(view, args[i]);
                }
            } catch (RuntimeException e) {
                System.out.println("  ! " + e.getMessage());
            }
        }
        print(view);
    }

    /** A list's parameter for a list form, else a bill's. */
    private static FormShowParameter parameterFor(String formKey) {
        String type = MetadataServiceHelper.getMetadata(formKey).getString("type");
        // List and treelist forms get a ListShowParameter. The list actions (filter, select, link,
        // open, node) cast to ListView or ListShowParameter and fail on any other form.
        FormShowParameter parameter = "list".equals(type) || "treelist".equals(type) ? new ListShowParameter() : new BillShowParameter();
        parameter.setFormId(formKey);
        return parameter;
    }

    /**
     * A number at the index is the record to open; the NAME=VALUE arguments after it are custom
     * parameters. Returns the index after them.
     */
    private static int setRecordAndParams(FormShowParameter parameter, String[] args, int next) {
        // Only an all-digit argument counts as a record. "-5" or "1.0" is left to be read as an
        // action.
        if (next < args.length && args[next].matches("\\d+")) {
            ((BillShowParameter) parameter).setPkId(Long.valueOf(args[next++]));
        }
        // A name is word characters and dots before the first '='. The value is everything after
        // it, so "a=b=c" sets a to "b=c". Digits stay a string; only a leading [ or { is parsed as
        // JSON.
        for (; next < args.length && args[next].matches("[\\w.]+=.*"); next++) {
            String value = args[next].substring(args[next].indexOf('=') + 1);
            parameter.setCustomParam(args[next].substring(0, args[next].indexOf('=')),
                    value.startsWith("[") || value.startsWith("{") ? JSON.parse(value) : value);
        }
        return next;
    }

    private static void loadSample() throws IOException {
        try (InputStream in = HostExample.class.getResourceAsStream("/example/sample.json")) {
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            // OrderedField keeps the file's key order, so entities and their rows are seeded in
            // the order the file lists them.
            JSONObject sample = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            // Each top-level key is an entity name and its value must be an array of row objects,
            // or the casts throw.
            sample.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> new HRBaseServiceHelper(entity).seed((JSONObject) row)));
        }
    }

    private static FormView act(FormView view, String action) {
        // verb is the text before the first ':', or the whole action when there is none ("close",
        // "child"), and arg is then empty. Example: "set:name=A/2" gives verb set, arg "name=A/2",
        // parts ["name=A", "2"].
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(verb.length() + (action.contains(":") ? 1 : 0));
        String[] parts = arg.split("/");
        switch (verb) {
            case "op":
                System.out.println("  " + view.invokeOperation(arg));
                break;
            case "click":
                view.click(arg);
                break;
            case "item":
                view.itemClick(parts[0], parts[1]);
                break;
            case "tab":
                view.selectTab(parts[0], parts[1]);
                break;
            case "set":
                // parts is split on '/' first, so a value cannot contain '/'. The limit 2 keeps
                // later '=' in the value: "note=a=b" sets note to "a=b".
                String[] pair = parts[0].split("=", 2);
                if (parts.length > 1) {
                    // With a row index the value goes to that entry row. Without one it is set on
                    // the header.
                    view.getModel().setValue(pair[0], pair[1], Integer.parseInt(parts[1]));
                } else {
                    view.getModel().setValue(pair[0], pair[1]);
                }
                break;
            case "filter":
                // Two-character operators come before their one-character prefixes. Otherwise
                // "age>=30" would match ">" with the value "=30".
                Matcher filter = Pattern.compile("([\\w.]+)(>=|<=|!=|=|>|<)(.+)").matcher(arg);
                if (filter.matches()) {
                    String text = filter.group(3);
                    ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter(filter.group(1), filter.group(2),
                            text.matches("\\d{4}-\\d\\d-\\d\\d") ? DynamicProperty.toDate(text) : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text));
                    ((ListView) view).refresh();
                    break;
                }
                // A filter column with no condition shows what it offers, as an F7 does.
            case "f7":
                // -1 stands for no row, which is a header field.
                List<DynamicObject> rows = "f7".equals(verb) ? view.openF7(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : -1)
                        : ((ListView) view).filterColumnRows(arg);
                List<Object> offered = new ArrayList<>();
                // A null result prints "offered: []".
                if (rows != null) {
                    rows.forEach(r -> offered.add(r.getString("name") + "(" + r.getPkValue() + ")"));
                }
                System.out.println("  offered: " + offered);
                break;
            case "select":
                ((ListView) view).select((Object[]) toLongs(arg.split(",")));
                break;
            case "link":
                ((ListView) view).clickHyperLink(Integer.parseInt(parts[0]), parts[1]);
                break;
            case "open":
                ((ListView) view).openRow(Integer.parseInt(arg));
                break;
            case "node":
                ((ListView) view).getTreeView().treeNodeClick(null, arg);
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(arg));
                break;
            case "close":
                view.close();
                break;
            case "user":
                // The user stays changed for every later action and form in this run.
                RequestContext.get().setCurrUserId(Long.parseLong(arg));
                break;
            case "child":
                // The last form this view opened. With none, get(-1) throws, the message is
                // printed and the view stays as it was.
                return view.getShownForms().get(view.getShownForms().size() - 1);
            case "parent":
                return view.getParentView();
            default:
                // Caught in main like any failing action, so the run goes on.
                throw new IllegalArgumentException("unknown action " + action);
        }
        return view;
    }

    /**
     * A non-numeric id throws NumberFormatException, caught in main.
     */
    private static Long[] toLongs(String[] texts) {
        Long[] values = new Long[texts.length];
        for (int i = 0; i < texts.length; i++) {
            values[i] = Long.valueOf(texts[i]);
        }
        return values;
    }

    private static void print(FormView view) {
        Map<String, Object> shown = view.describe();
        // A list shows only what describe gives. A bill with a loaded entity also shows its field
        // values.
        if (!(view instanceof ListView) && view.getModel().getDataEntity() != null) {
            shown.put("values", values(view.getModel().getDataEntity()));
        }
        System.out.println(JSON.toJSONString(shown, SerializerFeature.PrettyFormat));
    }

    /**
     * Field values in the entity type's property order. Entry collections become lists of maps,
     * base data its name, dates yyyy-MM-dd, decimals their toString text (10.00 stays "10.00"),
     * and LocaleString the current locale's text.
     */
    private static Map<String, Object> values(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(r -> rows.add(values(r)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = String.valueOf(((DynamicObject) value).get("name"));
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof BigDecimal) {
                value = value.toString();
            }
            values.put(property.getName(), value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        }
        return values;
    }
}

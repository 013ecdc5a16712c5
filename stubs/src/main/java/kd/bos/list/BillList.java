// Stand-in for the host platform (kd.bos): the grid of a list; it reloads through its view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private List<QFilter> dataPermQFilters = new ArrayList<>();

    public BillList(String key) {
        super(key);
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }
}

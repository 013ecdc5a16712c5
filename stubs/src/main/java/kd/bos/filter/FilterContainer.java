// Stand-in for the host platform (kd.bos): a list's filter panel.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private String billFormId;

    public FilterContainer(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}

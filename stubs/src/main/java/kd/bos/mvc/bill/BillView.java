// Stand-in for the host platform (kd.bos): a bill or base-data form's view.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus;

    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}

// Stand-in for the host platform (kd.bos): base of an operation's service plugins. A form's metadata
// registers them per operation ("opplugins"); the host calls them on the operation's data before its
// own work (a save stores the data after them).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}

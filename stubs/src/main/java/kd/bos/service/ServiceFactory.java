// Stand-in for the host platform (kd.bos): hands out platform services. ILogService writes rows of
// bos_operationlog (user, bizapp, bizobj, opname, opdescription, status, optime).
package kd.bos.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            ILogService service = info -> {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("user", info.getUserID());
                row.set("bizapp", info.getBizAppID());
                row.set("bizobj", info.getBizObjID());
                row.set("opname", info.getOpName());
                row.set("opdescription", info.getOpDescription());
                row.set("status", info.getStatus());
                row.set("optime", new Date());
                helper.saveOne(row);
            };
            return type.cast(service);
        }
        throw new IllegalArgumentException("no such service: " + type.getName());
    }
}

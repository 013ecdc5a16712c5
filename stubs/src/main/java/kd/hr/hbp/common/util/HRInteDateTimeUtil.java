// Stand-in for the HR platform layer (kd.hr.hbp): formats a date field, a date as yyyy-MM-dd and a
// date-time field as yyyy-MM-dd HH:mm:ss, by the field's type in the entity's metadata.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRInteDateTimeUtil {
    public static String formatDate(String entity, String field, Date date) {
        boolean withTime = MetadataServiceHelper.getDataEntityType(entity).getProperty(field) instanceof DateTimeProp;
        return date == null ? null : new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
    }
}

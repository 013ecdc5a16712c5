// Stand-in for the HR platform layer (kd.hr.hbp): dates.
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRDateTimeUtils {
    public static Date getNowDate() {
        return new Date();
    }
}

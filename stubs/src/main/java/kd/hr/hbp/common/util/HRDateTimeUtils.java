// Stand-in for the host platform: date arithmetic.
package kd.hr.hbp.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class HRDateTimeUtils {
    public static Date addYear(Date date, int years) {
        return DateUtils.addYears(date, years);
    }

    public static Date addMonth(Date date, int months) {
        return DateUtils.addMonths(date, months);
    }
}

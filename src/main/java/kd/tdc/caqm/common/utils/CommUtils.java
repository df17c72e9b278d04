/*
 * Static helpers for string matching, trimming joined lists, truncating dates to the day, and
 * rewriting history fields on bills.
 */
package kd.tdc.caqm.common.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;

public class CommUtils {

    private static final String[] PERSON_HIS_FIELDS = {"companyhis", "adminorghis", "positionhis"};

    public static boolean anyMatchStr(String value, String... candidates) {
        // The match is exact and case-sensitive, and a null value matches only a null candidate.
        return Arrays.asList(candidates).contains(value);
    }

    public static boolean noneMatchStr(String value, String... candidates) {
        return !anyMatchStr(value, candidates);
    }

    /**
     * 按分隔符取前 maxItems 项，如 ("a、b、c", "、", 2) 得 "a、b"
     */
    public static String getSubString(String joined, String separator, int maxItems) {
        // Pattern.quote makes the separator literal, so characters such as "." or "|" split
        // correctly.
        String[] items = joined.split(Pattern.quote(separator));
        // A maxItems at or above the item count keeps every item, 0 gives an empty string, and a
        // negative value throws.
        return String.join(separator, Arrays.copyOf(items, Math.min(items.length, maxItems)));
    }

    /**
     * 当天零点
     */
    public static Date getCommonDate(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * 人员任职历史（公司、行政组织、岗位）固定为所引用历史版本的来源版本
     */
    public static void setPersonHisMsg(DynamicObject bill) {
        for (String field : PERSON_HIS_FIELDS) {
            long sourceVid = bill.getLong(field + ".sourcevid");
            // A source version of 0 leaves the field as it is. Otherwise the field is repointed to
            // that version id.
            if (sourceVid != 0L) {
                bill.set(field, sourceVid);
            }
        }
    }
}

/*
 * Schedule states HAS_START ("20") and HAS_STOP ("30"), read with getCode instead of getNumber.
 */
package kd.tdc.caqm.bussiness.domain.database.enums;

public enum ScheduleStatusEnum {
    HAS_START("20"),
    HAS_STOP("30");

    private final String number;

    ScheduleStatusEnum(String number) {
        this.number = number;
    }

    public String getCode() {
        return number;
    }
}

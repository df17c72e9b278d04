/*
 * Resolution outcome codes for appeals: PASS is "10" and NO_PASS is "20", read via getNumber.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealResoResultEnum {
    PASS("10"),
    NO_PASS("20");

    private final String number;

    AppealResoResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

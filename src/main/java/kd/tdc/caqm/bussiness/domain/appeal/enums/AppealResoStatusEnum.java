/*
 * Resolution bill states in appealresostatus. Only RESOLUTION_NO bills are picked up when review
 * results are delivered.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealResoStatusEnum {
    RESOLUTION_NO("10"),
    RESOLUTION_DONE("20"),
    RESOLUTION_STOP("30");

    private final String number;

    AppealResoStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

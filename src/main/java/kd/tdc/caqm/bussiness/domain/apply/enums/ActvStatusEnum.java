/*
 * Application activity states as string codes: EXAMINE_RESOLUTION is "10" and CER_RESAUDIT is
 * "20".
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

public enum ActvStatusEnum {
    EXAMINE_RESOLUTION("10"),
    CER_RESAUDIT("20");

    private final String number;

    ActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

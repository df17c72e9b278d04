/*
 * Appeal arrangement states as string codes, from "10" for START_NO to "50" for APPEAL_TERMINATE,
 * compared against arrangestatus.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealArrangeStatusEnum {
    START_NO("10"),
    EXAMINE_IN("20"),
    RESO_IN("30"),
    HAS_DONE("40"),
    APPEAL_TERMINATE("50");

    private final String number;

    AppealArrangeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

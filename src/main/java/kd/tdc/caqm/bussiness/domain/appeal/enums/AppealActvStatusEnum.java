/*
 * Maps the two appeal activity states to string codes "10" and "20", read through getNumber.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealActvStatusEnum {
    APPEAL_EXAMING("10"),
    APPEAL_RESO("20");

    private final String number;

    AppealActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Appeal communication bill states SUBMIT_NO and HAS_ABANDON, each exposed as a string code
 * through getNumber.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealCommStatusEnum {
    SUBMIT_NO("10"),
    HAS_ABANDON("20");

    private final String number;

    AppealCommStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

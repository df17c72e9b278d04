/*
 * Appeal result codes on an application: approve maps to "10" and disapprove to "20".
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

public enum AppealResultEnum {
    APPEAL_RESULT_APPROVE("10"),
    APPEAL_RESULT_DISAPPROVE("20");

    private final String number;

    AppealResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

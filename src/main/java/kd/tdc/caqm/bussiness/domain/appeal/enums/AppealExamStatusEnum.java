/*
 * Review bill states stored in appealexamstatus. Review bills are created at EXAMINE_NO, code
 * "10".
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealExamStatusEnum {
    EXAMINE_NO("10"),
    EXAMINE_DONE("20"),
    EXAMINE_TERMINATE("30");

    private final String number;

    AppealExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

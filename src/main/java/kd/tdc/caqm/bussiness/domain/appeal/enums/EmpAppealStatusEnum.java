/*
 * Employee appeal states kept in appealstatus. Queries and validators treat APPEAL_IN, code "20",
 * as the in-process state.
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum EmpAppealStatusEnum {
    SUBMIT_NO("10"),
    APPEAL_IN("20"),
    APPEAL_DONE("30"),
    APPEAL_TERMINATE("40");

    private final String number;

    EmpAppealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

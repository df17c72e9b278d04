/*
 * Review bill states as string codes: EXAMINE_NO is "10" and EXAMINE_DONE is "20".
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

public enum ExamineStatusEnum {

    EXAMINE_NO("10"),
    EXAMINE_DONE("20");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

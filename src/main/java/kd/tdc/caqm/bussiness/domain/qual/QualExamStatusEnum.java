/*
 * Qualification review states: QUALEXAM_NO is "10" and QUALEXAM_DONE is "20", read through
 * getNumber.
 */
package kd.tdc.caqm.bussiness.domain.qual;

public enum QualExamStatusEnum {
    QUALEXAM_NO("10"),
    QUALEXAM_DONE("20");

    private final String number;

    QualExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

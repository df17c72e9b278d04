/*
 * Qualification review outcomes: QUALEXAM_PASS is "10" and QUALEXAM_NOPASS is "20", read via
 * getNumber.
 */
package kd.tdc.caqm.bussiness.domain.qual;

public enum QualExamResultEnum {
    QUALEXAM_PASS("10"),
    QUALEXAM_NOPASS("20");

    private final String number;

    QualExamResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

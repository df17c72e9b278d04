/*
 * Review arrangement stages kept in examinestatus. ArrangeService loads arrangements only while
 * they are at ARRANGE_START, code "10".
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

public enum ExamineArrangeEnum {

    ARRANGE_START("10"),
    ARRANGE_EXAMINE("20"),
    ARRANGE_DECISION("30"),
    ARRANGE_COMPLETE("40");

    private final String number;

    ExamineArrangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

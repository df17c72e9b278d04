/*
 * States EMPSELF_DONE and EMPSELF_STOP, whose string codes "20" and "30" are read through
 * getNumber.
 */
package kd.tdc.caqm.bussiness.domain.selfass.enums;

public enum EmpSelfStatusEnum {

    EMPSELF_DONE("20"),
    EMPSELF_STOP("30");

    private final String number;

    EmpSelfStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

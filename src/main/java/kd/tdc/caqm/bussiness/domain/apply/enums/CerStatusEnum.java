/*
 * Certification application states from SUBMIT_NO ("10") through CER_TERMINATE ("40"), each read
 * as a string code.
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

public enum CerStatusEnum {
    SUBMIT_NO("10"),
    CER_IN("20"),
    CER_DONE("30"),
    CER_TERMINATE("40");

    private final String number;

    CerStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Audit states whose string codes "10" and "20" are read with getCode rather than getNumber.
 */
package kd.tdc.caqm.bussiness.domain.audit.enums;

public enum CerAuditStatusEnum {
    TO_AUDIT("10"),
    DONE_AUDIT("20");

    private final String number;

    CerAuditStatusEnum(String number) {
        this.number = number;
    }

    public String getCode() {
        return number;
    }
}

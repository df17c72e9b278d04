/*
 * Certification outcome codes read through getNumber: CER_PASS is "10" and CER_NOPASS is "20".
 */
package kd.tdc.caqm.bussiness.domain.apply.enums;

public enum CerResultEnum {
    CER_PASS("10"),
    CER_NOPASS("20");

    private final String number;

    CerResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

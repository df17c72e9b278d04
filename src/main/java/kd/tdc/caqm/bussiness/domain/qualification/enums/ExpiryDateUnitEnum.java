/*
 * Expiry date units. YEAR, code "10", is the only unit defined.
 */
package kd.tdc.caqm.bussiness.domain.qualification.enums;

public enum ExpiryDateUnitEnum {
    YEAR("10");

    private final String number;

    ExpiryDateUnitEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

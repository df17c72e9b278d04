/*
 * A single resolution outcome, PASS, whose string code "10" is read through getNumber.
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

public enum ResolutionResultEnum {

    PASS("10");

    private final String number;

    ResolutionResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

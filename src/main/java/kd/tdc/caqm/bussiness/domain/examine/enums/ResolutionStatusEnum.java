/*
 * Resolution states as string codes: RESOLUTION_NO is "10" and RESOLUTION_DONE is "20".
 */
package kd.tdc.caqm.bussiness.domain.examine.enums;

public enum ResolutionStatusEnum {

    RESOLUTION_NO("10"),
    RESOLUTION_DONE("20");

    private final String number;

    ResolutionStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

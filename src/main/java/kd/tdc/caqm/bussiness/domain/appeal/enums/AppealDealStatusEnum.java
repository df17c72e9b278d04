/*
 * Holds a single appeal deal state, SUBMIT_YES, whose string code is "10".
 */
package kd.tdc.caqm.bussiness.domain.appeal.enums;

public enum AppealDealStatusEnum {
    SUBMIT_YES("10");

    private final String number;

    AppealDealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

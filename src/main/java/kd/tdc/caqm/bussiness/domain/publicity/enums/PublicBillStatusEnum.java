/*
 * Codes start at "30". PUBLICITY_DONE, "50", is the state that also stamps pubdonetime on a list.
 */
package kd.tdc.caqm.bussiness.domain.publicity.enums;

/**
 * 公示清册状态
 */
public enum PublicBillStatusEnum {
    TIME_NOT_UP("30"),
    PUBLICITY_DOING("40"),
    PUBLICITY_DONE("50"),
    REJECTION("60");

    private final String number;

    PublicBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Person result states from WAIT ("10") to PUBLICITY_DONE ("50"). The top three states share their
 * codes with the list states.
 */
package kd.tdc.caqm.bussiness.domain.publicity.enums;

/**
 * 公示人员结果状态
 */
public enum PublicResultStatusEnum {
    WAIT("10"),
    RE_WAIT("20"),
    TIME_NOT_UP("30"),
    PUBLICITY_DOING("40"),
    PUBLICITY_DONE("50");

    private final String number;

    PublicResultStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

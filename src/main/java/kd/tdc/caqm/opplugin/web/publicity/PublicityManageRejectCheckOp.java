/*
 * Check step run before rejecting a publicity bill: it adds PublicityManageStatusCheckValidator
 * with the PUBLICITY_DOING and TIME_NOT_UP bill status numbers after the base validators, and
 * changes no data.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicBillStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

/**
 * <p>
 * 公示清册驳回校验
 * </p>
 */
public class PublicityManageRejectCheckOp extends HRDataBaseOp implements PublicityConstants {

    /**
     * 添加操作校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // These two numbers match the ones the reject operation registers, so the check and the
        // action test the same bill statuses.
        super.onAddValidators(e);
        // 公示管理校验
        e.addValidator(new PublicityManageStatusCheckValidator(
                        PublicBillStatusEnum.PUBLICITY_DOING.getNumber(),
                        PublicBillStatusEnum.TIME_NOT_UP.getNumber()
                )
        );
    }
}

/*
 * Check step run before submitting publicity: it adds PublicitySubmitCheckValidator after the base
 * validators and changes no data.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.opplugin.validator.publicity.PublicitySubmitCheckValidator;

/**
 * <p>
 * 公示提交校验
 * </p>
 */
public class PublicitySubmitCheckOp extends HRDataBaseOp implements PublicityConstants {

    /**
     * 添加操作校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Base class validators come first, then the submit check.
        super.onAddValidators(e);
        // 校验公示人员结果是否配置有误，是否配置核定结果
        e.addValidator(new PublicitySubmitCheckValidator());
    }

}

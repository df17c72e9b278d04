/*
 * On save, requires message text for each ticked channel: a ticked movecheckbox needs
 * movecontent_tag and a ticked pccheckbox needs pccontent_tag. The two checks are independent, so
 * one config can receive both error messages.
 */
package kd.tdc.caqm.opplugin.validator.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CerMessConfigSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject config = dataEntity.getDataEntity();
            // 勾选移动端/PC端时须填写对应的消息内容
            if (config.getBoolean("movecheckbox") && HRStringUtils.isBlank(config.getString("movecontent_tag"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写移动端消息内容。", "CerMessConfigSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
            if (config.getBoolean("pccheckbox") && HRStringUtils.isBlank(config.getString("pccontent_tag"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写PC端消息内容。", "CerMessConfigSaveValidator_1", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}

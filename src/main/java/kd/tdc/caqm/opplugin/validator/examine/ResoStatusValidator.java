/*
 * Allows an operation on a resolution bill only while its stored resostatus equals RESOLUTION_NO
 * of ResolutionStatusEnum. It returns early on an empty batch. Otherwise it reloads each
 * entity's record through ResoApplicationService and adds a fatal error for any other status. A
 * stored record that cannot be found passes.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;

public class ResoStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch is not checked.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The id is passed as the raw Object from bill.get, without converting it to long first.
            DynamicObject dynamicObject = RESO_SERVICE.queryOne("id,resostatus",bill.get("id"));
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            String resoStatus = dynamicObject.getString("resostatus");
            // Any value other than RESOLUTION_NO is treated as a changed state; a null resostatus is
            // rejected too, since equals is called on the enum number.
            if (!ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ResoStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}

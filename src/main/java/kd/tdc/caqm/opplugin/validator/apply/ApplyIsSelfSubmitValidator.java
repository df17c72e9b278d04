/*
 * Checks whether application bills may still be initiated by the employee. The primary keys of
 * every entity in the batch are gathered and loaded in one query through ApplyApplicationService.
 * For each returned record whose isempcer is "2", a fatal error is added to the bill of that record,
 * found by the record's position in the key list.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

public class ApplyIsSelfSubmitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    // 判断是否可以进行自主发起
    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // getBillPkId yields each entity's primary key, and the whole list goes into a single
        // queryApplyByIds call instead of one query per bill.
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        DynamicObject[] applyArr = APPLY_SERVICE.queryApplyByIds("id,cerstatus,isempcer",idList);
        // cerstatus is fetched along with isempcer, but only isempcer decides the outcome in this
        // loop.
        for (DynamicObject dynamicObject : applyArr) {
            String isEmpCer = dynamicObject.getString("isempcer");
            if ("2".equals(isEmpCer)) {
                this.addFatalErrorMessage(dataEntities[idList.indexOf(dynamicObject.getPkValue())],ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyIsSelfSubmitValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}

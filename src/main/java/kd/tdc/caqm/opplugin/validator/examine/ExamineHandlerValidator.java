/*
 * Ensures the current user is still the assigned handler of an examine bill. After the base
 * checks, validateStatus reloads each entity's record with id, examinestatus and handler. It
 * compares handler.id with the current user id from RequestContext and adds a fatal error on a
 * mismatch. A record that cannot be found passes.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;

public class ExamineHandlerValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    // 处理人不是当前用户时视为单据状态已发生变更
    private void validateStatus() {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // examinestatus is fetched here, but only the handler decides the result.
            DynamicObject dynamicObject = EXAMINE_SERVICE.queryOneById("id,examinestatus,handler",bill.getLong("id"));
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            // Both sides are compared as primitive longs. For example, stored handler 42 with current
            // user 42 passes, and with current user 43 it adds the error.
            long handler = dynamicObject.getLong("handler.id");
            if (handler != RequestContext.get().getCurrUserId()) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineHandlerValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}

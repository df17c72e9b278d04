/*
 * Guards a publicity-management operation against a stale page. For each bill it reads
 * publicitystatus again from storage by id. It rejects the bill if the record is gone or if the
 * stored status is none of the statuses given to the constructor, which are fixed per instance,
 * and goes on with the next bill.
 */
package kd.tdc.caqm.opplugin.validator.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Description: 公示管理单据状态变更校验器
 *
 */
public class PublicityManageStatusCheckValidator extends HRDataBaseValidator implements PublicityConstants {

    /**
     * These are the statuses the stored bill may be in for the operation to go ahead. They are
     * compared with the stored publicitystatus, not the value shown on the page.
     */
    private String[] publicStatus;

    public PublicityManageStatusCheckValidator(String... publicStatus) {
        this.publicStatus = publicStatus;
    }

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long id = bill.getLong("id");
            // The status is queried fresh instead of read from bill, because the page copy may be
            // out of date. The single-id filter returns at most one row, so index 0 is the record.
            DynamicObject[] manageObjs = new PublicityDomainService().bBillQuery("publicitystatus", new QFilter[]{ new QFilter("id", "in", id) });
            if (HRArrayUtils.isEmpty(manageObjs)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("数据已不存在。", "PublicityManageStatusCheckValidator_0", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }
            // The check fails when the stored status equals none of the allowed values, and the
            // user is then told to refresh.
            if (CommUtils.noneMatchStr(manageObjs[0].getString("publicitystatus"), this.publicStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已变更，请刷新页面。", "PublicityManageStatusCheckValidator_1", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }
        }
    }
}

/*
 * Finishes publicity bills. It registers the same status validator as the finish check, with the
 * PUBLICITY_DOING bill status. In the transaction, the bills go to
 * PublicityApplicationService.publicityBatchDone together with a predicate that matches result
 * rows whose status is PUBLICITY_DOING or TIME_NOT_UP.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicBillStatusEnum;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

/**
 * <p>
 * 公示办结
 * </p>
 */
public class PublicityDoneDoOp extends HRDataBaseOp implements PublicityConstants {

    /**
     * 添加操作校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 公示管理校验
        e.addValidator(new PublicityManageStatusCheckValidator(PublicBillStatusEnum.PUBLICITY_DOING.getNumber()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        // The predicate only tests a row's publicitystatus against the two result status numbers;
        // which rows it is applied to, and what is done with them, is decided inside
        // publicityBatchDone.
        PublicityApplicationService service = new PublicityApplicationService();
        // 公示中和公示期未到的结果都批量办结
        service.publicityBatchDone(dataEntities,
                r -> CommUtils.anyMatchStr(r.getString("publicitystatus"),
                        new String[]{PublicResultStatusEnum.PUBLICITY_DOING.getNumber(),
                                PublicResultStatusEnum.TIME_NOT_UP.getNumber()
                        }));
    }
}

/*
 * Closes resolution bills on submit and marks their appeal arrangement done.
 * beginOperationTransaction sets each bill to RESOLUTION_DONE with handler and modify stamps. It
 * then loads the arrangement linked to each bill through cerappealarr.id and saves it as
 * HAS_DONE, following the RESO_IN status that AppealArrangeStartOp or AppealExamSubmitOp set
 * earlier.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealResoStatusValidator;

/**
 * 申诉执行单-提交
 */
public class AppealResoSubmitOp extends HRDataBaseOp {
    /**
     * The logger is used only when the arrangement lookup finds nothing.
     */
    private static final Log logger = LogFactory.getLog(AppealResoSubmitOp.class);

    /**
     * onPreparePropertys
     *
     * @param e e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("appealresostatus", "handler"));
        e.setFieldKeys(fieldKeys);
    }
    /**
     * onAddValidators
     *
     * @param e e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 校验执行单状态
        e.addValidator(
                new AppealResoStatusValidator()
        );
    }


    /**
     * beginOperationTransaction
     *
     * @param e e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch changes nothing.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_DONE.getNumber());
            dataEntity.set("handletime", new Date());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", new Date());
        }
        // The arrangement of every bill in the batch is updated.
        Arrays.stream(dataEntitys).forEach(this::updateAppealArrBill);
    }

    /**
     * 更新申诉安排单执行状态为已执行
     * @param dataEntity dataEntity
     */
    private void updateAppealArrBill(DynamicObject dataEntity) {
        AppealArrangeApplicationService APPEALARR_SERVICE = new AppealArrangeApplicationService();
        DynamicObject appealArrInfo = APPEALARR_SERVICE.queryOneById(
                "id,arrangestatus",
                dataEntity.getLong("cerappealarr.id"));
        // A missing arrangement is logged and skipped instead of failing, so the resolution bills
        // still save as RESOLUTION_DONE.
        if (HRObjectUtils.isEmpty(appealArrInfo)){
            logger.info(MessageFormat.format("appealArrInfo is invalid", appealArrInfo));
            return;
        }
        // The status is set on a copy loaded with only id and arrangestatus, and updateDate saves
        // that copy.
        appealArrInfo.set("arrangestatus", AppealArrangeStatusEnum.HAS_DONE.getNumber());
        APPEALARR_SERVICE.updateDate(appealArrInfo);
    }
}

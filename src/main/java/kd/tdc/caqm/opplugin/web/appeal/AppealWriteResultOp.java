/*
 * Writes the outcome of an appeal deal back into the related bills inside the operation
 * transaction. The appeal resolution, found by the deal id, yields one result value that is
 * written to the qualification record, the employee appeal bill and the application bill. For the
 * result "10" it also reissues the record's validity dates and disables other enabled records of
 * the same standard for that person. The record is updated first because the application bill
 * copies its new dates. A template message then goes to the person, chosen by the deal's
 * appealresult. After the transaction the deal bill is reloaded and saved only when
 * CommBusinessLogic.getAndSetPcContentTag returns true.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoResultEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.AppealResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.domain.qualification.enums.ExpiryDateUnitEnum;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * @Description: 申诉处理写入结果操作插件
 */
public class AppealWriteResultOp extends HRDataBaseOp {
    private final static Log logger = LogFactory.getLog(AppealWriteResultOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the methods below read from the data entity (cerapply, cerlevel,
        // person.id, cerstand.id, appealreason, appealtime), so the operation loads them onto the
        // entities it passes in.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("cerapply", "cerlevel", "appealreason", "appealtime", "person.id", "cerstand", "cerstand.id", "cerlevelid"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AppealDealApplicationService appealDealApplicationService = new AppealDealApplicationService();
        AppealResoApplicationService appealResoApplicationService = new AppealResoApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is handled. Its id is the deal id used for the resolution query,
        // the employee appeal lookup and the message query.
        long appealDealId = dataEntities[0].getLong("id");
        logger.info("AppealWriteResultOp write result appealDealId = " + appealDealId);
        // 查询申诉决议
        DynamicObject appealReso = appealResoApplicationService.queryResoByAppealId("id,appealresoresult,opinion,itemresoentry.resoitem,itemresoentry.option", dataEntities[0].getLong("id"));
        // 更新登记单据
        DynamicObject recordInfo = updateRecordBill(dataEntities[0],appealReso);
        // 更新申诉单据
        updateAppealBill(dataEntities[0],appealReso);
        // 更新申请单据
        updateApplyBill(recordInfo,dataEntities[0],appealReso);
        // 推送消息
        DynamicObject appealDealInfo = appealDealApplicationService.queryAppealById("id,appealresult,person", appealDealId);
        // The deal is queried again for appealresult and person. The message is sent inside the
        // transaction, after all three bills have been written.
        sendMessage(appealDealInfo);
    }

    /**
     * 推送消息
     * @param appealDealInfo
     */
    private void sendMessage(DynamicObject appealDealInfo) {
        MessageService MESSAGE_SERVICE=new MessageService();
        Long personId = appealDealInfo.getDynamicObject("person").getLong("id");
        Object appealResult = appealDealInfo.get("appealresult");
        // Only an appealresult equal to ResolutionResultEnum.PASS selects the success templates.
        // Any other value, including null, sends the failure templates.
        if (ResolutionResultEnum.PASS.getNumber().equals(appealResult)) {
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(appealDealInfo.getLong("id"),personId,
                    "caqm_appealsuccresult",
                    "caqm_result_approveappeal");
        } else {
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(appealDealInfo.getLong("id"),personId,
                    "caqm_appealfailresult",
                    "caqm_result_disapproveappeal");

        }
    }

    /**
     * 更新登记单据
     * @param dataEntity 申诉处理单据
     */
    private DynamicObject updateRecordBill(DynamicObject dataEntity,DynamicObject appealReso) {
        RecordApplicationService RECORD_SERVICE=new RecordApplicationService();
        // The registration record is found by the application id taken from cerapply, not by the
        // deal id.
        DynamicObject recordInfo = RECORD_SERVICE.querypRecordByApplyId("id,appealresult,isappeal,enabledate,disenabledate,appealreason,appealdate,isenable,cerstand,cerstandid,ceropinion,appealopinion,itemresoentry.resoitem,itemresoentry.option" ,dataEntity.getLong("cerapply.id"));

        // When there is no record, nothing is written here and null is returned. That null later
        // stops updateApplyBill from copying dates.
        if (HRObjectUtils.isEmpty(recordInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", recordInfo));
            return null;
        }

        // 处理申诉回复单据赋值到申诉登记单据上
        if (!HRObjectUtils.isEmpty(appealReso)) {

            DynamicObjectCollection itemResoResCol = appealReso.getDynamicObjectCollection("itemresoentry");
            DynamicObjectCollection recordEntry = recordInfo.getDynamicObjectCollection("itemresoentry");
            // The record's resolution entry is replaced as a whole: old rows are dropped and each
            // resolution row is copied, so 2 resolution rows leave exactly 2 rows on the record.
            // When there is no resolution, the entry is left as it was.
            recordEntry.clear();
            if (itemResoResCol.size() > 0) {
                for (DynamicObject itemResoRow : itemResoResCol) {
                    DynamicObject newItemResoRow = recordEntry.addNew();
                    newItemResoRow.set("resoitem", itemResoRow.get("resoitem"));
                    newItemResoRow.set("option", itemResoRow.get("option"));
                }
            }
        }
        // The result comes from getAppealResult, so a missing resolution still yields a value.
        String appealResult = getAppealResult(appealReso);
        // 申诉结果为"10"时，重置有效期并使同类登记单据失效
        if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult)) {
            //重置有效期
            resetExpireDate(recordInfo, dataEntity);
            // resetExpireDate changes only the in-memory record, while disableRecord saves the
            // other records directly. The current record is saved after this with isenable set to
            // "1".
            disableRecord(dataEntity);
        }

        // appealresult, isappeal, appealreason, appealdate and isenable are written on every call,
        // not only on the "10" path. appealopinion is left as it was when there is no resolution.
        recordInfo.set("appealresult",getAppealResult(appealReso));
        recordInfo.set("isappeal","1");
        recordInfo.set("appealreason",dataEntity.getString("appealreason"));
        recordInfo.set("appealdate",dataEntity.getDate("appealtime"));
        recordInfo.set("isenable", "1");
        if (appealReso != null) {
            recordInfo.set("appealopinion", appealReso.getString("opinion"));
        }
        // The record is returned after saving so that the application bill can reuse its
        // enabledate and disenabledate.
        RECORD_SERVICE.updateOne(recordInfo);
        return recordInfo;
    }

    /**
     * 使员工所有的同类型资格登记单据失效
     * @param appealBill
     */
    private void disableRecord(DynamicObject appealBill) {
        RecordApplicationService RECORD_SERVICE=new RecordApplicationService();
        // Loads the person's records through querypPassRecordByPersonId, using the deal's
        // person.id.
        DynamicObject[] dynamicObjects = RECORD_SERVICE.querypPassRecordByPersonId("id,cerstandid,cerlevelid,isenable,disenabledate", appealBill.getLong("person.id"));
        if(ArrayUtils.isEmpty(dynamicObjects)){
            return;
        }
        Date date=new Date();
        // Only records with the deal's standard (cerstand.id) that are currently enabled are
        // switched off. They all get the same disable time.
        Arrays.stream(dynamicObjects).filter(r->r.getLong("cerstandid")==appealBill.getLong("cerstand.id"))
                .filter(r->"1".equals(r.getString("isenable")))
                .forEach(r->{
                    r.set("isenable","0");
                    r.set("disenabledate",date);
                });
        // The whole fetched array is saved, including the records the filters left unchanged.
        RECORD_SERVICE.updateDates(dynamicObjects);
    }

    /**
     * 更新申诉单据
     * @param dataEntity 申诉处理单据
     */
    private void updateAppealBill(DynamicObject dataEntity,DynamicObject appealReso) {
        EmpAppealApplicationService EMP_APPEAL_SERVICE=new EmpAppealApplicationService();
        DynamicObject appealInfo = EMP_APPEAL_SERVICE.queryOneById("id,appealstatus,appealresult,actvstatus,dealstatus,companyhis,companyhis.sourcevid,adminorghis,adminorghis.sourcevid,positionhis,positionhis.sourcevid,handler,handletime",
                dataEntity.getLong("id"));
        if (HRObjectUtils.isEmpty(appealInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", appealInfo));
            return;
        }
        // 设置申诉单据的申诉结果
        appealInfo.set("appealresult", getAppealResult(appealReso));
        // 设置处理状态
        appealInfo.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());
        // 设置申诉状态
        appealInfo.set("appealstatus", EmpAppealStatusEnum.APPEAL_DONE.getNumber());
        // 清空业务标签
        appealInfo.set("actvstatus", "");
        // The handler and handle time store the current request user and the moment the result was
        // written.
        appealInfo.set("handler", RequestContext.get().getCurrUserId());
        appealInfo.set("handletime", new Date());
        // This is called after all fields are set and before the save, so its changes go into the
        // same update.
        CommUtils.setPersonHisMsg(appealInfo);
        EMP_APPEAL_SERVICE.updateOne(appealInfo);
    }

    /**
     * 更新申请单据
     * @param dataEntity 申诉处理单据
     */
    private void updateApplyBill(DynamicObject recordInfo,DynamicObject dataEntity,DynamicObject appealReso) {
        ApplyApplicationService APPLY_SERVICE=new ApplyApplicationService();
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,appealresult,cerresult,enabledate,disenabledate,resulticon", dataEntity.getLong("cerapply.id"));
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        // appealresult and cerresult get the same value, and resulticon is set whatever the
        // outcome.
        applyInfo.set("appealresult",getAppealResult(appealReso));
        applyInfo.set("cerresult",getAppealResult(appealReso));
        applyInfo.set("resulticon","1");
        String appealResult = getAppealResult(appealReso);
        // 申诉结果为"10"时，同步登记单据的生效、失效日期
        if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult) && recordInfo != null) {
            // On the "10" path the record already holds the dates set by resetExpireDate, so the
            // application takes the same dates. A null record leaves the application's dates
            // unchanged.
            applyInfo.set("enabledate", recordInfo.get("enabledate"));
            applyInfo.set("disenabledate", recordInfo.get("disenabledate"));
        }
        APPLY_SERVICE.updateOne(applyInfo);
    }

    /**
     * Maps the resolution's appealresoresult to an appeal result: PASS gives approve and NO_PASS
     * gives disapprove.
     */
    private String getAppealResult(DynamicObject appealReso) {
        if (appealReso != null) {
            if (AppealResoResultEnum.PASS.getNumber().equals(appealReso.getString("appealresoresult"))) {
                return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber();
            } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(appealReso.getString("appealresoresult"))) {
                return AppealResultEnum.APPEAL_RESULT_DISAPPROVE.getNumber();
            }
        }
        // A null resolution or any other resolution result falls through to approve.
        return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber();
    }

    /**
     * 重置有效期
     * @param recordInfo
     * @param dataEntity
     */
    private void resetExpireDate(DynamicObject recordInfo, DynamicObject dataEntity) {
        QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
        Date date = new Date();
        // The start date is always reset to now, even when no evaluation archive is found for
        // cerstandid.
        recordInfo.set("enabledate",date);
        Long cerstandid = recordInfo.getLong("cerstandid");
        // 查询评审档案信息
        DynamicObject standDymObj = qualificationApplicationService.quaryQualiById(cerstandid);
        if (standDymObj != null) {
            // 根据登记申诉的证书级别，从评审档案中找到对应的申请要求
            Long levelId = dataEntity.getLong("cerlevel.id");
            DynamicObjectCollection qualirequireentity = standDymObj.getDynamicObjectCollection("qualirequireentity");
            // The requirement row is chosen by matching qualirankinfoid with the deal's
            // cerlevel.id.
            DynamicObject requireObj = qualirequireentity.stream().filter(d -> levelId.equals(d.getLong("qualirankinfoid"))).findFirst().orElse(null);
            // Without a row for the level, disenabledate stays as it was, as without an archive.
            if (requireObj == null) {
                return;
            }
            // 根据申请要求进行重置有效期
            if (!requireObj.getBoolean("islimitexdate")) {
                // 有效期
                BigDecimal duraDec = requireObj.getBigDecimal("expirydate");
                if (!HRObjectUtils.isEmpty(duraDec)) {
                    // intValue drops any fraction, so 2.5 becomes 2. A null expirydate leaves
                    // disenabledate as it was.
                    int size  = duraDec.intValue();
                    if (size == 0) {
                        Calendar calendar = Calendar.getInstance();
                        // A zero duration gets the fixed far end date. Calendar months count from
                        // zero, so 11 is December, and the time of day stays that of the current
                        // moment.
                        calendar.set(2199, 11, 31);
                        recordInfo.set("disenabledate", calendar.getTime());
                    } else {
                        // Unit YEAR adds years and any other unit adds months, both from the same
                        // now used for enabledate. For example, 3 with a non-YEAR unit ends three
                        // months later.
                        if (ExpiryDateUnitEnum.YEAR.getNumber().equals(requireObj.getString("expirydateunit"))) {
                            recordInfo.set("disenabledate", HRDateTimeUtils.addYear(date,size));
                        } else {
                            recordInfo.set("disenabledate", HRDateTimeUtils.addMonth(date,size));
                        }
                    }
                }
            } else {
                // 选择不限，则直接将日期设置为2199-12-31
                Calendar calendar = Calendar.getInstance();
                // This is the same fixed end date as the zero-duration case, also keeping the
                // current time of day.
                calendar.set(2199, 11, 31);
                recordInfo.set("disenabledate", calendar.getTime());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        AppealDealApplicationService appealDealApplicationService = new AppealDealApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        Long appealDealId = dataEntities[0].getLong("id");
        // Runs after the transaction. The deal is reloaded by id, so the tag is applied to its
        // stored state.
        DynamicObject appealDealInfo = appealDealApplicationService.queryOne(appealDealId);
        if (HRObjectUtils.isEmpty(appealDealInfo)) {
            logger.info(MessageFormat.format("appealInfo is invalid", appealDealInfo));
            return;
        }
        // The deal bill is saved only when getAndSetPcContentTag returns true; otherwise nothing
        // is written.
        if(!CommBusinessLogic.getAndSetPcContentTag(appealDealInfo, "caqm_appealdealbill")){
            return;
        }
        appealDealApplicationService.updateOne(appealDealInfo);
    }
}

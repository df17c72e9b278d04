/*
 * Reads and saves caqm_cerapplybill bills through one helper and moves an application to its end
 * state. setApplyApproveStatus takes the final result from RecordApplicationService, so an
 * existing record's result overrides the resolution, and it copies the record's validity dates.
 * Both the approve and the disapprove paths finish in setEndStatus, which marks the bill done,
 * clears actvstatus, lets CommUtils.setPersonHisMsg update it and saves it. batchSendMessages
 * picks the pass or fail template for each bill and sends it to the applicant's user.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The certification application bill; the HR and the employee forms share it.
 */
public class ApplyApplicationService {

    private static final String ENTITY = "caqm_cerapplybill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryApplyById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }

    public DynamicObject[] queryApplyByIds(String selectFields, List<?> ids) {
        return queryApplyByFilters(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryApplyByFilters(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    /**
     * Same lookup as queryApplyById, but returns an array of zero or one bill.
     */
    public DynamicObject[] querysApplyByFilter(String selectFields, long id) {
        return queryApplyByFilters(selectFields, new QFilter[] {new QFilter("id", "=", id)});
    }

    public DynamicObject queryOne(long id) {
        return helper.queryOne("id,pccontent_tag", id);
    }

    /**
     * Whether an application of the person for the standard is still in process.
     */
    public boolean checkCreApplyIsInWorkFlow(long personId, long cerStandId) {
        // Only applications whose cerstatus is CER_IN count; finished applications for the same
        // person and standard are ignored.
        return queryApplyByFilters("id", new QFilter[] {new QFilter("person.id", "=", personId),
            new QFilter("cerstand.id", "=", cerStandId),
            new QFilter("cerstatus", "=", CerStatusEnum.CER_IN.getNumber())}).length > 0;
    }

    public void updateApplyDates(DynamicObject[] bills) {
        helper.save(bills);
    }

    public void updateOne(DynamicObject bill) {
        helper.saveOne(bill);
    }

    /**
     * The stage the application waited on is done, so it is no longer overdue.
     */
    public void updateIsOverDue(long applyId) {
        // Loads only id and isoverdue before setting "0"; an id with no bill is skipped without
        // error.
        DynamicObject apply = queryApplyById("id,isoverdue", applyId);
        if (apply != null) {
            apply.set("isoverdue", "0");
            updateOne(apply);
        }
    }

    /**
     * Sends each applicant the notice of the application's result.
     */
    public void batchSendMessages(DynamicObject[] bills) {
        MessageService messageService = new MessageService();
        for (DynamicObject bill : bills) {
            // cerresult wins. When it is empty, the resolution's value is compared to CER_PASS
            // instead. Anything else, including both fields being empty, sends the fail template.
            String result = StringUtils.defaultIfEmpty(bill.getString("cerresult"), bill.getString("cerresoluteresult"));
            if (CerResultEnum.CER_PASS.getNumber().equals(result)) {
                messageService.sendTemplateMessageWithPersonId(bill.getLong("id"), bill.getLong("person.id"),
                    "caqm_cersucceedresult", "caqm_result_approve");
            } else {
                messageService.sendTemplateMessageWithPersonId(bill.getLong("id"), bill.getLong("person.id"),
                    "caqm_cerfailresult", "caqm_result_disapprove");
            }
        }
    }

    /**
     * Ends the application with its final result and the validity of the record made from it.
     */
    public void setApplyApproveStatus(DynamicObject apply, long approverUserId) {
        long applyId = apply.getLong("id");
        RecordApplicationService recordService = new RecordApplicationService();
        // An empty cerresoluteresult is treated as a PASS resolution, and a record that already
        // holds a cerresult overrides both.
        String result = recordService.getFinalResult(applyId, StringUtils.defaultIfEmpty(
            apply.getString("cerresoluteresult"), ResolutionResultEnum.PASS.getNumber()));
        apply.set("cerresult", result);
        // cerauditresult is set to pass here whatever the final result turns out to be.
        apply.set("cerauditresult", CerResultEnum.CER_PASS.getNumber());
        if (CerResultEnum.CER_PASS.getNumber().equals(result)) {
            // Only a passed result makes the applied standard and level the person's current ones.
            apply.set("currcerstand", apply.get("cerstand"));
            apply.set("currcerlevel", apply.get("cerlevel"));
        }
        // The validity dates are copied only when a record exists for the application; otherwise
        // enabledate and disenabledate keep their values.
        DynamicObject record = recordService.querypRecordByApplyId("id,enabledate,disenabledate", applyId);
        if (record != null) {
            apply.set("enabledate", record.get("enabledate"));
            apply.set("disenabledate", record.get("disenabledate"));
        }
        apply.set("isresultnotice", "0");
        apply.set("modifier", approverUserId);
        apply.set("modifytime", new Date());
        setEndStatus(apply);
    }

    public void setApplyDisapproveStatus(DynamicObject apply) {
        apply.set("cerresult", CerResultEnum.CER_NOPASS.getNumber());
        apply.set("cerauditresult", CerResultEnum.CER_NOPASS.getNumber());
        apply.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        apply.set("isoverdue", "0");
        setEndStatus(apply);
    }

    /**
     * setPersonHisMsg runs before the save, so whatever it sets on the bill is saved together with
     * the end status.
     */
    private void setEndStatus(DynamicObject apply) {
        apply.set("cerstatus", CerStatusEnum.CER_DONE.getNumber());
        apply.set("actvstatus", "");
        CommUtils.setPersonHisMsg(apply);
        updateOne(apply);
    }
}

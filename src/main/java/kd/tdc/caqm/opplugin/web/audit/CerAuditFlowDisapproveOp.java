/*
 * Applies a rejected audit. Inside the transaction it loads the application named by the first
 * entity's id, with its organisation, person, supervisor and result fields. The application
 * service then sets the rejection status, and sendMessage notifies people. sendMessage sends a
 * template message to the applicant. When a supervisor record is found, it also sends a message
 * without buttons to the supervisor's user ids. If the application cannot be loaded, both the
 * status change and the messages are skipped.
 */
package kd.tdc.caqm.opplugin.web.audit;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * @describe：行业报考审核驳回
 */

public class CerAuditFlowDisapproveOp extends HRDataBaseOp {
	private static final Log logger = LogFactory.getLog(CerAuditFlowDisapproveOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
		DynamicObject[] dataEntities = e.getDataEntities();
		long applyId = dataEntities[0].getLong("id");
		//查询申请信息
		DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,companyhis,adminorghis,positionhis,billno,person,person.id,supervisor.id,cerauditresult,cerstatus,cerauditstatus,actvstatus,cerresult,isoverdue", applyId);
		// An empty result ends the operation quietly, with only a log line to record it.
		if (HRObjectUtils.isEmpty(applyInfo)) {
			logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
			return;
		}
		//审核结束
		APPLY_SERVICE.setApplyDisapproveStatus(applyInfo);
		//发消息
		sendMessage(applyInfo);
	}


	/**
	 * The applicant message is keyed by application id under caqm_empapplybill. The supervisor
	 * message uses caqm_cerapplybill.
	 */
	private void sendMessage(DynamicObject applyInfo) {
		MessageService MESSAGE_SERVICE = new MessageService();
		HrpiService HRPI_SERVICE = new HrpiService();
		//拿到申请表里申请人信息
		Long applicantPersonId = applyInfo.getDynamicObject("person").getLong("id");
		MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyInfo.getLong("id"), applicantPersonId, "caqm_empapplybill", "caqm_auditdisapprove_person");
		//给申请人上级发消息
		long personId = applyInfo.getLong("person.id");
		Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
		// An empty map means no supervisor was found, so only the applicant is notified.
		if (!supervisorMap.isEmpty()) {
			// The cast assumes person.id is stored as a Long; unboxing throws if the key is
			// absent.
			long superiorPersonId = (Long) supervisorMap.get("person.id");
			List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
			MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyInfo.getLong("id"), superiorIds, "caqm_cerapplybill", "caqm_auditdisapprove_superior");
		}
	}

}

/*
 * Treats each entity as an application. For each one it updates the overdue state, then loads the
 * arrangement linked to that application together with its arrangehandlers. onPreparePropertys
 * adds actvchain, person.id and submiter.id to the fields loaded on the entities.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;

/*
 * 行业安排单退回发送消息
 */
public class ArrangeBeRejectSendMsgOp extends HRDataBaseOp {
	private static final Log logger = LogFactory.getLog(ArrangeBeRejectSendMsgOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The added keys are appended to the platform's list, so fields already requested stay
		// loaded.
		fieldKeys.addAll(Lists.newArrayList("actvchain","person.id","submiter.id"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
		ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
		DynamicObject[] dataEntitys = e.getDataEntities();

		for (DynamicObject dataEntity : dataEntitys) {
			long billId = dataEntity.getLong("id");
			//考评修改是否逾期状态
			APPLY_SERVICE.updateIsOverDue(billId);

			//根据申请的id，找到一个安排单
			DynamicObject arrangeInfo = APPLYARR_SERVICE.queryByApplyId("id,arrangehandlers", billId);
			// If an application has no arrangement, it is logged and the loop goes on with the next entity.
			if (HRObjectUtils.isEmpty(arrangeInfo)) {
				logger.info(MessageFormat.format("ArrangeBeRejectSendMsgOp--beginOperationTransaction--" +
						" arrangeInfo is null,applyId = {0}", billId));
				continue;
			}
			DynamicObjectCollection arrangeHandlers = arrangeInfo.getDynamicObjectCollection("arrangehandlers");
			arrangeHandlers.forEach(arrangeHandler -> {
				//执行准备人
				long mulHandlerId = arrangeHandler == null ? 0 : arrangeHandler.getDynamicObject("fbasedataid").getLong("id");
			});
		}

	}
}

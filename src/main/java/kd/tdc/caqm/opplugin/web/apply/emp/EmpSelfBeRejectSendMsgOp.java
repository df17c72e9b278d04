/*
 * Runs when an application is sent back. For every operated entity it resets isoverdue to "0" and
 * records the current time and current user as the modifier.
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 退回时更新逾期标记及修改信息
 */
public class EmpSelfBeRejectSendMsgOp extends HRDataBaseOp {

	/**
	 * 服务处理
	 * 查询以及操作过程中所使用到的数据字段，配合具体业务需要进行调整。
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The fields written below are loaded here, together with the person and submitter ids.
		fieldKeys.addAll(Lists.newArrayList(
				"actvchain",
				"person.id",
				"submiter.id",
				"isoverdue",
				"modifytime",
				"modifier"
		));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntitys = e.getDataEntities();
		// Unlike the save and submit operations, this loop updates every entity in the batch.
		for (DynamicObject dataEntity : dataEntitys) {
			dataEntity.set("isoverdue", "0");
			dataEntity.set("modifytime", new Date());
			// The modifier is the current request user, so the returned application records who
			// sent it back.
			dataEntity.set("modifier", RequestContext.get().getCurrUserId());
		}
	}
}

/*
 * Saves an employee application. The save passes the status and HR validators, and then inside the
 * transaction the first entity's cerstatus is set to SUBMIT_NO and isempcer to "2".
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 *  员工申请单保存
 */
public class EmpApplySaveOp extends HRDataBaseOp {

	/**
	 * 服务处理
	 * 查询以及操作过程中所使用到的数据字段，配合具体业务需要进行调整。
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Both fields written in beginOperationTransaction must be loaded here, or setting them
		// would have no loaded property.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(Lists.newArrayList(
				"cerstatus",
				"isempcer"
		));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 申请单状态校验器
		e.addValidator(new ApplyStatusValidator());
		// Both validators run before the transaction, so only entities that pass them reach the
		// status writes.
		e.addValidator(new ApplyIsHrValidator());
	}


	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntitys = e.getDataEntities();
		// With no entities there is nothing to mark, so the method returns without touching
		// anything.
		if (HRArrayUtils.isEmpty(dataEntitys))
			return;
		// Only the first entity gets the new status; any others in the batch are saved unchanged.
		DynamicObject dataEntity = dataEntitys[0];
		dataEntity.set("cerstatus",
						CerStatusEnum.SUBMIT_NO.getNumber());
		// Submit writes "3" to this same field.
		dataEntity.set("isempcer","2");
	}
}

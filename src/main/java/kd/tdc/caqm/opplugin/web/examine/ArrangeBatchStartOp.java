/*
 * Starts arrangements in a batch. Each batch entity lists arrangement ids in its examerentity
 * rows. The not-yet-started arrangements among them are loaded, and setArrangeData copies the
 * group, content, examiners, resoer and review details from the matching batch row onto each one.
 * The loaded ids are stored, Base64-serialized, in the option variable arrangeIdList plus the batch
 * entity's id. After the transaction each entity's list drives batchSendMsgToExamer, and any
 * application ids it returns go to trigerReso. Inside the transaction, the arrangements of all
 * batch entities go through cerArrangeSubmitDataDeal and, when non-empty, updateDates.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

/**
 * 安排单行业考评批量启动操作类
 */
public class ArrangeBatchStartOp extends HRDataBaseOp {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Overwritten for each batch entity; allArrangeObjs gathers them for the service calls
		// after the loop.
		DynamicObject[] arrangeObjs = null;
		List<DynamicObject> allArrangeObjs = new ArrayList<>();
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection empEntry = dataEntity.getDynamicObjectCollection("examerentity");
			// Each row's arrangeinfo_entry.id is the id of an arrangement in the batch.
			List<Long> arrangeIds = empEntry.stream().map(emp -> emp.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
			arrangeObjs = ArrangeService.getNoStartArrangeData(arrangeIds);
			List<Long> arrangeIdList = Arrays.stream(arrangeObjs).map(a -> a.getLong("id")).collect(Collectors.toList());
			// Stored in the option, one variable per batch entity, because
			// afterExecuteOperationTransaction reads the list there in a separate step.
			getOption().setVariableValue("arrangeIdList" + dataEntity.getPkValue(), SerializationUtils.serializeToBase64(arrangeIdList));
			this.setArrangeData(arrangeObjs, dataEntity);
			allArrangeObjs.addAll(Arrays.asList(arrangeObjs));
		}
		arrangeObjs = allArrangeObjs.toArray(new DynamicObject[0]);
		// 专属处理批量启动数据
		APPLYARR_SERVICE.cerArrangeSubmitDataDeal(arrangeObjs);
		if (null != arrangeObjs && arrangeObjs.length > 0) {
			// 更新数据
			APPLYARR_SERVICE.updateDates(arrangeObjs);
		}
	}

	/**
	 * Finds the batch row for each arrangement by the arrangement's id and copies its settings
	 * onto it. Returns at once on null or empty input.
	 */
	private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
		if (empArrangeObjs == null || empArrangeObjs.length == 0) {
			return;
		}
		DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("examerentity");
		// toMap throws IllegalStateException if two rows name the same arrangement, so each
		// arrangement may appear only once per batch.
		Map<Long, DynamicObject> batchArrangeInfoMap = entity.stream().collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity()));
		for (DynamicObject empObj : empArrangeObjs) {
			// 批量安排单信息
			Long arrangeInfoId = empObj.getLong("id");
			// Each loaded arrangement came from these rows' ids, so a row should exist; a missing
			// row throws on the next line.
			DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);
			// 考评小组
			empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
			// 安排内容
			empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));
			//员工考评人
			DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");
			// 是否审判委员参与评价 false：不参与评价，true：参与评价
			boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");
			// 员工安排单需要审判委员参与评价
			empObj.set("judgeseval", judgesEval);
			// Only when judgeseval is true are the arrangement's examiners replaced. The list is
			// cleared, then refilled with the committee members from examer_entry and the platform
			// users from bos_examer_entry. When judgeseval is false, the existing examiners are
			// kept.
			if (judgesEval){
				// 清空
				empExamerColl.clear();
				// 审判委员
				List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
				if (HRCollUtil.isNotEmpty(examerIds)){
					// Here setCerMemberInfo gets a collection and no single object; the resoer
					// lookup below passes the reverse.
					ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
				}

				// 批量安排单带过来的bos用户考评人
				DynamicObjectCollection bosExamerCollObj = batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
				if(HRCollUtil.isNotEmpty(bosExamerCollObj)){
					for (DynamicObject batchBosExamer : bosExamerCollObj){
						// Each user examiner gets isemp "0" and carries the user id twice: as
						// entityexamerbosuser, and as a string in cergroupviewid.
						DynamicObject empBosExamer = empExamerColl.addNew();
						DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");
						empBosExamer.set("examername", basedataObj.getString("name"));
						empBosExamer.set("examernum", basedataObj.getString("number"));
						empBosExamer.set("cergroupviewid", basedataObj.getString("id"));
						empBosExamer.set("isemp", "0");
						empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));
					}
				}

				// Names are joined with semicolons, e.g. members A and B plus user C give "A;B;C".
				String examerNameStr = empExamerColl.stream().map(d -> d.getString("examername"))
						.collect(Collectors.joining(";"));
				empObj.set("examertxt", examerNameStr);
			}
			// 填充进行员工安排时，填充考评路人
			Long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
			// getLong yields a primitive long, so a zero id is what skips this block.
			if(cerResoerId != null && cerResoerId != 0){
				empObj.set("resoer", cerResoerId);
				// A detached object of the examiner row type receives the member's details.
				// examemployee, ctteeper and examername are then copied from it.
				DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());
				// 从考评小组中找到路人
				ArrangeService.setCerMemberInfo(Lists.newArrayList(cerResoerId), null, resoerObj);
				empObj.set("empresoer", resoerObj.getString("examemployee"));
				empObj.set("cttresoer", resoerObj.getString("ctteeper"));
				empObj.set("resoertxt", resoerObj.getString("examername"));
			}
			// 支持用户类型
			DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
			// A user resoer on the batch row takes precedence. empresoer is cleared and resoertxt
			// is replaced with the user's name, while resoer and cttresoer set above stay.
			if (!HRObjectUtils.isEmpty(bosResoerObj)) {
				empObj.set("empresoer", null);
				empObj.set("bos_resoer", bosResoerObj.getLong("id"));
				empObj.set("resoertxt", bosResoerObj.getString("name"));
			}

			// 复测形式
			empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
			// 复测时间
			empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
			// 复测时长
			empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
			// 地点
			empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
			// 小组
			empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
		}
	}

	/**
	 * For each data entity, reads the arrangeIdList stored for it during the transaction and sends
	 * the examiner messages for it.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
		ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// 发送考评人安排信息
			String arrangeIdListStr = getOption().getVariableValue("arrangeIdList" + dataEntity.getPkValue());
			List<Long> arrangeIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(arrangeIdListStr);
			// 批量待办
			List<Long> noExamProcessApplyIdList = APPLYARR_SERVICE.batchSendMsgToExamer(arrangeIdList);
			// A null or empty result triggers nothing.
			if(HRCollUtil.isNotEmpty(noExamProcessApplyIdList)){
				// trigerReso is called with null as its first argument, once per application id.
				noExamProcessApplyIdList.forEach(applyId -> RESOLUTE_SERVICE.trigerReso(null, applyId));
			}
		}
	}
}

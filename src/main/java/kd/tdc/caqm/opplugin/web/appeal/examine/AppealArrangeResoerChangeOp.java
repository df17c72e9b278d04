/*
 * Reassigns the handler of appeal arrangements. Inside the transaction, each arrangement's
 * existing reso bill is deleted and its messages retracted. The new handler is read from the
 * serialised option map "changeResoerMapStr" and resolved to a back-office user id, and a new reso
 * bill is generated when that id is non-zero; the arrangement is then saved. After the
 * transaction, processing is started for each arrangement when no review is needed or all its
 * review bills are done.
 * Starting sets the arrangement to RESO_IN and the deal bill's activity status to processing.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;

/**
 * @Desc 申诉安排-重新安排处理人
 */
public class AppealArrangeResoerChangeOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // This is the same field list as AppealArrangePreStartOp.
        fieldKeys.addAll(Lists.newArrayList("arrangestatus", "billno", "handletime", "cerappeal", "cerappealarr", "person", "actvid", "instanceid", "examerentity.examemployee", "examerentity.ctteeper", "cerstand", "cerlevel", "empresoer", "cttresoer", "resoentry.resoctteeper", "resoentry.resoemployee", "bos_resoerf7", "judgeseval"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Unlike the pre-start operation, no status validator is added here.
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = new AppealArrangeApplicationService();//申诉安排应用层服务
        MessageService MESSAGE_SERVICE = new MessageService();//消息应用服务
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();//处理人查询应用层服务
        AppealResoApplicationService APPEALRESO_SERVICE = new AppealResoApplicationService();//申诉处理应用层服务
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            //----------------删除申诉处理单并撤回消息--------------
            Long arrangeId = dataEntity.getLong("id");
            DynamicObject resoBill = APPEALRESO_SERVICE.queryResoByArrId("id,billno", arrangeId);//申诉处理单id 和 billno
            // Runs only when a reso bill exists for this arrangement. The bill is deleted first,
            // then its messages are found by the reso bill id under "caqm_appealresobill" and
            // retracted one by one.
            if (!HRObjectUtils.isEmpty(resoBill)) {
                APPEALRESO_SERVICE.deleteResoBill(resoBill);//删除申诉处理单
                //撤回消息
                List<Long> resoIds = Lists.newArrayList(resoBill.getLong("id"));
                List<Long> msgIds = MESSAGE_SERVICE.queryMessageId(resoIds, "caqm_appealresobill");
                msgIds.forEach(MESSAGE_SERVICE::retractMessage);
            }
            //处理重新安排的处理人
            OperateOption operateOption = this.getOption();
            String changeResoerMapStr = operateOption.getVariableValue("changeResoerMapStr");
            // The caller must supply this base64 map; it is read inside the loop, so every
            // arrangement in the batch gets the same new handler.
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);

            // 申诉处理人，人员（resoerf7）和后台用户（bos_resoerf7）都可以选择，转化为后台用户
            // 若人员与后台用户都有值，则以后台用户为准
            Long resoerId = 0L;
            // Precedence: bos_resoerf7 is used directly if present. Otherwise, for a person
            // handler, empresoer and cttresoer are copied from the map and getUserId is given the
            // entity and the field key resoerf7.
            if (changeResoerMap.get("bos_resoerf7") != null) {//有值来自于后台用户，直接使用
                resoerId = (Long) changeResoerMap.get("bos_resoerf7");
            } else if (changeResoerMap.get("resoerf7") != null) {//人员，需要获取对应的后台用户
                dataEntity.set("empresoer", changeResoerMap.get("empresoer"));//员工
                dataEntity.set("cttresoer", changeResoerMap.get("cttresoer"));//人员
                dataEntity.set("resoerf7", changeResoerMap.get("resoerf7"));//人员申诉处理人
                resoerId = RESOLUTE_SERVICE.getUserId(dataEntity, "resoerf7");//人员申诉处理人
            }
            Object resoertxtObj = changeResoerMap.get("resortxt");
            if (resoertxtObj != null) {
                dataEntity.set("resortxt", resoertxtObj.toString());//重新安排处理人txt
            }
            //有重新安排的处理人时生成申诉处理单
            if (resoerId != 0L) {
                // resoerId stays 0 when the map holds neither handler key. No new reso bill is
                // then generated, but the arrangement is still saved below.
                APPEALRESO_SERVICE.generateDy(resoerId, dataEntity);//生成申诉处理单和发送消息
            }
            //更新申诉安排单
            APPEAL_ARRANGE_SERVICE.updateDate(dataEntity);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        AppealExamApplicationService EXAMINE_SERVICE = new AppealExamApplicationService();//申请评审应用层服务
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //---------------------处理开启申诉处理流程--------------------------
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");//是否需要评审
            Long arrangeId = dataEntity.getLong("id");//安排ID
            //查询对应安排单下所有申诉评审单
            DynamicObject[] examine = EXAMINE_SERVICE.queryFromBillNoByFilter("id,appealexamstatus,appealexamresult", dataEntity.getString("billno"));//申诉评审单集合
            // -1 marks "no review bills found". It never equals 0, so in that case only the no-review
            // branch below can start processing.
            long noExamineBills = -1;
            if (HRArrayUtils.isNotEmpty(examine)) {
                //根据安排单号判断是否可以开启:校验是否所有的评审单都已评审
                Stream<DynamicObject> examineBills = Arrays.stream(examine).filter(examineBill -> AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("appealexamstatus")));
                noExamineBills = examineBills.count();//未评审的评审单数目，0为都已评审
            }
            //开启审核流程
            if ((noExamineBills == 0L) && judgesEval) {//需要评审且全部已评审
                resoDeal(dataEntity, judgesEval, arrangeId, examine);
            } else if (!judgesEval) {//无需评审，直接开启
                resoDeal(dataEntity, judgesEval, arrangeId, examine);
            }
        }
    }

    private void resoDeal(DynamicObject dataEntity, Boolean judgesEval, Long arrangeId, DynamicObject[] examine) {
        AppealDealApplicationService DEAL_SERVICE = new AppealDealApplicationService();//申诉处理-信息更新
        AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = new AppealArrangeApplicationService();//申诉安排应用层服务
        AppealResoApplicationService APPEALRESO_SERVICE = new AppealResoApplicationService();//申诉处理应用层服务
        // triger receives the review bills, which are null when none were found, before the
        // arrangement status is changed and saved.
        APPEALRESO_SERVICE.triger(examine, arrangeId, judgesEval);//分流
        //申诉安排状态改为处理中
        dataEntity.set("arrangestatus", AppealArrangeStatusEnum.RESO_IN.getNumber());
        APPEAL_ARRANGE_SERVICE.updateDate(dataEntity);
        String billNo = dataEntity.getString("billno");
        // Deal bills are matched by the arrangement's billno, and only actvstatus, modifier and
        // modifytime are written.
        DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime", billNo, AppealActvStatusEnum.APPEAL_RESO.getNumber());//申诉处理单活动状态改为处理
    }
}

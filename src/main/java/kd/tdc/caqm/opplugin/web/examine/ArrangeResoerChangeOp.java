/*
 * Changes the resolution reviewer of arrangement records. Inside the transaction, each record
 * first loses any existing resolution bill, and that bill's messages are retracted. Reviewer
 * values are then read from a Base64-serialized map in the operation option "changeResoerMapStr"
 * and applied to the record. A new resolution bill is generated and saved, and the arrangement is
 * updated. After commit, each record's application is checked, and resolution is triggered
 * once examination is not needed or no bill is still unexamined.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * @className: ArrangeResoerChangeOp
 * @description: 评审人变动插件
 */
public class ArrangeResoerChangeOp extends HRDataBaseOp {

    private final static Log logger = LogFactory.getLog(ArrangeResoerChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys make sure the fields this plugin reads and writes on each record are loaded,
        // such as cerapply.id for the after-commit lookup and empresoer, cttresoer and resoertxt,
        // which are overwritten from the change map.
        fieldKeys.addAll(Lists.newArrayList("id", "billno", "person", "applytype", "examinestatus", "cergroup", "examer",
                "resoer", "cerapply.id", "cerapply.person", "resoertxt", "cerplan", "cerstand", "cerlevel", "org",
                "actvid", "instanceid", "createtime", "handler", "handletime", "examerentity", "examerentity.examemployee",
                "examerentity.ctteeper", "examerentity.ctteeper.bosuser", "empresoer", "cttresoer", "cttresoer.bosuser", "bos_resoer"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The services are created per call, so the plugin holds no state between operations.
        MessageService MESSAGE_SERVICE = new MessageService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Long arrangeId = dataEntity.getLong("id");

            // 删除下一步节点的单据
            DynamicObject resoBill = RESOLUTE_SERVICE.queryResoluteInfo("id,billno", arrangeId);
            // A resolution bill that already exists is deleted before a new one is generated, so
            // an arrangement ends with the freshly generated bill rather than two.
            if (!HRObjectUtils.isEmpty(resoBill)) {
                RESOLUTE_SERVICE.deleteResoBill(resoBill);

                // 同时撤回消息
                List<Long> resoIds = Lists.newArrayList(resoBill.getLong("id"));
                // The lookup uses the id held by the in-memory copy of the deleted bill, read
                // before deletion, under the "caqm_cerresolution" entity.
                List<Long> msgIds = MESSAGE_SERVICE.queryMessageId(resoIds, "caqm_cerresolution");
                msgIds.forEach(MESSAGE_SERVICE::retractMessage);
            }

            OperateOption operateOption = this.getOption();
            // The option is read inside the loop, so every record in the batch receives the same
            // reviewer change.
            String changeResoerMapStr = operateOption.getVariableValue("changeResoerMapStr");
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            // A "bos_resoer" value is used directly and takes priority over "resoer". Only in the
            // "resoer" branch are empresoer, cttresoer and resoer copied onto the record before
            // getUserId reads it. If the map holds neither key, resoerId stays 0 and is still
            // passed to generateDy.
            Long resoerId = 0L;
            if (changeResoerMap.get("bos_resoer") != null) {
                resoerId = (Long) changeResoerMap.get("bos_resoer");
            } else if (changeResoerMap.get("resoer") != null) {
                dataEntity.set("empresoer", changeResoerMap.get("empresoer"));
                dataEntity.set("cttresoer", changeResoerMap.get("cttresoer"));
                dataEntity.set("resoer", changeResoerMap.get("resoer"));
                resoerId = RESOLUTE_SERVICE.getUserId(dataEntity, "resoer");
            }

            // Existing text is overwritten only when the map carries a resoertxt value.
            Object resoertxtObj = changeResoerMap.get("resoertxt");
            if (resoertxtObj != null) {
                dataEntity.set("resoertxt", resoertxtObj.toString());
            }

            // 生成、保存下一步节点单据
            DynamicObject resoInfo = RESOLUTE_SERVICE.generateDy(resoerId, dataEntity);
            // When generateDy returns null, nothing is saved and only an error is logged, but the
            // arrangement update below still runs.
            if (resoInfo != null) {
                RESOLUTE_SERVICE.saveOne(resoInfo);
            } else {
                logger.error("resoInfo is null");
            }
            // 更新测评安排单据
            ARRANGE_SERVICE.updateDate(dataEntity);
        }
    }

    /**
     * 如果不需要审议或审议均已完成，直接流转至评审节点
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Long applyId = dataEntity.getLong("cerapply.id");
            Boolean needExamProcess = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus,examineresult", applyId);
            // Example: three examine bills with one still EXAMINE_NO give a count of 1 and no trigger.
            // When examination is needed but no bills exist, nothing happens. When it is not needed,
            // resolution is triggered whatever the examine query returned.
            if (needExamProcess && HRArrayUtils.isNotEmpty(examine)) {
                long noExamineBills = Arrays.stream(examine).filter(examineBill -> ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus"))).count();
                if (noExamineBills == 0) {
                    RESOLUTE_SERVICE.trigerReso(examine, applyId);
                }
            } else if (!needExamProcess) {
                RESOLUTE_SERVICE.trigerReso(examine, applyId);
            }
        }
    }

}

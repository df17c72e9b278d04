/*
 * Changes the result of publicity result records chosen by ids passed in an operation variable,
 * rather than the operation's own data entities. Records whose publicity status is WAIT or RE_WAIT
 * get the new result, description and changer, and are saved through the domain service. Records
 * in any other status are only counted. When some are skipped, a Base64-serialized map with the
 * counts and the skipped bill numbers becomes the operation message.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * <p> 公示结果变更  </p>
 */
public class PublicityChangeResultOp extends HRDataBaseOp implements PublicityConstants{

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        Map<String, String> paramMap = this.getOption().getVariables();
        // primaryId holds a Base64-serialized set of ids; the cast expects it to have been built
        // from a Set<Long>.
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(paramMap.get("primaryId"));
        String changeResult = paramMap.get("changeresult");
        String changeDescription = paramMap.get("changedescription");

        // Stays null when no record qualifies, which the count below turns into 0.
        Object[] successObjs = null;
        // Loads only the fields read or written in this method.
        DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,billno,publicitystatus,changeresult,changedescription,changer",
                new QFilter[]{new QFilter("id", "in",ids)});
        // Keeps only records whose status is WAIT or RE_WAIT.
        DynamicObject[] needChangeObjs = Arrays.stream(publicityObjs)
                .filter(d -> CommUtils.anyMatchStr(d.getString("publicitystatus"), new String[]{PublicResultStatusEnum.WAIT.getNumber(),PublicResultStatusEnum.RE_WAIT.getNumber()}))
                .toArray(DynamicObject[]::new);
        if (HRArrayUtils.isNotEmpty(needChangeObjs)){
            for (DynamicObject needChangeObj : needChangeObjs) {
                needChangeObj.set("changeresult", changeResult);
                needChangeObj.set("changedescription", changeDescription);
                needChangeObj.set("changer", RequestContext.get().getCurrUserId());
            }
            // successNum is taken from the array the update returns, not from the number of
            // records selected.
            successObjs = new PublicityDomainService().bResultUpdate(needChangeObjs);
        }

        int successNum = successObjs == null ? 0 : successObjs.length;
        // Picks records whose status is neither WAIT nor RE_WAIT; these are the records left
        // unchanged.
        DynamicObject[] failChangeObjs = Arrays.stream(publicityObjs)
                .filter(d -> CommUtils.noneMatchStr(d.getString("publicitystatus"), new String[]{PublicResultStatusEnum.WAIT.getNumber(),PublicResultStatusEnum.RE_WAIT.getNumber()}))
                .toArray(DynamicObject[]::new);

        // The message is set only when at least one record was skipped. Example: 5 records loaded,
        // 3 waiting and all 3 updated gives successNum 3, totalNum 5, failNum 2 and two bill
        // numbers.
        if (HRArrayUtils.isNotEmpty(failChangeObjs)){
            List<String> billnos = Arrays.stream(failChangeObjs).map(r -> r.getString("billno")).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("successNum", successNum);
            resultMap.put("totalNum", publicityObjs.length);
            resultMap.put("failNum", failChangeObjs.length);
            resultMap.put("billnos", billnos);
            this.getOperationResult().setMessage(SerializationUtils.serializeToBase64(resultMap));
        }
    }

}

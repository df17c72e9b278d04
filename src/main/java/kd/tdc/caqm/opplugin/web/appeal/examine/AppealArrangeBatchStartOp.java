/*
 * Starts several appeal arrangements at once from a batch form. Inside the transaction, each batch
 * entity's entry rows give arrangement ids, and only arrangements not yet started are loaded.
 * Their ids are serialised into the option variable "arrangeIdList" plus the batch entity's id, and
 * each row's group, opinion, reviewers, handler and meeting settings are copied onto the matching
 * arrangement. The arrangements of all batch entities then go through AppealArrangeStartOp's submit
 * processing and are saved. After the transaction, each entity's id list is read back from the
 * option and its arrangements are queried again to send their messages.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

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
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

/**
 * @Description 开启申诉流程 list 写入数据插件
 */
public class AppealArrangeBatchStartOp extends HRDataBaseOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);//写入前方法
        AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = new AppealArrangeApplicationService();//申诉安排应用层服务
        DynamicObject[] dataEntities = e.getDataEntities();
        // Reassigned for each batch entity; allArrangeObjs gathers them for the submit processing
        // and update after the loop.
        DynamicObject[] arrangeObjs = null;
        List<DynamicObject> allArrangeObjs = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {//申诉安排批量操作界面实体
            DynamicObjectCollection empEntity = dataEntity.getDynamicObjectCollection("appealentity");//关联的安排实体
            //遍历安排原数据ID
            List<Long> arrangeIds = empEntity.stream().map(emp -> emp.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            //查询安排各主单据，过滤非待安排的
            arrangeObjs = ArrangeService.getNoStartAppealArrangeData(arrangeIds);

            //序列化ID集合
            List<Long> arrangeIdList = Arrays.stream(arrangeObjs).map(a -> a.getLong("id")).collect(Collectors.toList());
            // The option is the only state carried from this stage to
            // afterExecuteOperationTransaction, one variable per batch entity.
            this.getOption().setVariableValue("arrangeIdList" + dataEntity.getPkValue(), SerializationUtils.serializeToBase64(arrangeIdList));
            //获取安排原数据，且申诉安排已经保存的
            setArrangeData(arrangeObjs, dataEntity);
            allArrangeObjs.addAll(Arrays.asList(arrangeObjs));
        }
        arrangeObjs = allArrangeObjs.toArray(new DynamicObject[0]);
        //安排提交前处理
        AppealArrangeStartOp.appealArrangeSubmitDataDeal(arrangeObjs);
        //更新主单据
        if (arrangeObjs != null && arrangeObjs.length > 0) {
            // Skipped when nothing was loaded, for example when every selected arrangement has
            // already started.
            APPEAL_ARRANGE_SERVICE.updateDates(arrangeObjs);
        }
    }

    /**
     * 批量设置安排信息
     *
     * @param empArrangeObjs
     * @param dataEntity
     */
    private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
        // Returns without changes when no arrangement qualified.
        if (empArrangeObjs != null && empArrangeObjs.length != 0) {
            // The rows are keyed by their arrangement id through Collectors.toMap, which throws
            // IllegalStateException if two rows point at the same arrangement, so each row must
            // reference a distinct arrangement.
            DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("appealentity");//获取批量安排主单据上的安排集合
            //申诉安排ID与申诉安排实体的map
            Map<Long, DynamicObject> batchArrangeInfoMap = entity.stream().collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity()));

            //遍历员工申诉安排对象
            for (DynamicObject empObj : empArrangeObjs) {
                // Arrangements loaded by getNoStartAppealArrangeData are matched back to their
                // rows by their own id, so a row is applied only to the arrangement it references.
                Long arrangeInfoId = empObj.getLong("id");//员工申诉安排ID就是批量安排安排信息ID
                DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);//获取員工申诉安排对应的批量安排安排信息

                // The same group value is set again at the end of the loop body; both writes use
                // the same source field.
                empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));//申诉专业组
                empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));//申诉处理意见

                //———————————————————————申诉评审处理人——————————————————————————————
                DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");//拿到最新的申诉评审处理人集合
                // Reviewers are rebuilt only when judgeseval is true. Otherwise examerentity and
                // examertxt keep their existing values, while judgeseval itself is still
                // overwritten.
                boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");//是否需要评审
                empObj.set("judgeseval", judgesEval);//是否需要评审
                if (judgesEval) {//需要评审
                    // Clearing first means the batch rows replace the arrangement's reviewers
                    // rather than adding to them.
                    empExamerColl.clear();//清空申诉评审处理人
                    //获取评审专家ID（人员）
                    List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream()
                            .map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                    //为空跳过
                    if (HRCollUtil.isNotEmpty(examerIds)) {
                        // Person reviewers are filled into empExamerColl by ArrangeService before
                        // any back-office user reviewers are appended.
                        ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
                    }
                    //后台用户评审专家
                    DynamicObjectCollection bosExamerCollObj = batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
                    if (HRCollUtil.isNotEmpty(bosExamerCollObj)) {
                        for (DynamicObject batchBosExamer : bosExamerCollObj) {
                            // Each back-office user becomes a new reviewer row: name and number
                            // come from the user base data, and the user id is stored twice, as a
                            // string in cergroupviewid and as a long in entityexamerbosuser.
                            DynamicObject empBosExamer = empExamerColl.addNew();//新增申诉评审处理人
                            DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");//后台用户基础资料
                            empBosExamer.set("examername", basedataObj.getString("name"));//评审专家姓名
                            empBosExamer.set("examernum", basedataObj.getString("number"));//专家评审工号
                            empBosExamer.set("cergroupviewid", basedataObj.getString("id"));//后台用户ID
                            empBosExamer.set("isemp", "0");//非人员
                            empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));//申诉评审处理人（后台用户）
                        }
                    }
                    // Reviewer names are joined in collection order, so person reviewers come
                    // first; for example, persons A and B plus user C give "A;B;C".
                    String examerNameStr = empExamerColl.stream().map(d -> d.getString("examername")).collect(Collectors.joining(";"));
                    empObj.set("examertxt", examerNameStr);//申诉评审处理人姓名txt
                }

                //申诉处理人
                //（1）人员处理人：赋值resoerf7、empresoer、cttresoer和resortxt
                //（2）后台用户处理人：赋值bos_resoerf7和resortxt，同时清空empresoer
                //处理（1）
                Long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
                // An id of 0 is treated the same as null, meaning the row has no person handler.
                if ((cerResoerId != null) && (cerResoerId != 0L)) {
                    empObj.set("resoerf7", cerResoerId);//处理人
                    // This temporary row of examerentity's type is never added to the collection.
                    // It exists only so setCerMemberInfo has a row to fill with examemployee,
                    // ctteeper and examername, which are copied onto the arrangement below.
                    DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());//创建一个处理人对象，只是为了借用方法获取处理人信息
                    ArrangeService.setCerMemberInfo(Lists.newArrayList(cerResoerId), null, resoerObj);
                    empObj.set("empresoer", resoerObj.getString("examemployee"));//员工
                    empObj.set("cttresoer", resoerObj.getString("ctteeper"));//人员
                    empObj.set("resortxt", resoerObj.getString("examername"));//申诉处理人txt
                }
                //处理（2）,注意已经有人员的赋值了，这里需要先清空
                DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
                // Runs after the person branch, so when both handlers are set the back-office user
                // wins for resortxt and empresoer is cleared; resoerf7 and cttresoer keep the
                // person values.
                if (!HRObjectUtils.isEmpty(bosResoerObj)) {
                    empObj.set("empresoer", null);//清空人员
                    empObj.set("bos_resoerf7", bosResoerObj.getLong("id"));//后台用户
                    empObj.set("resortxt", bosResoerObj.getString("name"));//后台用户姓名
                }
                //----------------安排会议信息（评审形式，评审开始时间，评审时长，评审地点）--------------
                empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
                empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
                empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
                empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
                empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));//申诉专业组
            }
        }
    }

    /**
     * @Description 后续操作 发送消息，数据库更新操作都成功后才发送
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = new AppealArrangeApplicationService();//员工申诉安排应用层服务
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //获取写入前序列化的数据集合，然后查询最新的
            String arrangeIdListStr = this.getOption().getVariableValue("arrangeIdList" + dataEntity.getPkValue());
            List<Long> arrangeIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(arrangeIdListStr);

            // Queries the saved arrangements again so sendMsg gets the stored state, including
            // reviewer and handler fields, after the update has gone through.
            DynamicObject[] arrangeByIdObj = APPEAL_ARRANGE_SERVICE.queryArrByIds("id,arrangestatus,handletime,billstatus,auditstatus,modifier,modifytime,billno,person,appealgroup,org,cerapply,cerappeal,cerstand,cerlevel,actvid,instanceid,cttresoer,examerentity.ctteeper,resocontent,judgeseval,examerentity.examperson,examerentity.examemployee,examerentity.examername,examerentity.examernum,examerentity.cergroupviewid,examerentity.isemp,empresoer,examertxt,resortxt,resoerf7,bos_examerf7,examerentity.entityexamerbosuser,reviewform,reviewbegintime,reviewduration,reviewlocation,bos_resoerf7", arrangeIdList);
            if (arrangeByIdObj != null && arrangeByIdObj.length != 0) {
                AppealArrangeStartOp.sendMsg(arrangeByIdObj);
            }
        }
    }
}

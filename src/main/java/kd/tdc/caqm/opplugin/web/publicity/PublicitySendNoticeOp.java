/*
 * After the transaction of a publicity bill operation, sends a notice for each bill whose
 * publicity period contains the current time. Each such bill becomes a task on a shared cached
 * thread pool, which carries the request context. The task expands the bill's org entries into
 * administrative org ids, adding active sub-orgs where requested. Current talent files in those
 * orgs give employee ids, which are mapped to platform user ids. Every message template of the
 * scene is then sent to those users with a link to the bill.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.utils.UrlBuilder;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.external.HaosService;

/**
 * 招录公示期-发送通知
 */
public class PublicitySendNoticeOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(PublicitySendNoticeOp.class);
    /**
     * Static, so every run of this plugin shares one pool.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PublicitySendNoticeOp",
            1, 10);
    /**
     * 招聘公示期-消息场景值
     */
    private static final String MSG_SCENE_VALUE = "caqm_publicnoticeperiod";

    /**
     * 加载字段属性信息
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the period dates, template and org entry fields that are read after the transaction
        // and in the worker task.
        e.getFieldKeys()
                .addAll(Lists.newArrayList("begindate", "enddate", "pubtemplte", "orgentryentity.adminorgvid","orgentryentity.includesuborg"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Taken once so every bill is compared with the same instant.
        Date now = new Date();
        // 获取当前操作执行所涉及的数据
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> needSendNoticeDyns = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Date startDate = dataEntity.getDate("begindate");
            Date endDate = dataEntity.getDate("enddate");

            // 事物执行完成后，判断当前时间在公示开始/结束时间内，发送消息通知
            if (!(startDate == null || endDate == null || startDate.after(now) || endDate.before(now))) {
                // A bill is kept only when both dates are set and begindate <= now <= enddate; a
                // bound equal to now still counts. Example: begindate yesterday and enddate
                // tomorrow qualifies, while begindate tomorrow does not.
                needSendNoticeDyns.add(dataEntity);
            }
        }
        // Called even with an empty list; sendNotice logs and returns in that case.
        sendNotice(needSendNoticeDyns);
    }

    /**
     * 发送消息通知
     * @param needSendNoticeDyns
     */
    private void sendNotice(List<DynamicObject> needSendNoticeDyns) {
        // Nothing is queued when no bill is inside its period.
        if (needSendNoticeDyns.isEmpty()) {
            LOG.info("No data needs to send a notice");
            return;
        }
        for (DynamicObject needSendNoticeDyn : needSendNoticeDyns) {
            // One task per bill; passing the current request context gives RequestContext.get() in
            // the worker, used for the trace id, a context. The operation returns without waiting
            // for the tasks.
            THREAD_POOL.execute(() -> asyncSendNotice(needSendNoticeDyn), RequestContext.getOrCreate());
        }
    }

    private static void asyncSendNotice(DynamicObject needSendNoticeDyn) {
        // The primary key is cast to Long, so the bill id must be a long key.
        Long pkValue = (Long) needSendNoticeDyn.getPkValue();
        LOG.info("#asyncSendNotice start, publicity billId: {}, traceId : {}", pkValue,
                RequestContext.get().getTraceId());
        HaosService haosService = new HaosService();
        DynamicObjectCollection entryRows = needSendNoticeDyn.getDynamicObjectCollection("orgentryentity");
        // 行政组织id集合
        Set<Long> allAdminOrg = new HashSet<>(16);
        // Orgs with includesuborg off are used as they are.
        Set<Long> adminOrgIds = entryRows.stream()
                .filter(item -> !item.getBoolean("includesuborg")).map(item -> item.getLong("adminorgvid.id"))
                .collect(Collectors.toSet());
        allAdminOrg.addAll(adminOrgIds);

        // 包含子行政组织需要获取下属有效行政组织
        Set<Long> containsSubAdminOrgIds = entryRows.stream()
                .filter(item -> item.getBoolean("includesuborg")).map(item -> item.getLong("adminorgvid.id"))
                .collect(Collectors.toSet());
        // Orgs with includesuborg on are expanded as of today; only returned entries whose
        // businessStatus is "1" are kept, and each orgId is converted to Long through its string
        // form.
        List<Map<String, Object>> orgTreeResult = haosService.batchGetAllSubOrg(
                Lists.newArrayList(containsSubAdminOrgIds), new Date());
        Set<Long> subOrgIds = orgTreeResult.stream().filter(item -> "1".equals(item.get("businessStatus")))
                .map(item -> Long.valueOf(String.valueOf(item.get("orgId"))))
                .collect(Collectors.toSet());
        allAdminOrg.addAll(subOrgIds);

        List<QFilter> qFilters = Lists.newArrayList();
        // Talent files are filtered to the collected orgs, the current version and data status
        // "1", and only the employee field is read.
        qFilters.add(new QFilter("affiliateadminorg", "in", allAdminOrg));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "=", "1"));
        DynamicObjectCollection talentFileInfo =
                QueryServiceHelper.query("tdcs_talentfile", "employee", qFilters.toArray(new QFilter[0]));
        // Without any talent file, no users can be found and nothing is sent.
        if (CollectionUtils.isEmpty(talentFileInfo)) {
            LOG.info("No talent file found, skip send notice");
            return;
        }
        List<Long> employeeIds =
                talentFileInfo.stream().map(item -> item.getLong("employee")).collect(Collectors.toList());

        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("employee", employeeIds);
        ExternalService externalService = new ExternalService();
        // Maps employee ids to platform users; each value is read as a map, and its "user" entry
        // is cast to Long.
        Map<Long, Object> bosUserMap = externalService.queryBosUserBy(idMaps);
        List<Long> bosUserIds = bosUserMap.values()
                .stream()
                .map(item -> (Long) ((Map<?, ?>) item).get("user"))
                .collect(Collectors.toList());

        // The link opens caqm_publicity_tofile with the bill id as formPkId.
        String contentSelfUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "caqm_publicity_tofile")
                .setParameter("formPkId", String.valueOf(pkValue))
                .builder();

        MessageService messageService = new MessageService();
        // Every template configured for the scene is sent separately to the same users; with no
        // templates, nothing is sent.
        List<String> messageTemplates = messageService.getMessageTemplate(MSG_SCENE_VALUE);
        LOG.info("send message, messageTemplates: {}, bosUserIds: {}", messageTemplates, bosUserIds);
        // 发送消息
        for (String messageTemplate : messageTemplates) {
            messageService.sendTemplateMessageWithSpecialUrl(pkValue, bosUserIds, "caqm_publicitybill",
                    messageTemplate, contentSelfUrl);
        }
    }
}

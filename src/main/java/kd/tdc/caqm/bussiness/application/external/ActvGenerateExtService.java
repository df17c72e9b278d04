/*
 * Thin wrapper over WorkflowServiceHelper. The three batch methods pass the same instance ids with
 * a fixed action name (consent, reject or terminate), and assignTask hands one instance to the
 * given users.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 工作流工单处理
 */
public class ActvGenerateExtService {

    public void batchConsentTask(List<Long> instanceIds) {
        WorkflowServiceHelper.taskAction(instanceIds, "consent");
    }

    public void batchRejectTask(List<Long> instanceIds) {
        WorkflowServiceHelper.taskAction(instanceIds, "reject");
    }

    public void batchTerminateTask(List<Long> instanceIds) {
        WorkflowServiceHelper.taskAction(instanceIds, "terminate");
    }

    public void assignTask(long instanceId, List<Long> handlerUserIds) {
        WorkflowServiceHelper.assign(instanceId, handlerUserIds);
    }
}

/*
 * Dismisses one bill's message-center messages for a template by passing the entity, bill id and
 * template to MessageCenterServiceHelper.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;

public class MsgMaintainApplicationService {

    public void dismissingMsg(long billId, String entityNumber, String templateNumber) {
        MessageCenterServiceHelper.dismiss(entityNumber, billId, templateNumber);
    }
}

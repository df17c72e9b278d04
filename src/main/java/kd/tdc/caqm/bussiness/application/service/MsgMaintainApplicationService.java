package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;

public class MsgMaintainApplicationService {

    public void dismissingMsg(long billId, String entityNumber, String messageNumber) {
        MessageCenterServiceHelper.dismiss(entityNumber, billId, messageNumber);
    }
}

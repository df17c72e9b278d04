/*
 * Prepares an appeal arrangement for starting: it loads the arrangement, reviewer and handler
 * fields the later steps use, and registers the arrangement-status validator, without writing any
 * data itself.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * @Desc  申诉审安排-前置开启
 */
public class AppealArrangePreStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // This is the same field list as AppealArrangeResoerChangeOp.
        fieldKeys.addAll(Lists.newArrayList("arrangestatus" ,"billno","handletime","cerappeal","cerappealarr", "person","actvid","instanceid","examerentity.examemployee","examerentity.ctteeper","cerstand","cerlevel","empresoer","cttresoer","resoentry.resoctteeper","resoentry.resoemployee","bos_resoerf7","judgeseval"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Appended after the base class validators, so entities in the wrong arrangement status
        // are rejected before the operation runs.
        e.addValidator(new AppealArrangeStatusValidator());//安排状态校验
    }
}

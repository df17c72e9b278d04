/*
 * Adds the arrangement service's field list to the fields loaded for this operation and attaches
 * ArrangeStartValidator after the base validators, so the validator runs on records that carry
 * those fields; no data is written here.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;

/**
 * @className: ArrangePreStartOp
 * @description: 编辑页面预引用
 */
public class ArrangePreStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The keys are appended to the list already requested, so earlier fields are kept, and
        // duplicates are not removed.
        fieldKeys.addAll(new ArrangeApplicationService().getFieldList());
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());
    }

}

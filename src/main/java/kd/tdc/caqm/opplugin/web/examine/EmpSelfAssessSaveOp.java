/*
 * Save operation that adds EmpSelfAssessStatusValidator after the base validators; it loads no
 * extra fields and writes no data.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.EmpSelfAssessStatusValidator;

/**
 * @className: EmpSelfAssessSaveOp
 */
public class EmpSelfAssessSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EmpSelfAssessStatusValidator());
    }

}

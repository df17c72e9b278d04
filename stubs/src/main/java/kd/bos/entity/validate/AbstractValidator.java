// Stand-in for the host platform: the base of an operation's validators.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private OperationResult result;

    /** Called by the operation engine before validate(). */
    public void init(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.result = result;
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        result.getValidateMessages().add(new OperationResult.ValidateMessage(entity.getBillPkId(), "error", message));
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        result.getValidateMessages().add(new OperationResult.ValidateMessage(entity.getBillPkId(), "fatal", message));
    }
}

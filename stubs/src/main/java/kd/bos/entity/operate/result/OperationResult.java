// Stand-in for the host platform: the result of one operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<ValidateMessage> validateMessages = new ArrayList<>();
    private boolean success = true;
    private String cancelMessage;
    private String message;

    public static class ValidateMessage {
        private final Object billPkId;
        private final String level;
        private final String text;

        public ValidateMessage(Object billPkId, String level, String text) {
            this.billPkId = billPkId;
            this.level = level;
            this.text = text;
        }

        public Object getBillPkId() {
            return billPkId;
        }

        /** "error" or "fatal". */
        public String getLevel() {
            return level;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "bill " + billPkId + " " + level + ": " + text;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<ValidateMessage> getValidateMessages() {
        return validateMessages;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success" : "failed");
        for (ValidateMessage m : validateMessages) {
            sb.append("; ").append(m);
        }
        if (cancelMessage != null) {
            sb.append("; cancelled: ").append(cancelMessage);
        }
        if (message != null) {
            sb.append("; message: ").append(message);
        }
        return sb.toString();
    }
}

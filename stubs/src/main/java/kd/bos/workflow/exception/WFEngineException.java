// Stand-in for the host platform: workflow engine exception.
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {
    public WFEngineException(String message) {
        super(message);
    }
}

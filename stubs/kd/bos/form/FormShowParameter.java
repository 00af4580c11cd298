package kd.bos.form;

import kd.bos.bill.OperationStatus;

/**
 * Stand-in for the host platform: how a form was opened.
 */
public class FormShowParameter {

    private final OperationStatus status;

    public FormShowParameter(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }
}

/*
 * Marks diagnostic flow phases, each with a fixed integer returned by getValue.
 */
package com.cydalor.axact;

public enum DiagnosticFlowState
{
    UNKNOWN(0),BEGINNING(1),END(2);

    private int value;

    DiagnosticFlowState(int value) {
        this.value=value;
    }

    public int getValue() {
        return value;
    }

}

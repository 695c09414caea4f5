package com.fenrolix.taxista.pulsar_taximeter;

/**
 * A state change read from the Pulsar taximeter by PulsarTaximeter.readStateChange: the new meter
 * state (command 0x41) or, when failure is true, the new failure state (command 0x42). The field
 * that does not apply is -1.
 */
public class StateChange {

    private final int state;
    private final boolean failure;
    private final int failureState;

    public StateChange(int state, boolean failure, int failureState) {
        this.state = state;
        this.failure = failure;
        this.failureState = failureState;
    }
}

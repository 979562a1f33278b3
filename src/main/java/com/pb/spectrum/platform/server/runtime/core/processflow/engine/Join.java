/*
 * Tracks an activity's incoming transitions and decides, through its JoinType, when the activity
 * should launch. transitions and transitionStates are parallel lists in which entry i records
 * whether transition i has arrived. fire delegates the decision to the join type and latches
 * joinFired, so the join reports true at most once until reset. The join type defaults to XOR,
 * including when it is set to null.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import java.util.ArrayList;
import java.util.List;

class Join {
    private JoinType joinType = JoinType.XOR;
    private List transitions = new ArrayList();
    private List transitionStates = new ArrayList();
    private boolean joinFired = false;

    void setJoinType(JoinType type) {
        if (type==null)
            this.joinType = JoinType.XOR;
        else
            this.joinType = type;
    }

    JoinType getJoinType() {
        return this.joinType;
    }

    void addTransition(Transition transition) {
        this.transitions.add(transition);
        this.transitionStates.add(Boolean.FALSE);
    }

    /**
     * After the join has fired, later arrivals return false and are not recorded; synchronization
     * keeps two concurrent arrivals from both launching the activity.
     */
    synchronized boolean fire(Transition transition) {
        boolean fire = false;
        if (!this.joinFired) {
            fire = this.joinType.fire(transition, this.transitions, this);
            this.joinFired = fire;
        }
        return fire;
    }

    /**
     * The index must be a valid position in the transitions list, as computed by the join type.
     */
    void setFired(int index) {
        this.transitionStates.set(index, Boolean.TRUE);
    }

    boolean isFired(int index) {
        Boolean state = (Boolean)this.transitionStates.get(index);
        return state!=null ? state.booleanValue() : false;
    }

    boolean hasTransitions() {
        return this.transitions.size()!=0;
    }

    /**
     * The transitions are kept; only their arrival flags and the latch are cleared, so the join
     * can fire again.
     */
    synchronized void reset() {
        for (int i = 0; i < this.transitionStates.size(); i++) {
            transitionStates.set(i, Boolean.FALSE);
        }
        this.joinFired = false;
    }

    public String toString() {
        return "type="+this.joinType+" fired="+this.joinFired+" numTransitions="+this.transitions.size();
    }

}

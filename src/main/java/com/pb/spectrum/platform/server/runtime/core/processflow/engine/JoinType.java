/*
 * Join strategies used by Join.fire. XOR fires on the first arriving transition that belongs to
 * the join. AND fires only once every listed transition has arrived. Both record arrivals by index
 * through join.setFired.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import java.util.List;
import java.util.ListIterator;

public interface JoinType {
    JoinType XOR = new JoinType() {
        public boolean fire(Transition transition, List transitions, Join join) {
            boolean fire = false;
            // indexOf compares with equals, so a transition not in the list returns false and
            // marks nothing.
            int index = transitions.indexOf(transition);
            if (index>=0) {
                fire = true;
                join.setFired(index);
            }
            return fire;
        }

        public String toString() {
            return "XOR";
        }
    };

    JoinType AND = new JoinType() {
        public boolean fire(Transition transition, List transitions, Join join) {
            boolean fire = true;

            ListIterator iter = transitions.listIterator();
            while (iter.hasNext()) {
                int index = iter.nextIndex();
                Transition inList = (Transition)iter.next();
                // Compares by identity and scans the whole list on every call, marking every
                // occurrence of the transition. For example, with [a, b], fire(a) marks 0 and
                // returns false because 1 is unmarked, and a later fire(b) marks 1 and returns
                // true.
                if (transition==inList && !join.isFired(index))
                    join.setFired(index);
                fire &= join.isFired(index);
            }

            return fire;
        }

        public String toString() {
            return "AND";
        }
    };

    boolean fire(Transition transition, List transitions, Join join);
}

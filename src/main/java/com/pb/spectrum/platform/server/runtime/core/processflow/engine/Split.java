package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class Split
{

    private SplitType splitType;

    private List<Transition> transitions;

    Split(){
        transitions = new ArrayList<Transition>();
    }

    void setSplitType(SplitType type){
        splitType = type;
    }

    SplitType getSplitType(){
        return splitType;
    }

    void addTransition(Transition transition){
        transitions.add(transition);
    }

    /**
     * Fires each Transition whose condition evaluates <code>true</code>;
     * for an XOR split only the first one. If none fires, the otherwise
     * Transition is executed.
     *
     * @param activityResult the result of the activity being processed
     */
    void execute(long activityResult)
    {
        if(transitions != null && transitions.size() > 0) {
            int firedCount = 0;
            Transition otherwise = null;
            Iterator transIter = transitions.iterator();
            boolean finished = false;
            while(transIter.hasNext() && !finished){
                Transition transition = (Transition)transIter.next();
                if(transition.isOtherwise()){
                    otherwise = transition;

                }
                else if(transition.execute(activityResult)) {
                    firedCount++;
                    finished = splitType == SplitType.XOR;
                }
            }

            if(firedCount == 0 && otherwise != null){
                otherwise.execute(activityResult);
            }
        }
    }

    @Override
	public String toString(){
        return "type="+splitType+" numTransitions="+transitions.size();
    }
}

package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

/**
 * A Transition performs the connection between two Activities as well as testing
 * the result of the upstream Activity for the gating conditions under which it
 * may fire the downstream Activity.
 * 
 */
class Transition
{
    String id;
    private Condition condition;
    private Activity fromActivity;
    private Activity toActivity;

    private boolean otherwise;

    Transition(String id)
    {
       
    }

    void setOtherwise()
    {
        otherwise = true;
    }

    boolean isOtherwise(){
        return otherwise;
    }

    void setCondition(Condition condition)
    {
        this.condition = condition;
    }

    Activity getToActivity()
    {
        return toActivity;
    }

    void setToActivity(Activity anActivity)
    {
        this.toActivity = anActivity;
    }

    Activity getFromActivity()
    {
        return fromActivity;
    }

    void setFromActivity(Activity anActivity)
    {
        this.fromActivity = anActivity;
    }

    /**
     * Check if condition is met.
     * @param fromResult  the result of the upstream activity
     * @return true if it executes transition else false.
     */
    boolean execute(long fromResult)
    {
        boolean fire = false;
        if(satisfiesCondition(fromResult))
        {
            fire(fromResult);
            fire = true;
        }
        return fire;
    }

    private boolean satisfiesCondition(long result)
    {
        return condition != null ? condition.evaluate(result) : true;
    }

    private void fire(long fromResult)
    {
        this.toActivity.executeJoin(this);
    }

    @Override
	public String toString(){
        return "from="+fromActivity.getId()+" to="+toActivity.getId()+" condition=["+condition+"] otherwise="+otherwise;
    }
}

/*
 * Builds a runnable ProcessFlow from a stored version definition. Each activity definition becomes
 * an Activity with its own context, and transitions are then wired between activities by id. The
 * collaborators arrive through setters and must all be set before createProcessFlow is called.
 * Activity problems are gathered into ValidationResults instead of stopping at the first one, so
 * one ValidationException can report all of them together.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import com.g1.dcg.activity.ActivityLocationStrategyFactory;
import com.g1.dcg.activity.ActivityTemplate;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ActivityContextImpl;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl.ProcessFlowExecutionQueue;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ProcessFlowFactory
{
    /**
     * Turns a transition's condition definition into the condition set on CONDITION transitions.
     */
    private ConditionFactory conditionFactory;
    /**
     * Supplies the activity registration, looked up by name and type, for each activity
     * definition.
     */
    private ProcessFlowRuntimeManager pfMgr;
    /**
     * Shared by every execution queue this factory creates.
     */
    private ExecutorService executor;
    private ProcessFlowStatusRuntimeManager processFlowStatusManager;
    /**
     * Handed to every activity context so that activities can look it up by its interface class.
     */
    private ActivityLocationStrategyFactory activityLocationStrategyFactory;

    public ProcessFlowFactory() {
    }

    public void setProcessFlowRuntimeManager(ProcessFlowRuntimeManager pfMgr) {
        this.pfMgr = pfMgr;
    }

    public void setConditionFactory(ConditionFactory factory)
    {
        conditionFactory = factory;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager)
    {
        this.processFlowStatusManager = processFlowStatusRuntimeManager;
    }    

    public void setActivityLocationStrategyFactory(ActivityLocationStrategyFactory activityLocationStrategyFactory) {
        this.activityLocationStrategyFactory = activityLocationStrategyFactory;
    }

    /**
     * Each call wraps the shared executor in a new ProcessFlowExecutionQueue, so two flows never
     * share one queue.
     */
    public ProcessFlow createProcessFlow(ProcessFlowVersionDefinition definition) throws ValidationException {
        return createProcessFlow(definition, new ProcessFlowExecutionQueue(executor));
    }

    /**
     * Create a ProcessFlow.
     * @param definition
     * @param queue the ExecutionQueue to be used to execute this ProcessFlow
     * @return
     */
    private ProcessFlow createProcessFlow(ProcessFlowVersionDefinition definition,
                                                 ExecutionQueue queue) throws ValidationException
    {
        ValidationResults results = new ValidationResults();

        // The flow is created before its activities so that each activity context can hold a
        // reference to it.
        ProcessFlow pf = new ProcessFlow(definition.getName(), queue, processFlowStatusManager);
        results.mergeResults(configureActivities(pf, definition.getActivities()));

        // Transitions join activities by id, so they are skipped when any activity failed, because
        // the flow then holds an empty activity list.
        if(results.isSuccess()){
            results.mergeResults(configureTransitions(pf, definition.getTransitions()));
        }

        // configureTransitions adds no errors itself, so only activity errors can fail here;
        // exceptions thrown while wiring transitions propagate out directly.
        if(!results.isSuccess()){
            throw new ValidationException(results);
        }

        return pf;
    }

    /**
     * Every definition is tried even after an error, so one call reports every unavailable or
     * misconfigured activity.
     */
    private ValidationResults configureActivities(ProcessFlow pflow, List<ProcessFlowActivityDefinition> definitions){
        ValidationResults results = new ValidationResults();
        List<Activity> activities = new ArrayList<Activity>();
        for(ProcessFlowActivityDefinition definition : definitions){
            try {
                ActivityRegistration registration = pfMgr.getRegistration(definition.getActivityName(), definition.getType());
                if(registration == null){
                    results.addError("Activity " + definition.getActivityName() + " is not available.  Cannot create process flow.");
                }
                else{
                    activities.add(createActivity(pflow, registration, definition));
                }
            }
            catch (ValidationException e){
                // A template's own validation errors are kept as they are, while any other
                // exception becomes a single error tagged with the activity label.
                results.mergeResults(e.getResults());
            }
            catch (Exception e){
                results.addError("Configuring activity " + definition.getLabel() + ": " + e.toString());
            }
        }

        // A single error leaves the flow with no activities at all rather than a partial set.
        pflow.setActivities(results.isSuccess() ? activities : Collections.<Activity>emptyList());

        return results;
    }

    private Activity createActivity(ProcessFlow pflow, ActivityRegistration registration, ProcessFlowActivityDefinition definition) throws Exception {

        // The registered factory builds a template from the definition's config; anything it
        // throws reaches configureActivities and becomes a validation error there.
        ActivityTemplate template = registration.getFactory().createTemplate(definition.templateConfig());
        Activity activity = new Activity(template, createActivityContext(pflow));

        activity.setId(definition.getActivityId());
        activity.setLabel(definition.getLabel());
        activity.setInputs(definition.getInputs());
        activity.setOutputs(definition.getOutputs());

        if(definition.getJoin() != null && definition.getJoin().getJoinType() != null){
            // Matching is exact and case-sensitive. "AND" gives AND, while any other non-null
            // value, such as "and" or "OR", gives XOR. With no join or no join type, the join type
            // is left unset.
            JoinType joinType = ("AND".equals(definition.getJoin().getJoinType())) ? JoinType.AND : JoinType.XOR;
            activity.setJoinType(joinType);
        }

        if(definition.getSplit() != null && definition.getSplit().getSplitType() != null){
            // This follows the same rule as the join type: only exactly "AND" gives AND, and every
            // other non-null value gives XOR.
            SplitType splitType = ("AND".equals(definition.getSplit().getSplitType())) ? SplitType.AND : SplitType.XOR;
            activity.setSplitType(splitType);
        }

        return activity;
    }

    /**
     * Each activity gets a context of its own, bound to the same flow.
     */
    private ServerActivityContext createActivityContext(ProcessFlow pflow){
        ServerActivityContext serverActivityContext = new ActivityContextImpl(pflow);

        // register interfaces into the activity context so that they are available
        // to the activity.
        serverActivityContext.registerInterface(ActivityLocationStrategyFactory.class, activityLocationStrategyFactory);

        return serverActivityContext;
    }


    private ValidationResults configureTransitions(ProcessFlow pf, List<ProcessFlowTransitionDefinition> transitions){
        ValidationResults results = new ValidationResults();

        for(ProcessFlowTransitionDefinition processFlowTransitionDefinition : transitions){
            Transition transition =  new Transition(processFlowTransitionDefinition.getId());
            // Type matching ignores case, so "condition" also qualifies. A type other than
            // CONDITION or OTHERWISE, including null, leaves the transition with neither setting.
            if("CONDITION".equalsIgnoreCase(processFlowTransitionDefinition.getTransitionType())){
                transition.setCondition(conditionFactory.create(processFlowTransitionDefinition.getCondition()));
            }
            else if ("OTHERWISE".equalsIgnoreCase(processFlowTransitionDefinition.getTransitionType())){
                transition.setOtherwise();
            }
            // These ids refer to activities already placed on the flow by configureActivities, so
            // this step relies on that having succeeded.
            pf.joinActivities(transition, processFlowTransitionDefinition.getFromActivity().getActivityId(),
                    processFlowTransitionDefinition.getToActivity().getActivityId());
        }

        return results;
    }
}

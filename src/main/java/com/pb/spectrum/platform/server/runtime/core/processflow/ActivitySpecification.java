/*
 * Mutable bean describing one activity factory: its id, name and type, five boolean flags, and its
 * input and output names. Nothing is validated, so strings and lists stay null and flags stay
 * false until their setters run.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow;

import java.util.List;

/**
 * Describes an activity factory found in a deployed module, for registration with the process flow runtime manager.
 */
public class ActivitySpecification
{
    /**
     * Identifies the factory this specification describes; no format is enforced here.
     */
    private String factoryId;
    private String name;
    private String type;
    private boolean allowDynamicInput;
    private boolean allowDynamicOutput;
    private boolean splitCapable;
    private boolean joinCapable;
    private boolean requireConfig;
    /**
     * setInputs stores the caller's list object itself rather than a copy, so later changes to
     * that list show through. setOutputs does the same for outputs.
     */
    private List<String> inputs;
    private List<String> outputs;

    public String getFactoryId()
    {
        return factoryId;
    }

    public void setFactoryId( String factoryId )
    {
        this.factoryId = factoryId;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public boolean isAllowDynamicInput()
    {
        return allowDynamicInput;
    }

    public void setAllowDynamicInput( boolean allowDynamicInput )
    {
        this.allowDynamicInput = allowDynamicInput;
    }

    public boolean isAllowDynamicOutput()
    {
        return allowDynamicOutput;
    }

    public void setAllowDynamicOutput( boolean allowDynamicOutput )
    {
        this.allowDynamicOutput = allowDynamicOutput;
    }

    public boolean isSplitCapable()
    {
        return splitCapable;
    }

    public void setSplitCapable( boolean splitCapable )
    {
        this.splitCapable = splitCapable;
    }

    public boolean isJoinCapable()
    {
        return joinCapable;
    }

    public void setJoinCapable( boolean joinCapable )
    {
        this.joinCapable = joinCapable;
    }

    public boolean isRequireConfig()
    {
        return requireConfig;
    }

    public void setRequireConfig( boolean requireConfig )
    {
        this.requireConfig = requireConfig;
    }

    public void setInputs( List<String> inputs )
    {
        this.inputs = inputs;
    }

    public void setOutputs( List<String> outputs )
    {
        this.outputs = outputs;
    }
}

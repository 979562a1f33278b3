/*
 * An identifier for a pool configuration made of product, module and an optional instance. It is
 * used mainly through its slash-separated string form.
 */
package com.pb.spectrum.platform.server.runtime.core.component;

public class PoolConfigurationIdentifier
{
    private final String productName;
    private final String moduleName;
    private final String instanceId;

    public PoolConfigurationIdentifier( String productName, String moduleName, String instanceId )
    {
        this.productName = productName;
        this.moduleName = moduleName;
        this.instanceId = instanceId;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    @Override
    public String toString()
    {
        // The instance part is added only when it is not null. For example, ("prod", "mod", "7")
        // gives "prod/mod/7" and ("prod", "mod", null) gives "prod/mod".
        return productName + "/" + moduleName + ( instanceId != null ? "/" + instanceId : "" );
    }
}

package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationException;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.AnnotatedStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsFactory
{
    private static final Log log = LogFactory.getLog(SettingsFactory.class);
    private BeanRegistry registry;

    /**
     * Sets the BeanRegistry for the factory
     *
     * @param registry The BeanRegistry for the factory
     */
    public void setBeanRegistry(BeanRegistry registry)
    {
        this.registry = registry;
    }

    public ValidationResults validateStageSettings(String settings, StageRegistration definition)
    {
        ValidationResults results = new ValidationResults();
        if (!definition.getConfiguration().isRemote())
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try
            {
                if (settings != null && settings.trim().length() > 0)
                {
                    Settings s = getSettings(definition);
                    
                    // Set the thread context classloader to the be the same as the settings class
                    // in case the settings class requires loading more classes.  The platform classloader does not know about certain types of dependencies so insure the best composite classloader
                    // property for the task
                    Thread.currentThread().setContextClassLoader( s.getClass().getClassLoader());
                    
                    ValidationResults rslts = s.initialize( settings );
                    results.mergeResults( rslts );
                }
            }
            catch (Exception e)
            {
                handleException(results, e);
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        return results;
    }

    public Settings getSettings(String settings, StageRegistration definition)
            throws ValidationException
    {
        ValidationResults results = new ValidationResults();
        Settings s = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try
        {
            if (settings != null && settings.trim().length() > 0)
            {
                s = getSettings(definition);
                
                // Set the thread context classloader to the be the same as the settings class
                // in case the settings class requires loading more classes.  The platform classloader does not know about certain types of dependencies so insure the best composite classloader
                // property for the task
                Thread.currentThread().setContextClassLoader( s.getClass().getClassLoader() );
                
                ValidationResults rslts = s.initialize( settings );
                results.mergeResults( rslts );
            }
        }
        catch (Exception e)
        {
            handleException(results, e);
        }
        finally
        {
            
            Thread.currentThread().setContextClassLoader(cl);
        }
        if (!results.isSuccess())
        {
            throw new ValidationException(results);
        }
        return s;
    }

    private void handleException(ValidationResults results, Exception e)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Error creating settings", e);
        }
        results.addError(e.toString());
    }

    private Settings getSettings(StageRegistration reg)
            throws InstantiationException, IllegalAccessException
    {
        Settings settings;
        StageRegistrationConfiguration config = reg.getConfiguration();
        if (AnnotatedStageRegistrationConfiguration.class.isAssignableFrom(config.getClass()))
        {
            settings =
                    (Settings) ((AnnotatedStageRegistrationConfiguration) config)
                            .getSettingsClass()
                            .newInstance();
        }
        else
        {
            settings =
                    (Settings) registry.getBean("Settings." + reg.getMetadata().getName());
        }

        return settings;
    }
}

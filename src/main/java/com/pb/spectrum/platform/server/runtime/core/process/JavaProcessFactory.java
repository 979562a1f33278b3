/*
 * Builds JavaProcess instances configured from a JDK found in the registry, and tracks them until
 * they are done. create resolves the JDK from the given properties, copies its executable path and
 * VM arguments onto the new process, and registers a callback that drops the process from the
 * shared active set. stop closes whatever is still in that set. setJdkRegistry must be called
 * before create, and every created process shares one cached thread pool.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

import com.g1.cdq.util.NamedThreadFactory;
import com.pb.spectrum.platform.server.common.process.JDKInfo;
import com.pb.spectrum.platform.server.common.process.JDKRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaProcessFactory
{
    private static final Logger logger = LoggerFactory.getLogger(JavaProcessFactory.class);
    private static final String JAVA_PROCESS_NAME = "JavaProcess";

    private JDKRegistry jdkRegistry;
    /**
     * Synchronized wrapper, so add calls from create and removals from process callbacks each see
     * a consistent set.
     */
    private Collection<JavaProcess> activeProcesses = Collections.synchronizedSet(new HashSet<>());
    /**
     * One cached pool is shared by every JavaProcess this factory creates: idle threads are reused
     * and new ones are made on demand, with names supplied by NamedThreadFactory.
     */
    private Executor executor = Executors.newCachedThreadPool(new NamedThreadFactory(JAVA_PROCESS_NAME));

    public void setJdkRegistry (JDKRegistry jdkRegistry)
    {
        this.jdkRegistry = jdkRegistry;
    }

    /**
     * No startup work is needed; it is an empty lifecycle counterpart to stop.
     */
    public void start () throws Exception
    {

    }
    public void stop ()
    {
        // closing a process removes it from the active set, so iterate over a copy
        for (JavaProcess activeProcess : new ArrayList<>(activeProcesses))
        {
            try
            {
                activeProcess.close();
            }
            catch (Exception e)
            {
                // A failing close is logged and the loop moves on, so one bad process does not
                // leave the remaining ones running.
                logger.warn("Error stopping process", e);
            }
        }
    }

    public JavaProcess create (String name, String className, Properties jdkProperties) throws JavaProcessException
    {
        // The process is built before the JDK lookup but joins the active set only at the end, so
        // a failed lookup leaves nothing tracked.
        JavaProcess javaProcess = new JavaProcess(name, className, executor);
        JDKInfo info = jdkRegistry.find(jdkProperties);

        // find yields null when no registered JDK matches the properties; this is reported as a
        // JavaProcessException that includes those properties.
        if (info == null)
        {
            throw new JavaProcessException("Unable to locate jdk with properties: " + jdkProperties);
        }

        File javaExe = info.getJavaExecutable();
        String javaExecutable = javaExe.getAbsolutePath();
        logger.debug("Java Executable: {}", javaExecutable);
        javaProcess.setJavaExecutable(javaExecutable);

        List<String> args = info.getVmArgs();
        // A JDK may carry no VM arguments; null is treated the same as an empty list.
        if (args != null)
        {
            for (String arg : args)
            {
                javaProcess.addVmArg(arg);
            }
        }

        // remove the process from the active set upon completion
        javaProcess.addCallback(process -> activeProcesses.remove(process));
        // Added only after the removal callback is registered, so every tracked process is able to
        // remove itself.
        activeProcesses.add(javaProcess);

        return javaProcess;
    }
}

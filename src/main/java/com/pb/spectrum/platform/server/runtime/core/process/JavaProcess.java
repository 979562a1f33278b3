/*
 * Builds a java command line from its settings and runs it as a child process, waiting for that
 * process to exit. Setters and adders collect the executable, VM arguments, class path, system
 * properties, environment, working directory, main class and program arguments, and execute turns
 * them into a ProcessBuilder call. start hands execute to the executor, and execute blocks in
 * waitFor. The process field is set only while a child is running, which lets close destroy it
 * from another thread. On every exit from the try, execute records an exit code or throwable,
 * clears process and notifies the registered callbacks.
 */
package com.pb.spectrum.platform.server.runtime.core.process;

import com.pb.spectrum.platform.server.common.ClassPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a java process to execute.
 */
public class JavaProcess
{
    /**
     * Exit code stored when the child finishes normally with status zero; execute also resets to
     * this value before each run.
     */
    private static final int SUCCESSFUL_RETURN_CODE = 0;
    /**
     * Stored in place of the child's exit status when anything thrown during launch or waiting is
     * caught.
     */
    private static final int EXCEPTION_RETURN_CODE = -1;
    private static final Logger logger = LoggerFactory.getLogger(JavaProcess.class);
    private static final String CLASSPATH_PARAMETER = "-cp";
    /**
     * Built from the java.home property of the running JVM, so by default the child uses the same
     * runtime as the server.
     */
    private static final String DEFAULT_JAVA_EXECUTABLE = System.getProperty("java.home") + "/bin/" + "java";
    /**
     * One shared instance used by every JavaProcess that never calls setClassPath.
     */
    private static final ClassPath DEFAULT_CLASSPATH = new ClassPath();
    private static final File DEFAULT_WORKING_DIR = new File(".");

    private String name;
    private String className;
    private Executor executor;

    private boolean consumeOutputStream = true;

    private String javaExecutable = DEFAULT_JAVA_EXECUTABLE;
    private List<String> vmArgs = new ArrayList<>();
    private ClassPath classPath = DEFAULT_CLASSPATH;
    private Properties properties = new Properties();

    /**
     * Defaults to the current process environment; execute copies these entries over the
     * ProcessBuilder's inherited environment.
     */
    private Map<String, String> environment = System.getenv();

    private File workingDirectory = DEFAULT_WORKING_DIR;
    /**
     * Holds zero until execute finishes, then either the child's exit status or -1 after a caught
     * throwable.
     */
    private int exitCode = 0;

    private List<String> arguments = new ArrayList<>();
    /**
     * Non-null only while execute has a running child; it is cleared in execute's finally block
     * and in close.
     */
    private Process process;
    /**
     * Wrapped with Collections.synchronizedList, so each add is synchronized on the list.
     */
    private Collection<JavaProcessCallback> callbacks = Collections.synchronizedList(new ArrayList<>());
    private Throwable throwable;

    public JavaProcess (String name, String className, Executor executor)
    {
        // The public constructor always turns output consumption on; setConsumeOutputStream can
        // change it before execute.
        this(name, className, executor, true);
    }

    private JavaProcess (String name,
                        String className,
                        Executor executor,
                        boolean consumeOutputStream)
    {
        this.name = name;
        this.className = className;
        this.executor = executor;
        this.consumeOutputStream = consumeOutputStream;
    }

    public String getName ()
    {
        return name;
    }

    public String getClassName ()
    {
        return className;
    }

    public ClassPath getClassPath ()
    {
        return classPath;
    }

    public void setConsumeOutputStream (boolean consumeOutputStream)
    {
        this.consumeOutputStream = consumeOutputStream;
    }
    public String getJavaExecutable ()
    {
        return javaExecutable;
    }

    public void setJavaExecutable (String javaExecutable)
    {
        this.javaExecutable = javaExecutable;
    }

    public List<String> getVmArgs ()
    {
        // Read-only view; the only way to add entries is addVmArg, which drops null.
        return Collections.unmodifiableList(vmArgs);
    }

    public void addVmArg (String arg)
    {
        if (arg != null)
        {
            vmArgs.add(arg);
        }
    }

    public Properties getProperties ()
    {
        return properties;
    }

    public void addProperty (String name, String value)
    {
        // Each entry becomes one -D option in the command line, with empty values written without
        // an equals sign.
        properties.setProperty(name, value);
    }

    public void setClassPath (ClassPath classPath)
    {
        this.classPath = classPath;
    }

    public Map<String, String> getEnvironment ()
    {
        return environment;
    }

    public void setEnvironment (Map environment)
    {
        this.environment = environment;
    }

    public File getWorkingDirectory ()
    {
        return workingDirectory;
    }

    public void setWorkingDirectory (File workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }

    public int getExitCode ()
    {
        return exitCode;
    }

    public void addArgument (String argument)
    {
        arguments.add(argument);
    }

    public Throwable getThrowable ()
    {
        return throwable;
    }

    public void addCallback (JavaProcessCallback callback)
    {
        if (callback != null)
        {
            callbacks.add(callback);
        }
    }

    public InputStream getInputStream()
    {
        // Works only while a child is running, because process is null before execute starts it
        // and after it ends.
        return process.getInputStream();
    }

    public void start()
    {
        // Refuses while a child is running; after a run completes, process is null again, so start
        // may be called again.
        if (process != null)
        {
            throw new IllegalStateException("Process is already running");
        }
        executor.execute(this::execute);
    }

    public void execute ()
    {
        // Thrown before the try block, so in this case callbacks are not notified and exitCode is
        // not touched.
        if (className == null || className.equals(""))
        {
            throw new IllegalStateException("className cannot be null");
        }

        // Reset so that a rerun after a failed attempt does not keep the previous -1.
        exitCode = SUCCESSFUL_RETURN_CODE;

        List<String> commandLine = new ArrayList<>();
        commandLine.add(javaExecutable);
        // Order is executable, VM args, -cp, -D properties, main class, then arguments; the JVM
        // reads options only before the class name.
        commandLine.addAll(vmArgs);

        String cp = classPath.toString();
        // An empty class path string adds no -cp pair, so the child falls back to its own default
        // class path.
        if (cp != null && !cp.equals(""))
        {
            commandLine.add(CLASSPATH_PARAMETER);
            commandLine.add(cp);
        }

        for (Enumeration<?> enumKeys = properties.propertyNames(); enumKeys.hasMoreElements(); )
        {
            String key = (String) enumKeys.nextElement();
            String value = properties.getProperty(key);
            // For example, a=1 gives -Da=1, while b set to an empty string gives -Db.
            if (value.length() > 0)
            {
                commandLine.add("-D" + key + "=" + value);
            }
            else
            {
                commandLine.add("-D" + key);
            }
        }

        commandLine.add(className);
        commandLine.addAll(arguments);

        // Guarded so the joined string is built only when debug logging is on.
        if (logger.isDebugEnabled())
        {
            StringBuilder line = new StringBuilder();
            for (String arg : commandLine)
            {
                line.append(arg).append(" ");
            }
            logger.debug("Command Line: " + line);
        }

        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
            processBuilder.directory(workingDirectory);

            // Standard error is merged into standard output, so one stream carries both and the
            // gobbler logs both.
            processBuilder.redirectErrorStream(true);
            Map<String, String> env = processBuilder.environment();
            // Entries from environment override inherited keys of the same name; inherited keys
            // missing from the map stay.
            env.putAll(environment);

            process = processBuilder.start();

            // When off, the caller reads the output through getInputStream; a child whose output
            // pipe is never drained can block once the pipe is full.
            if (consumeOutputStream)
            {
                StreamGobbler outputGobbler =
                        new StreamGobbler(process.getInputStream(), "<REMOTE>");
                // Runs on the same executor, so with start() the executor must run it at the same
                // time as the thread blocked in waitFor below.
                executor.execute(outputGobbler);
            }

            // Blocks until the child exits, including after close destroys it.
            exitCode = process.waitFor();
        }
        catch (Throwable t)
        {
            exitCode = EXCEPTION_RETURN_CODE;
            throwable = t;

            StringBuilder line = new StringBuilder();
            for (String arg : commandLine)
            {
                line.append(arg).append(" ");
            }
            logger.error("Exception during java process execution of command line: " + line, t);
        }
        finally
        {
            // Clearing here makes close throw after completion and lets start run the process
            // again.
            process = null;
            // Runs after success and after failure alike, always following the exitCode and
            // throwable updates.
            notifyCallbacks();
        }
    }

    public void close()
    {
        if (process != null)
        {
            // The execute thread then returns from waitFor and notifies the callbacks from its
            // finally block.
            process.destroy();
            process = null;
        }
        else
        {
            // Thrown before a run and after one has finished, since process is null in both cases.
            throw new IllegalStateException("Unable to stop process since it is not running");
        }
    }

    public String toString ()
    {
        return "JavaProcess [name=" + name +
                ", workingDirectory=" + workingDirectory +
                ", javaExecutable=" + javaExecutable +
                ", vmArgs=" + vmArgs +
                ", properties=" + properties +
                ", environment=" + environment +
                ", classPath=" + classPath +
                ", className=" + className +
                ", arguments=" + arguments +
                "]";
    }

    /**
     * Logs each line read from an output stream of the child process.
     */
    class StreamGobbler implements Runnable
    {
        InputStream is;
        String type;

        StreamGobbler (InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }

        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                // Reads until end of stream, which comes when the child closes its output,
                // normally on exit; each line is logged at info with the type prefix.
                while ((line = br.readLine()) != null)
                {
                    logger.info("{} {}", type, line);
                }
            }
            catch (IOException ioe)
            {
                // A read failure ends the loop; the trace goes to standard error, not to the
                // logger.
                ioe.printStackTrace();
            }
        }
    }

    private void notifyCallbacks()
    {
        // Each callback is told of completion with this instance, so it can read getExitCode and
        // getThrowable.
        for (JavaProcessCallback callback : callbacks)
        {
            if (callback != null)
            {
                try
                {
                    callback.onProcessDestroy(this);
                }
                catch (Exception e)
                {
                    // An exception from one callback is logged and the remaining callbacks are
                    // still called.
                    logger.warn("Error in process completion callback", e);
                }
            }
        }
    }
}

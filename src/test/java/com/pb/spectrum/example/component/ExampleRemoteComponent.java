package com.pb.spectrum.example.component;

import com.g1.dcg.component.remote.RemoteComponent;

/**
 * A remote component of the example module: it runs in a JVM of its own, started by the server, whose process id
 * it reports.
 */
@RemoteComponent(name = "ExampleRemoteComponent", module = "ExampleRemote", threadsafe = true)
public class ExampleRemoteComponent
{
	/**
	 * @return the id of the process this component runs in
	 */
	public long processId()
	{
		// The operating system's process id, so callers can tell whether calls reached a separate
		// JVM.
		return ProcessHandle.current().pid();
	}

	/**
	 * @return the value written backwards
	 */
	public String reverse(String value)
	{
		// A null value comes back as null instead of failing.
		return value == null ? null : new StringBuilder(value).reverse().toString();
	}
}

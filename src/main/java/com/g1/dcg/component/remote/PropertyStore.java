package com.g1.dcg.component.remote;

import java.util.Collection;
import java.util.Properties;

public interface PropertyStore
{
	void initialize() throws RemoteComponentException;

	Collection<String> getAllNames() throws RemoteComponentException;

	void addProperties(String name, Properties props) throws RemoteComponentException;

	Properties deleteProperties(String name) throws RemoteComponentException;

	Properties getProperties(String name) throws RemoteComponentException;
}

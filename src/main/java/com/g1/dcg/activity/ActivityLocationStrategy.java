package com.g1.dcg.activity;

import java.io.IOException;

public abstract class ActivityLocationStrategy
{
	public abstract void validatePathAccess(String incomingRequestPath) throws IOException;
}

package com.g1.dcg.activity;

import java.io.File;
import java.io.IOException;

public interface ActivityOutput
{
	File createTempFile(String prefix, String suffix) throws IOException;

	void registerOutput(String id, File file) throws IOException;
}

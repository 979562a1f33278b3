package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConnectionNotFoundException extends Exception
{
}

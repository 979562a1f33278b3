package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * Gives the id of the secured entity that an object stands for.
 */
public interface IdRetrievalStrategy
{
	Serializable getId(Object obj);
}

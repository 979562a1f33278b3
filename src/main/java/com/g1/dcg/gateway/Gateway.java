package com.g1.dcg.gateway;

import com.g1.dcg.message.Message;

/**
 * Processes a request message into a response message.
 */
public interface Gateway
{
	Message process(Message input);
}

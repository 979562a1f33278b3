package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to keep mapping between chained channels.
 *
 */
public class ChannelMap {

  private Map fromChannelMap;
  private Map toChannelMap;

  public ChannelMap() {
    fromChannelMap = new HashMap();
    toChannelMap = new HashMap();
  }

  /**
   * Adds mapping between fromChannelId and toChannelId
   */
  public void chainChannels(String fromChannelId, String toChannelId) {
    fromChannelMap.put(fromChannelId, toChannelId);
    toChannelMap.put(toChannelId, fromChannelId);
  }

/**
 * Gets a chain of channels for a channel.
 *
 * Returns a list of chained channel ids, starting with the first channel
 * of the chain the channelId belongs to.
 * If the channelId is not part of a channel chain, then null is returned.
 */
public List getChannelChain(String channelId) {
  if ( !fromChannelMap.containsKey(channelId) &&
      !toChannelMap.containsKey(channelId) ) {
    return null;
  }

  // find the 1st channel
  String currentChannelId = channelId;
  String parentChannelId = null;
  while ( (parentChannelId = (String)toChannelMap.get(currentChannelId) ) != null ) {
    currentChannelId = parentChannelId;
  }

  List channelChain = new ArrayList();
  String nextChannelId = null;
  // add 1st channel to the channel chain list
  channelChain.add(currentChannelId);

  // add sub-channel ids
  while ( (nextChannelId = (String)fromChannelMap.get(currentChannelId) ) != null ) {
    channelChain.add(nextChannelId);
    currentChannelId = nextChannelId;
  }

  return channelChain;
}

  /**
   * Gets the last chained channel id.
   */
  public String getChainedChannelId(String channelId) {
    String currentChannelId = channelId;
    String nextChannelId;
    while ( (nextChannelId = (String)fromChannelMap.get(currentChannelId) ) != null ) {
      currentChannelId = nextChannelId;
    }
    return currentChannelId;
  }
}

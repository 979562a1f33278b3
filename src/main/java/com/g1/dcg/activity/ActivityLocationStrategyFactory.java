package com.g1.dcg.activity;

public interface ActivityLocationStrategyFactory
{
	ActivityLocationStrategy getStrategy(String stageBaseDir);
}

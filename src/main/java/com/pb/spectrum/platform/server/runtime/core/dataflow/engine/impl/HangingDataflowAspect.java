package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Watches getting and putting data into channels and signals that we are
 * blocked when it does so.
 * <p>
 * This advice wraps the join point of executing the {@code StageRunner#call}
 * method.  This allows us to monitor blocking when putting and receiving data
 * from a channel.  When we detect that a 
 * channel is entering the blocking section, we set the blocking flag on the
 * StageRunner and then unset it once we return.  If a dataflow hangs we will
 * have every stage running plus also blocked.
 * <p>
 * This allows us to detect a hanging dataflow and report it.
 */
@Aspect
public class HangingDataflowAspect {

	/**
	 * Signal the Stage asking for data.
	 * @param stageRunner The current stage runner.
	 * @param jp The join point.
	 * @return The data from the channel.
	 * @throws Throwable Exceptions thrown.
	 */
	@Around("cflow(executeStageRunner(stageRunner)) && executeChannelGet()")
	public DataMap channelGetFromStageRunner(StageRunner stageRunner, ProceedingJoinPoint jp) throws Throwable {
		stageRunner.setBlocked(true);
		DataMap data = null;
		try {
			data = (DataMap)jp.proceed();
		}
		finally {
			stageRunner.setBlocked(false);
		}
			
		return data;
	}
	
	/**
	 * Signal the Stage trying to put data into the channel.
	 * @param stageRunner The current stage runner.
	 * @param dataMap The data being put.
	 * @param jp The join point.
	 * @return The result of the channel put.
	 * @throws Throwable Exceptions thrown.
	 */
	@Around("cflow(executeStageRunner(stageRunner)) && executeChannelPut(dataMap)")
	public boolean channelPutFromStageRunner(StageRunner stageRunner, DataMap dataMap, ProceedingJoinPoint jp) throws Throwable {
		
		stageRunner.setBlocked(true);
		boolean flag;
		try {
			flag = (Boolean) jp.proceed(new Object[] {dataMap});
		}
		finally {
			stageRunner.setBlocked(false);
		}
			
		return flag;
	}
	
    /**
	 * For every StageRunner call we want to know so we can keep track of
	 * hanging dataflows.
	 * @param stageRunner The stage runner reference.
	 */
	@Pointcut("execution(* com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner.call()) && target(stageRunner)")
	public void executeStageRunner(StageRunner stageRunner) { }
	
	/**
	 * For every Channel data put within a StageRunner we want to know so we can
	 * keep track of hanging dataflows.
	 * @param dataMap The data passed into the channel call.
	 */
	@Pointcut("execution(* com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel+.put(com.g1.dcg.stage.DataMap)) && args(dataMap)")
	public void executeChannelPut(DataMap dataMap) { }
	
	/**
	 * For every Channel data get within a StageRunner we want to know so we can
	 * keep track of hanging dataflows.
	 */
	@Pointcut("execution(com.g1.dcg.stage.DataMap com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel+.get())")
	public void executeChannelGet() { }
}

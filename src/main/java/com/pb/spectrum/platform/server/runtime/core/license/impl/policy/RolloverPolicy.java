package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.text.MessageFormat;
import java.util.Date;

/**
 * This policy determines whether or not a restriction's rollover duration
 * has elapsed and, if so, rolls the restriction over. Any exception during
 * the check is logged as a warning.
 *
 */
class RolloverPolicy extends AbstractPolicy implements RestrictionPolicy {

	private static final MessageFormat
		ROLLEDOVER =
            new MessageFormat("{0} days have elapsed since {1} rolling over transaction limit to {2}");

	/**
	 * Constructor - calls super class constructor
	 * with RESTRICTION
	 */
	RolloverPolicy() {
		super(RESTRICTION);

	}
	
	/**
	 * 
	 * @see com.pb.spectrum.platform.server.runtime.core.license.impl.policy.RestrictionPolicy#complies(Restriction, String)
	 */
	public void complies(Restriction restriction, String parentName)
		throws PolicyException {
			
		try	{
			/**
			 * Get the StartDate for this object
			 */
			long startDate = restriction.getStartDate().getTime();
			if(log.isDebugEnabled())
			log.debug("startDate="+new Date(startDate));
	
			/**
			 * Get the Rollover Duration (in days)
			 */
			long rolloverDuration = restriction.getRolloverDuration();
			if(log.isDebugEnabled())
			log.debug("rolloverDuration="+rolloverDuration);
	
			/**
			 * If the Rollover Duration is -1, that signifies this restriction will
			 * never rollover.  Otherwise, it should be at least zero (0)
			 */
			if(rolloverDuration==-1) {
				return;
			}
			
			long current = System.currentTimeMillis();
	
			if(current > (startDate + (rolloverDuration*86400000))) {
			
				/**
				 * Finally, check the rolloverAmount.  This should always be a positive
				 * value, but will gracefully handle a -1 value.
				 */
				long rolloverAmount = restriction.getRolloverAmount();
				if(log.isDebugEnabled())
				log.debug("rolloverAmount="+rolloverAmount);
	
				Object[] arguments = {new Long(rolloverDuration), new Date(startDate), new Long(rolloverAmount)};
				if(log.isDebugEnabled())
				log.debug(ROLLEDOVER.format(arguments));
	
				/**
				 * Synchronize the rollover in order to ensure that only
				 * one rollover is done per each license
				 */
				synchronized(this) {
					// Get the start date again
					startDate = restriction.getStartDate().getTime();
	
					/**
					 * Check the rollover duration data again
					 */
					if(current > (startDate + (rolloverDuration*86400000))) {
	
						/**
						 * Now, reset the usages count to zero, and set the 
						 * startDate equal to the current rollover date
						 */
						restriction.rollover();
					}
				}
			}
		}
		catch(Exception e) {
			if(log.isWarnEnabled())
			log.warn("Exception in RolloverPolicy", e);
		}
	}
}

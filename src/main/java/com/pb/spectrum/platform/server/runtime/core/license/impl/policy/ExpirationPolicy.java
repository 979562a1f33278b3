package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.text.MessageFormat;
import java.util.Date;

/**
 * This policy determines if an expiration restriction is satisfied.
 *
 */
public class ExpirationPolicy extends AbstractPolicy implements RestrictionPolicy {

	public static final String NAME = "ExpirationPolicy";

	private static final MessageFormat
		LICENSE_EXPIRED = new MessageFormat("License has expired for feature(s): {0}."),
		LICENSE_EXPIRED_WARNING = new MessageFormat("License has expired for feature(s): {0} and will be disabled."),
		LICENSE_WARNING = new MessageFormat("License for feature(s): {0} will expire in {1} {2}."),
		LICENSE_INVALID_VALUE = new MessageFormat("{0} value is invalid for feature(s): ."),
		LICENSE_DATE_SPOOF = new MessageFormat("Date inconsistency. Feature(s): {0} has timestamp in the future. Feature(s): {0} are disabled.");

	/**
	 * Constructor - calls super class constructor
	 * with EXPIRATION
	 */
	public ExpirationPolicy() {
		super(EXPIRATION);
	}

	/**
	 * Checks the restriction against the current date, to see if the 
	 * restriction has expired and should generate an error, and if it
	 * is about to expire and should generate a warning
	 * @param restriction The restriction which is to be checked
	 * @throws PolicyException if this restriction is no longer valid,
	 * means the grace period given after the restriction's 
	 * expiration date has lapsed.
	 */
	public void complies(Restriction restriction, String parentName) throws PolicyException {
        String restrictionID = restriction.getId();
		
		long current = System.currentTimeMillis();
		
		/**
		 * Get the StartDate for this object
		 */
		Date startDate = restriction.getStartDate();
		if(log.isDebugEnabled())
		log.debug("startDate=" + startDate);

		if(startDate == null) {
            
			String message = LICENSE_INVALID_VALUE.format(new Object[] {"StartDate", parentName});
            
			// Log the error if it has been more than an hour since the last log
			error(restrictionID, OTHER, message);

			// We are generating an error
			throw new PolicyException(message);
		}
		
		long startDateLong = startDate.getTime();
		
		/**
		 * Check for date spoofing
		 */
		if(!dateIsValid(restriction, current)) {
			String message = LICENSE_DATE_SPOOF.format(new Object[] {parentName});
		
			// Log the error if it has been more than an hour since the last log
			error(restrictionID, OTHER,  message);

			// This is a critical violation, always generate an error
			throw new PolicyException(message);
		}
		
		/**
		 * Get the limit value (number of days)
		 */
		long limit = restriction.getLimit();
		if(log.isDebugEnabled())
		log.debug("limit=" + limit);

		if(limit < 0) {
            
			String message = LICENSE_INVALID_VALUE.format(new Object[] {"Limit", parentName});

			// Log the error if it has been more than an hour since the last log
			error(restrictionID, OTHER,  message);
        
			// This is a critical violation, always generate an error
			throw new PolicyException(message);
		}
		
		/*
		 * Convert limit to milliseconds, then calculate the expiration date by adding 
		 * the limit to the start date. 
		 */
		limit *= 86400000;	// limit = limit(days) * 24(hr/day) * 60(min/hr) * 60(sec/min) * 1000(ms/sec)
		limit += startDateLong;
		if(current > limit) {
			/**
			 * It is possible this product has expired since the 
			 * expiration date is in the past. Check for a grace
			 */
			long graceAmount = restriction.getGraceAmount();
			if(log.isDebugEnabled())
			log.debug("graceAmount=" + graceAmount);
			
			
			if(graceAmount <= 0) {
				/*
				 * log an error and throw an exception
				 */
				String message = LICENSE_EXPIRED.format(new Object[] {parentName});

				// Log the error if it has been more than an hour since the last log
				error(restrictionID, DISABLED,  message);

				// This offense will be followed by the disabling of the feature
				throw new PolicyException(message);
			}

			// Convert the graceAmount to milliseconds
			graceAmount *= 86400000;	// amount(days) * 24(hr/day) * 60(min/hr) * 60(sec/min) * 1000(ms/sec)

			// Add the grace amount to the limit
			limit += graceAmount;
			
			// now, check the grace period
			if(current > limit) {
				
				// The feature has expired even with the grace period
				String message = LICENSE_EXPIRED.format(new Object[] {parentName});

				// Log the error if it has been more than an hour since the last log
				error(restrictionID, DISABLED,  message);
	
				// This offense will be followed by the disabling of the feature
				throw new PolicyException(message);
			}

			// Capture a warning type message if it has been more than an hour since the last log
			// pin "grace.period" so it doesn't collide with other messages
			String message = LICENSE_EXPIRED_WARNING.format(new Object[] {parentName});
			warn(restrictionID, GRACE_PERIOD,  message);
		}
		else {
		
			/*
			 *  check for a warning period
			 */
			if(log.isWarnEnabled()) {
				long warningAmount = restriction.getWarningAmount();
				if(log.isDebugEnabled()) 
				log.debug("WarningAmount = " + warningAmount);
		
				if(warningAmount > 0) {
			
					warningAmount *= 86400000; // convert days to milliseconds
					warningAmount = limit - warningAmount; // limit-warningAmount = first warning
		
					if(current > warningAmount) {
						// Generate a warning message indicating that this feature is nearing its limit
						
						// daysUntilExpiration = expirationTime - currentTime
						long daysUntilExpiration = limit - current;
		
						// Now divide a day in milliseconds to get the days
						daysUntilExpiration /= (1000 * 60 * 60 * 24);
		
						String message = LICENSE_WARNING.format(new Object[] {parentName, new Long(daysUntilExpiration), daysUntilExpiration == 1 ? "day" : "days"});

						// Log the warning if it has been more than an hour since the last log
						// Pin these warnings with "warning.period"
						warn(restrictionID, WARNING_PERIOD,  message);
					}
				}
			}
		}
	}


	/**
	 * 
	 * @param restriction Restriction used to obtain last date license was applied
	 * @param current current time in milliseconds
	 * @return True or False if the dates are valid or not
	 */
	public static boolean dateIsValid(Restriction restriction, long current) {
		Date lastAppliedDate = restriction.getLastAppliedDate();

		/**
		 * If the lastAppliedDate is not null, then it was set previously
		 * and needs to be checked.
		 */
		if(lastAppliedDate != null) {
			long lastApplied = lastAppliedDate.getTime();

			// allow two days for clock manipulation without causing
			// a PolicyException
			lastApplied -= (86400L*1000L*2);
			return current > lastApplied;

		}

		// the lastAppliedDate was null, so it is valid
		return true;
	}

}

package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.text.MessageFormat;

/**
 * This policy determines if a usage restriction is satisfied.
 *
 */
public class UsagePolicy extends AbstractPolicy implements RestrictionPolicy {

	private static final MessageFormat
		FEATURE_DISABLED = new MessageFormat("Usage limit exceeded for feature(s): {0}"),
		EXCEEDED_USAGE_LIMIT =
			new MessageFormat("license for feature(s): {0} has no transactions remaining and will be disabled"),
		NEARING_USAGE_LIMIT =
			new MessageFormat("license for feature(s): {0} has {1} {2} remaining"),
		LICENSE_INVALID_VALUE = new MessageFormat("{0} value is invalid for feature(s): ");

	public UsagePolicy() {
		super(USAGE);
	}

	/**
	 * Checks the Restriction against the usageCount.  If any limits have been
	 * reached, a PolicyException is thrown.
	 *
     * @param restriction The restriction which is being checked for compliance
	 * @throws PolicyException if any part of this restriction has been violated
	 * @param parentName provided by the caller to indicate to which 
	 * component the given restriction belongs
	 */
	public void complies(Restriction restriction, String parentName) throws PolicyException {

        UsageRestriction usageRestriction = null;

		/**
		 * Is this restriction a UsageRestriction object?
		 */
		if(restriction instanceof UsageRestriction) {
            
            usageRestriction = (UsageRestriction)restriction;

            String restrictionID = usageRestriction.getId();
			/**
			 * Get the usage count
			 */
			long usageCount = usageRestriction.getUsages();
			if(log.isDebugEnabled())
			log.debug("usageCount="+usageCount);

			/**
			 * This value should either be positive or -1.
			 * -1 means this restriction has unlimited usages
			 */
			if(usageCount == -1) {
				return;
			}
			
			/**
			 * Get the usage limit
			 */
			long limit = restriction.getLimit();
			if(log.isDebugEnabled())
			log.debug("limit="+limit);

			/**
			 * Validate the limit value - negative values are rejected
			 */
			if(limit < -1) {
				String message = LICENSE_INVALID_VALUE.format(new Object[] {"Limit", parentName});
				// Log the error if it has been more than an hour since the last log
				error(restrictionID, OTHER,  message);
				// This is a critical violation, always generate an error
				throw new PolicyException(message);
			}

			/**
			 * This value should either be positive or -1.
			 * -1 means this restriction has unlimited usages
			 */
			if(limit == -1) {
				return;
			}

			/**
			 * If usageCount is greater than the usage limit plus the grace amount,
			 * throw an exception
			 */
			long graceAmount = restriction.getGraceAmount();
			if(log.isDebugEnabled())
			log.debug("graceAmount="+graceAmount);

			/**
			 * If all heck breaks loose, at least we don't want gracePeriod
			 * reducing the usages...
			 */
			if(graceAmount <= 0) {
				graceAmount = 0;
			}
			
			/**
			 * In this case, the usageCount would have exceeded the limit and the grace period
			 */
			if(usageCount >= (limit + graceAmount)) {

				Object[] arguments = {parentName};
				String message = FEATURE_DISABLED.format(arguments);

				// Log the error if it has been more than an hour since the last log
				error(restrictionID, DISABLED,  message);

				// This is a critical violation, always generate an error
				throw new PolicyException(message);
			}

			/**
			 * In this case, the usageCount would have exceeded the limit of usages
			 * but still within the grace period
			 */
			if(usageCount >= limit) {

				Object[] arguments = {parentName};
				String message = EXCEEDED_USAGE_LIMIT.format(arguments);

				// Log the Warning if it has been more than an hour since the last log
				warn(restrictionID, GRACE_PERIOD,  message);
				return;
			}

			// check for the warning period so it can be issued
			// if appropriate.
			if(log.isWarnEnabled()) {
				long warningAmount = restriction.getWarningAmount();
				if(log.isDebugEnabled())
				log.debug("warningAmount="+warningAmount);

				/**
				 * If this value is greater than zero, and the usage
				 * count is within the warning range
				 */
				if((warningAmount > 0) && usageCount >= (limit-warningAmount)) {

					long remainingUsages = limit - usageCount;

					Object[] arguments = {parentName, new Long(remainingUsages).toString(), remainingUsages == 1 ? "transaction" : "transactions"};
					String message = NEARING_USAGE_LIMIT.format(arguments);

					// Log the Warning if it has been more than an hour since the last log
					// Pin these so they don't throttle other messages
					warn(restrictionID, WARNING_PERIOD,  message);
				}
			}
			
		} else {
			/**
			 * Not the appropriate type of restriction for this policy..
			 */
			throw new PolicyException("Invalid restriction type sent to UsagePolicy.");
		}
	}
}

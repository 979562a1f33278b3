package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a helper class used by other Policy's. Typically, it
 * is used to throttle license notifications.
 *
 */
public class AbstractPolicy implements Policy {

	public static final int LOG_PERIOD = 3600000;	// 1 hour in milliseconds
	
	static final Log log = LogFactory.getLog(AbstractPolicy.class);
	
	static final String DISABLED = ".disabled"; 
	static final String GRACE_PERIOD = ".grace.period";
	static final String WARNING_PERIOD = ".warning.period";
	static final String OTHER = ".other";
	
	private final String name;
	private final int type;
	private final Map warningCategories = new HashMap();
	
	/**
	 * Construct this Policy, setting its "name" and "type"
	 * @param type - determines the kind of policy this is
	 */
	AbstractPolicy(int type) {
		this.name = this.getClass().getName();
		this.type = type;
	}
	
	/**
	 * @return The name given to this policy
	 * @see Policy#getName()
	 */
	public String getName() {
		return name;
	}

	/**
     * Get the Type for this policy.
	 * See {@link Policy#getType()}
	 * @return The type specifies what items this Policy pertains to
	 */
	public int getType() {
		return type;
	}

	/**
	 * Throttles a license notifications per ID, warning type, once per hour
	 * @param ID A unique identifier (i.e. feature name or restriction name)
	 * @param warningType A string used to separate warning breakdowns for
	 * the same ID.  
	 * May be one of the following:
	 * <ul>
	 * <li>.disabled
	 * <li>.grace.period
	 * <li>.warning.period
	 * <li>.other
	 * </ul>
	 * @param message The message to be logged if parameters allow
	 */
	void warn(String ID, String warningType, String message) {
        
        if(!log.isWarnEnabled()) {
            return;
        }
		
		/**
		 * Keep track of warnings per ID and type
		 */
		String key = ID + warningType;
		
		/**
		 * Get the last warning for this ID and type
		 */
		Long lastWarned = (Long)warningCategories.get(key);
		
		/**
		 * If a warning has not been issued previously,
		 * or it has been issued more than an hour ago, log the message
		 */
		if(lastWarned == null || (lastWarned.longValue() + LOG_PERIOD) < System.currentTimeMillis() ) {
			/**
			 * Store the latest warning time for this type and ID
			 */
			warningCategories.put(key, new Long(System.currentTimeMillis()));

			log.warn(message);
		}
	}
	
	/**
	 * Throttles license errors per ID and error type, once per hour
	 * @param ID A unique identifier (i.e. feature name or restriction name)
	 * @param errorType A string used to separate warning breakdowns for
	 * the same ID.  
	 * May be one of the following:
	 * <ul>
	 * <li>.disabled
	 * <li>.grace.period
	 * <li>.warning.period
	 * <li>.other
	 * </ul>
	 * @param message The message to be logged if parameters allow
	 */
	void error(String ID, String errorType, String message) {
        
        if(!log.isErrorEnabled()) {
            return;
        }
		
		/**
		 * Keep track of errors per ID and type
		 */
		String key = ID + errorType;
		
		/**
		 * Get the last error for this ID and type
		 */
		Long lastError = (Long)warningCategories.get(key);
		
		/**
		 * If an error has not been issued previously,
		 * or it has been issued more than an hour ago, log the message
		 */
		if(lastError == null || (lastError.longValue() + LOG_PERIOD) < System.currentTimeMillis() ) {
			/**
			 * Store the latest error time for this type and ID
			 */
			warningCategories.put(key, new Long(System.currentTimeMillis()));

			log.error(message);
		}
	}
			
}

package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Feature;

import java.text.MessageFormat;

/**
 * The DisablePolicy checks to see if a feature is
 * disabled or not.  If it is disabled, it throws a
 * PolicyException with an appropriate message.
 *
 */
class DisablePolicy extends AbstractPolicy implements FeaturePolicy {

	private static final MessageFormat FEATURE_DISABLED = new MessageFormat("Feature {0} is disabled.");
	
	/**
	 * Constructor - calls super class constructor
	 * with FEATURE
	 */
	DisablePolicy() {
		super(FEATURE);

	}
	
	/**
	 * 
	 * @see com.pb.spectrum.platform.server.runtime.core.license.impl.policy.FeaturePolicy#complies(Feature)
	 */
	public void complies(Feature feature)  throws PolicyException {
		boolean enabled = feature.isEnabled();
		if(!enabled) {
			
			String message = FEATURE_DISABLED.format(new Object[] {feature.getName()});
			/**
			 * Throttle this error to one per hour at most
			 * Mark ".disabled" since this message corresponds with
			 * the feature being disabled
			 */
			error(feature.getName(), DISABLED, message);
			throw new PolicyException(message);
		}
	}
}

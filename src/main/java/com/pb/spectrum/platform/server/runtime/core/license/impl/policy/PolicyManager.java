package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the Policy Manager. It organizes and checks the Policies 
 * for the License Manager.
 *
 */
public class PolicyManager {

	private static final Log log = LogFactory.getLog(PolicyManager.class);
	
	// Policies that pertain to Usage Rstrictions
	private final ArrayList<Policy> usagePolicies = new ArrayList<Policy>();

	// Policies that pertain to Expiration Restrictions
	private final ArrayList<Policy> expirationPolicies = new ArrayList<Policy>();

	// policies that determine if a feature is enabled or not
	private final ArrayList<FeaturePolicy> featurePolicies = new ArrayList<FeaturePolicy>();

	// Policies that pertain to license checks
	private final ArrayList<LicensePolicy> licensePolicies = new ArrayList<LicensePolicy>();

  /**
     * Method setPolicies
     *
     *
     * @param policies
     *
     */
    public void setPolicies(Policy[] policies) {
    
        usagePolicies.clear();
        expirationPolicies.clear();
        featurePolicies.clear();
        licensePolicies.clear();

        if((policies == null) || (policies.length == 0)) {
            return;
        }
        
        try {
            for(Policy policy : policies) {
                register(policy);
            }
        }
        catch(Exception e) {
            if(log.isErrorEnabled())
            log.error("Policy Manager initialization failed.  " + e.getMessage() );
        }
    }

    /**
     * Method by which this Policy is registered
     * @param policy The Policy to be registered
     */
    private void register(Policy policy) {
    
        switch(policy.getType()) {
            
            case Policy.USAGE:
                usagePolicies.add(policy);
                break;
            
            case Policy.EXPIRATION:
                expirationPolicies.add(policy);
                break;
            
            case Policy.FEATURE:
                featurePolicies.add((FeaturePolicy)policy);
                break;
            
            case Policy.RESTRICTION:
                /**
                 * This is a combination of Expiration and Usage Restrictions
                 */
                usagePolicies.add(policy);
                expirationPolicies.add(policy);
                break;
                
            case Policy.LICENSE:
                licensePolicies.add((LicensePolicy)policy);
                break;
                
            default:
                if(log.isWarnEnabled())
                log.warn("Attempt to register invalid license.policy type:" + policy.getType());
                break;
        }
    }

	
		
	/**
	 * Check the given License against all LicensePolicies
	 * @param license the License containing the restriction (if any)
	 * @throws PolicyException - if there was a violation in this License
	 */
    public void complies(License license) 
		throws PolicyException {

		/**
		 * No license or no license policies? Return without throwing an exception
		 */
		if(license == null || licensePolicies.size() < 1) {
            return;
        }
            
        for(LicensePolicy policy : licensePolicies) {
            policy.complies(license);
        }
	}
	
	/**
	 * Check a <code>mode</code> to see if complies with this restriction
	 * @param mode the mode containing the restrictions 
	 * @throws PolicyException - if there was a violation in this Product
	 * @param parentName Name used in the exception message indicate the 
	 * License feature to which this belongs
	 */
	public void complies(Mode mode, String parentName)
		throws PolicyException {

        for(Restriction restriction : mode.getRestrictions()) {
            complies(restriction, parentName + "/" + mode.getName());
        }

	}

	/**
	 * Method to see if a feature complies
	 * @param feature the feature being checked
	 * @throws PolicyException if this feature violates any policy
	 */
	public void complies(Feature feature) throws PolicyException {

        for(FeaturePolicy policy : featurePolicies) {
            policy.complies(feature);
        }
	}

	/**
	 * Method to check for compliance for a specific Restriction
	 * @param restriction The Restriction to be checked
	 * @throws PolicyException if this restriction violates any policies
	 * @param parentName Provide the name of the object to which this 
	 * restriction belongs
	 */
	public void complies(Restriction restriction, String parentName) 
		throws PolicyException {

		int type = restriction.getType();
		
        ListIterator iter = null;

        switch(type) {
        	
        	case 1: // usage restriction
        		iter = usagePolicies.listIterator();
        		break;
        		
        	case 2: // expiration restriction
        		iter = expirationPolicies.listIterator();
				break;

			default:
				if(log.isWarnEnabled())
				log.warn("Complies called with invalid restriction type:" + type);
				break;
		}
		
		if(iter != null) {
			while(iter.hasNext()) {
				RestrictionPolicy policy = (RestrictionPolicy)iter.next();
				policy.complies(restriction, parentName);
			}
		}
	}
}

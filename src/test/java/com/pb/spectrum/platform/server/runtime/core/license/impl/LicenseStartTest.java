package com.pb.spectrum.platform.server.runtime.core.license.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseFactory;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.LicenseInterfaceImpl;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseException;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyException;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyManager;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/** The licence part as spring/server-license.xml wires it: start-up policies pass here, and nothing is granted. */
class LicenseStartTest
{
	@Test
	void startsAndRefusesEveryCheckOut() throws Exception
	{
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:spring/server-license.xml"))
		{
			// the start-up policies passed (start() is the init method); a licence naming this OS passes, another OS not
			PolicyManager policies = context.getBean("licensePolicyManager", PolicyManager.class);
			String os = context.getBean(PlatformMappingConfigurationProvider.class).getPlatformMapping().getJavaMap()
					.get(SystemUtils.OS_NAME);
			policies.complies(new com.pb.spectrum.platform.server.config.api.license.License(-1, os, null, null));
			assertThrows(PolicyException.class, () -> policies.complies(
					new com.pb.spectrum.platform.server.config.api.license.License(-1, "Linux".equals(os) ? "AIX" : "Linux", null, null)));

			LicenseRuntimeManager manager = context.getBean("licenseRuntimeManager", LicenseRuntimeManager.class);
			assertThrows(LicenseException.class, () -> manager.checkOut(new FeatureTokenKey("ExampleLicensedModule", "ExampleFeature", RunMode.BATCH)));

			License license = context.getBean("licenseFactory", LicenseFactory.class).newLicense("ExampleLicensedModule");
			assertThrows(com.g1.dcg.license.LicenseException.class, () -> license.check("ExampleFeature"));
			assertFalse(license.isValid("ExampleFeature"));
			license.close();

			// what a stage of a licensed module gets in its context
			LicenseInterfaceImpl stageLicense = new LicenseInterfaceImpl(manager, "ExampleLicensedModule", "ExampleLicensedStage");
			assertThrows(com.g1.dcg.stage.LicenseException.class, () -> stageLicense.check("ExampleFeature"));
		}
	}
}

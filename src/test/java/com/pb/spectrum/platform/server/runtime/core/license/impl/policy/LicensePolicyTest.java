/*
 * Checks the licence policies and the check-out that rests on them, using one PolicyManager built
 * per test instance with the four policies. The policy tests pass restrictions to complies and
 * treat a PolicyException as a refusal. The usage helper makes a UsageRestriction that started 40
 * days ago; the expiry helper makes a Restriction whose start and last-applied dates are day
 * offsets from now. The check-out test wires the same manager into a LicenseRuntimeManagerImpl.
 * Its licence source is a dynamic proxy that records the updates a check-in sends, so the test can
 * count them.
 */
package com.pb.spectrum.platform.server.runtime.core.license.impl.policy;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureToken;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseException;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.license.impl.LicenseRuntimeManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The licence policies a check-out rests on, in the order the server registers them: disabled features, rollover,
 * usage limits with grace, expiry with grace and the clock-behind guard; and the check-out's own branches.
 */
class LicensePolicyTest
{
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000), used to turn day offsets into Date values.
	 */
	private static final long DAY = 86400000L;

	private final PolicyManager policies = new PolicyManager();
	{
		// JUnit creates a new test instance for each method, so this initializer gives every test
		// a fresh manager with the four policies in this order.
		policies.setPolicies(new Policy[] { new DisablePolicy(), new RolloverPolicy(), new UsagePolicy(), new ExpirationPolicy() });
	}

	@Test
	void usageIsRefusedOnlyPastLimitAndGraceUnlessUnlimitedOrRolledOver()
	{
		// Limit 10 and grace 2: 11 usages pass and 12 are refused, so the refusal falls between 11
		// and 12.
		assertDoesNotThrow(() -> policies.complies(usage(10, 2, 11, -1), "M/F"), "within the grace");
		assertThrows(PolicyException.class, () -> policies.complies(usage(10, 2, 12, -1), "M/F"));
		// A limit of -1 lets 500 usages through.
		assertDoesNotThrow(() -> policies.complies(usage(-1, 0, 500, -1), "M/F"), "-1 is unlimited");
		// A negative limit other than -1 is refused, even with no usages.
		assertThrows(PolicyException.class, () -> policies.complies(usage(-5, 0, 0, -1), "M/F"));
		// started 40 days ago with a 30-day rollover: the count starts again
		assertDoesNotThrow(() -> policies.complies(usage(10, 0, 10, 30), "M/F"));
	}

	@Test
	void expiryCountsDaysFromTheStartWithGraceAndRefusesAClockBehindTheLastUse()
	{
		// Started 5 days ago with a 10-day limit, so still inside the limit.
		assertDoesNotThrow(() -> policies.complies(expiry(-5, 10, 0, null), "M/F"));
		// Started 20 days ago against 10 days, with no grace, so it is refused.
		assertThrows(PolicyException.class, () -> policies.complies(expiry(-20, 10, 0, null), "M/F"));
		// A 15-day grace stretches the 10 days to 25, which covers the 20 elapsed.
		assertDoesNotThrow(() -> policies.complies(expiry(-20, 10, 15, null), "M/F"), "within the grace");
		// The last use is marked one day in the future and still passes.
		assertDoesNotThrow(() -> policies.complies(expiry(-5, 10, 0, 1), "M/F"), "one day of clock drift allowed");
		// A last use three days ahead of now means the clock went back too far, so it is refused.
		assertThrows(PolicyException.class, () -> policies.complies(expiry(-5, 10, 0, 3), "M/F"));
		// A restriction with no start date is refused.
		assertThrows(PolicyException.class, () -> policies.complies(new Restriction("r", null, 10, 0, 0, -1, 0), "M/F"));
	}

	@Test
	void checkOutRefusesDisabledFeaturesAndUnknownModesSkipsInspectionAndCheckInReportsUsage()
	{
		// Collects every RestrictionUpdate that the proxy below receives.
		List<RestrictionUpdate> updates = new ArrayList<>();
		LicenseRuntimeManagerImpl manager = new LicenseRuntimeManagerImpl();
		manager.setPolicyManager(policies);
		// a licence source that keeps the updates a check-in sends
		manager.setLicenseConfigurationProvider((LicenseConfigurationProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { LicenseConfigurationProvider.class },
				(proxy, method, args) -> "updateRestriction".equals(method.getName()) ? updates.add((RestrictionUpdate) args[0]) : null));
		// One Batch mode with a usage limit of 10 and 3 uses. Both features share it, so the
		// check-in test can read its restriction afterwards.
		Mode batch = new Mode("Batch", Arrays.asList(usage(10, 0, 3, -1)));
		// Module M holds feature F (third argument true) and feature Off (false), and both offer
		// only Batch.
		manager.updateLicense(new License(-1, null, null, Arrays.asList(new Module("M", Arrays.asList(
				new Feature("f1", "F", true, Arrays.asList(batch)), new Feature("f2", "Off", false, Arrays.asList(batch)))))));

		// Off is disabled, so it is refused even in a mode it offers.
		assertThrows(LicenseException.class, () -> manager.checkOut(new FeatureTokenKey("M", "Off", RunMode.BATCH)));
		// F offers no realtime mode, so a REALTIME check-out is refused.
		assertThrows(LicenseException.class, () -> manager.checkOut(new FeatureTokenKey("M", "F", RunMode.REALTIME)));
		// An inspection check-out for an unknown module still returns a token, but that token
		// carries no feature id.
		assertNull(manager.checkOut(new FeatureTokenKey("Unknown", "F", RunMode.INSPECTION)).getFeatureId());

		FeatureToken token = manager.checkOut(new FeatureTokenKey("M", "F", RunMode.BATCH));
		manager.checkIn(token);
		// Exactly one update reaches the licence source, and it is a usage update.
		assertTrue(updates.size() == 1 && updates.get(0) instanceof UsageRestrictionUpdate, String.valueOf(updates));
		// After check-out and check-in, the shared restriction carries a last-applied date. This
		// is the date the expiry check compares the clock against.
		assertNotNull(batch.getRestrictions().get(0).getLastAppliedDate(), "the clock-behind guard's mark");
		// Checking in the same token a second time is refused.
		assertThrows(LicenseException.class, () -> manager.checkIn(token), "checked in twice");
	}

	/**
	 * The start date is 40 days back, so a 30-day rollover has already passed. The limit is passed
	 * again as the seventh constructor argument.
	 */
	private static UsageRestriction usage(long limit, long grace, long usages, long rolloverDays)
	{
		return new UsageRestriction("u", new Date(System.currentTimeMillis() - 40 * DAY), limit, grace, 0, rolloverDays, limit,
				usages);
	}

	/**
	 * A negative startDays puts the start in the past. A null lastAppliedDays leaves no last use,
	 * so the clock-behind check has nothing to compare.
	 */
	private static Restriction expiry(int startDays, long limitDays, long graceDays, Integer lastAppliedDays)
	{
		long now = System.currentTimeMillis();
		// Rollover -1 here matches the value the usage cases pass when they want no rollover.
		Restriction restriction = new Restriction("e", new Date(now + startDays * DAY), limitDays, graceDays, 0, -1, 0);
		if (lastAppliedDays != null)
		{
			restriction.setLastAppliedDate(new Date(now + lastAppliedDays * DAY));
		}
		return restriction;
	}
}

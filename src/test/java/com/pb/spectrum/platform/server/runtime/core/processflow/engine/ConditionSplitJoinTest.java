/*
 * Checks that return-code conditions parse and match, that a split takes the right branches, and
 * that a join decides when to fire. ConditionFactory turns text into a Condition evaluated against
 * a long. The helper transition attaches a condition (or OTHERWISE) and an activity that appends
 * the transition's name to fired. The list therefore records, in order, which branches each split
 * call reached. Join tests call fire with arriving transitions and read back whether the next
 * activity may start; reset clears what has arrived.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/**
 * The return-code conditions of process-flow transitions, which branches a split takes, and when a join lets the
 * next activity start.
 */
class ConditionSplitJoinTest
{
	/**
	 * Filled by the activities that transition() creates. It belongs to one test instance, so it
	 * starts empty in each test.
	 */
	private final List<String> fired = new ArrayList<>();

	@Test
	void conditionsMatchValuesListsAndRanges()
	{
		ConditionFactory factory = new ConditionFactory();
		assertTrue(factory.create("0").evaluate(0));
		assertFalse(factory.create("0").evaluate(1));
		// Surrounding spaces are accepted, and 3..5 includes both 3 and 5.
		Condition list = factory.create(" 1, 3..5 ");
		assertTrue(LongStream.of(1, 3, 4, 5).allMatch(list::evaluate));
		assertTrue(LongStream.of(0, 2, 6).noneMatch(list::evaluate));
		// open ranges: up to 2, and 10 or more
		Condition open = factory.create("..2,10..");
		assertTrue(LongStream.of(-7, 2, 10, 1000).allMatch(open::evaluate));
		assertTrue(LongStream.of(3, 9).noneMatch(open::evaluate));
		// A non-numeric item fails when the condition is created, not when it is evaluated.
		assertThrows(NumberFormatException.class, () -> factory.create("1,x"));
	}

	@Test
	void anXorSplitTakesTheFirstMatchAnAndSplitAllAndOtherwiseOnlyWhenNoneMatches()
	{
		// The order of adding matters for XOR: zero comes first, then the OTHERWISE branch, then
		// small.
		Split split = new Split();
		split.addTransition(transition("zero", "0"));
		split.addTransition(transition("other", null));
		split.addTransition(transition("small", "0..1"));
		split.setSplitType(SplitType.XOR);
		// Code 0 matches both zero and small, but XOR takes only zero, the first added, and skips
		// OTHERWISE.
		split.execute(0);
		assertEquals(Arrays.asList("zero"), fired);
		split.setSplitType(SplitType.AND);
		// AND with 0 appends zero and then small. With 7 nothing matches, so only other is
		// appended, giving the list zero, zero, small, other.
		split.execute(0);
		split.execute(7);
		assertEquals(Arrays.asList("zero", "zero", "small", "other"), fired);
	}

	@Test
	void anAndJoinFiresOnceAllArrivedAnXorJoinOnceOnTheFirst()
	{
		Transition first = new Transition("first");
		Transition second = new Transition("second");
		Join and = new Join();
		and.setJoinType(JoinType.AND);
		and.addTransition(first);
		and.addTransition(second);
		// A join of AND type fires only after every added transition has arrived.
		assertFalse(and.fire(first));
		assertFalse(and.fire(first), "the same branch twice is not both");
		assertTrue(and.fire(second));
		assertFalse(and.fire(second), "fires only once until reset");
		and.reset();
		// Reset forgets both arrivals, so second alone no longer completes the join.
		assertFalse(and.fire(second));

		Join xor = new Join();
		// With a null join type the join behaves as the XOR case: the first arrival of either
		// branch fires.
		xor.setJoinType(null);
		xor.addTransition(first);
		xor.addTransition(second);
		assertTrue(xor.fire(second));
		// Later arrivals do not fire again until reset.
		assertFalse(xor.fire(first));
		xor.reset();
		assertTrue(xor.fire(first));
	}

	/** A transition to an activity that records its name when reached; no condition means OTHERWISE. */
	private Transition transition(String name, String condition)
	{
		Transition transition = new Transition(name);
		if (condition == null)
		{
			transition.setOtherwise();
		}
		else
		{
			transition.setCondition(new ConditionFactory().create(condition));
		}
		// The split reaches the target through executeJoin, so overriding it is enough to record
		// the branch.
		transition.setToActivity(new Activity()
		{
			@Override
			void executeJoin(Transition reached)
			{
				fired.add(name);
			}
		});
		return transition;
	}
}

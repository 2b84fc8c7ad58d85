/*
 * Tests ExampleRule, which turns an example Person into query rules: one equal rule for each set
 * property that is not a collection, changed by later like, comparison, include, exclude and
 * required calls. Each test reads the rule list into a map keyed by property name, so a property's
 * rule is looked up directly and a missing key means that no rule was made.
 */
package ins.framework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import ins.framework.example.Child;
import ins.framework.example.Person;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExampleRuleTest {

	static Person tom() {
		Person tom = new Person();
		tom.setName("Tom");
		tom.setAge(30);
		tom.setChildren(new ArrayList<Child>());
		return tom;
	}

	/**
	 * A later rule for the same property overwrites an earlier one, so this map assumes one rule
	 * per property.
	 */
	static Map<String, QueryRule.Rule> rules(ExampleRule rule) {
		Map<String, QueryRule.Rule> map = new HashMap<String, QueryRule.Rule>();
		for (QueryRule.Rule r : rule.getRuleList())
			map.put(r.getPropertyName(), r);
		return map;
	}

	@Test
	public void equalRuleForEachSetPropertyThatIsNoCollection() {
		ExampleRule rule = ExampleRule.getInstance(tom());
		Map<String, QueryRule.Rule> rules = rules(rule);
		// Only name and age count: children is a collection and id, birthday and photo are null,
		// which gives two rules.
		assertEquals(2, rules.size());
		assertEquals(4, rules.get("name").getType());
		assertEquals("Tom", rules.get("name").getValue());
		assertEquals(30, rules.get("age").getValue());
		assertEquals(Person.class, rule.getExampleType());
		assertFalse(rule.isEmpty());
		// A Person with nothing set gives an empty rule.
		assertTrue(new ExampleRule(new Person()).isEmpty());
	}

	@Test
	public void missingExampleIsRefused() {
		try {
			new ExampleRule(null);
			fail();
		} catch (NullPointerException e) {
		}
		try {
			// The no-argument factory is expected to refuse with UnsupportedOperationException.
			ExampleRule.getInstance();
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}

	@Test
	public void likeWrapsTheValueWhereTheKeyHasPercent() {
		ExampleRule rule = ExampleRule.getInstance(tom());
		// The percent signs in the key mark the side where the wildcard goes, and the value Tom
		// gets them on that same side.
		assertEquals("%Tom", rules(rule.like("%name")).get("name").getValue());
		assertEquals("Tom%", rules(rule.like("name%")).get("name").getValue());
		// Spaces around the key are ignored, and a like rule has type 1.
		QueryRule.Rule like = rules(rule.like(" %name% ")).get("name");
		assertEquals(1, like.getType());
		assertEquals("%Tom%", like.getValue());

		Person blank = new Person();
		blank.setName(" ");
		// A blank name stays an equal rule of type 4 and is not turned into a like, a null key is
		// accepted, and age, which was never set, gets no rule at all.
		Map<String, QueryRule.Rule> rules = rules(ExampleRule.getInstance(blank).like("%name%", "%age%", null));
		assertEquals(4, rules.get("name").getType());
		assertNull(rules.get("age"));
	}

	@Test
	public void comparisonsChangeTheRuleType() {
		ExampleRule rule = ExampleRule.getInstance(tom());
		assertEquals(6, rules(rule.greaterThan("age")).get("age").getType());
		assertEquals(7, rules(rule.greaterEqual("age")).get("age").getType());
		assertEquals(8, rules(rule.lessThan("age")).get("age").getType());
		assertEquals(9, rules(rule.lessEquals("age")).get("age").getType());
		assertEquals(4, rules(rule).get("name").getType());
		// birthday is unset on tom, so no comparison rule appears for it.
		assertNull(rules(rule.greaterThan("birthday")).get("birthday"));
	}

	@Test
	public void includeExcludeAndRequired() {
		Person tom = tom();
		tom.setBirthday(new Date());
		ExampleRule rule = ExampleRule.getInstance(tom).exclude("age");
		// Excluding age leaves name and birthday.
		assertEquals(2, rules(rule).size());
		try {
			// required on an excluded property throws IllegalArgumentException.
			rule.required("age");
			fail();
		} catch (IllegalArgumentException e) {
		}
		// include names the only properties kept: id is null and adds no rule, birthday is
		// dropped, and age comes back as an equal rule.
		Map<String, QueryRule.Rule> rules = rules(rule.include("name", "age", "id").required("name", "age"));
		assertEquals(2, rules.size());
		assertEquals(4, rules.get("age").getType());
		assertNull(rules.get("birthday"));

		Person blank = new Person();
		blank.setName("");
		try {
			// An empty string counts as missing for required.
			ExampleRule.getInstance(blank).required("name");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}

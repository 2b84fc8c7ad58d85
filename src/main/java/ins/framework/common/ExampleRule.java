/*
 * Builds query conditions from an example bean. The constructor reads every property of the
 * example through a BeanMap. It records a kind-4 Rule for each value that is non-null and is not
 * an array, Collection or Map. The fluent methods then replace, drop or keep those per-property
 * rules in ruleMap, and they always look values up again in valueMap. getRuleList merges the
 * inherited ruleList with ruleMap's rules, so the modifier calls must come before the rules are
 * read.
 */
package ins.framework.common;

import ins.framework.utils.BeanMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 样例查询器，通过样例对象中的非空字段生成一组查询条件，默认为记录所有非空字段的相等查询。
 * 
 */
@SuppressWarnings("unchecked")
public class ExampleRule extends QueryRule {
	private static final long serialVersionUID = 7849612796330309532L;
	/**
	 * Property values of the example, keyed by property name; every modifier re-reads values here
	 * rather than from the existing rules.
	 */
	Map<String, Object> valueMap;
	/**
	 * Holds at most one rule per property because each method puts under the plain property name,
	 * so a later call overwrites an earlier one: greaterThan("age") followed by lessThan("age")
	 * leaves only the lessThan rule.
	 */
	Map<String,QueryRule.Rule> ruleMap = new HashMap<String, QueryRule.Rule>();
	Class exampleType;
	/**
	 * 构造方法。
	 * 
	 * @param example 样例对象
	 * @throws NullPointerException 如果样例对象为null
	 */
	public ExampleRule(Object example) {
		if (example == null) {
			throw new NullPointerException("样例查询器参数不能为空");
		}
		exampleType = example.getClass();
		valueMap = new BeanMap(example);
		Iterator<String> ite = valueMap.keySet().iterator();
		while(ite.hasNext()) {
			String key = ite.next();
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(key);
			// Only isOk is applied here, so a blank string still gets a rule; the modifier methods
			// additionally skip blank text through isEmpty.
			if (!isOk(value)) {
				continue;
			}
			ruleMap.put(key, new Rule(4, key, value));
		}
	}

	/**
	 * Rejects null, arrays, Collections and Maps, so a multi-valued property never produces a
	 * rule.
	 */
	private boolean isOk(Object value) {
		if (value == null)
			return false;
		final Class cls = value.getClass();
		if (cls.isArray())
			return false;
		if (Collection.class.isAssignableFrom(cls))
			return false;
		if (Map.class.isAssignableFrom(cls))
			return false;
		return true;
	}

	@Override
	public List<QueryRule.Rule> getRuleList() {
		List<QueryRule.Rule> list = new ArrayList<QueryRule.Rule>();
		// Inherited rules come first, followed by the per-property rules in HashMap order, which
		// is not the property declaration order.
		list.addAll(ruleList);
		list.addAll(ruleMap.values());
		return list;
	}

	/**
	 * Broader than isOk's null test: empty collections, maps and arrays count as empty, and so
	 * does text that is blank after trim. Any other object, including a numeric zero, is not
	 * empty.
	 */
	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof Collection)
			return ((Collection) value).isEmpty();
		if (value instanceof Map)
			return ((Map) value).isEmpty();
		if (value.getClass().isArray())
			return Array.getLength(value) == 0;
		if (value instanceof CharSequence)
			return value.toString().trim().equals("");
		return false;
	}

	
	/**
	 * True only when neither the inherited list nor ruleMap holds a rule.
	 */
	public boolean isEmpty() {
		return getRuleList().isEmpty();
	}

	/**
	 * 构建一个样例查询器对象。
	 * 
	 * @param example 样例对象
	 * @return 相应的样例查询器对象。
	 * @see #ExampleRule(Object)
	 */
	public static ExampleRule getInstance(Object example) {
		return new ExampleRule(example);
	}
	/**
	 * Always throws, so an ExampleRule can only be obtained with an example object.
	 */
	public static QueryRule getInstance() {
		throw new UnsupportedOperationException("不支持生成一个空实例");
	}
	/**
	 * 使指定属性对应的查询条件由相等查询方式改为“like”方式查询。
	 * <ul>
	 * <li>属性名中的“%”会被去掉，并按其位置套在属性值两侧作为匹配模式。
	 * <li>属性值为空时忽略该属性。
	 * </ul>
	 * @param propertys 目标属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule like(String... propertys) {
		for(String key:propertys){
			key = (key==null?"":key.trim());
			// The key with every % removed is both the property to look up and the map key for the
			// new rule.
			String oKey = key.replace("%", "");
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(oKey);
			// A blank or missing value skips the property, leaving whatever rule it already had,
			// such as the constructor's default rule.
			if (isEmpty(value))
				continue;
			if(!isOk(value))continue;
			// Replacing the bare name inside the raw key keeps the percent signs in place:
			// "%name%" with value "Tom" yields "%Tom%", and "name%" yields "Tom%".
			String v = key.replace(oKey, value.toString());
			ruleMap.put(oKey, new Rule(1, oKey,v));
		}
		return this;
	}

	/**
	 * 使指定属性对应的查询条件由相等查询方式改为大于查询（">"）。
	 * 属性值为空时忽略该属性。
	 * 
	 * @param propertys 目标属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule greaterThan(String... propertys) {
		for(String key:propertys){
			// Keys are trimmed, so " age " targets property age; a null key is turned into a blank
			// key rather than failing.
			key = (key==null?"":key.trim());
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(key);
			if (isEmpty(value))
				continue;
			if(!isOk(value))continue;
			ruleMap.put(key, new Rule(6, key, value));
		}
		return this;
	}

	/**
	 * 使指定属性对应的查询条件由相等查询方式改为大于等于查询（">="）。
	 * 属性值为空时忽略该属性。
	 * 
	 * @param propertys 目标属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule greaterEqual(String... propertys) {
		for(String key:propertys){
			key = (key==null?"":key.trim());
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(key);
			if (isEmpty(value))
				continue;
			if(!isOk(value))continue;
			ruleMap.put(key, new Rule(7, key, value));
		}
		return this;
	}

	/**
	 * 使指定属性对应的查询条件由相等查询方式改为小于查询（"<"）。
	 * 属性值为空时忽略该属性。
	 * 
	 * @param propertys 目标属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule lessThan(String... propertys) {
		// Uses the same lookup and skipping rules as greaterThan; only the rule kind differs, and
		// the same holds for greaterEqual and lessEquals.
		for(String key:propertys){
			key = (key==null?"":key.trim());
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(key);
			if (isEmpty(value))
				continue;
			if(!isOk(value))continue;
			ruleMap.put(key, new Rule(8, key, value));
		}
		return this;
	}

	/**
	 * 使指定属性对应的查询条件由相等查询方式改为小于等于查询（"<="）。
	 * 属性值为空时忽略该属性。
	 * 
	 * @param propertys 目标属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule lessEquals(String... propertys) {
		for(String key:propertys){
			key = (key==null?"":key.trim());
			/***
			 * 取出类里对应的值
			 */
			Object value = valueMap.get(key);
			if (isEmpty(value))
				continue;
			if(!isOk(value))continue;
			ruleMap.put(key, new Rule(9, key, value));
		}
		return this;
	}

	/**
	 * 只保留指定属性对应的查询条件。
	 * <p>
	 * 其他属性的查询条件被移除；指定属性中尚无查询条件且其值非空的，以相等查询加入。
	 * 
	 * @param propertys 指定属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule include(String... propertys) {
		Set<String> includeKeys = new HashSet<String>();
		// Unlike the comparison methods, these keys are not trimmed, so they must match property
		// names exactly.
		includeKeys.addAll(Arrays.asList(propertys));
		Iterator<Map.Entry<String, Rule>> it = ruleMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Rule>  e = it.next();
			String key = e.getKey();
			// Removal goes through the iterator so the HashMap can be changed while it is walked
			// without a ConcurrentModificationException.
			if(!includeKeys.contains(key))
				it.remove();
		}
		for(String key : includeKeys){
			// A property that already holds a rule, for example one set by like, keeps it; only
			// missing properties with a usable value get a new kind-4 rule.
			if(ruleMap.containsKey(key))continue;
			Object value = valueMap.get(key);
			if(isEmpty(value))continue;
			if(!isOk(value))continue;
			ruleMap.put(key, new Rule(4, key,value));
		}
		return this;
	}

	/**
	 * 排斥指定属性。
	 * <ul>
	 * <li>移除指定属性当前对应的查询条件。</li>
	 * 
	 * </ul>
	 * @param properties 指定属性列表。
	 * @return 当前对象。
	 */
	public ExampleRule exclude(String... properties) {
		Set<String> excludeKeys = new HashSet<String>();
		excludeKeys.addAll(Arrays.asList(properties));
		Iterator<Map.Entry<String, Rule>> it = ruleMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Rule>  e = it.next();
			String key = e.getKey();
			// Excluded names that have no rule are ignored.
			if(excludeKeys.contains(key))
				it.remove();
		}
		return this;
	}

	/**
	 * 声明指定属性是所有生成的查询条件中必须的。
	 * 
	 * @param propertys 指定属性列表。
	 * @return 当前对象。
	 * @throws IllegalArgumentException 如果指定属性没有对应的查询条件或其值为空。
	 */
	public ExampleRule required(String... propertys) {
		for(String key:propertys){
			// Fails fast: the first property without a rule, or whose value is empty by isEmpty,
			// throws, and later properties are not checked. A blank string passes the first test,
			// because the constructor adds a rule for it, but fails the second.
			if(!ruleMap.containsKey(key))
				throw new IllegalArgumentException("属性："+key+"是必须的查询条件且其值不能为空");
			if(isEmpty(valueMap.get(key)))
				throw new IllegalArgumentException("属性："+key+"是必须的查询条件且其值不能为空");
		}
		return this;
	}
	public Class getExampleType(){
		return exampleType;
	}
}

/*
 * Shows a bean's properties as a Map keyed by property name, built once in the constructor from
 * the PropertyUtils descriptors in the order they come back. Each entry reads and writes through
 * the bean's getter and setter on every access, so values are live and not a snapshot. entrySet
 * copies the entries into a new LinkedHashSet on each call, so changing that set does not change
 * this map.
 */
package ins.framework.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * JavaBean的Map视图，键为属性名（不含class），值为通过getter读取的当前属性值。
 * 
 */
public class BeanMap extends AbstractMap<String, Object> {
	Object bean;
	Map<String, Map.Entry<String, Object>> entryMap = new LinkedHashMap<String, Map.Entry<String, Object>>();

	public BeanMap(Object bean) {
		this.bean = bean;
		// The "class" key is skipped because every object has getClass, which would otherwise
		// appear as a property.
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean)) {
			if (!"class".equals(pd.getName()))
				entryMap.put(pd.getName(), new PropertyEntry(pd));
		}
	}

	/**
	 * 取属性名到属性条目（VEntry）的映射。
	 */
	public Map<String, Map.Entry<String, Object>> entryMap() {
		return entryMap;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		// AbstractMap builds get, containsKey and size on top of this set, so each lookup copies
		// and scans all the entries.
		return new LinkedHashSet<Map.Entry<String, Object>>(entryMap.values());
	}

	/**
	 * 单个属性的条目，取值和赋值都直接通过bean的getter和setter。
	 */
	class PropertyEntry implements VEntry<String, Object> {
		PropertyDescriptor pd;

		PropertyEntry(PropertyDescriptor pd) {
			this.pd = pd;
		}

		public String getKey() {
			return pd.getName();
		}

		public Object getValue() {
			// A property without a getter reads as null
			if (!canRead())
				return null;
			return invoke(pd.getReadMethod());
		}

		/**
		 * The old value is read before the setter runs, so the map can return the previous value
		 * as Map.Entry requires.
		 */
		public Object setValue(Object value) {
			Object old = getValue();
			invoke(pd.getWriteMethod(), value);
			return old;
		}

		public Class getType() {
			return pd.getPropertyType();
		}

		public boolean canRead() {
			return pd.getReadMethod() != null;
		}

		public boolean canWrite() {
			return pd.getWriteMethod() != null;
		}

		private Object invoke(Method m, Object... args) {
			try {
				m.setAccessible(true);
				return m.invoke(bean, args);
			} catch (Exception e) {
				// Reflection failures are rethrown unchecked with the cause kept, including an
				// exception thrown inside the getter or setter, which arrives as an
				// InvocationTargetException.
				throw new RuntimeException(e);
			}
		}
	}
}

/*
 * Reflective helpers for beans mapped with Hibernate, all driven by JavaBeans property
 * descriptors. One group walks a bean's collection properties and fills each element's empty
 * back-reference to the bean. Another swaps list properties for wrappers that load the original
 * list in a session from the factory on first access. A third turns query rows, scalars or Object
 * arrays, into new beans by naming a property per column and converting values. The last copies
 * same-named, type-compatible properties from one bean to another.
 */
package ins.framework.dao.support;

import ins.framework.utils.BeanMap;
import ins.framework.utils.VEntry;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Holds no state: every method is static. Reflective invocation failures are rethrown wrapped in
 * RuntimeException.
 */
public class Hibernates {

	/**
	 * Works one level deep: for each Collection-typed property of obj, every element gets obj
	 * written into its null properties that can hold it. For example, a parent whose child list
	 * holds two children with a null parent property ends with both pointing back at it. A null
	 * collection is skipped, and the elements' own collections are not visited.
	 */
	@SuppressWarnings("unchecked")
	public static void autoInject(Object obj){
		if(obj==null) return;
		PropertyDescriptor pds[] = PropertyUtils.getPropertyDescriptors(obj);
		
		for(PropertyDescriptor pd:pds){
			if(Collection.class.isAssignableFrom(pd.getPropertyType())){
				Method m = PropertyUtils.getReadMethod(pd);
				// Lets a getter on a non-public class be invoked reflectively.
				m.setAccessible(true);
				try {
					Collection coll = (Collection<Object>) m.invoke(obj);
					if(coll==null) continue;
					for(Object o:coll){
						inject(o,obj);
					}
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
	}
	
	
	
	/**
	 * 将obj注入到o的属性中。注意，obj的类型必须与o的属性相匹配,obj为父o为子
	 * @param o
	 * @param obj
	 */
	private static void inject(Object o,Object obj){
		if(o==null||obj==null) return;
		PropertyDescriptor pds[] = PropertyUtils.getPropertyDescriptors(o);
		for(PropertyDescriptor pd:pds){
			// Matches properties whose declared type is the parent's class or a supertype of it, so
			// the parent is offered to every such reference on the child.
			if(pd.getPropertyType().isAssignableFrom(obj.getClass())){
				Method m = PropertyUtils.getReadMethod(pd);
				m.setAccessible(true);
				try {
					Object oldO = m.invoke(o);
					// Only empty references are filled, so a child already linked to another
					// object keeps that link.
					if(oldO==null){
						m = PropertyUtils.getWriteMethod(pd);
						m.setAccessible(true);
						m.invoke(o, obj);
					}
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}
		}
	
	}
	
	

	/**
	 * Applies the single-object form to each element; null elements return early there.
	 */
	public static void lazyListWrap(final SessionFactory sf, final Collection c) {
		if (c==null)
			return;
		for (Object obj : c) {
			lazyListWrap(sf, obj);
		}
	}
	/**
	 * Replaces each non-null List property of obj with a wrapper that captures obj, the setter,
	 * the factory and the original list.
	 */
	@SuppressWarnings("unchecked")
	public static void lazyListWrap(final SessionFactory sf, final Object obj) {
		if (obj==null)
			return;
		PropertyDescriptor pds[] = PropertyUtils.getPropertyDescriptors(obj);
		for (PropertyDescriptor pd : pds) {
			if (List.class.isAssignableFrom(pd.getPropertyType())) {
				Method getter = PropertyUtils.getReadMethod(pd);
				Method setter = PropertyUtils.getWriteMethod(pd);

				getter.setAccessible(true);
				setter.setAccessible(true);
				try {
					List listLazyObj = (List) getter.invoke(obj);

					class LazyListWrap extends AbstractList {
						Session session = null;
						/**
						 * Per wrapper, so each list property loads at most once after a successful
						 * init.
						 */
						boolean isInit = false;
						
						/**
						 * The first access to the wrapper saves a new owning object, or reattaches a
						 * detached one, once in a session from the factory, with the original list
						 * back in its property, and loads that list before the session is released;
						 * after that every call goes straight to the captured original list.
						 */
						void init(){
							if (isInit==false) {
								try {
									session = SessionFactoryUtils.getSession(sf, true);
									// The original list goes back into the property before
									// saveOrUpdate, so the object Hibernate saves or reattaches
									// carries its own collection rather than the wrapper.
									setter.invoke(obj, listLazyObj);
									session.saveOrUpdate(obj);
									Hibernate.initialize(listLazyObj);
									// Restores the wrapper so callers keep reaching the list
									// through it.
									setter.invoke(obj, this);
									// Set only after every step succeeds; if any step throws, the
									// next access tries the whole load again.
									isInit = true;
								} catch (IllegalAccessException e) {
									throw new RuntimeException(e);
								} catch (InvocationTargetException e) {
									throw new RuntimeException(e);
								} finally {
									// Spring's releaseSession closes the session unless it is
									// bound to the current transaction, so a surrounding
									// transaction keeps its session.
									SessionFactoryUtils.releaseSession(session, sf);
								}
							}
						}
						
						
						void before(){
							if(TransactionSynchronizationManager.getResource(sf)==null){
								// 先获取一个session
								session = SessionFactoryUtils.getSession(sf, true);
								session.setFlushMode(FlushMode.AUTO);
								// 将获取的session像spring一样放到TransactionSynchronizationManager的线程副本中
								TransactionSynchronizationManager
										.bindResource(sf, new SessionHolder(session));
							}
						}
						
						void after(){
							if (session != null) {
								// 使用完session和connection将其TransactionSynchronizationManager中删除
								TransactionSynchronizationManager.unbindResourceIfPossible(sf);
								// 并且释放session和connection
								SessionFactoryUtils.releaseSession(session, sf);
								session=null;
							}
						}
						
						
						/**
						 * These five methods are all AbstractList needs for a modifiable list;
						 * inherited operations such as iterator, contains and addAll reach the
						 * original list through them, so each of them triggers init too.
						 */
						@Override
						public Object get(int index) {
							init();
							return listLazyObj.get(index);
						}
						@Override
						public int size() {
							init();
							return listLazyObj.size();
						}
						@Override
						public Object set(int index, Object element) {
							init();
							return listLazyObj.set(index, element);
						}
						@Override
						public void add(int index, Object element) {
							init();
							listLazyObj.add(index, element);
						}
						@Override
						public Object remove(int index) {
							init();
							return listLazyObj.remove(index);
						}
					}
					// Keeps repeated calls on the same object from wrapping a wrapper, and leaves a
					// null list null.
					if (listLazyObj != null && !(listLazyObj instanceof LazyListWrap)) {
						setter.invoke(obj, new LazyListWrap());
					}
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			}
		}

	}
	
	
	/**
	 * 将一个Object列表，转化成某个类型的JavaBean列表。其中fields是Object列表每个元素携带的信息（element若是Object数组，则表示数组（行）中一列），分别对应于clazz的某个JavaBean属性（可以拥有数个属性）
	 * @param list
	 * @param clazz
	 * @param fields
	 * @return
	 */
	public static <T> List<T> array2Object(Collection list, Class<? extends T> clazz,String ...fields){
		try {
			// 遍历list取得返回结果
			List<T> tlist = new ArrayList<T>();
			BeanInfo beanInfo = Introspector.getBeanInfo(clazz);// 取得javabean的信息
			PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
			Map<String,PropertyDescriptor> pdMap = new HashMap<String,PropertyDescriptor>();
			for(PropertyDescriptor pd:pds)
				pdMap.put(pd.getName(), pd);
			for (Object o : list) {
				T t = clazz.newInstance();// 实例化这个类，以此来存放每一项的值
				tlist.add(t);
				// A null element still yields a bean, with no property set.
				if(o==null) continue;
				Object[] vs;
				// An element that is not an Object array, a primitive array too, is treated as a
				// one-column row, so only fields[0] applies to it.
				if(o instanceof Object[])
					vs = (Object[]) o;
				else
					vs = new Object[]{o};
				// For example, a scalar element becomes a one-column row, so passing two field
				// names throws here.
				if(vs.length<fields.length)
					throw new IllegalArgumentException("too many fields");
				for(int i=0;i<fields.length;i++){
					String field = fields[i];
					// A null or blank name skips that column, which lets unwanted columns be
					// passed over by position.
					if(field==null||"".equals(field.trim()))
					continue;
					PropertyDescriptor pd = pdMap.get(field);
					if(pd==null){
						throw new IllegalArgumentException(String.format("wrong field which named:%s",field));
					}
					//类型转换
					Object v = vs[i];
					v = castTo(v,pd.getPropertyType());
					Method m = pd.getWriteMethod();
					m.setAccessible(true);
					m.invoke(t, v);
				}
			}
			return tlist;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}
	/**
	 * Number targets are built from the value's text, so 5L becomes Integer 5, while "5.0" into
	 * Integer throws NumberFormatException. Primitive targets such as int are not Number
	 * subclasses and get the value unchanged. Date targets are built through their long
	 * constructor, so java.sql.Timestamp works too. CharSequence targets get toString. Any other
	 * type passes through as is.
	 */
	@SuppressWarnings("unchecked")
	private static Object castTo(Object value, Class<?> propertyType) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		if(value==null)
			return null;
		if(Number.class.isAssignableFrom(propertyType)){
			Constructor cs = propertyType.getConstructor(String.class);
			cs.setAccessible(true);
			return cs.newInstance(value.toString());
		}else if(Date.class.isAssignableFrom(propertyType)){
			
			Date date= null;
			if(! Date.class.isAssignableFrom(value.getClass()))
				date = toDate(value);
			else
				date = (Date) value;
			// Text with fewer than eight digits gives no date, so the property is set to null.
			if(date==null)
				return null;
				
			Constructor cs = propertyType.getConstructor(long.class);
			cs.setAccessible(true);
			value = cs.newInstance(date.getTime());
			
		}else if(CharSequence.class.isAssignableFrom(propertyType)){
		    value = value.toString();
		}
		return value;
	}

	/**
	 * Reads any value's digits as year, month, day, hour, minute, second and millisecond. Text
	 * with twelve digits gets five zeros appended, so seconds and milliseconds are 0. More than
	 * seventeen digits are cut to the first seventeen.
	 */
	private static Date toDate(Object value) {
		if(value==null)
			return null;
		if(value instanceof Date){
			// Returns a new Date with the same time, not the argument itself.
			return new Date(((Date) value).getTime());
		}
		String str = value.toString();
		
		// 只保留数字，不足部分补0后按yyyyMMddHHmmssSSS解析
		str = str.replaceAll("\\D", "");
		if(str.length()<8)
			return null;
		String key = "yyyyMMddHHmmssSSS";
		// SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
		// over instead of failing to parse.
		DateFormat sdf = new SimpleDateFormat(key);
		if(str.length()<key.length()){
			StringBuilder sb = new StringBuilder(key.length());
			sb.append(str);
			while(sb.length()<key.length())
				sb.append('0');
			str = sb.toString();
		}else
			str= str.substring(0, key.length());
		
		try {
			return sdf.parse(str);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将s中的属性值导入到t中
	 * @param t
	 * @param s
	 */
	@SuppressWarnings("unchecked")
	public static void copy(Object t, Object s) {
		if(s==null||t==null)
			return;

		Map<String, Map.Entry<String,Object>> tmap = new BeanMap(t).entryMap();
		Map<String, Map.Entry<String,Object>> smap = new BeanMap(s).entryMap();
		VEntry<String,Object> sEntry,tEntry;
		for(String prop:tmap.keySet()){
			tEntry = (VEntry) tmap.get(prop);
			if(tEntry.getType().isArray()) continue;
			if(Collection.class.isAssignableFrom(tEntry.getType()))continue;
			if(Map.class.isAssignableFrom(tEntry.getType()))continue;
			sEntry = (VEntry) smap.get(prop);
			if(sEntry==null) continue;
			if(! tEntry.getType().isAssignableFrom(sEntry.getType()))
				continue;
			Object vv = sEntry.getValue();
			// A null source date does not clear the target's date, but any other null value is
			// copied over.
			if(vv==null&&Date.class.isAssignableFrom(sEntry.getType()))
				continue;
			if(tEntry.canWrite()){
				tEntry.setValue(vv);
			}
		}

	}
	

	/**
	 * 将s中的属性完全导入到t中
	 * @param t
	 * @param s
	 */
	@SuppressWarnings("unchecked")
	public static void copyAll(Object t, Object s) {
		if(s==null||t==null)
			return;

		Map<String, Map.Entry<String,Object>> tmap = new BeanMap(t).entryMap();
		Map<String, Map.Entry<String,Object>> smap = new BeanMap(s).entryMap();
		VEntry<String,Object> sEntry,tEntry;
		for(String prop:tmap.keySet()){
			tEntry = (VEntry) tmap.get(prop);
			sEntry = (VEntry) smap.get(prop);
			if(sEntry==null) continue;
			if(! tEntry.getType().isAssignableFrom(sEntry.getType()))
				continue;
			Object vv = sEntry.getValue();
			if(tEntry.canWrite()){
				tEntry.setValue(vv);
			}
		}

	}
}

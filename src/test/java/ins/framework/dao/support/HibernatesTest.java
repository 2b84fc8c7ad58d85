/*
 * Tests the Hibernates helpers on Person and Child beans: autoInject fills parent links,
 * lazyListWrap replaces a child list with one loaded through a SessionFactory, array2Object maps
 * row arrays to beans by field name, and copy and copyAll copy properties. The lazyListWrap test
 * runs against the in-memory database that Example.sessionFactory builds, and closes the factory
 * when done.
 */
package ins.framework.dao.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import ins.framework.example.Child;
import ins.framework.example.Example;
import ins.framework.example.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Test;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HibernatesTest {

	static Person parentOf(Child... children) {
		Person parent = new Person();
		parent.setName("Tom");
		parent.setChildren(new ArrayList<Child>(Arrays.asList(children)));
		return parent;
	}

	@Test
	public void autoInjectFillsOnlyMissingParents() {
		Child ann = new Child();
		Child bob = new Child();
		Person other = new Person();
		bob.setParent(other);
		Person parent = parentOf(ann, bob);
		// ann has no parent and gets the owner; bob keeps the parent he already had.
		Hibernates.autoInject(parent);
		assertSame(parent, ann.getParent());
		assertSame(other, bob.getParent());
		// A Person whose children list is null must not throw.
		Hibernates.autoInject(new Person());
	}

	@Test
	public void lazyListWrapSavesANewOwnerOrLoadsTheListOfADetachedOne() {
		Child ann = new Child();
		ann.setName("Ann");
		Person parent = parentOf(ann);
		SessionFactory sf = Example.sessionFactory();
		try {
			Hibernates.lazyListWrap(sf, Arrays.asList(parent));
			List<Child> wrapped = parent.getChildren();
			// Wrapping alone does not save the new owner, so its id stays null until the list is
			// first read.
			assertNull(parent.getId());
			assertSame(ann, wrapped.get(0));
			// Reading the list saved the parent, so it now has an id, and the same Child object
			// came back.
			assertNotNull(parent.getId());
			Hibernates.lazyListWrap(sf, parent);
			// Wrapping a second time leaves the already wrapped list in place.
			assertSame(wrapped, parent.getChildren());
			Person childless = new Person();
			Hibernates.lazyListWrap(sf, childless);
			// A null children list stays null.
			assertNull(childless.getChildren());

			Session session = sf.openSession();
			Transaction tx = session.beginTransaction();
			Long id = (Long) session.save(parentOf(ann));
			tx.commit();
			// The session is cleared so that get returns a fresh Person and not the saved one;
			// closing the session then leaves it detached.
			session.clear();
			Person detached = (Person) session.get(Person.class, id);
			session.close();
			Hibernates.lazyListWrap(sf, detached);
			// The wrapped list of the detached Person yields Ann, and its id is unchanged.
			assertEquals("Ann", detached.getChildren().get(0).getName());
			assertEquals(id, detached.getId());

			parent = parentOf(ann);
			Hibernates.lazyListWrap(sf, parent);
			Session bound = sf.openSession();
			// A session is bound to the factory through Spring's
			// TransactionSynchronizationManager; reading the list must use that session and leave
			// it open.
			TransactionSynchronizationManager.bindResource(sf, new SessionHolder(bound));
			try {
				parent.getChildren().size();
				assertTrue(bound.isOpen());
			} finally {
				TransactionSynchronizationManager.unbindResource(sf);
				bound.close();
			}
		} finally {
			sf.close();
		}
	}

	@Test
	public void array2ObjectConvertsColumnsToProperties() throws Exception {
		// The second row is null, which gives a Person with nothing set.
		List<Object> rows = Arrays.asList(new Object[] { 7, "skipped", "Ann", "2001-02-03 04:05" }, null);
		// A blank field name skips its column; the Integer 7 becomes a Long id and the date string
		// becomes a Date.
		List<Person> people = Hibernates.array2Object(rows, Person.class, "id", " ", "name", "birthday");
		assertEquals(Long.valueOf(7), people.get(0).getId());
		assertEquals("Ann", people.get(0).getName());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("200102030405"), people.get(0).getBirthday());
		assertNull(people.get(1).getName());
		// The string 2001 on its own leaves birthday null.
		assertNull(Hibernates.array2Object(Arrays.asList("2001"), Person.class, "birthday").get(0).getBirthday());
		// The string 41 is converted to the Integer age.
		assertEquals(Integer.valueOf(41), Hibernates.array2Object(Arrays.asList("41"), Person.class, "age").get(0).getAge());
		byte[] photo = { 1, 2 };
		// A byte array is set as the same object, not a copy.
		assertSame(photo, Hibernates.array2Object(Arrays.asList((Object) photo), Person.class, "photo").get(0).getPhoto());

		for (String[] fields : new String[][] { { "id", "name" }, { "nickname" } }) {
			try {
				// More field names than columns, or a property Person lacks, both fail with a
				// RuntimeException whose cause is an IllegalArgumentException.
				Hibernates.array2Object(Arrays.asList("Bob"), Person.class, fields);
				fail();
			} catch (RuntimeException e) {
				assertEquals(IllegalArgumentException.class, e.getCause().getClass());
			}
		}
	}

	@Test
	public void copySkipsCollectionsAndNullDatesCopyAllDoesNot() {
		Person source = parentOf(new Child());
		Person target = new Person();
		Date birthday = new Date();
		target.setBirthday(birthday);
		target.setAge(3);
		// The target comes first and the source second.
		Hibernates.copy(target, source);
		assertEquals("Tom", target.getName());
		// The null age in the source is copied over the target's 3, while the null birthday is
		// skipped.
		assertNull(target.getAge());
		assertSame(birthday, target.getBirthday());
		// The children list is not copied.
		assertNull(target.getChildren());

		Hibernates.copyAll(target, source);
		// copyAll does copy the null birthday, and it shares the source's own children list.
		assertNull(target.getBirthday());
		assertSame(source.getChildren(), target.getChildren());
	}
}

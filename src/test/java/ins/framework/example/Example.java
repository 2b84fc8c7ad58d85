/*
 * Runs the library end to end on sample beans: it builds rules from a Person, pages and walks a
 * list of copies, maps arrays to beans, copies properties, fills parent links, and finally wraps
 * Tom's children through a database session. Later steps reuse earlier objects: rows supplies
 * Bob's parent, and tom is the owner wrapped at the end.
 */
package ins.framework.example;

import ins.framework.common.ExampleRule;
import ins.framework.common.Page;
import ins.framework.common.QueryRule;
import ins.framework.dao.support.Hibernates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * 库的简短示例，每一步打印一行结果。
 */
public class Example {

	/**
	 * 建立一个基于H2内存数据库的Hibernate SessionFactory。
	 */
	public static SessionFactory sessionFactory() {
		// The H2 database stays in memory while the JVM runs (DB_CLOSE_DELAY=-1), and hbm2ddl
		// create builds the schema again when each factory is built.
		return new Configuration().addClass(Person.class)
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
	}

	public static void main(String[] args) {
		Person tom = new Person();
		tom.setName("Tom");
		tom.setAge(30);
		tom.setBirthday(new Date());
		tom.setChildren(new ArrayList<Child>());
		// Each call returns the rule, so the calls chain; required("name") passes because Tom's
		// name is set.
		ExampleRule rule = ExampleRule.getInstance(tom).like("%name%").greaterThan("age").include("name", "age")
				.exclude("birthday").required("name");
		StringBuilder rules = new StringBuilder();
		for (QueryRule.Rule r : rule.getRuleList())
			rules.append(r.getPropertyName()).append(" type ").append(r.getType()).append(' ').append(r.getValue()).append("; ");
		System.out.println("ExampleRule: " + rules);

		List<Person> people = new ArrayList<Person>();
		for (int i = 1; i <= 12; i++) {
			Person p = new Person();
			p.setName("p" + i);
			p.setAge(20 + i);
			people.add(p);
		}
		// Page 2 of size 5 over the 12 copies holds p6 to p10.
		Page<Child> page = Page.convertCopy(people, Child.class, 2, 5);
		System.out.println("page 2: " + page.getResult() + " of " + page.getTotalPageCount() + " pages, next "
				+ page.hasNextPage() + ", previous " + page.hasPreviousPage());
		final StringBuilder seen = new StringBuilder();
		Page.each(page, new Page.Each<Child>() {
			public void handle(Child elem, int index) {
				seen.append(index).append('=').append(elem).append(' ');
			}
		});
		System.out.println("each on page 2: " + seen);
		System.out.println("whole list: " + new ArrayList<Child>(page) + ", each saw " + seen);
		// remove acts on the whole list, as PageTest shows, so the first element afterwards is p2.
		page.remove(0);
		System.out.println("after remove(0): size " + page.size() + ", first " + page.get(0));

		// The columns come as mixed types (strings, an Integer, a Long) and are converted to the
		// Person property types.
		List<Person> rows = Hibernates.array2Object(Arrays.asList(new Object[] { "1", "Ann", "41", "2001-02-03" },
				new Object[] { 2, "Bob", 52L, "20020304 1230" }), Person.class, "id", "name", "age", "birthday");
		for (Person p : rows)
			System.out.println("array2Object: " + p.getId() + " " + p + " " + p.getAge() + " " + p.getBirthday());
		Person copy = new Person();
		Hibernates.copy(copy, tom);
		System.out.println("copy: " + copy + " " + copy.getAge() + ", children " + copy.getChildren());
		Hibernates.copyAll(copy, tom);
		System.out.println("copyAll: children " + copy.getChildren());

		Child ann = new Child();
		ann.setName("Ann");
		Child bob = new Child();
		bob.setName("Bob");
		// Bob already has a parent, so autoInject keeps it and sets Tom only on Ann.
		bob.setParent(rows.get(1));
		tom.getChildren().addAll(Arrays.asList(ann, bob));
		Hibernates.autoInject(tom);
		System.out.println("autoInject: parent of Ann " + ann.getParent() + ", parent of Bob " + bob.getParent());

		SessionFactory sf = sessionFactory();
		Hibernates.lazyListWrap(sf, tom);
		// The id is printed in its own statement before the children are read, because reading
		// them saves Tom and gives him an id.
		System.out.print("lazyListWrap: id before " + tom.getId());
		System.out.println(", children " + tom.getChildren() + ", id after " + tom.getId());
		sf.close();
	}
}

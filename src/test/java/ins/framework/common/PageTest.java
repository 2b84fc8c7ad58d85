/*
 * Tests Page, a list that loads its rows a page at a time through an overridable refresh, using a
 * subclass that serves the numbers 0 to count - 1, five per page. The tests cover paging when the
 * total is unknown, edits that make the whole list load, convertCopy paging of copied beans, and
 * the each and fetchAll helpers.
 */
package ins.framework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import ins.framework.example.Child;
import ins.framework.example.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PageTest {

	/** A page over the numbers 0 to count - 1 whose total is unknown, loaded as a DAO would. */
	static Page<Integer> numbers(final int count) {
		// refresh fills data from start with up to pageSize rows and stops at count, so with 12
		// numbers the third page is just 10 and 11.
		return new Page<Integer>(0, -1, 5, null) {
			protected void refresh() {
				data = new ArrayList<Integer>();
				for (long i = start; i < Math.min(start + pageSize, count); i++)
					data.add((int) i);
			}
		};
	}

	@Test
	public void pagingWithAnUnknownTotal() {
		Page<Integer> page = numbers(12);
		// While the total is unknown, getTotalCount and size both report Page.BIG_SIZE.
		assertEquals(Page.BIG_SIZE, page.getTotalCount());
		assertEquals(Page.BIG_SIZE, page.size());
		assertEquals(1, page.getCurrentPageNo());
		assertEquals(7, (int) page.get(7));
		// Reading index 7 moves the page to rows 5 to 9, which is page 2.
		assertEquals(2, page.getCurrentPageNo());
		assertEquals(11, (int) page.get(11));
		// Page 3 holds only rows 10 and 11, and the expected total of 12 and count of 3 pages
		// follow from that short page.
		assertEquals(12, page.getTotalCount());
		assertEquals(3, page.getTotalPageCount());
		assertFalse(page.hasNextPage());
		assertTrue(page.hasPreviousPage());
		assertEquals(2, (int) page.get(2));
		try {
			page.get(12);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void changesLoadEveryRow() {
		Page<Integer> page = numbers(12);
		page.add(0, -1);
		assertEquals(13, page.size());
		// After -1 is inserted at the front, the old last row 11 sits at index 12 of 13.
		assertEquals(11, (int) page.get(12));
		assertEquals(-1, (int) page.remove(0));
		assertEquals(0, (int) page.set(0, 100));
		// Edits act on the whole list: -1 is gone and 0 has been replaced by 100.
		assertEquals(Arrays.asList(100, 1, 2), page.subList(0, 3));
	}

	@Test
	public void convertCopyMakesThePageAsked() {
		List<Person> people = new ArrayList<Person>();
		for (int i = 0; i < 12; i++) {
			Person p = new Person();
			p.setName("p" + i);
			p.setAge(i);
			people.add(p);
		}
		// Page 2 of size 5 over 12 people holds p5 to p9, and 12 rows make 3 pages.
		Page<Child> page = Page.convertCopy(people, Child.class, 2, 5);
		assertEquals(2, page.getCurrentPageNo());
		assertEquals(3, page.getTotalPageCount());
		assertTrue(page.hasNextPage());
		assertTrue(page.hasPreviousPage());
		assertEquals("[p5, p6, p7, p8, p9]", page.getResult().toString());
		// get still reaches any index of the copied list, here the last person, whose age is 11.
		assertEquals(11, (int) page.get(11).getAge());

		Page<Child> converted = Page.convertCopy(people, Child.class, new Page.Convertor() {
			public void convert(Object source, Object target) {
				((Child) target).setName("c" + ((Person) source).getAge());
			}
		});
		// Without page arguments every person is converted, and the Convertor names each Child
		// after its source's age.
		assertEquals("[c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11]", new ArrayList<Child>(converted).toString());
		try {
			// A page size of 0 is refused.
			Page.convertCopy(people, Child.class, 1, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void eachHandlesLoadedRowsAndLaterPages() {
		final List<String> seen = new ArrayList<String>();
		Page.Each<Integer> eacher = new Page.Each<Integer>() {
			public void handle(Integer elem, int index) {
				seen.add(index + "=" + elem);
			}
		};
		Page<Integer> page = numbers(7);
		Page.each(page, eacher);
		// each sees only the five rows already loaded.
		assertEquals(Arrays.asList("0=0", "1=1", "2=2", "3=3", "4=4"), seen);
		Page.fetchAll(page);
		// fetchAll loads rows 5 and 6, and the handler given to each earlier is also called for
		// them.
		assertEquals(Arrays.asList("5=5", "6=6"), seen.subList(5, seen.size()));
		assertEquals(7, page.size());

		seen.clear();
		// A plain list is handled with indices counted from 0.
		Page.each(Arrays.asList(8, 9), eacher);
		assertEquals(Arrays.asList("0=8", "1=9"), seen);
	}
}

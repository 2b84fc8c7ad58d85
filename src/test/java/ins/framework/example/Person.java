/*
 * Plain bean used by the tests and the example as the parent side of Child; its children list lets
 * tests check collection handling, photo supplies a byte array property, and toString returns the
 * name.
 */
package ins.framework.example;

import java.util.Date;
import java.util.List;

/**
 * 示例和测试用的JavaBean，Hibernate只映射id和name。
 */
public class Person {
	private Long id;
	private String name;
	private Integer age;
	private Date birthday;
	private byte[] photo;
	/**
	 * Null unless set, and several tests check that a null list stays null.
	 */
	private List<Child> children;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public List<Child> getChildren() {
		return children;
	}

	public void setChildren(List<Child> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return name;
	}
}

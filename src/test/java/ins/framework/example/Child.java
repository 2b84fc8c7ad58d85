/*
 * Plain bean used by the tests and the example as the child side of Person; toString gives just
 * the name, so lists of children print as names.
 */
package ins.framework.example;

/**
 * 示例和测试用的JavaBean，parent引用其父对象。
 */
public class Child {
	private String name;
	private Integer age;
	private Person parent;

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

	public Person getParent() {
		return parent;
	}

	public void setParent(Person parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return name;
	}
}

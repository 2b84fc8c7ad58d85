/*
 * Keeps a serializable list of query conditions, each a Rule that pairs a property name and value
 * with an int type code. getRuleList returns the live list, so rules added to it stay in this
 * QueryRule.
 */
package ins.framework.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件集合，每个查询条件为一个Rule。
 * 
 */
public class QueryRule implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Protected so subclasses can fill it; it starts empty and is never reassigned here.
	 */
	protected List<QueryRule.Rule> ruleList = new ArrayList<QueryRule.Rule>();

	/**
	 * 取全部查询条件。
	 */
	public List<QueryRule.Rule> getRuleList() {
		return ruleList;
	}

	/**
	 * 单个查询条件：类型1为like，4为相等，6为大于，7为大于等于，8为小于，9为小于等于。
	 */
	public static class Rule implements Serializable {
		private static final long serialVersionUID = 1L;
		private int type;
		private String propertyName;
		private Object value;

		public Rule(int type, String propertyName, Object value) {
			this.type = type;
			this.propertyName = propertyName;
			this.value = value;
		}

		public int getType() {
			return type;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public Object getValue() {
			return value;
		}
	}
}

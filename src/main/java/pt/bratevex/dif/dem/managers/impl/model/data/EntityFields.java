/*
 * Builds dotted attribute paths by joining strings: relation steps append "name." to the prefix,
 * and column steps append the bare name.
 */
package pt.bratevex.dif.dem.managers.impl.model.data;

/**
 * Base of the path builders that the entities' FK() return: a column method gives the attribute
 * path of that column, a relation method the builder of the related entity under that path.
 */
public class EntityFields {

	private final String prefix;

	protected EntityFields(String prefix) {

		this.prefix = prefix;
	}

	protected String path(String attribute) {

		return prefix + attribute;
	}

	protected String relation(String attribute) {

		return prefix + attribute + ".";
	}

	/**
	 * Drops one trailing dot, so the builder for "dataConsent." prints "dataConsent".
	 */
	@Override
	public String toString() {

		return prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
	}
}

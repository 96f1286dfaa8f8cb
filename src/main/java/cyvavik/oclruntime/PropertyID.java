package cyvavik.oclruntime;

import java.io.Serializable;

/**
 * A property by the Java name of its class and its own name, which is also the name of its field.
 */
public class PropertyID implements Serializable
{
	/**
	 * Only propertyName locates the field. className only tells apart properties of the same name
	 * in different classes.
	 */
	private final String className;
	private final String propertyName;

	public PropertyID(String className, String propertyName)
	{
		this.className = className;
		this.propertyName = propertyName;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Equal only when both names match, so items of Store and items of Cart are two properties.
	 */
	public boolean equals(Object other)
	{
		return other instanceof PropertyID && className.equals(((PropertyID)other).className) && propertyName.equals(((PropertyID)other).propertyName);
	}

	public int hashCode()
	{
		return className.hashCode() * 31 + propertyName.hashCode();
	}

	public String toString()
	{
		return className + "::" + propertyName;
	}
}

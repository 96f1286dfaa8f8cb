package cyvavik.oclsolve;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a problem by key. A frozen property keeps every value in the call.
 */
public class PropertyContainer<K, N> implements Serializable
{
	private final ClassifierFactory<N> classifierFactory;
	final Map<K, Property> properties = new LinkedHashMap<K, Property>();
	private final Map<K, Property> preProperties = new LinkedHashMap<K, Property>();

	public PropertyContainer(ClassifierFactory<N> classifierFactory)
	{
		this.classifierFactory = classifierFactory;
	}

	public void addAttribute(K id, N className, Classifier<?> type, boolean frozen)
	{
		add(id, new Property(id, null, String.valueOf(className), type, frozen));
	}

	public void addAssociation(K id, K otherId, N className, Multiplicity multiplicity, N otherClassName, Multiplicity otherMultiplicity, boolean frozen)
	{
		Property property = new Property(id, otherId, String.valueOf(className), classifierFactory.getClassType(otherClassName, multiplicity), frozen);
		// Null while the other end is not yet added. So the end added first has no reversed link
		// and holds the relation.
		property.reversed = properties.get(otherId);
		add(id, property);
	}

	/**
	 * With pre, the view that reads the state before the call.
	 */
	public Property getProperty(K id, boolean pre)
	{
		return pre ? preProperties.get(id) : properties.get(id);
	}

	/**
	 * Every property also gets a pre-state view under the same key. Adding an id again replaces
	 * both entries.
	 */
	private void add(K id, Property property)
	{
		properties.put(id, property);
		preProperties.put(id, new Property(property));
	}
}

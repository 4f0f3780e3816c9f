/*
 * Bundles a name, a description and an arbitrary object into one value with public, mutable
 * fields.
 */
package cz.renvelin.jplugininterface;

public class ObjectInfo
{
	public ObjectInfo(String aName, String aDescription, Object aObject) {
		name = aName;
		description = aDescription;
		object = aObject;
	}
	public String name;
	public String description;
	public Object object;
}

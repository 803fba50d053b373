package no.dravivio.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a convenient way to set up contexts.<br>
 * Each context has an id, and each context might in turn have subcontexts, 
 * which are separated by '.'.<br>
 * This context store act a root context, and lookup a context and pass the subcontext id down to the object.
 * I.e. for <tt>getContext("attributes.something")</tt>:
 * <code>
 * 		IContextProvider context = table.get("attributes");
 * 		result = context.getContext("something");
 * </code> 
 */

public class ContextStore implements IContextProvider
{
	private Map<String, IContextProvider> table = new HashMap<String, IContextProvider>();
	
	public void addContext(String id, IContextProvider provider)
	{
		table.put(id, provider);
	}
	public void removeContext(String id)
	{
		table.remove(id);
	}
	public String getContext(String id)
	{
		String key = id;
		// Only the first dot splits: for "attributes.a.b" the key is "attributes" and the provider
		// receives "a.b". Without a dot the whole id is both the key and the id passed on.
		int idx = id.indexOf('.');
		if( idx != -1 )
		{
			key = id.substring(0, idx);
			id = id.substring(idx + 1);
		}
		IContextProvider context = table.get(key);
		if( context != null ) {
			return context.getContext(id);
		}
		return null;
	}
}

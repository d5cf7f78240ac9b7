/*
 * Array of server-side components. It can write the named components of nested folders and
 * datasources as text, it accepts only server-side components from scripts, and it copies another
 * array by rebuilding each item as a new instance of the same component type.
 */
package inform.agent.mtd.obj;

import java.util.Collection;

public class DServerSideComponents extends DArray {

	public DServerSideComponents(DProperty object, String name) {
		super(object, name, 2);
	}

	public static StringBuilder storeNamedComponents(StringBuilder out, Collection<DProperty> properties) {
		// Folder and datasource children are written before their container, because the recursion
		// runs before the item itself is checked. An object is written only when
		// isTextNameStorable returns true.
		for (DProperty property : properties) {
			if (property instanceof DFolder) {
				DFolder folder = (DFolder)property;
				storeNamedComponents(out, folder.components.getProperties());
			} else if (property instanceof DServerSideDatasource) {
				DServerSideDatasource ds = (DServerSideDatasource)property;
				storeNamedComponents(out, ds.components.getProperties());				
			}
			if (property instanceof DObject) {
				DObject obj = (DObject)property;
				if (obj.isTextNameStorable()) {
					obj.storeTextContent(4, out, 0, false);
				}
			}
		}
		return out;
	}	

	
	@Override
	public DProperty loadScriptArrayItem(Object obj) {
		// Any object that is not a server-side component yields null.
		if (checkAssignType(obj, DServerSideComponent.class)) {
			return (DServerSideComponent)obj;
		}		
		return null;
	}
	
	@Override
	protected void doAssign(DItem source) {
		// A source of another class leaves this array unchanged. Otherwise each source item gets a
		// fresh component of the same type, the source is assigned into it, and the copy is
		// appended.
		if (checkAssignType(source, getClass())) {
			for (DProperty sourceProperty : ((DServerSideComponents)source).properties) {
				DServerSideComponent sourceComponent = (DServerSideComponent)sourceProperty;
				DServerSideComponent component = DServerSideComponent.createComponent(sourceComponent.getComponentType());
				component.assign(sourceComponent);
				properties.add(component);
			}
		}
	}


}

/*
 * A list of child report controls that belongs to a DReportControl, whose entries are filtered by
 * type where they are used. doAssign rebuilds each source control under the owning control.
 * storeNamedControls writes control names with the deepest level first. getComponents gives the
 * component view that DReportControl.getChildren returns.
 */
package inform.agent.mtd.obj.report;

import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.util.ArrayList;

public class DReportControls extends DArray {

	public DReportControls(final DProperty object, final String name) {
		super(object, name, 66);
	}

	@Override
	public boolean isDefault() {
		// The list counts as default only when option 2 is set and it has no entries.
		return checkPropOptions(2) && properties.isEmpty();
	}

	@Override
	public DProperty loadScriptArrayItem(final Object obj) {
		// Script items are accepted only when they are report controls; anything else gives null.
		if (checkAssignType(obj, DReportControl.class)) {
			return (DReportControl) obj;
		}
		return null;
	}

	@Override
	protected void doAssign(final DItem source) {
		if (checkAssignType(source, getClass())) {

			for (final DProperty sourceProperty : ((DReportControls) source).properties) {

				if (checkAssignType(sourceProperty, DReportControl.class)) {

					final DReportControl sourceControl = (DReportControl) sourceProperty;
					final int[] header = { 0, 0, 0 };
					sourceControl.getHeader(header);
					// The copy is built from the source header (type, id and zero options), with
					// this list's owner and its control as parent. assign then copies the source
					// properties. The object must be a DReportControl, or the cast fails.
					final DReportControl control = DReportComponents.createDesignControl(header, ((DComponent) object).getOwner(), (DReportControl) object);

					control.assign(sourceControl);
				}
			}
		}
	}

	public StringBuilder storeNamedControls(final StringBuilder out) {

		// store children first

		for (final DProperty prop : properties) {

			// Recursion writes every descendant's names before the names at this level.
			if (prop instanceof DReportControl) {
				((DReportControl) prop).children.storeNamedControls(out);
			}
		}

		// store the object's name

		for (final DProperty p : properties) {

			if (p instanceof DObject) {
				final DObject obj = (DObject) p;
				if (obj.isTextNameStorable()) {
					obj.storeTextContent(4, out, 0, false);
				}
			}
		}
		return out;
	}

	public ArrayList<DComponent> getComponents() {

		// Each call builds a new list, so changing the result does not change this array.
		final ArrayList<DComponent> components = new ArrayList<DComponent>();
		for (final DProperty property : properties) {
			if (property instanceof DComponent) {
				components.add((DComponent) property);
			}
		}
		return components;
	}

}

/*
 * Builds a DForm from a form's DSL text. evaluateContent fills the datamodel, then evaluates the
 * components, controls and form sections in that order, sharing one list of public ids. It copies
 * the resulting objects into the new form and stores the client script section in the form's
 * script property. The form is published to getObjectContent and getContent only at the end, and
 * the MtdForm library is added to the scope by createTopLevelScope and dropped on close.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdFormLibrary;

import java.util.ArrayList;

import static inform.agent.mtd.obj.DItem.*;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Исполнитель DSL формы: секции PARAMETERS, DATAMODEL, COMPONENTS, CONTROLS и FORM вычисляются
 * с библиотекой MtdForm, их объекты собираются в DForm, секция CLIENT SCRIPT становится скриптом формы.
 */
public class DslRuntimeForm extends DslRuntime {

	public DslRuntimeForm(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		DForm result = new DForm();
		ArrayList<DProperty> publicIds = new ArrayList<>();
		// Found among the new form's direct properties; the same lookup later gives the components
		// collection and the script string.
		DDatamodel datamodel = (DDatamodel) findProperty(result, DDatamodel.class, null);

		evaluateDatamodel(datamodel, publicIds);

		evaluateRegions(SECTION_COMPONENTS, TITLE_COMPONENTS, SECTION_COMPONENTS, publicIds,
				() -> jsComponents = getJavaScriptObject(JS_COMPONENTS));
		// The components are registered into the form before the controls section is evaluated.
		registerComponents(jsComponents, result, findProperty(result, DComponents.class, null), FORM_LIB, publicIds);

		evaluateRegions(SECTION_CONTROLS, TITLE_CONTROLS, SECTION_CONTROLS, publicIds,
				() -> jsControls = getJavaScriptObject(JS_CONTROLS));

		evaluateRegions(SECTION_FORM, TITLE_FORM, SECTION_FORM, publicIds,
				() -> jsForm = getJavaScriptObject(JS_FORM));
		// Any other result of the form section is ignored, and the new form keeps its own values.
		if (jsForm instanceof DForm)
			result.assign((DForm) jsForm);

		// контролы верхнего уровня - копии с формой в роли владельца и родителя
		if (jsControls instanceof NativeArray) {
			// One header buffer is reused: getHeader refills it for each control, and
			// createDesignControl makes a control of that kind owned and parented by the form,
			// into which the script object is then copied.
			int[] header = new int[7];
			for (Object item : ((NativeArray) jsControls).toArray()) {
				// Array elements that are not form controls are skipped.
				if (checkAssignType(item, DFormControl.class)) {
					DFormControl source = (DFormControl) item;
					source.getHeader(header);
					DComponents.createDesignControl(header, result, result).assign(source);
				}
			}
		}

		String script = extractRegions(dslContent, SECTION_CLIENT_SCRIPT, SECTION_CLIENT_SCRIPT, offsets);
		DProperty scriptProperty = findProperty(result, DPropertyString.class, "script");
		// Without a CLIENT SCRIPT section or a property named script, the form keeps its default
		// script.
		if (scriptProperty != null && script != null)
			((DPropertyString) scriptProperty).setValue(script);
		// Assigned last, so an exception earlier leaves form unchanged.
		form = result;
	}

	// свойство объекта данного класса (и имени, если задано)
	private static DProperty findProperty(DProperty object, Class<?> type, String name) {
		// Only the object's direct properties are searched, and the first match wins.
		for (DProperty property : object.getProperties())
			if (type.isInstance(property) && (name == null || name.equals(property.getPropName())))
				return property;
		return null;
	}

	@Override
	protected DItem getObjectContent() {
		return form;
	}

	@Override
	protected byte[] getContent() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Before a successful evaluation this returns an empty array.
		if (form != null) {
			TaggedWriter out = new TaggedWriter(data);
			form.storeTaggedContent(out);
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();
		mtdForm = new MtdFormLibrary(topLevelScope);
		// The library is bound as a constant under its own class name, after the base scope has
		// been created.
		ScriptableObject.putConstProperty(topLevelScope, mtdForm.getClassName(), mtdForm);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		mtdForm = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeForm";
	}

	private DForm form = null;
	private Object jsComponents = null;
	private Object jsControls = null;
	private Object jsForm = null;

	private MtdFormLibrary mtdForm = null;
}

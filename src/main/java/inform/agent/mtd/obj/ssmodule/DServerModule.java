/*
 * Server calculation module node. On store, the base page's tags come first, then this module's
 * onExecute, task mode, close mode and memory limit. Tags the base does not handle reach loadTag
 * here. storeTextContent prints the module as DSL text in four regions: parameters, components,
 * module properties and script. The create methods take back the values those sections evaluate
 * to.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponents;
import inform.agent.mtd.obj.ServerModuleTags;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * <p>Класс для хранения в контейнере расчетного модуля</p>
 */
public class DServerModule extends DServerSideExecutablePage {

	public DServerModule() {
		super("MtdServer");
		// Components are marked not storable, and storeTextContent writes them itself in the
		// SERVER COMPONENTS region.
		components.setStorable(false);
	}

	@Override
	protected void loadTag(int tag, TaggedReader in) throws IOException {
		switch (tag) {

			case ServerModuleTags.TAG_SS_ONEXECUTE:
				onExecute.loadTaggedContent(in);
				break;

			case ServerModuleTags.TAG_SS_TASK_MODE:
				taskMode.loadTaggedContent(in);
				break;

			case ServerModuleTags.TAG_SS_CLOSE_MODE:
				closeMode.loadTaggedContent(in);
				break;

			case ServerModuleTags.TAG_SS_MEM_LIMIT:
				// The unsigned value is cast to int, so a stored limit above 2147483647 reads back
				// negative.
				memoryLimit.setValue((int)in.getUnsignedInt());
				break;

			default:
				addUnhandled().loadTaggedContent(in);
				break;
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		super.storeTaggedContent(out);

		onExecute.storeTaggedContentAs(ServerModuleTags.TAG_SS_ONEXECUTE, out);
		taskMode.storeTaggedContentIf(ServerModuleTags.TAG_SS_TASK_MODE, out);
		closeMode.storeTaggedContentIf(ServerModuleTags.TAG_SS_CLOSE_MODE, out);
		// The memory limit is written only when it is set.
		if (!memoryLimit.isEmpty()) memoryLimit.storeTaggedContentIf(ServerModuleTags.TAG_SS_MEM_LIMIT, out);

		out.flush();
	}

	@Override
	public int storeTextContent(int options, StringBuilder out, int level, boolean delComma) {
		// The caller's options are replaced by 0, so every line break and nested output here uses
		// the same options whatever the argument.
		options = 0;

		// параметры
		addNewLineIfNeed(options, out).append("//#region ").append("SERVER PARAMETERS").append("\n");
		out.append("const ").append("parameters").append(" = \n[");
		datamodel.getParameters().storeTextContentProperties(options, out, 1);
		addNewLineIfNeed(options, out).append("];\n");
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER PARAMETERS").append("\n");

		// названные компоненты
		addNewLineIfNeed(options, out).append("//#region ").append("SERVER COMPONENTS").append("\n");
		addNewLineIfNeed(options, DServerSideComponents.storeNamedComponents(out, components.getProperties()));
		// Components are written into a separate builder first, so an empty result can be detected
		// and printed as "const components = [];" instead of an empty bracket block.
		int counter = 0; // количество содержательных строк в выводе свойств (для определения пустой коллекции)
		StringBuilder props = new StringBuilder();
		for (DProperty p: components.getProperties()) { // компоненты
			if (p.isStorable() && p.scriptable()) { // сохраняемые и скриптопригодные
				// Besides non-storable and non-scriptable components, those with option 2 still at
				// their default are skipped and not counted.
				if (p.checkPropOptions(2) && p.isDefault()) continue; // свойство с опцией 2 и значением по умолчанию пропускается
				// A comma goes before every written component except the first, so there is never
				// a trailing one.
				if (counter != 0) props.append(',');
				counter++;
				p.storeTextContent(options, props, level + 1, false);
			}
		}
		if (counter != 0) {
			addNewLineIfNeed(options, out).append("const ").append("components").append(" = \n[").append(props);
			addNewLineIfNeed(options, out).append("];").append('\n');
		} else // пустой массив
			out.append("const ").append("components").append(" = []").append(';').append('\n');
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER COMPONENTS").append('\n');

		// уникальные свойства расчетного модуля
		addNewLineIfNeed(options, out).append("//#region ").append("SERVER PROPS").append("\n");
		props = new StringBuilder();
		counter = storeTextContentProperties(options, props, level + 1);
		out.append("const ").append("serverModule").append(" = ").append("MtdServer.serverModule");
		// For example, with no properties to write the line is "const serverModule =
		// MtdServer.serverModule();". Otherwise the collected properties go inside an object
		// argument.
		if (counter != 0) {
			out.append("\n(").append('{').append(props);
			addNewLineIfNeed(options, out).append("});");
		} else
			out.append("();");
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER PROPS").append("\n");

		addNewLineIfNeed(options, out).append("//#region ").append("SERVER SCRIPT").append('\n');
		out.append(script.getValue());
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER SCRIPT").append('\n');

		return 100;
	}

	public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> componentIds) {
		DParameters parameters = datamodel.getParameters();
		if (jsParameters instanceof DParameters) parameters.assign((DParameters)jsParameters); else
		if (jsParameters instanceof NativeArray) parameters.loadScriptValue(jsParameters);
	}

	public void createPropsJavaScriptObjects(Object jsProps, String script) {
		if (jsProps instanceof DServerModule) assign((DServerModule)jsProps);
		// The script is set after assign, so the text of the script section replaces whatever
		// assign brought.
		this.script.setValue(script);
	}

	protected final DPropertyString onExecute = new DPropertyString(this, "onExecute", 524290);
	protected final DPropertyEnum taskMode = new DPropertyEnum(this, "taskMode", 32770, 0, null, SERVER_TASK_MODE_NAMES, SERVER_TASK_MODE_TITLES);
	protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770, 0, null, SERVER_TASK_CLOSE_MODE_NAMES, SERVER_TASK_CLOSE_MODE_TITLES);
	protected final DPropertyInt memoryLimit = new DPropertyInt(this, "memoryLimit", 32770, 0);
}

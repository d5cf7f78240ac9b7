/*
 * Keeps the settings of a computed server table: a table node reference, four event handler
 * strings, a list of field numbers, sorting with a custom-sort flag and a memory limit, alongside
 * what the base executable page holds. loadTag reads the table-specific tags and keeps any other
 * tag as unhandled content, while storeTaggedContent writes the base content first and then these
 * tags. storeTextContent renders the table as script text in parameters, components, table
 * properties and script regions, which DslRuntimeServerTable reads back through the two create
 * methods.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponents;
import inform.agent.mtd.obj.DServerSideDatasourceSorting;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * <p>Класс для хранения в контейнере вычисляемой таблицы</p>
 */
public class DServerTable extends DServerSideExecutablePage {
	
	public DServerTable() {
		super("MtdServer");
		// The components collection is marked not storable; storeTextContent writes components in
		// a region of its own instead.
		components.setStorable(false);
	}
	
	@Override
	protected void loadTag(int tag, TaggedReader in) throws IOException {
		switch (tag) {

			case 6: // узел таблицы
				// Skips the empty tag 6 marker and reads the node id from the tag 151 value that
				// follows, the same pair storeTaggedContent writes.
				in.skip();
				tableNode.setValue(in.getDouble(151));
				break;
				
			case 7:
				onQueryData.loadTaggedContent(in);
				break;
				
			case 9:
				onAppend.loadTaggedContent(in);
				break;
				
			case 10:
				onChange.loadTaggedContent(in);
				break;
				
			case 11:
				onDelete.loadTaggedContent(in);
				break;
				
			case 12:
				{
					// Cleared first so a repeated tag 12 replaces the list instead of adding to
					// it; the raw bytes are decoded as little-endian ints, so eight bytes give two
					// field numbers.
					fields.clear();
					int[] ints = LittleEndian.toIntArray(in.getRaw());
					for (int num: ints) {
						DPropertyInt field = new DPropertyInt(this, null, 32);
						field.setValue(num);
						fields.add(field);
					}
				}
				break;
				
			case 13:
				// The unsigned value is narrowed to int by the cast; values up to
				// Integer.MAX_VALUE pass unchanged.
				memoryLimit.setValue((int)in.getUnsignedInt());
				break;
				

			case 40:
				{
					// Sorting gets a sub-stream together with the customSort property and handles
					// both; storeTaggedContent passes the same pair under tag 40.
					TaggedReader in2 = in.getSubStreamReader();
					sorting.load(in2, customSort);
				}
				break;
				
			default:
				// Unknown tags are kept as unhandled content rather than dropped.
				addUnhandled().loadTaggedContent(in);
				break;
		}
	}
	
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		super.storeTaggedContent(out);

		// table node
		out.putEmpty(6);
		// Written as an empty tag 6 followed by tag 151, the layout that loadTag expects.
		out.putDouble(151, tableNode.getValue());
		
		// sorting
		sorting.storeAs(40, out, customSort);

		// events
		onQueryData.storeTaggedContentAs(7, out);
		onAppend.storeTaggedContentAs(9, out);
		onChange.storeTaggedContentAs(10, out);
		onDelete.storeTaggedContentAs(11, out);

		// fields
		if (!fields.getProperties().isEmpty()) {
			// Only DPropertyInt entries are collected; when none are found, tag 12 is not written
			// at all, and a later loadTag then leaves fields as they were.
			IntegerList list = new IntegerList(2);
			for (DProperty p : fields.getProperties()) {
				if (p instanceof DPropertyInt) {
					DPropertyInt pInt = (DPropertyInt)p;
					list.add(pInt.getValue());
				}
			}
			if (!list.empty())
				out.putIntArray(12, list.toArray()); // список полей
		}
		
		if (!memoryLimit.isEmpty()) memoryLimit.storeTaggedContentIf(13, out);
		
		out.flush();
	}

	@Override
	public int storeTextContent(int options, StringBuilder out, int level, boolean delComma) {
		// The caller's options are ignored; all text is produced with options 0.
		options = 0;

		// параметры
		addNewLineIfNeed(options, out).append("//#region ").append("SERVER PARAMETERS").append("\n");
		out.append("const ").append("parameters").append(" = \n[");
		datamodel.getParameters().storeTextContentProperties(options, out, 1);
		addNewLineIfNeed(options, out).append("];\n\n");
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER PARAMETERS").append("\n");
		
		// названные компоненты
		addNewLineIfNeed(options, out).append("//#region ").append("SERVER COMPONENTS").append("\n");
		DServerSideComponents.storeNamedComponents(out, components.getProperties()).append('\n');
		int counter = 0; // количество содержательных строк в выводе свойств (для определения пустой коллекции)
		StringBuilder props = new StringBuilder();
		for (DProperty p: components.getProperties()) { // компоненты
			if (p.isStorable() && p.scriptable()) { // сохраняемые и скриптопригодные
				if (p.checkPropOptions(2) && p.isDefault()) continue; // свойство с опцией 2 и значением по умолчанию пропускается
				// The comma goes before every item but the first, so counter serves both as the
				// separator switch and as the empty test. For example, three eligible components
				// with the second skipped give two items and one comma.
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
		
		// описание таблицы (уникальные свойства компонента)
		addNewLineIfNeed(options, out).append("//#region ").append("SERVERTABLE PROPS").append("\n");
		props = new StringBuilder();
		// Returns how many properties were written; with zero, the call is emitted as
		// MtdServer.serverTable() with no object literal.
		counter = storeTextContentProperties(options, props, level + 1); // свойства компонента
		out.append("const ").append("serverTable").append(" = ").append("MtdServer.serverTable");
		if (counter != 0) {
			out.append("\n(").append('{').append(props);
			addNewLineIfNeed(options, out).append("});");
		} else
			out.append("();");
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVERTABLE PROPS").append("\n");

		addNewLineIfNeed(options, out).append("//#region ").append("SERVER SCRIPT").append('\n');
		// The script value is appended as is, without escaping, between its region markers.
		out.append(script.getValue());
		addNewLineIfNeed(options, out).append("//#endregion ").append("SERVER SCRIPT").append('\n');
		
		// A fixed 100 is returned whatever was written.
		return 100;
	}
	
	public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> componentIds) {
		// Parameters live on the data model. A DParameters value is assigned and a NativeArray is
		// loaded as script data; any other value, null included, leaves them unchanged.
		DParameters parameters = datamodel.getParameters();
		assert(parameters != null);
		if (jsParameters instanceof DParameters) parameters.assign((DParameters)jsParameters); else
		if (jsParameters instanceof NativeArray) parameters.loadScriptValue(jsParameters);
	}
	
	public void createPropsJavaScriptObjects(Object jsProps, String script) {
		// Properties are assigned only from a DServerTable, but the script text is set in every
		// case.
		if (jsProps instanceof DServerTable) assign((DServerTable)jsProps);
		this.script.setValue(script);
	}
	
	/**
	 * Table node id, 0.0 until loaded or assigned.
	 */
	protected final DPropertyNodeRef tableNode = new DPropertyNodeRef(this, "tableNode", 2, 0.0);
	
	protected final DPropertyString onQueryData = new DPropertyString(this, "onQueryData", 524290);
	protected final DPropertyString onAppend = new DPropertyString(this, "onAppend", 524290);
	protected final DPropertyString onChange = new DPropertyString(this, "onChange", 524290);
	protected final DPropertyString onDelete = new DPropertyString(this, "onDelete", 524290);
	
	protected final DArray fields = new DArray(this, "fields", 2);
	protected final DServerSideDatasourceSorting sorting = new DServerSideDatasourceSorting(this, "sorting");
	
	/**
	 * Has no tag of its own here; it travels with sorting on both load and store.
	 */
	protected final DPropertyBool customSort = new DPropertyBool(this, "customSort", 512, false);
	protected final DPropertyInt memoryLimit = new DPropertyInt(this, "memoryLimit", 32770, 0);
}

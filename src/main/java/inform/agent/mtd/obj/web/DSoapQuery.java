/*
 * Models a SOAP query node (script text, server parameter datamodel, server-side components,
 * execute handler, task and close modes, charset, protocol version and a WSDL node reference) and
 * converts it between three forms. loadTaggedContent and storeTaggedContent read and write the
 * binary tagged stream. storeTextContent writes the editable text as four marked regions. The
 * create* methods rebuild the object from the values DslRuntimeSoapQuery gets by evaluating those
 * same regions, so the region titles and constant names written here must match the ones that
 * runtime looks up.
 */
package inform.agent.mtd.obj.web;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponent;
import inform.agent.mtd.obj.DServerSideComponents;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * Класс, описывающий Web-запрос SOAP
 */
public class DSoapQuery extends DObject {

    //-----------------------------------------------------------------------
    // Метаинформация
    //

    private static final int TAG_WEB_SOAP_SCRIPT = 0x01;

    /**
     * Tags that identify each stored property in the tagged stream; loadTaggedContent dispatches
     * on them, and any tag not listed here goes to addUnhandled.
     */
    private static final int TAG_WEB_SOAP_ONEXECUTE = 0x03;
    private static final int TAG_WEB_SOAP_TASK_MODE = 0x04;
    private static final int TAG_WEB_SOAP_CLOSE_MODE = 0x05;

    private static final int TAG_WEB_SOAP_CHARSET = 0x0A;
    private static final int TAG_WEB_SOAP_VERSION = 0x0B;
    private static final int TAG_WEB_SOAP_WSDL = 0x0C;

    /**
     * Tag placed before each component's header record; the component's own property stream
     * follows it under tag 202.
     */
    private static final int TAG_WEB_CONTROL_NAME = 0x14;

    public DSoapQuery() {
        super(null, null);
        // Builds the server-kind datamodel named MtdServer that holds the query parameters.
        datamodel = new DDatamodel(this, "MtdServer", DParameters.Kind.Server);
        // storeTextContent writes the script text and the component list in their own regions, so
        // the script is marked non-scriptable and the component container non-storable.
        script.setScriptable(false);
        components.setStorable(false);
    }

    //-----------------------------------------------------------------------
    // Методы загрузки и сохранения
    //

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Reads tags until the reader runs out and routes each one to its property, so the order
        // of tags does not matter except for the datamodel pair. Properties whose tag is absent
        // keep their constructor defaults. This is how mode and closeMode come back when
        // storeTaggedContent left them out.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_WEB_SOAP_SCRIPT:
                    script.loadTaggedContent(in);
                    continue;
                case TAG_WEB_CONTROL_NAME:
                    DServerSideComponent control = DServerSideComponent.createComponentFromStream(TAG_WEB_CONTROL_NAME, in);
                    // The factory can return null; such a component is skipped and the list does
                    // not grow.
                    if (control != null)
                        components.add(control);
                    continue;
                // storeTaggedContent writes the datamodel under tag 152 followed at once by a 202
                // stream, so any other next tag aborts the load with InformException.
                case 152:
                    if (in.getNextTag() != 202)
                        throw new InformException("За TAG_DATAMODEL не следует TAG_STREAM'");
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                    continue;
                case TAG_WEB_SOAP_ONEXECUTE: onExecute.loadTaggedContent(in); continue;
                case TAG_WEB_SOAP_TASK_MODE: mode.loadTaggedContent(in); continue;
                case TAG_WEB_SOAP_CLOSE_MODE: closeMode.loadTaggedContent(in); continue;
                case TAG_WEB_SOAP_CHARSET: charset.loadTaggedContent(in); continue;
                case TAG_WEB_SOAP_VERSION: protocolVersion.loadTaggedContent(in); continue;
                case TAG_WEB_SOAP_WSDL:
                    double wsdl = in.getDouble();
                    // A WSDL value of zero or less means no reference. When read, it leaves
                    // wsdlNode at its current value.
                    if (wsdl > 0)
                        wsdlNode.setValue(wsdl);
                    continue;
                default:
                    addUnhandled().loadTaggedContent(in);
            }
        }
    }

    /**
     * Writes an empty tag 150 first, then the properties in a fixed order: script, datamodel
     * stream, components, onExecute, modes, charset, protocol version, WSDL reference.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        out.putEmpty(150);
        script.storeTaggedContentAs(TAG_WEB_SOAP_SCRIPT, out);
        datamodel.storeTaggedContentAsStream(152, out);
        for (DProperty propDesc : components.getProperties()) {
            if (propDesc instanceof DServerSideComponent) {
                DServerSideComponent component = (DServerSideComponent) propDesc;
                // Each component is first written into its own buffer so that its size can be
                // checked before anything reaches the real stream.
                ByteArrayOutputStream os_out = new ByteArrayOutputStream();
                TaggedWriter tos_out = new TaggedWriter(os_out);
                // Сохраняем свойства
                component.storeTaggedContent(tos_out);
                tos_out.flush();
                // Example: a component whose properties all hold defaults writes zero bytes.
                // Neither its header nor its 202 stream is emitted, so it is absent after
                // reloading.
                if (os_out.size() > 0) {
                    // Контрол сохранил в поток некоторые данные. Значит, он имеет свойства, отличные от умолчаний.
                    out.putRaw(TAG_WEB_CONTROL_NAME, component.createHeaderData());
                    out.putRaw(202, os_out);
                }
            }
        }
        onExecute.storeTaggedContentAs(TAG_WEB_SOAP_ONEXECUTE, out);
        if (!mode.isDefault()) mode.storeTaggedContentAs(TAG_WEB_SOAP_TASK_MODE, out);
        if (!closeMode.isDefault()) closeMode.storeTaggedContentAs(TAG_WEB_SOAP_CLOSE_MODE, out);
        charset.storeTaggedContentAs(TAG_WEB_SOAP_CHARSET, out);
        protocolVersion.storeTaggedContentAs(TAG_WEB_SOAP_VERSION, out);
        // Same positive-only rule as in loading: a WSDL node id of 0 writes nothing.
        double wsdl = wsdlNode.getValue();
        if (wsdl > 0)
            out.putDouble(TAG_WEB_SOAP_WSDL, wsdl);
        out.flush();
    }

    //-----------------------------------------------------------------------
    // Методы работы с текстом DSP-файла
    //

    @Override
    public int storeTextContent(int options, StringBuilder out, int indentation, boolean addDefaults) {
        // Для экспорта парметров и компонентов опции не принимаем
        options = 0;

        // Выведем в текст параметры скрипта
        addNewLineIfNeed(options, out);
        // Produces the text in four regions, always in the order parameters, components, props,
        // script. options was forced to zero above, so caller options never change this layout.
        // Renaming a region title or one of the constants parameters, components or soapQuery
        // breaks reloading through DslRuntimeSoapQuery.
        out.append("//#region ").append("SERVER PARAMETERS");
        out.append('\n');
        out.append("const ").append("parameters").append(" = ").append('\n');
        out.append('[');
        datamodel.getParameters().storeTextContentProperties(options, out, 1);
        addNewLineIfNeed(options, out);
        out.append("];\n\n");
        addNewLineIfNeed(options, out);
        out.append("//#endregion ").append("SERVER PARAMETERS");
        out.append('\n');

        // Выведем в текст компоненты
        addNewLineIfNeed(options, out);
        out.append("//#region ").append("SERVER COMPONENTS");
        out.append('\n');
        // Named component declarations come first; the array built below then lists only the
        // components that pass the filters.
        DServerSideComponents.storeNamedComponents(out, components.getProperties());
        out.append('\n');
        int count = 0;
        StringBuilder buffer = new StringBuilder();
        // Entries are collected in a separate buffer, comma-separated and counted. Example: for
        // components A, B, C where B is not scriptable, the buffer is A,C and count is 2. A
        // component with option 2 set that holds its default value is skipped too.
        for (DProperty propDesc : components.getProperties()) {
            if (!propDesc.isStorable() || !propDesc.scriptable())
                continue;
            if (propDesc.checkPropOptions(2) && propDesc.isDefault())
                continue;   // если свойство имеет значение по умолчанию, то не экспортируем, ибо не интересуют
            if (count != 0)
                buffer.append(',');
            count++;
            propDesc.storeTextContent(options, buffer, indentation + 1, false);
        }
        if (count != 0) {
            addNewLineIfNeed(options, out);
            out.append("const ").append("components").append(" = ").append('\n');
            out.append('[').append(buffer);
            addNewLineIfNeed(options, out);
            out.append("];\n");
        }
        else
            out.append("const ").append("components").append(" = [];\n");
        addNewLineIfNeed(options, out);
        out.append("//#endregion ").append("SERVER COMPONENTS");
        out.append('\n');

        // Выведем в текст свойства запроса
        addNewLineIfNeed(options, out);
        out.append("//#region ").append("SOAPQUERY PROPS");
        out.append('\n');
        buffer = new StringBuilder();
        // count is the number of properties written. With zero the expression is
        // MtdServer.soapQuery(); otherwise the buffered properties go inside ({ ... }).
        count = storeTextContentProperties(options, buffer, indentation + 1);
        out.append("const ").append("soapQuery").append(" = ").append("MtdServer.soapQuery");
        if (count != 0) {
            out.append('\n');
            out.append("({").append(buffer);
            addNewLineIfNeed(options, out);
            out.append("});");
        }
        else
            out.append("();");
        addNewLineIfNeed(options, out);
        out.append("//#endregion ").append("SOAPQUERY PROPS");
        out.append('\n');

        // Выведем в текст исходный код запроса
        addNewLineIfNeed(options, out);
        out.append("//#region ").append("SERVER SCRIPT");
        out.append('\n');
        // Скрипт не начиная с новой строки и не завершая переходом на новую строку
        out.append(script.getValue());
        addNewLineIfNeed(options, out);
        out.append("//#endregion ").append("SERVER SCRIPT");
        out.append('\n');

        return 100;
    }

    /**
     * A DParameters value is assigned into the datamodel's parameters and a JavaScript array is
     * passed to loadScriptValue. Anything else, including null, leaves the parameters unchanged.
     */
    public void createParametersJavaScriptObject(Object object, ArrayList<DProperty> identifiedObjects) {
        DParameters parameters = datamodel.getParameters();
        assert parameters != null;
        if (object instanceof DParameters)
            parameters.assign((DParameters) object);
        else if (object instanceof NativeArray)
            parameters.loadScriptValue(object);
    }

    /**
     * Only a JavaScript array is handled. Each element accepted by checkAssignType is copied into
     * a new component of the same type, and that copy is registered, not the script's own object.
     * Other elements are skipped.
     */
    public void createComponentsJavaScriptObjects(Object object, ArrayList<DProperty> identifiedObjects) {
        if (object instanceof NativeArray) {
            NativeArray array = (NativeArray) object;
            long limit = array.getLength();
            for (long i = 0; i < limit; ++i) {
                Object item = array.get(i);
                if (checkAssignType(item, DServerSideComponent.class)) {
                    DServerSideComponent component = (DServerSideComponent) item;
                    component = DServerSideComponent.createComponent(component.getComponentType());
                    component.assign((DServerSideComponent) item);
                    components.registerProperty(component);
                }
            }
        }
    }

    /**
     * Props are assigned first and the script second, so the text from the SERVER SCRIPT region is
     * the final script value even if assign copied one. A props value that is not a DSoapQuery,
     * such as null, only sets the script.
     */
    public void createPropsJavaScriptObjects(Object object, String scriptNodeText) {
        if (object instanceof DSoapQuery)
            assign((DSoapQuery) object);
        script.setValue(scriptNodeText);
    }

    /** Представление скрипта Web-Запроса. */
    protected final DPropertyString script = new DPropertyString(this, "script", 524288);
    /** Параметры источника данных Web-запроса. */
    protected final DDatamodel datamodel;
    /** Элементы управления Web-запроса. */
    protected final DServerSideComponents components = new DServerSideComponents(this, "components");
    /** Событие Web-запроса. */
    protected final DPropertyString onExecute = new DPropertyString(this, "onExecute", 524290);
    /** Режим выполнения. */
    protected final DPropertyEnum mode = new DPropertyEnum(this, "mode", 32770, 0, null, SERVER_TASK_MODE_NAMES, SERVER_TASK_MODE_TITLES);
    /** Режим закрытия. */
    protected final DPropertyEnum closeMode =  new DPropertyEnum(this, "closeMode", 32770, 0, null, SERVER_TASK_CLOSE_MODE_NAMES, SERVER_TASK_CLOSE_MODE_TITLES);
    /** Кодировка для параметров.  */
    protected final DPropertyString charset = new DPropertyString(this, "charset", 524288);
    /** Номер версии протокола SOAP.  */
    protected final DPropertyString protocolVersion = new DPropertyString(this, "protocolVersion", 524288);
    /** Ссылка на узел WSDL. */
    protected final DPropertyNodeRef wsdlNode = new DPropertyNodeRef(this, "wsdlNode", 2);
}

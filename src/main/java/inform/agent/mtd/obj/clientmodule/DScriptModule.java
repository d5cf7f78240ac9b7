/*
 * Holds a script module made of a client script, a datamodel, non-visual components and three enum
 * or string properties, and moves it between a tagged binary form and a JavaScript-like text form.
 * The binary side pairs loadTaggedContent with storeTaggedContent, nesting some parts as raw
 * tag-202 streams. The text side, storeTextContent, writes the regions PARAMETERS, DATAMODEL,
 * COMPONENTS, SCRIPT_MODULE and CLIENT SCRIPT in that order. After that text is evaluated, the
 * create* methods copy the resulting objects back into a fresh module and collect the named
 * entries into the caller's publicIds list.
 */
package inform.agent.mtd.obj.clientmodule;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DComponents;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.NonVisualComponent;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

public class DScriptModule  extends DComponent {
    public DScriptModule() {
        super(false);
        // The script text is written on its own in the CLIENT SCRIPT region rather than through
        // the property machinery.
        script.setScriptable(false);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Tags 3, 4 and 152 are wrapped as an empty marker followed by a raw 202 stream, as
        // storePropsAs writes them. skip() steps past the marker so that getStreamReader(202) can
        // open the nested block. Any unknown tag is kept through addUnhandled instead of being
        // lost.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 3:
                    in.skip();
                    components.loadTaggedContent(in.getStreamReader(202), this, null);
                    continue;
                case 4:
                    in.skip();
                    loadProps(in.getStreamReader(202));
                    continue;
                case 23:
                    script.loadTaggedContent(in);
                    continue;
                case 150:
                    // Tag 150 is an empty marker that carries no data, so there is nothing to
                    // read.
                    continue;
                case 152:
                    in.skip();
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                    continue;
                case 154:
                    accessRights.loadTaggedContent(in);
                    continue;
                default:
                    addUnhandled().loadTaggedContent(in);
            }
        }
    }

    /**
     * Only tags 57, 62 and 63 have a case here. Other tags in the nested stream load nothing and
     * are not kept, unlike the default branch in loadTaggedContent.
     */
    protected void loadProps(TaggedReader in) throws IOException{
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 57:
                    onExecute.loadTaggedContent(in);
                    continue;
                case 62:
                    moduleType.loadTaggedContent(in);
                    continue;
                case 63:
                    sqlDialect.loadTaggedContent(in);
                    continue;
            }
        }
    }
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The write order is not the same as the case order in loadTaggedContent, but the reader
        // loops over tags, so either order loads.
        out.putEmpty(150);
        accessRights.storeTaggedContentAs(154, out);
        datamodel.storeTaggedContentAsStream(152, out);
        script.storeTaggedContentAs(23, out);
        storePropsAs(4, out);
        components.storeTaggedChildren(this, out);
    }

    @Override
    public ArrayList<DComponent> getChildren() {
        // This local list shadows the components field, so the loop has to reach the field through
        // this.components. Storable non-control components are kept, except those with option 2
        // that still hold their default.
        ArrayList<DComponent> components = new ArrayList<>();
        for (DProperty p : this.components.getProperties()) {
            if (!p.isStorable()) continue;
            if (p.checkPropOptions(2) && p.isDefault()) continue;
            if (p instanceof DComponent && !((DComponent) p).isControl())
                components.add((DComponent) p);
        }
        return components;
    }

    protected void storePropsAs(int tag, TaggedWriter out) throws IOException {
        // The properties are written into a separate buffer first, so they can be emitted as one
        // raw 202 block behind an empty tag marker. loadTaggedContent reads that same layout back
        // for tag 4.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeProps(stream);
        stream.flush();
        out.putEmpty(tag);
        out.putRaw(202, data);
    }

    protected void storeProps(TaggedWriter out) throws IOException{
        onExecute.storeTaggedContentAs(57, out);
        moduleType.storeTaggedContentAs(62, out);
        sqlDialect.storeTaggedContentAs(63, out);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        addNewLineIfNeed(textOptions, out).append("//#region ").append("PARAMETERS").append("\n");
        datamodel.getParameters().storeTextContent(12, out, 0, false);
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("PARAMETERS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("DATAMODEL").append("\n");
        datamodel.storeNamedNodes(out).append('\n');
        StringBuilder props = new StringBuilder();
        // The properties go into a scratch buffer so the count can be known first. With no
        // properties the line becomes "MtdScriptModule.datamodel();". With properties it becomes
        // "MtdScriptModule.datamodel" followed by a newline and "({...});".
        int propCount = datamodel.storeTextContentProperties(textOptions, props, level + 1);
        out.append("const ").append("datamodel").append(" = ").append("MtdScriptModule").append(".").append("datamodel");
        if (propCount != 0) {
            out.append("\n({").append(props);
            addNewLineIfNeed(textOptions, out);
            out.append("});");
        } else
            out.append("();");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("DATAMODEL").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("COMPONENTS").append("\n");
        int itemCount = 0;
        ArrayList<DProperty> propList = new ArrayList<>();
        props = new StringBuilder();
        // The filter is the same one getChildren uses, with one extra check that the component is
        // scriptable. Example: two qualifying components A and B give "A" and then ",B", because
        // the comma is written only when itemCount is already nonzero. Components whose text name
        // is storable are also kept in propList for the separate declarations below.
        for (DProperty p : components.getProperties()) {
            if (!p.isStorable() || !p.scriptable()) continue;
            if (p.checkPropOptions(2) && p.isDefault()) continue;
            if (p instanceof DComponent && !((DComponent) p).isControl()) {
                if (itemCount != 0) props.append(',');
                itemCount += 1;
                p.storeTextContent(textOptions, props, level + 1, false);
                if (((DComponent) p).isTextNameStorable()) propList.add(p);
            }
        }
        if (itemCount != 0) {
            for (DProperty property : propList) {
                // Each named component is written first as its own declaration using option 12 at
                // level 0, ahead of the components array.
                property.storeTextContent(12, out, 0, false);
            }
            addNewLineIfNeed(textOptions, out).append("const ").append("components").append(" = \n[").append(props);
            addNewLineIfNeed(textOptions, out).append("];\n");
        } else {
            // When no component qualifies, an empty array is still declared, so the COMPONENTS
            // region always defines components.
            out.append("const ").append("components").append(" = ").append("[];\n");
        }
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("COMPONENTS").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("SCRIPT_MODULE").append("\n");
        out.append("const ").append("scriptModule")
                .append(" = ").append("MtdScriptModule").append(".").append("scriptModule")
                .append("\n({");
        storeTextContentProperties(textOptions, out, level + 1);
        addNewLineIfNeed(textOptions, out).append("});\n");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("SCRIPT_MODULE").append("\n");

        addNewLineIfNeed(textOptions, out).append("//#region ").append("CLIENT SCRIPT").append("\n");
        out.append(script.getValue());
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("CLIENT SCRIPT").append("\n");

        // A fixed value of 100 is returned whatever was written.
        return 100;
    }

    public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> publicIds) {
        DParameters parameters = datamodel.getParameters();
        assert parameters != null;
        // A DParameters value is copied in, and a NativeArray is loaded through loadScriptValue.
        // Any other value, including null, leaves the parameters unchanged.
        if (jsParameters instanceof DParameters)
            parameters.assign((DParameters) jsParameters);
        else if (jsParameters instanceof NativeArray) {
            parameters.loadScriptValue(jsParameters);
        }
    }

    public void createDatamodelJavaScriptObjects(Object jsDatamodel, ArrayList<DProperty> publicIds) {
        if (jsDatamodel instanceof DDatamodel)
            datamodel.assign((DDatamodel) jsDatamodel);
        // The datamodel is added to publicIds even when jsDatamodel was not a DDatamodel.
        publicIds.add(datamodel);
    }

    public void createComponentsJavaScriptObjects(Object jsComponents, ArrayList<DProperty> publicIds) {
        // This header buffer is reused for every item. getHeader refills it before
        // createDesignComponent builds a new component of the same kind. The new component then
        // copies the source with assign and is registered in this module's components.
        int[] header = {0, 0, 0, 0, 0,  0, 0, 0, 0,  0};
        if (jsComponents instanceof NativeArray) {
            NativeArray array = (NativeArray)jsComponents;
            long count = array.getLength();
            for (long index = 0; index < count; index += 1) {
                Object item = array.get(index);
                if (checkAssignType(item, NonVisualComponent.class)) {
                    NonVisualComponent sourceComponent = (NonVisualComponent) item;
                    sourceComponent.getHeader(header);
                    NonVisualComponent component = DComponents.createDesignComponent(header, null, "MtdScriptModule");
                    component.assign(sourceComponent);
                    components.registerProperty(component);
                    String scriptName = component.getPropName();
                    // Only components with a non-empty name are published through publicIds.
                    // Unnamed ones are still registered.
                    if (!scriptName.isEmpty())
                        publicIds.add(component);
                }
            }
        }
    }

    public void createPropsJavaScriptObjects(Object jsProps, String clientScript) {
        if (jsProps instanceof DScriptModule)
            assign((DScriptModule)jsProps);
        // The script is set after assign, so the text taken from the CLIENT SCRIPT region is the
        // value kept.
        script.setValue(clientScript);
    }

    private final DPropertyString script = new DPropertyString(this, "script", 2097154);
    private final DDatamodel datamodel = new DDatamodel(this, "MtdScriptModule", DParameters.Kind.Client);
    private final DComponents components = new DComponents(this, 4, "MtdScriptModule");
    protected final DPropertyString onExecute = new DPropertyString(this, "onExecute", 2097154);
    protected final DPropertyEnum moduleType = new DPropertyEnum(this, "moduleType", 32770, SCRIPT_MODULE_MODULE_TYPE);
    protected final DPropertyEnum sqlDialect = new DPropertyEnum(this, "sqlDialect", 32770, SCRIPT_MODULE_DIALECT_TYPE);

}

/*
 * Shared body of a server-side executable node: a script, a data model with parameters, and
 * components, all read from and written to one tagged stream. loadTaggedContent consumes the whole
 * stream, handling the shared tags itself and passing every other tag to loadTag, which subclasses
 * override. storeTaggedContent writes the shared tags, and subclasses append their own after it.
 * createComponentsJavaScriptObjects fills components from a DSL array.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DServerSideComponent;
import inform.agent.mtd.obj.DServerSideComponents;
import inform.agent.mtd.obj.RawObject;
import inform.agent.mtd.obj.ServerModuleTags;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * Общая часть выполняемых на сервере узлов (расчетного модуля, расчетной таблицы): скрипт,
 * модель данных с параметрами и компоненты. Теги - как их читает ServerSideExecutable.
 */
public abstract class DServerSideExecutablePage extends DObject {

    private static final int TAG_SIGNATURE = 150;
    private static final int TAG_DATAMODEL = 152;

    protected DServerSideExecutablePage(String dslLib) {
        super(null, null);
        datamodel = new DDatamodel(this, dslLib, DParameters.Kind.Server);
        // The script is kept out of the scriptable properties, and the DSL output writes it as a
        // region of its own instead.
        script.setScriptable(false);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            int tag = in.getCurrentTag();
            switch (tag) {
                case TAG_SIGNATURE:
                    // The signature carries nothing to read, and storeTaggedContent writes it back
                    // as an empty tag.
                    break;
                case ServerModuleTags.TAG_SS_SCRIPT:
                    script.loadTaggedContent(in);
                    break;
                case ServerModuleTags.TAG_SS_COMPONENT: {
                    DServerSideComponent component = DServerSideComponent.createComponentFromStream(in);
                    // When the factory returns null, the tag is dropped.
                    if (component != null)
                        components.add(component);
                    break;
                }
                case TAG_DATAMODEL:
                    datamodel.loadTaggedContent(in.getSubStreamReader());
                    break;
                default:
                    loadTag(tag, in);
                    break;
            }
        }
    }

    /**
     * Прочитать тег, свойственный узлу.
     */
    protected void loadTag(int tag, TaggedReader in) throws IOException {
        // In the base class every node-specific tag is kept raw, so it is written back unchanged
        // after the components.
        addUnhandled().loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The stream order is: signature, script, data model as a nested stream, each component,
        // then the kept raw tags.
        out.putEmpty(TAG_SIGNATURE);
        script.storeTaggedContentAs(ServerModuleTags.TAG_SS_SCRIPT, out);
        datamodel.storeTaggedContentAsStream(TAG_DATAMODEL, out);
        for (DProperty property : components.getProperties()) {
            if (property instanceof DServerSideComponent) {
                DServerSideComponent component = (DServerSideComponent)property;
                // Each component's body is serialized into its own buffer first. It is then
                // written as two records: the header under TAG_SS_COMPONENT and the body under tag
                // 202.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(data);
                component.storeTaggedContent(stream);
                stream.flush();
                out.putRaw(ServerModuleTags.TAG_SS_COMPONENT, component.createHeaderData());
                out.putRaw(202, data);
            }
        }
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    /**
     * Перенести компоненты из массива секции компонентов DSL.
     */
    public void createComponentsJavaScriptObjects(Object jsComponents, ArrayList<DProperty> componentIds) {
        if (jsComponents instanceof NativeArray) {
            NativeArray array = (NativeArray)jsComponents;
            long count = array.getLength();
            for (long index = 0; index < count; ++index) {
                Object item = array.get(index);
                // Items that fail the type check are skipped. Each accepted item is copied into a
                // new component of the same type rather than stored itself, and a non-array
                // argument adds nothing.
                if (checkAssignType(item, DServerSideComponent.class)) {
                    DServerSideComponent source = (DServerSideComponent)item;
                    DServerSideComponent component = DServerSideComponent.createComponent(source.getComponentType());
                    component.assign(source);
                    components.registerProperty(component);
                }
            }
        }
    }

    protected final DPropertyString script = new DPropertyString(this, "script", 524288);
    protected final DDatamodel datamodel;
    protected final DServerSideComponents components = new DServerSideComponents(this, "components");
}

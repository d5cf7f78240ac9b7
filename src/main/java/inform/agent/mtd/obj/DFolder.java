/*
 * Folder of server-side module components: it holds nested child components and keeps unknown tags
 * so they are written back. readTag builds each child from a component tag and stores any other
 * tag raw. storeTaggedContent goes through storeAsBinary, which writes the script name if one is
 * set, then the title, then each child as a header tag plus a body, then the kept raw tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Папка компонентов расчетного модуля: группирует вложенные компоненты (тег TAG_SS_COMPONENT).
 */
public class DFolder extends DServerSideComponent {

    public DFolder() {
        dsl = SERVERMODULE_LIB + '.' + JS_FOLDER;
    }

    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException {
        if (tag == ServerModuleTags.TAG_SS_COMPONENT) {
            DServerSideComponent child = DServerSideComponent.createComponentFromStream(in);
            // A null from the factory is dropped rather than added, so the collection holds only
            // components that were actually built.
            if (child != null)
                components.add(child);
        } else
            addUnhandled().loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        storeAsBinary(out);
    }

    @Override
    protected void storeAsBinary(TaggedWriter out) throws IOException {
        if (!scriptName.isEmpty())
            scriptName.storeTaggedContentAs(ServerModuleTags.TAG_SS_COMPONENT_NAME, out);
        title.storeTaggedContentAs(ServerModuleTags.TAG_SS_COMPONENT_TITLE, out);
        for (DProperty property : components.getProperties()) {
            if (property instanceof DServerSideComponent) {
                DServerSideComponent component = (DServerSideComponent)property;
                // Each child body is written into its own buffer first, so it can be emitted whole
                // as raw tag 202 right after the child's header tag under TAG_SS_COMPONENT. Only
                // properties that are DServerSideComponent are written.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(data);
                component.storeAsBinary(stream);
                stream.flush();
                out.putRaw(ServerModuleTags.TAG_SS_COMPONENT, component.createHeaderData());
                out.putRaw(202, data);
            }
        }
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        out.flush();
    }

    @Override
    public int getComponentType() {
        return CT_FOLDER;
    }

    @Override
    public boolean isTextNameStorable() {
        return !scriptName.isEmpty();
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        // With no script name the folder falls back to the inherited name text, matching
        // isTextNameStorable returning false.
        if (scriptName.isEmpty())
            return super.storeTextName(out);
        return out.append(scriptName.value);
    }

    protected final DServerSideComponents components = new DServerSideComponents(this, "children");
}

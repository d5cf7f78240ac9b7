/*
 * Holds the content of a form node and converts it between the tagged binary stream and a
 * sectioned text form. loadTaggedContent reads each tag into the datamodel, the components, the
 * client script or the access rights, keeps unknown tags raw, and calls components.afterLoad only
 * once the whole stream is read. storeTaggedContent writes the same parts back in a fixed order.
 * storeTextContent renders the parameters, datamodel, components, controls, form properties and
 * script as text sections. The scriptNames set, filled by addUniqueString and queried by
 * canAddUniqueString, tracks the script names taken within the form.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The content of a form node: its datamodel, its components and controls and its client script.
 * The components and the top-level controls are the children of the form (tag 3, see {@link DComponents});
 * tags not known here are kept as read and written back.
 */
public class DForm extends DControl implements DComponentContainer
{
    public DForm()
    {
        dsl = DSL_FORM;
        // storeSpec skips properties that are not scriptable, so the script and the children stay
        // out of the spec; storeTextContent writes the script and the controls in sections of
        // their own.
        script.setScriptable(false);
        children.setScriptable(false);
    }

    /*
     * The form keeps the script names of its components and controls: each name is taken once.
     */
    @Override
    public String addUniqueString(String uniqueString)
    {
        // Adds without checking. A name already in the set is kept once and returned unchanged, so
        // callers rely on canAddUniqueString to detect a clash.
        scriptNames.add(uniqueString);
        return uniqueString;
    }

    @Override
    public boolean canAddUniqueString(String uniqueString)
    {
        // True only for a name that no earlier addUniqueString call recorded; nothing in this
        // class removes names, so a name stays taken for the life of the form.
        return !scriptNames.contains(uniqueString);
    }

    @Override
    public DDatasource findDatasource(int id)
    {
        return findDatasource(datamodel.nodes, id);
    }

    // searches the nodes and their children
    private static DDatasource findDatasource(DDatamodelNode.Nodes nodes, int id)
    {
        // Search is depth-first, and each node is checked before its children, so the first match
        // in that order wins; returns null when no datasource carries the id. Every property of a
        // Nodes collection must be a DDatamodelNode, or the cast throws ClassCastException.
        for (DProperty property : nodes.getProperties())
        {
            DDatamodelNode node = (DDatamodelNode)property;
            if (node instanceof DDatasource && node.id.value == id)
                return (DDatasource)node;
            DDatasource datasource = findDatasource(node.children, id);
            if (datasource != null)
                return datasource;
        }
        return null;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case TAG_CHILDREN:
                    // The data of the children tag itself is skipped, and the components are read
                    // from the nested stream given by getStreamReader(202), with the form as both
                    // owner and container; the datamodel is read the same way.
                    in.skip();
                    components.loadTaggedContent(in.getStreamReader(202), this, this);
                    break;
                case TAG_SCRIPT:
                    script.loadTaggedContent(in);
                    break;
                case TAG_MARK:
                    // The mark is dropped on read because storeTaggedContent writes it anew with
                    // putEmpty; keeping it raw would write it twice.
                    break;
                case TAG_DATAMODEL:
                    in.skip();
                    datamodel.loadTaggedContent(in.getStreamReader(202));
                    break;
                case TAG_ACCESS_RIGHTS:
                    accessRights.loadTaggedContent(in);
                    break;
                default:
                    addUnhandled().loadTaggedContent(in);
            }
        }
        // Runs after every tag is read, so it sees all components whatever their position in the
        // stream.
        components.afterLoad();
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Write order: mark, access rights, the datamodel as a nested stream, script, children,
        // and the kept unknown tags last.
        out.putEmpty(TAG_MARK);
        accessRights.storeTaggedContentAs(TAG_ACCESS_RIGHTS, out);
        datamodel.storeTaggedContentAsStream(TAG_DATAMODEL, out);
        script.storeTaggedContentAs(TAG_SCRIPT, out);
        components.storeTaggedChildren(this, out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    /**
     * The non-visual components followed by the top-level controls.
     */
    @Override
    public ArrayList<DComponent> getChildren()
    {
        ArrayList<DComponent> items = new ArrayList<>();
        // Non-control components come first, filtered like the components section of the text
        // form: only storable ones, and none that has PO_IF and is default. The controls from the
        // inherited children follow them.
        for (DProperty property : components.getProperties())
            if (property instanceof DComponent && !((DComponent)property).isControl() && property.isStorable()
                && !(property.checkPropOptions(PO_IF) && property.isDefault()))
                items.add((DComponent)property);
        items.addAll(super.getChildren());
        return items;
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // The caller's options are replaced by 0, so every section is laid out the same way
        // whatever options are passed.
        textOptions = 0;

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_PARAMETERS).append(BEGIN_SECTION_SUFFIX);
        datamodel.getParameters().storeTextContent(TO_STORE_NAMED_OBJECT | TO_NEW_LINE_IF_NEED, out, 0, false);
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_PARAMETERS).append(END_SECTION_SUFFIX);

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_DATAMODEL).append(BEGIN_SECTION_SUFFIX);
        addNewLineIfNeed(textOptions, datamodel.storeNamedNodes(out));
        StringBuilder props = new StringBuilder();
        // count is the number of properties written into props. Zero gives the short form ending
        // in "();", while any other count wraps props in "({" and "});".
        int count = datamodel.storeTextContentProperties(textOptions, props, level + 1);
        out.append("const ").append(JS_DATAMODEL).append(" = ").append(datamodel.getDsl());
        if (count != 0)
        {
            out.append("\n({").append(props);
            addNewLineIfNeed(textOptions, out).append("});");
        }
        else
            out.append("();");
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_DATAMODEL).append(END_SECTION_SUFFIX);

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_COMPONENTS).append(BEGIN_SECTION_SUFFIX);
        count = 0;
        ArrayList<DProperty> named = new ArrayList<>();
        props = new StringBuilder();
        for (DProperty property : components.getProperties())
        {
            // A component is skipped when it is not storable, not scriptable, or default under
            // PO_IF; controls are skipped here as well, because the controls section writes them.
            if (!property.isStorable() || !property.scriptable() || (property.checkPropOptions(PO_IF) && property.isDefault()))
                continue;
            if (property instanceof DComponent && !((DComponent)property).isControl())
            {
                // A comma goes before every entry but the first; three components A, B and C give
                // A,B,C.
                if (count != 0)
                    props.append(',');
                ++count;
                property.storeTextContent(textOptions, props, level + 1, false);
                if (((DComponent)property).isTextNameStorable())
                    named.add(property);
            }
        }
        if (count != 0)
        {
            // Named components are declared one by one with TO_STORE_NAMED_OBJECT, ahead of the
            // array text collected in props.
            for (DProperty property : named)
                property.storeTextContent(TO_STORE_NAMED_OBJECT | TO_NEW_LINE_IF_NEED, out, 0, false);
            addNewLineIfNeed(textOptions, out).append("const ").append(JS_COMPONENTS).append(" = \n[").append(props);
            addNewLineIfNeed(textOptions, out).append("];\n");
        }
        else
            out.append("const ").append(JS_COMPONENTS).append(" = [];\n");
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_COMPONENTS).append(END_SECTION_SUFFIX);

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_CONTROLS).append(BEGIN_SECTION_SUFFIX);
        addNewLineIfNeed(textOptions, children.storeNamedControls(out));
        props = new StringBuilder();
        count = children.storeTextContentProperties(textOptions, props, level + 1);
        // As with components, an empty result writes the constant as an empty array instead of a
        // bracketed list.
        if (count != 0)
        {
            addNewLineIfNeed(textOptions, out).append("const ").append(JS_CONTROLS).append(" = \n[").append(props);
            addNewLineIfNeed(textOptions, out).append("];\n");
        }
        else
            out.append("const ").append(JS_CONTROLS).append(" = [];\n");
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_CONTROLS).append(END_SECTION_SUFFIX);

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_FORM).append(BEGIN_SECTION_SUFFIX);
        out.append("const ").append(JS_FORM).append(" = ").append(DSL_FORM).append("\n({");
        storeTextContentProperties(textOptions, out, level + 1);
        addNewLineIfNeed(textOptions, out).append("});\n");
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_FORM).append(END_SECTION_SUFFIX);

        addNewLineIfNeed(textOptions, out).append(BEGIN_SECTION_PREFIX).append(SECTION_CLIENT_SCRIPT).append(BEGIN_SECTION_SUFFIX);
        out.append(script.getValue());
        addNewLineIfNeed(textOptions, out).append(END_SECTION_PREFIX).append(SECTION_CLIENT_SCRIPT).append(END_SECTION_SUFFIX);
        return 100;
    }

    /**
     * Stores the specification of the form DSL: the properties of the form and of each kind of control.
     */
    public void storeSpec(StringBuilder out)
    {
        storeSpec(this, out);
        for (int type : FORM_CONTROL_VALUES)
        {
            // A design control is built from a header with only the type set and every other field
            // 0; types that yield UninplementedControl get no spec.
            DFormControl control = DComponents.createDesignControl(new int[] { type, 0, 0, 0, 0, 0, 0 }, this, null);
            if (!(control instanceof UninplementedControl))
                storeSpec(control, out);
        }
    }

    private static void storeSpec(DControl object, StringBuilder out)
    {
        out.append(object.getDsl()).append("({");
        int count = 0;
        for (DProperty property : object.getProperties())
        {
            // Unlike storeTextContent, defaults are not filtered: every storable, scriptable
            // property appears, with a comma before all but the first.
            if (!property.isStorable() || !property.scriptable())
                continue;
            if (count++ != 0)
                out.append(',');
            property.storeSpec(0, out, 1, false);
        }
        addNewLineIfNeed(0, out).append("});\n");
    }

    private static final int TAG_CHILDREN = 3;
    private static final int TAG_SCRIPT = 23;
    private static final int TAG_MARK = 150;
    private static final int TAG_DATAMODEL = 152;
    private static final int TAG_ACCESS_RIGHTS = 154;

    private final DPropertyString script = new DPropertyString(this, "script", 2097154);
    private final DDatamodel datamodel = new DDatamodel(this, FORM_LIB, DParameters.Kind.Client);
    private final DComponents components = new DComponents(this, PO_NON_DSL, FORM_LIB);
    private final HashSet<String> scriptNames = new HashSet<>();
}

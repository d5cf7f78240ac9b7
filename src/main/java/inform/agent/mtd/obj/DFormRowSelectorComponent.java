/*
 * Extends the form launcher with properties for picking a row and mapping its fields: datasource,
 * field, two field maps, assignment flags and a validation handler. Loading runs its own
 * getNextTag loop, handles these tags and hands the rest to the launcher's loadTag; storing writes
 * everything the launcher writes first, then appends these tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormRowSelectorComponent extends DFormLauncherComponent
{
    /**
     * Passes type code 3 through the launcher's protected constructor.
     */
    public DFormRowSelectorComponent(int id, int options, String dslLib)
    { super(3, id, options, dslLib); }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        int tag;
        // Stops when getNextTag returns 0; the launcher's next()-based loop is replaced, and only
        // its per-tag dispatch is reused for the default case.
        while ((tag = in.getNextTag()) != 0)
        {
            switch (tag)
            {
                case 50:
                    fieldMap.loadTaggedContent(in.getSubStreamReader()); break;
                case 51:
                    autoInsert.loadTaggedContent(in); break;
                case 52:
                    initCurrent.loadTaggedContent(in); break;
                case 53:
                    datasource.loadTaggedContent(in); break;
                case 54:
                    field.loadTaggedContent(in); break;
                case 55:
                    smartMap.loadTaggedContent(in.getSubStreamReader()); break;
                // Tag 56 is consumed and dropped: it loads no field and never reaches the
                // launcher's handler.
                case 56: break;
                case 62:
                    onValidate.loadTaggedContent(in); break;
                case 70:
                    forceAssign.loadTaggedContent(in); break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        // Launcher tags, including its trailing customAction raw block, come first; the
        // row-selector tags below always follow them.
        super.storeTaggedContent(header, out);
        fieldMap.storeTaggedContentAsNonEmptyStream(50, out);
        smartMap.storeTaggedContentAsNonEmptyStream(55, out);
        autoInsert.storeTaggedContentAs(51, out);
        initCurrent.storeTaggedContentAs(52, out);
        datasource.storeTaggedContentAs(53, out);
        field.storeTaggedContentAs(54, out);
        forceAssign.storeTaggedContentAs(70, out);
        onValidate.storeTaggedContentAs(62, out);
    }

    protected final DPropertyBool forceAssign = new DPropertyBool(this,"forceAssign",2);
    protected final DPropertyBool autoInsert = new DPropertyBool(this,"autoInsert",2);
    protected final DPropertyBool initCurrent = new DPropertyBool(this,"initCurrent",2);

    protected final DPropertyInt datasource = new DPropertyInt(this,"datasourceID", 32770);
    protected final DPropertyInt field = new DPropertyInt(this,"fieldID", 32770);
    protected final DPropertyString onValidate = new DPropertyString(this, "onValidate", 2097154);

    /**
     * fieldMap and smartMap are read from sub-stream readers and written only through the
     * non-empty-stream store call.
     */
    protected final DDatamodelFieldsMap fieldMap = new DDatamodelFieldsMap(this, "fieldMap");
    protected final DSmartFieldMap smartMap = new DSmartFieldMap(this,"smartMap");
}

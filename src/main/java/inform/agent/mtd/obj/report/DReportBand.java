/*
 * Declares the band report control, built with control type 1. Its tagged content is loaded and
 * stored entirely by the inherited routines. It adds datasource, datafield, data type and format
 * properties, plus format options that take the format and data type properties as inputs.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFormatOptions;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportBand extends DReportControl {

    public DReportBand() {
        this(0, 0);
    }

    public DReportBand(int id, int options) {
        // Type code 1 is the value DReportComponents.createDesignControl maps back to DReportBand
        // when loading.
        super(1, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        super.loadTaggedContent(in);
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        super.storeTaggedContent(header, out);
    }

    
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770); // id of datasource object of N-table
    protected final DPropertyInt datafield  = new DPropertyInt(this, "datafieldID",  32770); // field from datasource object
    protected final DPropertyEnum dataType  = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    protected final DPropertyEnum format    = new DPropertyEnum(this, "formatID",  32770,  FORMAT_VALUES, FORMAT_NAMES );
    /**
     * Java field initializers run in declaration order, so format and dataType are already
     * assigned when they are passed here; moving this line above them would pass nulls.
     */
    protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, format, dataType);
}

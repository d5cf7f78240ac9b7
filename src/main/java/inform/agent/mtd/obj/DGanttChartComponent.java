/*
 * A Gantt chart component that registers type code 11 with its non-visual base. It adds four
 * script-handler strings and a precision enum, each stored and loaded under its own tag from 1 to
 * 5. Tags it does not recognise go to the base loader, and the base content is stored after its
 * own.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DGanttChartComponent extends NonVisualComponent {
    public DGanttChartComponent(int id, int options, String dslLib) {
        super(11, id, options, dslLib);
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // Writes this component's tags first, then the base content; the loader dispatches on the
        // current tag, so each of these tags is recognised by its number.
        onGetRowData.storeTaggedContentAs(TAG_ON_GET_ROW_DATA, out);
        onBarCreate.storeTaggedContentAs(TAG_ON_BAR_CREATE, out);
        onBarMove.storeTaggedContentAs(TAG_ON_BAR_MOVE, out);
        onBarClick.storeTaggedContentAs(TAG_ON_BAR_CLICK, out);
        precisionType.storeTaggedContentAs(TAG_PRECISION_TYPE, out);
        super.storeTaggedContent(header, out);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_ON_GET_ROW_DATA:
                onGetRowData.loadTaggedContent(in);
                break;
            case TAG_ON_BAR_CREATE:
                onBarCreate.loadTaggedContent(in);
                break;
            case TAG_ON_BAR_MOVE:
                onBarMove.loadTaggedContent(in);
                break;
            case TAG_ON_BAR_CLICK:
                onBarClick.loadTaggedContent(in);
                break;
            case TAG_PRECISION_TYPE:
                precisionType.loadTaggedContent(in);
                break;
            // Unknown tags are delegated so that base-class properties are still read.
            default:
                super.loadTag(in);
                break;
        }
    }

    /**
     * Each tag number is used by both the store and the load method, so the two must stay in step.
     */
    private static final int TAG_ON_GET_ROW_DATA = 1;
    private static final int TAG_ON_BAR_CREATE = 2;
    private static final int TAG_ON_BAR_MOVE = 3;
    private static final int TAG_ON_BAR_CLICK = 4;
    private static final int TAG_PRECISION_TYPE = 5;

    /**
     * Declared above precisionType, and field initializers run in textual order, so the array
     * already exists when precisionType is constructed with it.
     */
    private final String[] precisionTypeNames = {"none", "second", "minute", "hour", "day"};

    protected final DPropertyString onBarClick = new DPropertyString(this, "onBarClick", 2097154);
    protected final DPropertyString onBarCreate = new DPropertyString(this, "onBarCreate", 2097154);
    protected final DPropertyString onBarMove = new DPropertyString(this, "onBarMove", 2097154);
    protected final DPropertyString onGetRowData = new DPropertyString(this, "onGetRowData", 2097154);
    protected final DPropertyEnum precisionType = new DPropertyEnum(this, "PrecisionType", 32768, precisionTypeNames);

}

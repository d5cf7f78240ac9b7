/*
 * Reads and writes a barcode report control, type 12, as a stream of numbered tags.
 * loadTaggedContent sends each tag to its property, and anything else goes to the inherited tag
 * handler. storeTaggedContent writes the inherited content first, then the barcode tags, leaving
 * out size and data binding tags when they are not needed. A stored width or height turns autoSize
 * off. A packed option word at tag 0x5C carries the proportional flag and the scale choice.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportBarcode extends DReportControl {

    public DReportBarcode() {
        this(0, 0);
    }

    public DReportBarcode(int id, int options) {
        super(12, id, options);
    }
    
    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        // This override only reads the current tag and does nothing with it. The default branch of
        // loadTaggedContent calls the inherited loadTag directly, not this version.
        in.getCurrentTag();
    }
    
    
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // The loop ends when getNextTag returns 0. super.loadTaggedContent is not called, so tags
        // the parent knows reach it only one at a time through the default branch.
        while ((tag = in.getNextTag()) != 0)  {
            switch (tag) {
                case 0x09:
                    height.loadTaggedContent(in);
                    // A stored height means the size was fixed, so autoSize is cleared.
                    // storeTaggedContent writes width and height only while autoSize is false,
                    // which keeps load and store consistent.
                    autoSize.setValue(false);
                    break;
                case 0x11:
                    width.loadTaggedContent(in);
                    autoSize.setValue(false);
                    break;
                case 0x1C:
                    fieldID.loadTaggedContent(in);
                    break;
                case 0x1D:
                    datasourceID.loadTaggedContent(in);
                    break;
                case 0x53:
                    nodeID.loadTaggedContent(in);
                    break;
                case 0x5C:
                    // Bit 0x01 sets proportional and bit 0x04 selects height scaling, otherwise
                    // width. For example, 0x05 gives proportional true and scale height. 0x00 sets
                    // scale to width and leaves proportional unchanged, because the flag is only
                    // ever set to true here.
                    int buff = in.getInt();
                    if((buff & 0x01) != 0)
                        proportional.setValue(true);

                    if((buff & 0x04) != 0)
                        scale.setValue("height");
                    else
                        scale.setValue("width");
                    break;
                case 0x6B:
                    barcodeType.loadTaggedContent(in);
                    break;
                case 0x6D:
                    symbVisible.loadTaggedContent(in);
                    break;
                case 0x70:
                    orientation.loadTaggedContent(in);
                    break;
                case 0x71:
                    resolution.loadTaggedContent(in);
                    break;
                case 0x9A:
                    accessRights.loadTaggedContent(in);
                    break;
                default:
                    super.loadTag(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        super.storeTaggedContent(header, out);
        accessRights.storeTaggedContentAs(0x9A, out);
        nodeID.storeTaggedContentAs(0x53, out);
        
        // With autoSize true the size tags are left out, so reloading keeps autoSize at its
        // default of true.
        if(!autoSize.getValue()) {
            width.storeTaggedContentAs(0x11, out);
            height.storeTaggedContentAs(0x09, out);
        }
        
        // Binding is written only when datasourceID is nonzero, and fieldID is always written with
        // it. A fieldID without a datasource is not written.
        if(datasourceID.getValue() != 0) {
            datasourceID.storeTaggedContentAs(0x1D, out);
            fieldID.storeTaggedContentAs(0x1C, out);
        }
            
        // Rebuilds the 0x5C option word: 0x01 for proportional, and 0x04 whenever scale is not at
        // its default. The tag is omitted when the word is 0. For example, proportional with the
        // default scale writes 0x01.
        int opt = 0;
        if(proportional.getValue())
           opt |= 0x01;
           
        if(!scale.isDefault())
           opt |= 0x04;
           
        if(opt > 0)
           out.putInt32(0x5C, opt);
           
        barcodeType.storeTaggedContentAs(0x6B, out);
        symbVisible.storeTaggedContentAs(0x6D, out);
        orientation.storeTaggedContentAs(0x70, out);
        resolution.storeTaggedContentAs(0x71, out);
    }
    
    
    protected final DPropertyDouble nodeID = new DPropertyDouble(this, "nodeID", 2);
    protected final DPropertyDouble width  = new DPropertyDouble(this, "width", 2);
    protected final DPropertyDouble height   = new DPropertyDouble(this, "height", 2);
    /**
     * Starts true, and loading either a width or a height tag clears it.
     */
    protected final DPropertyBool   autoSize = new DPropertyBool(this, "autoSize", 32770, true);
    protected final DPropertyBool   proportional = new DPropertyBool(this, "proportional", 32770, false);
    
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770, 0);
    protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770, 0);
    protected final DPropertyEnum scale = new DPropertyEnum(this, "scale", 131074, 0, null, REPORT_IMAGE_SCALE_NAMES, REPORT_IMAGE_SCALE_TITLES);
    
    protected final DPropertyInt resolution = new DPropertyInt(this, "resolution", 32770, 300);
    protected final DPropertyEnum barcodeType = new DPropertyEnum(this, "barcodeType", 32770, 1, REPORT_BARCODE_TYPE);
    protected final DPropertyEnum orientation = new DPropertyEnum(this, "orientation", 32770, 0, REPORT_BARCODE_ORIENTATION);
    protected final DPropertyBool symbVisible = new DPropertyBool(this, "symbVisible", 32770, true);
}

/*
 * Holds the non-visual components and report controls of a report design and converts them between
 * a tagged binary stream and an indented text form. loadTaggedContent walks the tags and builds
 * each object from an int header, through createDesignComponent or createDesignControl, then loads
 * its body from the 0xCA sub-stream that follows. storeTaggedChildren writes the same layout back:
 * a header tag, a 0xCA body, and for components a script name, a nested 0x38 block of children and
 * a closing 0x37. findComponent and findControl search the registered properties by id.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DAgreementComponent;
import inform.agent.mtd.obj.DAgreementDocInfoComponent;
import inform.agent.mtd.obj.DBarcodeScanner;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DDatalocator;
import inform.agent.mtd.obj.DDbfReader;
import inform.agent.mtd.obj.DDeprecatedComponent;
import inform.agent.mtd.obj.DDocumentComponent;
import inform.agent.mtd.obj.DEditUserComponent;
import inform.agent.mtd.obj.DExternalAppComponent;
import inform.agent.mtd.obj.DExternalFilesComponent;
import inform.agent.mtd.obj.DFormLauncherComponent;
import inform.agent.mtd.obj.DFormRowSelectorComponent;
import inform.agent.mtd.obj.DGanttChartComponent;
import inform.agent.mtd.obj.DMessageExchange;
import inform.agent.mtd.obj.DNodeLauncherComponent;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParamsInputComponent;
import inform.agent.mtd.obj.DPeriodAdjust;
import inform.agent.mtd.obj.DPopupMenuComponent;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DReplicaLauncherComponent;
import inform.agent.mtd.obj.DReportLauncherComponent;
import inform.agent.mtd.obj.DScriptLauncher;
import inform.agent.mtd.obj.DSecurityComponent;
import inform.agent.mtd.obj.DServerTask;
import inform.agent.mtd.obj.DSignEditorComponent;
import inform.agent.mtd.obj.DSignSelectorComponent;
import inform.agent.mtd.obj.DSpExecComponent;
import inform.agent.mtd.obj.DSpellCheckComponent;
import inform.agent.mtd.obj.NonVisualComponent;
import inform.agent.mtd.obj.RawObject;
import inform.agent.mtd.obj.UnimplementedComponent;

import java.io.IOException;
import java.util.ArrayList;

public class DReportComponents extends DObject {

    /**
     * DSL library name handed to the constructor of every component created while loading.
     */
    protected final String componentsDsl;

    public DReportComponents(DProperty object, int propOptions, String dslLib) {
        // Bit 0x10 is always ORed into the options the caller passes.
        super(object, "components", propOptions | 0x10);

        componentsDsl = dslLib;
    }

    /**
     * Runs afterLoad on each registered property that is a DComponent, in registration order.
     * Other property types are skipped.
     */
    public void afterLoad() {
        // Call all child afterLoad functions.
        for (DProperty property : properties) {
            if (property instanceof DComponent) {
                ((DComponent) property).afterLoad();
            }
        }
    }
    
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        int deepLevel = level+1;
        // The returned count starts at the number of unknown tags and adds whatever each child's
        // storeTextContent reports.
        int includedRows = unhandledItems.size();
        
        boolean nextComma = false; 
        StringBuilder sb;
        
        sb = addTextShiftLn(0, out, level);
        sb.append("components: [");
        
        final int lastProperty = properties.size() - 1;
        // Every child except the last is asked to write a trailing comma. nextComma records that
        // at least one child was written, so the unknownTags block gets a leading comma only when
        // a child comes before it.
        for (int i = 0; i <= lastProperty; i++) {
            nextComma = true;
            includedRows += properties.get(i).storeTextContent(0, out, deepLevel, i != lastProperty);
        }
        
        // Unknown tags are written as their own list, one indent level deeper than the children.
        // deepLevel is restored afterwards for the closing bracket.
        if(!unhandledItems.isEmpty()) {
            addNewLineIfNeed(0, out);
            addTextShiftLn(0, out, deepLevel);
            addComma(out, nextComma);
            out.append("unknownTags: [");

            deepLevel++;
            final int last = unhandledItems.size() - 1;
            for (int i = 0; i <= last; i++) {
                RawObject item = unhandledItems.get(i);
                item.storeTextContent(textOptions, out, deepLevel, i != last);
            }
            deepLevel--;

            addTextShiftLn(0, out, deepLevel).append("]");
        }
        sb = addTextShiftLn(0, out, level);
        sb.append("]");
        
        // A comma follows the closing bracket only when the caller has further siblings to write.
        addComma(sb, needComma);
        
        return includedRows;
    }
    
    /**
     * Reads tags until the stream ends. component remembers the latest 0x36 component, so a
     * following 0x24 script name attaches to it. After 0x37 it is null and later script names are
     * dropped. A 0x38 tag recursively reads its 0xCA payload with the same owner and parent, so
     * nested components land in this same property list. Any other tag is collected through
     * addUnhandled.
     */
    public void loadTaggedContent(TaggedReader in, DComponent owner, DReportControl parent) throws IOException {
        DComponent component = null;
        // Loop while there is a next tag in the stream
        while(in.next()) {
            switch(in.getCurrentTag()) {
                case 0x24:
                    String scriptName = in.getString();     //script name
                    if(component != null)
                        component.setScriptName(scriptName);
                    break;
                case 0x36:   // new component
                    in.checkCurrentTag(0x36, 0x1C);
                    // The raw payload is decoded as little-endian ints. header[0] selects the
                    // component type, and the component body is read from the 0xCA stream that
                    // follows.
                    int[] header = LittleEndian.toIntArray(in.getRaw());
                    component = loadDesignComponent(header, owner, in.getStreamReader(0xCA), componentsDsl);
                    if(component != null)
                        registerProperty(component);
                    break;
                case 0x06:   // report control
                    in.checkCurrentTag(0x06, 0x1C);
                    // The control is loaded with parent as its parent. This method does not
                    // register it in properties or keep the returned value.
                    loadDesignControl(LittleEndian.toIntArray(in.getRaw()), owner, parent, in.getStreamReader(0xCA));
                    break;
                case 0x37:
                    component = null;
                    break;
                case 0x38:
                    // storeTaggedChildren writes 0x38 as an empty marker followed by the 0xCA
                    // data. The marker is skipped here, and the 0xCA stream is read by the
                    // recursive call.
                    in.skip();
                    loadTaggedContent(in.getStreamReader(0xCA), owner, parent);
                    break;
                default:
                    DReportComponents.this.addUnhandled().loadTaggedContent(in);
                    break;
            } // switch(in.getCurrentTag())
        } // while(in.next())
    }
    
    /**
     * Each component is written to its own buffer first, because the seven-int header handed to
     * storeTaggedContent must be emitted before the body. Controls become a 0x06 header and a 0xCA
     * body. Other components become a 0x36 header, a 0xCA body, a 0x24 script name, an optional
     * 0x38 children block and an empty 0x37. The 0x37 is what makes the reader stop attaching
     * script names to that component.
     */
    static public void storeTaggedChildren(ArrayList<DComponent> components, TaggedWriter out) throws IOException {
        // Loop child components
        for (DComponent component : components) {
            // Store child component to component tagged stream
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            final int[] header = new int [7] ;
            component.storeTaggedContent(header, stream);
            // Flushes so the buffer holds the full body before it is copied into out.
            stream.flush();

            if(component instanceof DReportControl) {
                DReportControl control = (DReportControl) component;
                out.putRaw(0x06, LittleEndian.intArrayToBinary(header, header .length));
                out.putRaw(0xCA, data);
            } else {
                out.putRaw(0x36, LittleEndian.intArrayToBinary(header, header .length));
                out.putRaw(0xCA, data);
                // store script name
                component.getScriptNameProperty().storeTaggedContentAs(0x24, out);
                // store direct child components
                storeTaggedChildren(component, out);
                out.putEmpty(0x37);
            }
        } // for (DComponent component : components)
    }
        
    /**
     * When parent has no children, either null or empty, nothing is written and no 0x38 block
     * appears. Otherwise the children are encoded into a buffer and written as an empty 0x38
     * marker followed by the 0xCA data, which loadTaggedContent reads recursively.
     */
    static public void storeTaggedChildren(DComponent parent, TaggedWriter out) throws IOException {
        // Get child components
        ArrayList<DComponent> components = parent.getChildren();
        if(components != null && !components.isEmpty()) {
            // Write component list
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            storeTaggedChildren(components, stream);
            out.putEmpty(0x38);
            out.putRaw(0xCA, data);
        }
    }
    
    // Search for a component with given id
    public NonVisualComponent findComponent(int id) {
        // Returns the first registered component with a matching id that is not a control and is a
        // NonVisualComponent, or null when none matches. Controls sharing the id are passed over.
        for (DProperty property : properties) {
            if (property instanceof DComponent) {
                DComponent component = (DComponent) property;
                if (     component.getId().getValue() == id
                      && !component.isControl()
                      && component instanceof NonVisualComponent
                  ) {
                    return (NonVisualComponent) component;
                }
            }
        }
        return null;
    }
    
    public DReportControl findControl(int id) {
        // Mirror of findComponent: only components that report isControl and are DReportControl
        // instances can match. It returns the first match, or null.
        for (DProperty property : properties) {
            if (property instanceof DComponent) {
                DComponent component = (DComponent) property;
                if (     component.getId().getValue() == id
                      && component.isControl()
                      && component instanceof DReportControl
                  ) {
                    return (DReportControl) component;
                }
            }
        }
        return null;
    }
    
    /**
     * Maps header[0] to a component class and passes header[1], header[6] and dslLib to its
     * constructor, so header needs at least seven entries. Types 4, 101, 402, 1001 and 1201 become
     * DDeprecatedComponent. Any other unlisted type becomes UnimplementedComponent, and both keep
     * the type code. The result is therefore never null, and owner is not used here. Example:
     * header[0] = 404 yields a DBarcodeScanner built from header[1] and header[6].
     */
    static NonVisualComponent createDesignComponent(int[] header, DComponent owner, String dslLib) {
        NonVisualComponent component;
        final int componentType = header[0];
        switch(componentType) {
            case 1:    component = new DFormLauncherComponent(header[1], header[6], dslLib);       break;
            case 3:    component = new DFormRowSelectorComponent(header[1], header[6], dslLib);    break;
            case 6:    component = new DParamsInputComponent(header[1], header[6], dslLib);        break;
            case 7:    component = new DSecurityComponent(header[1], header[6], dslLib);           break;
            case 8:    component = new DPeriodAdjust(header[1], header[6], dslLib);                break;
            case 9:    component = new DServerTask(header[1], header[6], dslLib);                  break;
            case 10:   component = new DSpellCheckComponent(header[1], header[6], dslLib);         break;
            case 11:   component = new DGanttChartComponent(header[1], header[6], dslLib);         break;
            case 5:    component = new DPopupMenuComponent(header[1], header[6], dslLib);          break;
            
            // document components
            case 201:  component = new DReportLauncherComponent(header[1], header[6], dslLib);    break;
            case 301:  component = new DScriptLauncher(header[1], header[6], dslLib);                 break;
            case 401:  component = new DDbfReader(header[1], header[6], dslLib);                       break;
            case 403:  component = new DExternalFilesComponent(header[1], header[6], dslLib);          break;
            case 404:  component = new DBarcodeScanner(header[1], header[6], dslLib);                  break;
            case 405:  component = new DReplicaLauncherComponent(header[1], header[6], dslLib);       break;
            
            case 501:  component = new DSpExecComponent(header[1], header[6], dslLib);               break;
            case 502:  component = new DDatalocator(header[1], header[6], dslLib);               break;
            
            case 601:  component = new DNodeLauncherComponent(header[1], header[6], dslLib);            break;
            case 602:  component = new DMessageExchange(header[1], header[6], dslLib);                  break;
            case 603:  component = new DExternalAppComponent(header[1], header[6], dslLib);                   break;
            
            case 701:  component = new DSignSelectorComponent(header[1], header[6], dslLib);          break;
            case 702:  component = new DSignEditorComponent(header[1], header[6], dslLib);            break;
            case 801:  component = new DAgreementComponent(header[1], header[6], dslLib);                   break;
            case 802:  component = new DAgreementDocInfoComponent(header[1], header[6], dslLib);                 break;

            case 1301: component = new DDocumentComponent(header[1], header[6], dslLib);                 break;
            case 1501: component = new DEditUserComponent(header[1], header[6], dslLib);                       break;
            
            // deprecated components
            case 4: case 101: case 402: case 1001: case 1201:
                component = new DDeprecatedComponent(componentType, header[1], header[6], dslLib);  
                break;
            
            default: component = new UnimplementedComponent(componentType, header[1], header[6], dslLib);
        } // switch(component_type)

        return component;
    }
    
    /**
     * The owner is set before the body is read, so it is already in place while loadTaggedContent
     * runs.
     */
    static private DComponent loadDesignComponent(int[] header, DComponent owner, TaggedReader in, String dslLib) throws IOException {
        final NonVisualComponent component = createDesignComponent(header, owner, dslLib);
        component.setOwner(owner);
        component.loadTaggedContent(in);
        return component;
    }
    
    /**
     * Maps header[0] to a control class built from header[1] and header[2], so header needs at
     * least three entries. Type 1 gives DReportBand and 12 gives DReportBarcode, matching the
     * codes those classes pass to their super constructors. Unlisted types become
     * UninplementedReportControl, which keeps the code. Owner and parent are attached before
     * returning, so both are set before any body is loaded.
     */
    static DReportControl  createDesignControl(int[] header, DComponent owner, DReportControl parent) {
        DReportControl control;
        final int controlType = header[0];
        switch(controlType) {
            case 1:      control = new DReportBand(header[1], header[2]);            break;
            case 3:      control = new DReportTable(header[1], header[2]);           break;
            case 9:      control = new DReportTableColumn(header[1], header[2]);     break;
            case 4:      control = new DReportTableRow(header[1], header[2]);        break;
            case 5:      control = new DReportTableCell(header[1], header[2]);       break;
            case 6:      control = new DReportLabel(header[1], header[2]);           break;
            
            case 7:      control = new DReportField(header[1], header[2]);    break; // field
            case 2:      control = new DReportControlLine(header[1], header[2]);     break;
            case 8:      control = new DReportPageBreak(header[1], header[2]);       break;
            case 10:     control = new DReportImage(header[1], header[2]);           break;
            case 12:     control = new DReportBarcode(header[1], header[2]); break;
            case 50:     control = new DReportDiagram(header[1], header[2]);  break;
            case 51:     control = new DReportDocument(header[1], header[2]);        break;
            case 11:     control = new DReportParamField(header[1], header[2]);        break;
            case 60:     control = new DReportScheme(header[1], header[2]);           break;
            case 52:     control = new DReportGanttChart(header[1], header[2]);      break;
            
            default: control = new UninplementedReportControl(controlType, header[1], header[2]);
        }

        control.setOwner(owner);
        control.setParent(parent);
        
        return control;
    }
    
    /**
     * Builds the control through createDesignControl and then loads its body from in.
     * loadTaggedContent calls it for each 0x06 tag.
     */
    static public DReportControl loadDesignControl(int[] header, DComponent owner, DReportControl parent, TaggedReader in) throws IOException {                
        DReportControl control = createDesignControl(header, owner, parent);
        control.loadTaggedContent(in);
        return control;
    }    
}

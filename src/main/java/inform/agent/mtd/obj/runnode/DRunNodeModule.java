/*
 * Holds the settings of a run node and moves them between a tagged binary stream, generated script
 * text and another instance. loadTaggedContent reads tags until the reader runs out and passes
 * unrecognised ones to addUnhandled. storeTaggedContent writes an empty marker tag 150 followed by
 * the settings. storeTextContent emits a region holding a const runNode built by calling
 * MtdRunNode.runNode with the properties. createPropsJavaScriptObjects copies values from an
 * evaluated instance into this one.
 */
package inform.agent.mtd.obj.runnode;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DLaunchBindings;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

public class DRunNodeModule extends DObject {

  public DRunNodeModule() {
    super(null, null);
  }

  @Override
  public void loadTaggedContent(TaggedReader reader) throws IOException {
    while (reader.next()) {
      switch (reader.getCurrentTag()) {
        case 1: // execNode
          execNode.loadTaggedContent(reader);
          break;
        case 2: // launchBindings
          launchBindings.loadTaggedContent(reader.getSubStreamReader());
          break;
        case 4: // storeParams
          storeParams.loadTaggedContent(reader);
          break;
        case 5: // askParams
          askParams.loadTaggedContent(reader);
          break;
        case 6: // launchInNewClient
          launchInNewClient.loadTaggedContent(reader);
          break;
        case 7: // askPermission
          askPermission.loadTaggedContent(reader);
          break;
        case 8: // launchInNewForm
          launchInNewForm.loadTaggedContent(reader);
          break;
        // Tag 150 is the data-free marker written at the start of storeTaggedContent, so it is
        // skipped rather than kept as unhandled.
        case 150:
          break;
      default:
        addUnhandled().loadTaggedContent(reader);
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter writer) throws IOException {
    writer.putEmpty(150);
    execNode.storeTaggedContentAs(1, writer);
    launchBindings.storeTaggedContentAsNonEmptyStream(2, writer);
    storeParams.storeTaggedContentAs(4, writer);
    askParams.storeTaggedContentAs(5, writer);
    // Only one of the two launch flags is written, as a bare tag. When both are true only tag 8
    // goes out, so a reload does not get launchInNewClient from this stream.
    if(launchInNewForm.getValue())
      writer.putEmpty(0x08);
    else if(launchInNewClient.getValue())
      writer.putEmpty(0x06);
    askPermission.storeTaggedContentAs(7, writer);
  }

  @Override
  public int storeTextContent(int textOptions, StringBuilder sb, int level, boolean additionalParseOnly) {
    // The region label and the const name must match what DslRuntimeRunNodeModule evaluates and
    // reads back, or the evaluated properties are never found.
    addNewLineIfNeed(textOptions, sb).append("//#region ").append("RUN_NODE PROPS").append("\n");
    sb.append("const ").append("runNode").append(" = ").
       append("MtdRunNode.runNode").append("\n({");
    storeTextContentProperties(textOptions, sb, level + 1);
    addNewLineIfNeed(textOptions, sb).append("});\n");
    addNewLineIfNeed(textOptions, sb).append("//#endregion ").append("RUN_NODE PROPS").append("\n");
    return 100;
  }
  /**
   * Copies only when the argument is a DRunNodeModule. Any other value, including null, leaves
   * this object unchanged.
   */
  public void createPropsJavaScriptObjects(Object javaScriptObjectProps) {
    if(javaScriptObjectProps instanceof DRunNodeModule)
      assign((DRunNodeModule)javaScriptObjectProps);
  }

  protected final DPropertyNodeRef execNode = new DPropertyNodeRef(this, "execNode", 2);
  /**
   * storeParams and askParams start as true, while the launch and permission flags start as false.
   */
  protected final DPropertyBool storeParams = new DPropertyBool(this, "storeParams", 8194, true);
  protected final DPropertyBool askParams = new DPropertyBool(this, "askParams", 8194, true);
  protected final DPropertyBool launchInNewClient = new DPropertyBool(this, "launchInNewClient", 4098, false);
  protected final DPropertyBool launchInNewForm = new DPropertyBool(this, "launchInNewForm", 4098, false);
  protected final DPropertyBool askPermission = new DPropertyBool(this, "askPermission", 4098, false);
  protected final DLaunchBindings launchBindings = new DLaunchBindings(this, "launchBindings");
}

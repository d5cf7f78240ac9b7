/*
 * Runs a form style script and turns its result into a DFormStyle that can be serialised as tagged
 * bytes. evaluateContent builds a default style, evaluates the script regions and copies in any
 * DFormStyle the script left in its formStyle variable. getContent then writes that object. The
 * script scope carries a form style library from createTopLevelScope until closeTopLevelScope.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdFormStyleLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public
class DslRuntimeFormStyle
  extends DslRuntime
{
  public
  DslRuntimeFormStyle(SSContext p_context, Task p_task, ServerSideHost p_ah, double p_id, int p_type, String p_name, String p_source)
  {
    super(p_context, p_task, p_ah, p_id, p_type, p_name, p_source);
  }

  protected
  void evaluateContent() throws Exception
  {
    formStyle = new DFormStyle(ssHost);
    // The callback copies the script's formStyle variable into jsFormStyle. If that is anything
    // other than a DFormStyle, or is never set, the fresh default style is kept.
    evaluateRegions("FORM STYLES", "\u0421\u0442\u0438\u043b\u0438 \u0444\u043e\u0440\u043c\u044b", "FORM STYLES", new ArrayList<DProperty>(),
                    () -> jsFormStyle = getJavaScriptObject("formStyle"));
    if (jsFormStyle instanceof DFormStyle)
      formStyle.assign((DFormStyle) jsFormStyle);
  }

  protected
  DItem getObjectContent()
  {
    return formStyle;
  }

  protected
  byte[] getContent() throws Exception
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    // Before evaluateContent has run, formStyle is null and the result is an empty byte array.
    // flush pushes buffered tagged data into the stream before it is copied out.
    if (formStyle != null)
    {
      TaggedWriter out = new TaggedWriter(data);
      formStyle.storeTaggedContent(out);
      out.flush();
    }

    return data.toByteArray();
  }

  protected
  void createTopLevelScope()
  {
    super.createTopLevelScope();

    /* register shared libraries */
    mtdFormStyle = new MtdFormStyleLibrary(topLevelScope, ssHost);
    // Registered as a constant property under the library's class name, so scripts cannot reassign
    // it.
    ScriptableObject.putConstProperty(topLevelScope, mtdFormStyle.getClassName(), mtdFormStyle);
  }

  protected
  void closeTopLevelScope()
  {
    super.closeTopLevelScope();

    /* reset shared libraries */
    mtdFormStyle = null;
  }

  /*
  Operations
  */
  public
  String getClassName()
  {
    return "DslRuntimeFormStyle";
  }

  /*
  Attribute Links (Implementation)
  */
  DFormStyle formStyle = null;
  Object jsFormStyle = null;

  /*
  Association Links (Implementation)
  */
  private MtdFormStyleLibrary mtdFormStyle = null;
}

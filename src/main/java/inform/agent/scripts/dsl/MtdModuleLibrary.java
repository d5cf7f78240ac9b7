/*
 * Supplies the script-callable creators for a client module definition. Each static function uses
 * the standard Rhino function signature, builds one new mtd object and passes it to the inherited
 * MtdDslLibrary.createDslItem, together with the first script argument or null, then returns the
 * result to the script. Most creators pass thisObj.getClassName() into the new object's
 * constructor, so the name of the object the function is invoked on flows into the item. Five tags
 * build the same DDeprecatedComponent and differ only in the first number passed. The instance
 * itself holds nothing beyond its parent scope and its class name.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DAgreementComponent;
import inform.agent.mtd.obj.DAgreementDocInfoComponent;
import inform.agent.mtd.obj.DBarcodeScanner;
import inform.agent.mtd.obj.DBuildupDatasource;
import inform.agent.mtd.obj.DDatalocator;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DDatasource;
import inform.agent.mtd.obj.DDatasourceField;
import inform.agent.mtd.obj.DDbfReader;
import inform.agent.mtd.obj.DDeprecatedComponent;
import inform.agent.mtd.obj.DDirectoryDatasource;
import inform.agent.mtd.obj.DDocumentComponent;
import inform.agent.mtd.obj.DEditUserComponent;
import inform.agent.mtd.obj.DExternalAppComponent;
import inform.agent.mtd.obj.DExternalFilesComponent;
import inform.agent.mtd.obj.DFormLauncherComponent;
import inform.agent.mtd.obj.DFormRowSelectorComponent;
import inform.agent.mtd.obj.DGanttChartComponent;
import inform.agent.mtd.obj.DMessageExchange;
import inform.agent.mtd.obj.DNodeLauncherComponent;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameterBind;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DParamsInputComponent;
import inform.agent.mtd.obj.DPeriodAdjust;
import inform.agent.mtd.obj.DPopupMenuComponent;
import inform.agent.mtd.obj.DReplicaLauncherComponent;
import inform.agent.mtd.obj.DReportLauncherComponent;
import inform.agent.mtd.obj.DScriptLauncher;
import inform.agent.mtd.obj.DSecurityComponent;
import inform.agent.mtd.obj.DServerTask;
import inform.agent.mtd.obj.DSignEditorComponent;
import inform.agent.mtd.obj.DSignSelectorComponent;
import inform.agent.mtd.obj.DSpExecComponent;
import inform.agent.mtd.obj.DSpellCheckComponent;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdModuleLibrary extends MtdDslLibrary {
  /**
   * The constructor only links the library to the given scope as its Rhino parent scope. It
   * creates no items itself; items appear only when a script calls one of the tagged functions
   * below.
   */
  public MtdModuleLibrary(Scriptable scope){
    this.setParentScope(scope);
  }

  @Override
  public String getClassName() {
    // When a creator below is called with this library as thisObj, thisObj.getClassName() returns
    // this same string, so "MtdModule" is what those creators pass to the new item's constructor.
    return "MtdModule";
  }

  // creators
  @SmartScriptableObject.FunctionTag(name="datamodel")
  public static Object create_datamodel(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // This call names the base class, MtdDslLibrary, while the others call createDslItem
    // unqualified; both resolve to the same inherited static method. A call with no script
    // arguments passes null rather than indexing an empty array, and any arguments after the first
    // are ignored. The item is built with a null first argument, the caller's class name and the
    // Client kind.
    return MtdDslLibrary.createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDatamodel(null, thisObj.getClassName(), DParameters.Kind.Client));}

  @SmartScriptableObject.FunctionTag(name="parameter")
  public static Object create_clientParameter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // MtdServerModuleLibrary uses the same tag, "parameter". Here the kind is Client and the label
    // is built from thisObj. Invoked on this library, the label is "MtdModule" + ".parameter" =
    // "MtdModule.parameter", while the server version always passes the fixed
    // "MtdServer.parameter".
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameter(null, DParameters.Kind.Client, thisObj.getClassName()+".parameter"));}

  @SmartScriptableObject.FunctionTag(name="parameterBind")
  public static Object create_parameterBind(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The constructor gets only a null and the caller's class name. Anything else the script
    // supplies goes through the first argument handed to createDslItem.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameterBind(null, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="datasource")
  public static Object create_datasource(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The literal 2 and the two nulls go to DDatasource as they stand. The server library's
    // "datasource" tag builds a DServerSideDatasource instead, so the same script name yields a
    // different type depending on which library the function comes from.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDatasource(null, 2, null, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="directoryDatasource")
  public static Object create_directoryDatasource(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Same shape as datasource, but with two leading nulls and no numeric argument.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDirectoryDatasource(null, null, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="buildupDatasource")
  public static Object create_buildupDatasource(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Same construction as directoryDatasource: two nulls, then the caller's class name.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DBuildupDatasource(null, null, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="datasourceField")
  public static Object create_datasourceField(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The field object gets only a null and the caller's class name. Its settings, if any, come
    // through the script argument.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDatasourceField(null, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="rowLinker")
  public static Object create_row_linker(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Five tags share DDeprecatedComponent: rowLinker, buildup, replicaLauncher_v4,
    // repairComponent and hydroCalc. They differ only in the first constructor argument (4, 101,
    // 402, 1001 and 1201). The two zeros and the class name are the same in all five, so that
    // first number is the only thing telling them apart.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDeprecatedComponent(4, 0, 0, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="buildup")
  public static Object create_buildup(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Same deprecated component as rowLinker, but constructed with 101 as its first argument.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDeprecatedComponent(101, 0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="replicaLauncher_v4")
  public static Object create_replicationV4(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag name resembles "replicaLauncher" below, but this one builds a DDeprecatedComponent
    // with 402, while replicaLauncher builds a DReplicaLauncherComponent. The two names produce
    // unrelated types.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDeprecatedComponent(402, 0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="repairComponent")
  public static Object create_repair_component(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Deprecated component constructed with 1001.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDeprecatedComponent(1001, 0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="hydroCalc")
  public static Object create_hyd(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The Java method name is create_hyd and the script tag is hydroCalc. The item is a deprecated
    // component constructed with 1201.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDeprecatedComponent(1201, 0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="externalFiles")
  public static Object create_external_files(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // From here to the end of the class, every creator builds its component with (0, 0, className)
    // and passes it to createDslItem with the optional first argument. Each one differs from the
    // others only in the class it instantiates.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DExternalFilesComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="agreementInfo")
  public static Object create_agreement_info(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag is "agreementInfo" and the class is DAgreementDocInfoComponent. The separate
    // "agreement" tag further down builds a DAgreementComponent.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DAgreementDocInfoComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="externalApplication")
  public static Object create_externalApplication(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DExternalAppComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="sqlOperator")
  public static Object create_sqlOperator(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The script name and the class name differ here: "sqlOperator" builds a DSpExecComponent.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSpExecComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="nodeLauncher")
  public static Object create_nodeLauncher(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DNodeLauncherComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="replicaLauncher")
  public static Object create_replicaLauncher(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // This is the non-deprecated counterpart that replicaLauncher_v4 does not share.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DReplicaLauncherComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="ganttChart")
  public static Object create_ganttChart(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DGanttChartComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="reportLauncher")
  public static Object create_reportLauncher(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DReportLauncherComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="signSelector")
  public static Object create_signSelector(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSignSelectorComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="signEditor")
  public static Object create_signEditor(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSignEditorComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="userEditor")
  public static Object create_userEditor(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DEditUserComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="formLauncher")
  public static Object create_formLauncher(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DFormLauncherComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="formSelector")
  public static Object create_formSelector(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag "formSelector" builds a DFormRowSelectorComponent, not a class named after the tag.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DFormRowSelectorComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="periodAdjust")
  public static Object create_periodAdjust(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DPeriodAdjust(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="serverTask")
  public static Object create_serverTask(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // This "serverTask" lives in the client library and receives the caller's class name like its
    // neighbours. The server library has no creator with this tag.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerTask(0, 0, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="script")
  public static Object create_script(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag "script" builds a DScriptLauncher. In the server library, a Java method of the same
    // name, create_script, is tagged "module" and builds a DServerSideScript instead.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DScriptLauncher(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="messageExchange")
  public static Object create_messageExchange(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DMessageExchange(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="dataLocator")
  public static Object create_dataLocator(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDatalocator(0, 0, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="agreement")
  public static Object create_agreement(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DAgreementComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="popupMenu")
  public static Object create_popupmenu(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The popup menu component follows the same (0, 0, className) construction as the other
    // components.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DPopupMenuComponent(0, 0, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="scanBarcode")
  public static Object create_scanBarcode(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag "scanBarcode" builds a DBarcodeScanner.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DBarcodeScanner(0, 0, thisObj.getClassName()));}


  @SmartScriptableObject.FunctionTag(name="paramsInput")
  public static Object create_paramsInput(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParamsInputComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="security")
  public static Object create_security(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The security component gets the same zeros and caller class name as the rest. No extra
    // argument checking is done here.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSecurityComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="spellCheck")
  public static Object create_spellCheck(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSpellCheckComponent(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="dbfReader")
  public static Object create_dbfReader(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DDbfReader(0, 0, thisObj.getClassName()));}

  @SmartScriptableObject.FunctionTag(name="documentComponent")
  public static Object create_documentComponent(Context cx, Scriptable thisObj, Object[] args, Function funObj){
    // This creator has the same shape as the others: the first argument or null, a (0, 0,
    // className) component, and the result of createDslItem returned as is.
    return createDslItem(thisObj, args.length != 0 ? args[0]:null, new DDocumentComponent(0, 0, thisObj.getClassName()));
  }

}

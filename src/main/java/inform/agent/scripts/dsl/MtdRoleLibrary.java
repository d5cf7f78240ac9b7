/*
 * Defines the role library: it links to its parent scope, reports "MtdRole" as its class name and
 * adds no creators of its own.
 */
package inform.agent.scripts.dsl;

import org.mozilla.javascript.Scriptable;

public class MtdRoleLibrary extends MtdDslLibrary {
  public MtdRoleLibrary(Scriptable scope) {
    this.setParentScope(scope);
  }

  @Override
  public String getClassName() {
    return "MtdRole";
  }

}

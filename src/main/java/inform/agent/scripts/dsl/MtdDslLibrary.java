package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DItem;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Base of the DSL libraries (MtdForm, MtdModule, MtdServer, MtdJob...): their functions create the metadata
 * objects described by the DSL text of a node.
 */
public abstract class MtdDslLibrary extends SmartScriptableObject {
    public MtdDslLibrary() {
    }

    /**
     * Fills the new item from the script object given to the creating function and hands the item to the script.
     *
     * @param thisObj the library whose function is called
     * @param content the script object describing the item, null when the function got no argument
     * @param item the new item
     * @return the item, a script object in the library's top-level scope
     */
    protected static Object createDslItem(Scriptable thisObj, Object content, DItem item) {
        Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
        item.setParentScope(scope);
        item.setPrototype(ScriptableObject.getObjectPrototype(scope));
        if (content != null)
            item.loadScriptValue(content);
        return item;
    }
}

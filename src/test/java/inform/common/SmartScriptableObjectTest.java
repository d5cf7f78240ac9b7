/*
 * Checks through Rhino that @FunctionTag methods and @PropertyTag getters of a
 * SmartScriptableObject subclass show up in script as functions and properties, including renamed
 * ones. It also covers inheritance and overriding in a subclass, and how a Java exception reaches
 * the caller. Each case evaluates a script against a fresh standard scope in which the tested
 * object is bound as obj.
 */
package inform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

class SmartScriptableObjectTest {

    /**
     * value has only a tagged getter, while label also has an untagged setter that scripts still
     * use.
     */
    public static class Counter extends SmartScriptableObject {
        private int value;
        private String label = "";

        @FunctionTag
        public int add(int delta) {
            // Returns the new total, so calls accumulate on the same object.
            return value += delta;
        }

        @FunctionTag(name = "describe")
        public String describeValue(String prefix, Object suffix) {
            // A missing second argument arrives as Undefined.instance, not null.
            return prefix + ":" + value + ":" + (suffix == Undefined.instance ? "none" : suffix);
        }

        @FunctionTag
        public static Object count(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
            return ((Counter) thisObj).value + args.length;
        }

        @FunctionTag
        public void fail() {
            throw new IllegalStateException("boom");
        }

        @PropertyTag
        public int getValue() {
            return value;
        }

        @PropertyTag
        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @PropertyTag
        public boolean isPositive() {
            return value > 0;
        }
    }

    public static class Special extends Counter {
        /**
         * Reuses the name "describe" with no parameters, replacing the inherited two-argument
         * version.
         */
        @FunctionTag(name = "describe")
        public String special() {
            return "special";
        }
    }

    private static Object eval(Scriptable obj, String script) {
        // enter and exit are paired in finally, so the thread's context is released even when the
        // script throws.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "obj", obj);
            return Context.toString(cx.evaluateString(scope, script, "test", 1, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Trace: f(2) gives 2 and add('3') gives 5, then describe returns "n1:5:none" and "x:5:y", and
     * count(1, 2) returns 5 + 2 = 7.
     */
    @Test
    void taggedMethodsAreScriptFunctions() {
        // аргументы приводятся к типам Java, функция привязана к объекту, varargs получает его как thisObj
        assertEquals("n1:5:none,x:5:y,7", eval(new Counter(),
                "var f = obj.add; f(2); obj.add('3');"
                + "[obj.describe('n' + 1), obj.describe('x', 'y'), obj.count(1, 2)].join()"));
    }

    @Test
    void taggedGettersAreScriptProperties() {
        // value без сеттера не меняется, label пишется через setLabel, isPositive -> positive
        Counter counter = new Counter();
        // Trace: add(-1) sets value to -1, label becomes "L-1", writing 10 to value is ignored,
        // positive is false, and label is found as a property.
        assertEquals("L-1,-1,false,true", eval(counter,
                "obj.add(-1); obj.label = 'L' + obj.value; obj.value = 10;"
                + "[obj.label, obj.value, obj.positive, 'label' in obj].join()"));
        // The script's assignment reached the Java field.
        assertEquals("L-1", counter.getLabel());
    }

    @Test
    void subclassInheritsAndOverridesTags() {
        Special special = new Special();
        // add(1) sets value to 1 and the overriding describe returns "special", giving "special1".
        assertEquals("special1", eval(special, "obj.add(1); obj.describe() + obj.value"));
        // The script class name is the simple Java class name.
        assertEquals("Special", special.getClassName());
    }

    @Test
    void javaExceptionReachesScript() {
        // Rhino wraps the Java exception, and the original is kept inside the wrapper.
        WrappedException e = assertThrows(WrappedException.class, () -> eval(new Counter(), "obj.fail()"));
        assertInstanceOf(IllegalStateException.class, e.getWrappedException());
    }
}

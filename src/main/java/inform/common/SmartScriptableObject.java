/*
 * Publishes annotated Java methods of a Rhino ScriptableObject subclass to scripts. The member
 * list for each concrete class is built once by reflection and cached in MEMBERS, and every new
 * instance defines those members on itself. FunctionTag methods become non-enumerable
 * TaggedFunction values bound to that instance, and PropertyTag getters become getter/setter
 * properties. Arguments are converted from JS to Java in toJava and results back with
 * Context.javaToJS. get patches arrays returned by property getters so that scripts receive them
 * with a scope.
 */
package inform.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.Undefined;

/**
 * Объект скрипта, публикующий помеченные члены Java-класса:
 * методы с {@link FunctionTag} - как функции, геттеры getXxx()/isXxx() с {@link PropertyTag} - как свойства xxx
 * (сеттер setXxx(value) подбирается по имени, без него свойство только для чтения).
 * Члены определяются на самом объекте при создании, функции привязаны к нему.
 */
public abstract class SmartScriptableObject extends ScriptableObject {

    /**
     * Метод - функция скрипта с именем name (по умолчанию имя метода).
     * Аргументы и результат преобразуются между JS и Java; статический метод вида
     * (Context cx, Scriptable thisObj, Object[] args, Function funObj) получает аргументы как есть,
     * а thisObj - объект, на котором определена функция.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface FunctionTag {
        String name() default "";
    }

    /** Геттер - свойство скрипта. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface PropertyTag {
    }

    /**
     * Runs for every instance, but the reflection runs only on the first instance of each class
     * because MEMBERS caches the member list. Properties get attribute 0, so they are enumerable.
     * Functions get DONTENUM, so for-in over the object lists only properties.
     */
    public SmartScriptableObject() {
        for (Member member : MEMBERS.get(getClass())) {
            if (member.property)
                defineProperty(member.name, null, member.method, member.setter, 0);
            else
                defineProperty(member.name, new TaggedFunction(this, member), DONTENUM);
        }
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    /** Значения свойств-геттеров - массивы Java и массивы без области видимости - отдаются скрипту массивами JS. */
    @Override
    public Object get(String name, Scriptable start) {
        Object value = super.get(name, start);
        // Values pass through unchanged unless they are Java arrays or NativeArrays created
        // without a prototype; only these two kinds need a scope to behave as script arrays.
        if (value == null || !(value.getClass().isArray() || value instanceof NativeArray && ((NativeArray)value).getPrototype() == null))
            return value;
        Context cx = Context.getCurrentContext();
        // An object with a parent scope uses its own top-level scope. A detached object borrows
        // the scope of the script call currently running on this thread, if there is one. With
        // neither, the array is returned as is.
        Scriptable scope = getParentScope() != null ? getTopLevelScope(this)
                : cx != null && ScriptRuntime.hasTopCall(cx) ? ScriptRuntime.getTopCallScope(cx) : null;
        if (scope == null)
            return value;
        if (value instanceof NativeArray) {
            // The NativeArray is patched in place, so later reads of the same array through this
            // getter find it already has a prototype.
            ScriptRuntime.setBuiltinProtoAndParent((NativeArray)value, scope, TopLevel.Builtins.Array);
            return value;
        }
        return Context.javaToJS(value, scope);
    }

    /**
     * Exact parameter list of a raw-arguments function. Arrays.equals is order-sensitive, so a
     * static method taking these types in another order is called as an ordinary converted method.
     */
    private static final Class<?>[] VAR_ARGS = {Context.class, Scriptable.class, Object[].class, Function.class};

    /**
     * One published member: the script name, the getter or function method, and the setter. setter
     * is null for functions and for properties without a matching setXxx.
     */
    private static final class Member {
        final String name;
        final Method method;
        final Method setter;
        final boolean property;

        Member(String name, Method method, Method setter, boolean property) {
            this.name = name;
            this.method = method;
            this.setter = setter;
            this.property = property;
            // классы бывают непубличными (вложенные private)
            method.setAccessible(true);
            if (setter != null)
                setter.setAccessible(true);
        }
    }

    /** Помеченные члены класса; одноименный член наследника перекрывает член предка. */
    private static final ClassValue<List<Member>> MEMBERS = new ClassValue<List<Member>>() {
        // Walks from the concrete class up to, but not including, SmartScriptableObject, so a
        // subclass's member is seen first and names.add drops the ancestor's member of the same
        // name. Functions and properties share one name space.
        @Override
        protected List<Member> computeValue(Class<?> type) {
            List<Member> members = new ArrayList<>();
            Set<String> names = new HashSet<>();
            for (Class<?> c = type; c != SmartScriptableObject.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    FunctionTag function = method.getAnnotation(FunctionTag.class);
                    if (function != null) {
                        String name = function.name().isEmpty() ? method.getName() : function.name();
                        if (names.add(name))
                            members.add(new Member(name, method, null, false));
                    } else if (method.isAnnotationPresent(PropertyTag.class)) {
                        // Strips "is" or otherwise three characters and lower-cases the first
                        // letter. getTotalCount gives "totalCount" with setter setTotalCount, and
                        // isVisible gives "visible" with setter setVisible.
                        String suffix = method.getName().substring(method.getName().startsWith("is") ? 2 : 3);
                        String name = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
                        if (names.add(name))
                            members.add(new Member(name, method, findSetter(type, "set" + suffix), true));
                    }
                }
            }
            return members;
        }
    };

    /**
     * Looks up the setter among the public methods of the concrete class, inherited ones included.
     * It matches only the name and a single parameter; the parameter type is not checked, and the
     * first match returned by getMethods wins.
     */
    private static Method findSetter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1)
                return method;
        }
        return null;
    }

    /**
     * Object parameters get the raw script value, so undefined still reaches the method. Only a
     * CharSequence, such as a concatenated JS string, becomes String. Primitive parameters follow
     * the JS conversions: "5" becomes 5 for an int, undefined becomes false for a boolean. For any
     * other type, null and undefined become null, and everything else goes through
     * Context.jsToJava.
     */
    private static Object toJava(Context cx, Scriptable scope, Object value, Class<?> type) {
        // Object - как есть (методы сами различают undefined), только строки JS приводятся к String
        if (type == Object.class)
            return value instanceof CharSequence ? value.toString() : value;
        // примитивы - по правилам JS (ToNumber, ToInt32, ToBoolean)
        if (type.isPrimitive())
            return FunctionObject.convertArg(cx, scope, value, FunctionObject.getTypeTag(type));
        if (value == null || Undefined.isUndefined(value))
            return null;
        return Context.jsToJava(value, type);
    }

    private static final class TaggedFunction extends BaseFunction {
        private final SmartScriptableObject owner;
        private final Member member;
        private final boolean varArgs;

        TaggedFunction(SmartScriptableObject owner, Member member) {
            this.owner = owner;
            this.member = member;
            // Only a static method whose parameters exactly match VAR_ARGS gets the raw arguments;
            // every other method has its arguments converted one by one.
            varArgs = Modifier.isStatic(member.method.getModifiers())
                    && Arrays.equals(member.method.getParameterTypes(), VAR_ARGS);
        }

        @Override
        public String getFunctionName() {
            return member.name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method method = member.method;
            try {
                if (varArgs)
                    return method.invoke(null, cx, owner, args, this);
                Class<?>[] types = method.getParameterTypes();
                Object[] javaArgs = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    javaArgs[i] = toJava(cx, scope, i < args.length ? args[i] : Undefined.instance, types[i]);
                Object result = method.invoke(owner, javaArgs);
                if (method.getReturnType() == void.class)
                    return Undefined.instance;
                // массив, созданный в Java без области видимости, получает прототип Array (join, push ...)
                if (result instanceof NativeArray && ((NativeArray)result).getPrototype() == null)
                    ScriptRuntime.setBuiltinProtoAndParent((NativeArray)result, scope, TopLevel.Builtins.Array);
                return Context.javaToJS(result, scope);
            } catch (Exception e) {
                // throwAsScriptRuntimeEx unwraps InvocationTargetException, so scripts see the
                // method's own exception. It never returns; the throw only satisfies the compiler.
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }
}

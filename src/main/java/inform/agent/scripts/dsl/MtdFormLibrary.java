/*
 * Gives Rhino scripts one static factory per form element kind, from the form itself to buttons,
 * grids, trees and calendars. Each factory builds a fresh metadata object and passes it to the
 * inherited createDslItem, together with the calling this object and the first script argument (or
 * null when there is none), then returns whatever createDslItem returns. The factories keep no
 * state of their own, so every call yields a new, separate element. The constructor only hands the
 * scope to the superclass.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DDeprecatedControl;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DFormAnaliticTable;
import inform.agent.mtd.obj.DFormButton;
import inform.agent.mtd.obj.DFormCalendar;
import inform.agent.mtd.obj.DFormCheckBox;
import inform.agent.mtd.obj.DFormDiagram;
import inform.agent.mtd.obj.DFormDocument;
import inform.agent.mtd.obj.DFormEdit;
import inform.agent.mtd.obj.DFormFrame;
import inform.agent.mtd.obj.DFormGrid;
import inform.agent.mtd.obj.DFormImage;
import inform.agent.mtd.obj.DFormLabel;
import inform.agent.mtd.obj.DFormMetaTree;
import inform.agent.mtd.obj.DFormNavigator;
import inform.agent.mtd.obj.DFormPageControl;
import inform.agent.mtd.obj.DFormPanel;
import inform.agent.mtd.obj.DFormRadioButton;
import inform.agent.mtd.obj.DFormScheme;
import inform.agent.mtd.obj.DFormSplitter;
import inform.agent.mtd.obj.DFormTabs;
import inform.agent.mtd.obj.DFormTabshit;
import inform.agent.mtd.obj.DFormTree;
import inform.common.SmartScriptableObject.FunctionTag;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 *
 * Класс-сервис, позволяет упростить обращение к методам DSL
 *
 * перечень поддерживаемых объектов смотри ниже
 *
 */
public class MtdFormLibrary extends MtdModuleLibrary {

    /**
     * basic constructor
     *
     * @param scope rhino's scope
     */
    public MtdFormLibrary(Scriptable scope) {
        // The scope goes straight to the superclass; this class adds no fields, so nothing else
        // needs to be set up here.
        super(scope);
    }

    /**
     * @return class name for Rhino
     */
    @Override
    public String getClassName() {
        // Rhino uses this name to identify the class, and it differs from the Java class name, so
        // script-side references must use this string.
        return "MtdForm";
    }


    /**
     * Every factory below has the same four-parameter shape; only the tag name and the constructed
     * object change between them.
     */
    @FunctionTag(name = "form")
    public static Object create_form(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // When a script calls form() with no arguments, args is an empty array, and reading
        // args[0] would throw ArrayIndexOutOfBoundsException, so null is passed instead; any
        // arguments past the first are ignored.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DForm()
        );
    }

    /**
     * The comboBox, ole, repair, html and flash factories all build a DDeprecatedControl.
     */
    @FunctionTag(name = "comboBox")
    public static Object create_comboBox(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // The first constructor argument (6 here, then 16, 18, 19 and 28 below) is the only value
        // that sets these five deprecated factories apart; the remaining six are zeros.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DDeprecatedControl(6, 0, 0, 0, 0, 0, 0));
    }

    /**
     * Same pattern as comboBox, with 16 as the first argument.
     */
    @FunctionTag(name = "ole")
    public static Object create_ole(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DDeprecatedControl(16, 0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Same pattern, with 18 as the first argument.
     */
    @FunctionTag(name = "repair")
    public static Object create_repair(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DDeprecatedControl(18, 0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Same pattern, with 19 as the first argument.
     */
    @FunctionTag(name = "html")
    public static Object create_html(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DDeprecatedControl(19, 0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Same pattern, with 28 as the first argument.
     */
    @FunctionTag(name = "flash")
    public static Object create_flash(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DDeprecatedControl(28, 0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "button")
    public static Object create_button(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Unlike form, label, edit and calendar, which use no-argument constructors, this control
        // gets six explicit zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormButton(0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * The tag name "tabShit" and the method name create_tabshit are spelled differently, so
     * renaming one does not rename the other.
     */
    @FunctionTag(name = "tabShit")
    public static Object create_tabshit(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormTabshit on each call, just as the other six-zero-argument controls
        // do.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormTabshit(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "diagram")
    public static Object create_diagram(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormDiagram(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "document")
    public static Object create_document(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormDocument; the null-or-first-argument rule is the same as for form.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormDocument(0, 0, 0, 0, 0, 0));
    }

    @FunctionTag(name = "label")
    public static Object create_label(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // DFormLabel is built with its no-argument constructor.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormLabel()
        );
    }

    @FunctionTag(name = "edit")
    public static Object create_edit(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // DFormEdit also uses its no-argument constructor.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormEdit()
        );
    }

    @FunctionTag(name = "radioButton")
    public static Object create_radioButton(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Each call returns a separate radio button, so radio buttons made by different calls
        // share no instance.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormRadioButton(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "image")
    public static Object create_image(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormImage(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "tabs")
    public static Object create_tabs(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormTabs(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "checkBox")
    public static Object create_checkBox(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Same pattern as the other six-zero-argument controls.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormCheckBox(0, 0, 0, 0, 0, 0)
        );

    }

    @FunctionTag(name = "splitter")
    public static Object create_splitter(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormSplitter with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormSplitter(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "scheme")
    public static Object create_scheme(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormScheme with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormScheme(0, 0, 0, 0, 0, 0)
        );
    }

    @FunctionTag(name = "panel")
    public static Object create_panel(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormPanel with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormPanel(0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * The tag "pages" does not match the method name create_panes, and both differ from the built
     * type DFormPageControl, so search by the tag when tracing script calls.
     */
    @FunctionTag(name = "pages")
    public static Object create_panes(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormPageControl(0, 0, 0, 0, 0, 0)
        );

    }

    @FunctionTag(name = "navigator")
    public static Object create_navigator(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormNavigator with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormNavigator(0, 0, 0, 0, 0, 0)
        );

    }
    @FunctionTag(name = "frame")
    public static Object create_frame(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormFrame with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormFrame(0, 0, 0, 0, 0, 0)
        );

    }

    /**
     * Metadata viewer
     * @param cx any
     * @param thisObj any
     * @param args any
     * @param funObj any
     * @return new DFormMetaTree item
     */
    @FunctionTag(name = "metatree")
    public static Object create_metatree(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormMetaTree with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormMetaTree(0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Grid (table view) value viewer
     * @param cx any
     * @param thisObj any
     * @param args any
     * @param funObj any
     * @return new DFormGrid item
     */
    @FunctionTag(name = "grid")
    public static Object create_grid(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormGrid with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormGrid(0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Tree view
     * @param cx any
     * @param thisObj any
     * @param args any
     * @param funObj any
     * @return created DFormTree
     */
    @FunctionTag(name = "tree")
    public static Object create_tree(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Creates a new DFormTree with six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null
                , new DFormTree(0, 0, 0, 0, 0, 0)
        );
    }


    /**
     * Analitical view
     * @param cx - environment
     * @param thisObj -
     * @param args - arguments
     * @param funObj -
     * @return created DFormAnaliticTable
     */
    @FunctionTag(name = "analitics")
    public static Object create_analitics(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // Same call as the others, written on one line; the constructed DFormAnaliticTable gets
        // six zero arguments.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null, new DFormAnaliticTable(0, 0, 0, 0, 0, 0)
        );
    }

    /**
     * Calendar view
     * @param cx - environment
     * @param thisObj -
     * @param args - arguments
     * @param funObj -
     * @return created DFormCalendar
     */
    @FunctionTag(name = "calendar")
    public static Object create_calendar(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // DFormCalendar is the last factory here that uses a no-argument constructor.
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null, new DFormCalendar());
    }
}

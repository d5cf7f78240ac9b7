package inform.agent.mtd.obj;

import java.util.ArrayList;

/**
 * A visual element of a form holding child controls: the form itself or one of its controls.
 */
public abstract class DControl extends DComponent
{
    protected DControl()
    {
        super(true);
    }

    /**
     * Moves the control from the children of its previous parent to the children of the given one.
     */
    public void setParent(DControl parent)
    {
        if (this.parent != parent)
        {
            if (this.parent != null)
                this.parent.children.remove(this);
            this.parent = parent;
            if (parent != null)
                parent.children.add(this);
        }
    }

    @Override
    public ArrayList<DComponent> getChildren()
    {
        return children.getComponents();
    }

    protected DControl parent = null;
    protected final Controls children = new Controls(this);

    /**
     * The child controls, the "controls" array of the control in the DSL.
     */
    protected static class Controls extends DArray
    {
        Controls(DControl control)
        {
            super(control, JS_CONTROLS, 66);
        }

        @Override
        public DProperty loadScriptArrayItem(Object item)
        {
            checkAssignType(item, DFormControl.class);
            return (DFormControl)item;
        }

        /*
         * The copies are design controls of the same kind made children of this control.
         */
        @Override
        protected void doAssign(DItem source)
        {
            checkAssignType(source, getClass());
            DControl parent = (DControl)object;
            DComponent owner = parent instanceof DComponentContainer ? parent : parent.getOwner();
            for (DProperty property : ((Controls)source).properties)
            {
                checkAssignType(property, DFormControl.class);
                DFormControl sourceControl = (DFormControl)property;
                int[] header = new int[7];
                sourceControl.getHeader(header);
                DComponents.createDesignControl(header, owner, parent).assign(sourceControl);
            }
        }

        /**
         * Stores the named declarations of the controls, children first.
         */
        public StringBuilder storeNamedControls(StringBuilder out)
        {
            for (DProperty property : properties)
                if (property instanceof DControl)
                    ((DControl)property).children.storeNamedControls(out);
            for (DProperty property : properties)
                if (property instanceof DObject && ((DObject)property).isTextNameStorable())
                    property.storeTextContent(TO_STORE_NAMED_OBJECT, out, 0, false);
            return out;
        }

        public ArrayList<DComponent> getComponents()
        {
            ArrayList<DComponent> components = new ArrayList<>();
            for (DProperty property : properties)
                if (property instanceof DComponent)
                    components.add((DComponent)property);
            return components;
        }
    }
}

package inform.agent.mtd.obj;

import org.mozilla.javascript.ScriptableObject;

/**
 * Parameter binding item (a map definition in binding info).
 *
 */
public class DParameterBind extends DObject {

  // source for value of parameter is ref field value
  static public class MapField extends DObject {

    // reference to mapKind parameter in parent object
    private final DPropertyEnum mapKind;


    protected final DPropertyDatasource uid = new DPropertyDatasource(this, "datasource");
    /**
     * Declared after uid because field receives uid in its initializer. Swapping the two lines
     * would pass null.
     */
    protected final DPropertyField field = new DPropertyField(this, "field", 0, uid);

    // returns true if this map should be stored
    @Override
    public boolean isStorable() {
      // All four map objects share the parent's single mapKind, so at most one of them is storable
      // at a time.
      return (mapKind.value == 2);
    }

    /**
     * Constructor.
     * 
     * @param object the parent object property which contains this property
     * @param name name of the property
     * @param mapKind the property 'mapKind' in parent object
     */
    public MapField(DProperty object, String name, DPropertyEnum mapKind) {
      super(object, name);
      this.mapKind = mapKind;
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
      // mapKind is set after the content loads. When a script supplies several bindings, the last
      // one loaded decides mapKind.
      super.loadScriptContent(obj);
      // ensure correct value of mapKind
      mapKind.value = 2;
    }
  }

  // source for value of parameter is parameter value
  static public class MapOwnedParameters extends DObject {

    // reference to mapKind parameter in parent object
    private final DPropertyEnum mapKind;

    protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32768);

    // returns true if this map should be stored
    @Override
    public boolean isStorable() {
      // Stored only when the shared mapKind is 1.
      return (mapKind.value == 1);
    }

    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     * @param name name of the property
     * @param mapKind the property 'mapKind' in parent object
     */
    public MapOwnedParameters(DProperty object, String name, DPropertyEnum mapKind) {
      super(object, name);
      this.mapKind = mapKind;
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
      super.loadScriptContent(obj);
      // ensure correct value of mapKind
      mapKind.value = 1;
    }
  }

  // source for value of parameter is updated parameter value
  static public class MapUpdatedValue extends DObject {

    // reference to mapKind parameter in parent object
    private final DPropertyEnum mapKind;

    protected final DPropertyInt constant = new DPropertyInt(this, "constant", 33280);
    protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 33280, DATE_TIME_FUNCTION_NAMES);
    protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098, false);
    protected final DPropertyValues values;

    // returns true if this map should be stored
    @Override
    public boolean isStorable() {
      // Stored only when the shared mapKind is 0.
      return (mapKind.value == 0);
    }

    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     * @param name name of the property
     * @param mapKind the property 'mapKind' in parent object
     * @param dataType datatype of parameter (property 'dataType' in parent object)
     */
    public MapUpdatedValue(DProperty object, String name, DPropertyEnum mapKind, DPropertyEnum dataType) {
      super(object, name);
      this.mapKind = mapKind;
      // Built in the constructor because it needs the dataType argument, which field initializers
      // cannot see.
      this.values = new DPropertyValues(this, "values", dataType);
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
      super.loadScriptContent(obj);
      // ensure correct value of mapKind
      mapKind.value = 0;
    }
  }

  // source for value of parameter is control value
  static public class MapControl extends DObject {

    // reference to mapKind parameter in parent object
    private final DPropertyEnum mapKind;

    protected final DPropertyControl control = new DPropertyControl(this, "control", 1024);

    // returns true if this map should be stored
    @Override
    public boolean isStorable() {
      // Stored only when the shared mapKind is 3.
      return (mapKind.value == 3);
    }

    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     * @param name name of the property
     * @param mapKind the property 'mapKind' in parent object
     */
    public MapControl(DProperty object, String name, DPropertyEnum mapKind) {
      super(object, name);
      this.mapKind = mapKind;
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
      super.loadScriptContent(obj);
      // ensure correct value of mapKind
      mapKind.value = 3;
    }
  }

  /**
   * Must stay declared before the map fields, because they receive it in their initializers. The
   * same applies to dataType and mapUpdatedValue.
   */
  protected final DPropertyEnum mapKind = new DPropertyEnum(this, "mapKind", 32772, PARAM_MAP_VALUE_KIND_NAMES);
  protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32768);
  protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

  // flags
  protected final DPropertyBool hidden = new DPropertyBool(this, "hidden", 4098, false);
  protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false);
  protected final DPropertyBool singleValue = new DPropertyBool(this, "singleValue", 4098, false);

  // map for valueBinding, fieldBinding, ownParameterBinding or controlBinding
  protected final MapField mapField = new MapField(this, "fieldBinding", mapKind);
  protected final MapOwnedParameters mapOwnedParameters = new MapOwnedParameters(this, "ownParameterBinding", mapKind);
  protected final MapUpdatedValue mapUpdatedValue = new MapUpdatedValue(this, "valueBinding", mapKind, dataType);
  protected final MapControl mapControl = new MapControl(this, "controlBinding", mapKind);


  // ensures that property 'mapKind' is stored in script
  @Override
  public void loadScriptContent(ScriptableObject obj) {
    super.loadScriptContent(obj);
    // ensure that element 'mapKind' is marked as loaded value
    if ((scriptModifiedProperties != null) && !scriptModifiedProperties.contains(mapKind.name)) {
      scriptModifiedProperties.add(mapKind.name);
    }
  }


  /**
   * Constructor.
   * 
   * @param object the parent object property which contains this property
   * @param dslLib DSL library name
   */
  public DParameterBind(DProperty object, String dslLib) {
    // The item has no name. dsl is left unchanged when no library is given.
    super(object, null, 32);
    if (dslLib != null) {
      dsl = dslLib + ".parameterBind";
    }
  }

}

package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A component which is not displayed.
 */
public abstract class NonVisualComponent extends DComponent {

	/**
	 * Creates the new component.
	 *
	 * @param type the component type
	 * @param id the component identifier
	 * @param options the component options
	 * @param dslLib the script library prefix of the component type
	 */
	public NonVisualComponent( int type, int id, int options, String dslLib ) {
		// The DSL name is the library prefix, a dot, and the mapped type name, so type must be set
		// before dsl is built.
		super( false );
		this.type.setValue( type );
		this.id.setValue( id );
		this.options = options;
		dsl = dslLib+'.'+this.type.mapValue( this.type.value );
	}

	/**
	 * Fill the serialization header of the component with its type, identifier and options.
	 * 
	 * @param header the serialization header to be filled
	 */
	public void getHeader( int[] header ) {
		// header[2]..[5] are left unchanged
		header[ 0 ] = type.value;
		header[ 1 ] = id.value;
		header[ 6 ] = options;
	}

	@Override
	public boolean isTextNameStorable() {
		// A component is stored by name in text only when it has a script name. Otherwise the
		// inherited naming is used.
		return !scriptName.isEmpty();
	}

	@Override
	public StringBuilder storeTextName( StringBuilder out ) {
		if (scriptName.isEmpty()) {
			return super.storeTextName( out );
		}
		return out.append( scriptName.value );
	}

	@Override
	public String getDescription() {
		// Without a description, the title mapped from the component type is shown.
		return !description.isEmpty() ?
				description.value : DPropertyEnum.mapValue( type.value, COMPONENT_VALUES, DItem.COMPONENT_TITLES );
	}

	@Override
	public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {
		// The header is refreshed first so the stored type, id and options match the current
		// values.
		getHeader( header );
		super.storeTaggedContent( header, out );
	}

	/**
	 * The type of the component, set by the constructor.
	 */
	protected final DPropertyEnum type = new DPropertyEnum( this, "component", 32769,
			COMPONENT_VALUES, COMPONENT_NAMES );

	/**
	 * The component options stored in the header.
	 */
	protected int options;
}

/*
 * Reports the state of each installed assembly by merging three sources: state records stored in
 * the metabase, the assemblies currently available, and the assemblies the engine has active. Each
 * assembly is written into one tagged buffer as a group of name, version, title and state tags,
 * and the buffer is sent as the result. Assemblies that are active but no longer available come
 * first, marked as active-but-missing. Every available assembly follows with its active or
 * inactive state and any stored timestamps and flags. Both lists are sorted by name, then version,
 * so the output order is stable.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.Assemblies;
import inform.agent.mtd.Assembly;
import inform.agent.mtd.MtdEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Getting assemblies information for current application version
 */
public class GetAssembliesState extends Request
	{
	/** assembly name */
	public final int		TAG_ASSEMBLY_STATE_NAME			= 1;
	/** assembly version */
	public final int		TAG_ASSEMBLY_STATE_VERSION		= 2;
	/** assembly title */
	public final int		TAG_ASSEMBLY_STATE_TITLE		= 3;
	/** assembly state */
	public final int		TAG_ASSEMBLY_STATE_STATE		= 4;
	/** assembly enabling time */
	public final int		TAG_ASSEMBLY_STATE_ENABLED_AT	= 5;
	/** assembly applying time */
	public final int		TAG_ASSEMBLY_STATE_APPLIED_AT	= 6;
	/** assembly verification time */
	public final int		TAG_ASSEMBLY_STATE_VERIFIED_AT	= 7;
	/** assembly applied flag */
	public final int		TAG_ASSEMBLY_STATE_APPLIED		= 8;
	/** assembly verified flag */
	public final int		TAG_ASSEMBLY_STATE_VERIFIED		= 9;
	
	/** the assembly is inactive */
	public final int		ASSEMBLY_STATE_INACTIVE			= 0;
	/** the assembly is active */
	public final int		ASSEMBLY_STATE_ACTIVE			= 1;
	/** the assembly is active, but no more available */
	public final int		ASSEMBLY_STATE_ACTIVE_MISSING	= 2;
	
	public GetAssembliesState ( final RequestHeader rq )
		{
		super ( rq, RequestDuration.NORMAL );
		}

	@Override
	public void execute () throws Throwable
		{
		final ByteArrayOutputStream result = new ByteArrayOutputStream ();
		final TaggedWriter out = new TaggedWriter ( result );

		final ArrayList <Assemblies.AssemblyState> states;
			{	
			// The connection is needed only to read the stored states, and it is closed in finally
			// before any output is built, so later steps never touch the database.
			final Connector.Metabase metabase = new Connector.Metabase ();
			try
				{
				states = Assemblies.readAssembliesState ( ssContext, metabase );
				}
			finally
				{
				metabase.close ();
				}
			}
		// States are keyed by themselves so that they can later be looked up by an Assembly. Such
		// a lookup only finds a state when the two types' equals and hashCode agree; otherwise the
		// available assembly is written without timestamps or flags.
		final HashMap <Object, Assemblies.AssemblyState> stateMap = new HashMap <> ();
		for ( final Assemblies.AssemblyState s: states )
			stateMap.put ( s, s );
		
		ArrayList <Assembly>	available = Assemblies.getAvailableAssemblies ();
		
		// Names and versions are strings, so the order is lexicographic: version "10" sorts before
		// "9".
		available.sort ( Comparator.comparing ( Assembly::getAssemblyName ).thenComparing ( Assembly::getAssemblyVersion ) );
		
		final HashSet <Object>
			availableSet = new HashSet <> ( available );
		
		ArrayList <Assembly>
			active = MtdEngine.getActiveAssemblies ();
		
		HashSet <Object>
			activeSet = null;
		// With no active list, nothing is reported as missing and every available assembly is
		// written as inactive.
		if ( active != null )
			{
			active.sort ( Comparator.comparing ( Assembly::getAssemblyName ).thenComparing ( Assembly::getAssemblyVersion ) );
			activeSet = new HashSet <> ( active );
			//	first out those assemblies that were active, but now are no more available
			for ( Assembly a: active )
				if ( !availableSet.contains ( a ) )
					{
					out.putString ( TAG_ASSEMBLY_STATE_NAME, a.getAssemblyName () );
					out.putString ( TAG_ASSEMBLY_STATE_VERSION, a.getAssemblyVersion () );
					out.putString ( TAG_ASSEMBLY_STATE_TITLE, a.getTitle () );
					out.putInt32 ( TAG_ASSEMBLY_STATE_STATE, ASSEMBLY_STATE_ACTIVE_MISSING );
					}
			}

		for ( Assembly a: available )
			{
			out.putString ( TAG_ASSEMBLY_STATE_NAME, a.getAssemblyName () );
			out.putString ( TAG_ASSEMBLY_STATE_VERSION, a.getAssemblyVersion () );
			out.putString ( TAG_ASSEMBLY_STATE_TITLE, a.getTitle () );

			//	and now the active/inactive state itself
			out.putInt32 ( TAG_ASSEMBLY_STATE_STATE,
				activeSet != null && activeSet.contains ( a ) ? ASSEMBLY_STATE_ACTIVE : ASSEMBLY_STATE_INACTIVE );

			Assemblies.AssemblyState s = stateMap.get ( a );
			// Zero timestamps and false flags are left out rather than written, so the client must
			// treat a missing tag as unset.
			if ( s != null )
				{
				//	enabled
				if ( s.enabledAt != 0 )
					out.putDouble ( TAG_ASSEMBLY_STATE_ENABLED_AT, s.enabledAt );
				//	applied timestamp
				if ( s.appliedAt != 0 )
					out.putDouble ( TAG_ASSEMBLY_STATE_APPLIED_AT, s.appliedAt );
				//	verified
				if ( s.verifiedAt != 0 )
					out.putDouble ( TAG_ASSEMBLY_STATE_VERIFIED_AT, s.verifiedAt );
				//	applied
				if ( s.applied )
					out.putEmpty ( TAG_ASSEMBLY_STATE_APPLIED );
				//	verified
				if ( s.verified )
					out.putEmpty ( TAG_ASSEMBLY_STATE_VERIFIED );
				}
			}

		out.flush ();
		sendResult ( result.internalBuffer (), result.size () );
		}
	}

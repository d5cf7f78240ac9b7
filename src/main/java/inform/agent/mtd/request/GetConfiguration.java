/*
 * Returns a stored configuration blob for the requesting user and the request's node, chosen by a
 * configuration type read from the request body. The body is parsed first, then one row is queried
 * from the metadata configuration table, and its blob is sent back unchanged.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;

import java.sql.SQLException;

public class GetConfiguration extends Request
	{
	/** type of requested configuration*/
	public static final int TAG_CONF_TYPE 					= 1;

    /**
     * Stays 0 when the request carries no type tag; if the tag is repeated, the last value wins.
     */
    private int confType = 0;
	
	/**
	 * Конструктор
	 * @param rq	объект заголовка запроса
	 */
	public GetConfiguration ( final RequestHeader rq )
		{
		super ( rq, RequestDuration.NORMAL );
		}

	void parseRequestParams () throws Throwable
		{
		final TaggedReader reader = createRequestContentReader ();

		while ( reader.next () )
			{
			switch ( reader.getCurrentTag () )
				{
				case TAG_CONF_TYPE:
                    confType = reader.getInt ();
					break;
				}
			}
    }

	/**
	 * выполнить запрос
	 */
	@Override
	public void execute () throws Throwable
		{
        byte[] confContent = null;

		final Connector.Metabase db = new Connector.Metabase ();
		try
			{
			parseRequestParams ();
			final double nodeId = rq.nodeId;
			final double userId = getUserID ();

            // Parameters are bound in the order user, node, type. The result set, the statement
            // and the connection are each closed in their own finally block, innermost first.
            PreparedStatement stmt = db.connection ().prepareStatement ( "GetConfiguration",
                "SELECT id, conf_content FROM " + MetadataNodeReader.mtdConfTableName + " WHERE conf_user=? AND node_id=? AND conf_type=?" );
            try
                {
                stmt.setDouble ( 1, userId );
                stmt.setDouble ( 2, nodeId );
                stmt.setInt ( 3, confType );

                final ResultSet rs = stmt.executeQuery ( null );
                double recId = 0.0;
                try 
                	{
                    // Only the first matching row is used; any further rows are ignored.
                    if ( rs.next () )
                		{
                        recId = rs.getDouble ( 1 );
                        confContent = rs.getBlobBytes ( 2 );
                		}
                    } 
                catch ( SQLException e ) 
                	{
                    // recId is still 0 if the failure happened before the first column was read.
                    Core.logger.warn ( "Couldn't read configuration" + ( " recId=" + recId ) );
                    throw e;
                	} 
                finally 
                	{
                    rs.close ();
                	}
                } 
            finally 
            	{
                stmt.close ();
            	}
			
			}
		finally
			{
			db.close ();
			}

        // When no row matched, execute returns without calling sendResult.
        if ( confContent != null )
        	{
            sendResult ( confContent );
        	}
		}
	}

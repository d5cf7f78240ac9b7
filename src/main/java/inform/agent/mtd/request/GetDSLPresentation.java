/*
 * Returns a node's DSL text as UTF-8 bytes. The node is first resolved to its real node. If its
 * type has no DSL form, the request fails with an error that names the node and its type title,
 * and only otherwise is the pin id read from the request. Stored DSL text from the node content is
 * preferred; otherwise the text is generated from that content.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DslRuntime;

public class GetDSLPresentation extends Request
	{
	/** pin identifier */
	public static final int TAG_GET_DSL_PRESENTATION_PIN_ID		= 1;
	
	/**
	 * подготовить получение DSL-представления узла
	 * @param rq	заголовок запроса
	 */
	public GetDSLPresentation ( final RequestHeader rq )
		{
		super ( rq, RequestDuration.NORMAL );
		}

	@Override
	public void execute () throws Throwable
		{
		//	идентификатор узла
		final double nodeId = getTranslatedNodeID ();
		final BasicNode node = MtdEngine.getValidNode ( nodeId ).getRealNode ();
		if ( DslRuntime.isUnsupportedDslPresentation ( node.getType () ) )
			{
			final StringBuilder detail = new StringBuilder ();
			MtdEngine.appendNodeNameForLog ( detail, nodeId );
			detail.append ( "\nТип узла " ).append (
				DPropertyEnum.mapValue ( node.getType (), DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES ) );
			throw new InformException ( "DSL не поддерживается для данного типа узла" ).detail ( detail.toString () );
			}

		double pinId = 0.0;
		//	далее считыванием опций из запроса
		final TaggedReader in = createRequestContentReader ();
		while ( in.next () )
			switch ( in.getCurrentTag () )
				{
				case TAG_GET_DSL_PRESENTATION_PIN_ID:
					pinId = in.getDouble ();
					break;
				}
		//	get our content
		final BasicNode.NodeContent nodeContent = node.getNodeContent ( pinId, pinId == 0.0 );
		// Stored DSL text is sent as is; DslRuntime builds the text only when no stored text is
		// present.
		if ( nodeContent.dslContent != null )
			sendResult ( nodeContent.dslContent.getBytes ( TaggedWriter.UTF8 ) );
		else
			sendResult ( DslRuntime.getDslPresentation ( this, nodeId, node.getName (), node.getType (),
				nodeContent.content ).getBytes ( TaggedWriter.UTF8 ) );
		}
	}

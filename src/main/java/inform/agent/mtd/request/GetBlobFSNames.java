/*
 * Lists the mount names of the binary (Blob) file system, writing each one as a repeated string
 * tag into a tagged buffer that is sent as the result; with no mounts, the result is empty.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

public class GetBlobFSNames extends Request
	{
	/** mount name of a binary (Blob) file system */
	private final static int TAG_MOUNT_NAME = 1;

	public GetBlobFSNames ( final RequestHeader rq )
		{
		super ( rq, RequestDuration.SHORT );
		}

	/**
	 * execute the request
	 */
	@Override
	public void execute () throws Throwable
		{
		final ByteArrayOutputStream result = new ByteArrayOutputStream ();
		final TaggedWriter out = new TaggedWriter ( result );

		// Names are written in the order the file system returns them.
		final String[] names = Core.blobFS.getMountNames ();
		for ( String name : names )
			out.putString ( TAG_MOUNT_NAME, name );
		
		out.flush ();
		sendResult ( result.internalBuffer (), result.size () );
		}
	}

/*
 * Reads and writes a server task component. loadTaggedContent loops over tags until tag 0, sending
 * known ones to their properties and passing the rest to the base loadTag. storeTaggedContent
 * fills the header and then writes each property under its own tag, ending with the nested launch
 * parameters.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerTask extends NonVisualComponent
{
	public DServerTask(final int id,final int options,final String dslLib)
	{
		super(9,id,options,dslLib);
	}

	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException
	{
		while (true)
			switch (in.getNextTag())
			{
			// The node reference sits in the tag after the 0x28 marker and is loaded only if that
			// tag is 0x97; otherwise the tag just read is left unprocessed.
			case 0x28:
				if (in.next() && in.getCurrentTag()==0x97)
					nodeRef.loadTaggedContent(in);
				continue;
			case 0x29:
				taskMode.loadTaggedContent(in);
				continue;
			case 0x2A:
				launchParams.loadTaggedContent(in.getSubStreamReader());
				continue;
			case 0x2B:
				closeMode.loadTaggedContent(in);
				continue;
			case 0x2C:
				caption.value=in.getString();
				continue;
			case 0x2D:
				// 0x2D has no payload, so its presence alone sets dontAskParam; storeTaggedContent
				// writes it only when the flag is true.
				dontAskParam.value=true;
				continue;
			case 0x2E:
				onComplete.loadTaggedContent(in);
				continue;
			case 0x2F:
				onError.loadTaggedContent(in);
				continue;
			// Tag 0 ends this component's content.
			case 0x00:
				return;
			default:
				super.loadTag(in);
				continue;
			}
	}

	@Override
	public void storeTaggedContent(final int[] header,final TaggedWriter out) throws IOException
	{
		getHeader(header);
		taskMode.storeTaggedContentAs(0x29, out);
		closeMode.storeTaggedContentAs(0x2B, out);
		// The marker pair is written only for a non-default node reference, in the 0x28-then-0x97
		// order that load expects.
		if (!nodeRef.isDefault())
		{
			out.putEmpty(0x28);
			nodeRef.storeTaggedContentAs(0x97, out);
		}
		if (dontAskParam.value)
			out.putEmpty(0x2D);
		// The description goes out under 0x16, which has no case in load and is therefore read
		// through the base loadTag.
		description.storeTaggedContentAs(0x16, out);
		caption.storeTaggedContentAs(0x2C, out);
		onComplete.storeTaggedContentAs(0x2E,out);
		onError.storeTaggedContentAs(0x2F,out);
		// Launch parameters are written last as a nested stream, which load reads back through
		// getSubStreamReader.
		launchParams.storeTaggedContentAsNonEmptyStream(0x2A,out);
	}

	protected final DPropertyEnum taskMode=new DPropertyEnum(this,"taskMode",32770,-1,null,SERVER_TASK_MODE_NAMES,SERVER_TASK_MODE_TITLES);
	protected final DPropertyEnum closeMode=new DPropertyEnum(this,"closeMode",32770,-1,null,SERVER_TASK_CLOSE_MODE_NAMES,SERVER_TASK_CLOSE_MODE_TITLES);
	protected final DPropertyBool dontAskParam=new DPropertyBool(this,"dontAskParam",4098);
	protected final DPropertyMetadataNode nodeRef=new DPropertyMetadataNode(this,"nodeRef",2,0.0);
	protected final DPropertyString caption=new DPropertyString(this,"caption",2097154);
	protected final DPropertyString onComplete=new DPropertyString(this,"onComplete",2097154);
	protected final DPropertyString onError=new DPropertyString(this,"onError",2097154);
	protected final DLaunchBindings launchParams=new DLaunchBindings(this,"launchParams");
}

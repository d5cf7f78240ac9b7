/*
 * Top-level form style object. Its tagged load and store both pass straight through to a single
 * DRootStyleNode. Its text output wraps its properties in a const formStyle =
 * MtdFormStyle.formStyle({ ... }); block between region markers.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DFormStyle extends DObject
{
	public final ServerSideHost ssHost;
	
	public DFormStyle(ServerSideHost ssHost)
	{
		super(null, null);
		this.ssHost = ssHost;
		dsl = "MtdFormStyle";
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		rootNode.loadTaggedContent(in);
	}
	
	@Override
	public void loadScriptContent(ScriptableObject obj)
	{
		super.loadScriptContent(obj);
	}
	
	@Override
	protected void doAssign(DItem source)
	{
		super.doAssign(source);
	}
	
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		rootNode.storeTaggedContent(out);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		// For two properties at level 0, the output reads: a //#region FORM STYLES line, then
		// const formStyle = MtdFormStyle.formStyle, then ({, the properties at level 1, then });
		// and the //#endregion line.
		addNewLineIfNeed(textOptions, out).append("//#region ").append("FORM STYLES").append("\n");
		
		out.append("const ").append("formStyle").append(" = ").append("MtdFormStyle.formStyle").append("\n({");
		storeTextContentProperties(textOptions, out, level+1);
		addNewLineIfNeed(textOptions, out).append("});\n");
		addNewLineIfNeed(textOptions, out).append("//#endregion ").append("FORM STYLES").append("\n");
		// The same 100 is returned whatever was written.
		return 100;
	}

	/**
	 * This field initializer runs right after super() and before ssHost and dsl are set in the
	 * constructor body. The node receives this as its first argument.
	 */
	public DRootStyleNode rootNode = new DRootStyleNode(this, -1, 0);
	
}

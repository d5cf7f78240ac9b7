/*
 * Script-visible list of MailMessage objects that Rhino indexes like an array, with a read-only
 * count.
 */
package inform.agent.scripts.mail;

import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MailMessagesList extends ScriptableObject {
	static private final String [] jsROProperties = {
			"count"
	};

	MailMessagesList() {
		for(String name: jsROProperties) {
			defineProperty(name, MailMessagesList.class, ScriptableObject.READONLY);
		}
	}

	ArrayList<MailMessage> msgs = new ArrayList<MailMessage>();

	@Override
	public String getClassName() {
		return "MailMessagesList";
	}
	
	/**
	 * Indices within the list return the stored message; indices past the end fall back to
	 * ScriptableObject's own lookup.
	 */
	@Override
	public Object get(int index, Scriptable start)
	{
		if(index < msgs.size())
			return msgs.get(index);
		return super.get(index, start);
	}
	
	public ArrayList<MailMessage> getMsgs() {
		return msgs;
	}

	public void setMsgs(ArrayList<MailMessage> msgs) 
	{
		this.msgs = msgs;
	}
	
	public int getCount() 
	{
		return msgs.size();
	}
}

/*
 * Finds which helper script libraries a script refers to and records them in a map of required
 * modules. required scans the script once per library name with a QueryTokenizer. On a match it
 * maps the REQUIRE entry at the same index to the library name.
 */
package inform.agent.web.forms;

import inform.adt.Strings;
import inform.agent.db.sql.QueryTokenizer;

import java.util.HashSet;
import java.util.Map;

public class WebScript{

	/**
	 * LIBS and REQUIRE are parallel arrays: entry i of one belongs to entry i of the other, so
	 * both must keep the same length and order.
	 */
	static final String[] LIBS = new String[]{
		"Dates",
		"Strings",
		"DataTypes",
		"Colors",
		"FormatManager"
	};
	
	static final String[] REQUIRE = new String[]{
		"static.wcl.libs.Dates",
		"static.wcl.libs.Strings",
		"static.wcl.libs.DataTypes",
		"static.wcl.libs.Colors",
		"static.wcl.libs.FormatManager",
	};
	
	public static enum ScriptType{ST_NONE, ST_SERVER_SIDE, ST_BROWSER_SIDE};
	
	public interface EventHolder{
		HashSet<String> getScriptEvents(HashSet<String> set);
	}

	public interface ScriptModule{
		ScriptType getScriptType();
		String getScriptModuleText();
		String getScriptModuleName();
	}
	
	public static void required(String script, Map<String, String> requiresJs){
		if(Strings.isVoid(script))
			return;
		Contains contains = new Contains();
		for(int i = 0; i < LIBS.length; i++){
			String lib = LIBS[i];
			if(contains.containsLib(lib, script))
				requiresJs.put(REQUIRE[i], lib); 
		}
	}

	private static class Contains{
		
		private void processLib(){
			switch(tokenType){
				case Word:
					// A word matches when it equals the library name or continues it with a dot,
					// so Dates.now would match while DatesX would not.
					exists = lib.equals(parser.value());
					if(exists || Strings.isVoid(parser.value()))
						break;
					exists = parser.value().startsWith(lib);
					if(exists)
						exists = parser.value().length() > lib.length() && parser.value().charAt(lib.length()) == '.';
					break;
				default:
					break;
			}
		}
		
		boolean containsLib(String lib, String script){
			this.lib = lib;
			exists = false;
			parser = new QueryTokenizer(script);
			tokenType = null;
			// Scanning stops at the first match or at the end-of-input token.
			while(tokenType != QueryTokenizer.Token.Eof){
				tokenType = parser.nextToken();
				processLib();
				if(exists)
					break;
			}
			return exists;
		}
		
		boolean exists;
		QueryTokenizer parser;
		QueryTokenizer.Token tokenType;
		String lib;
	}
	
}

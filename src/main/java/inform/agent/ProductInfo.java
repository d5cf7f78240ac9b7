/*
 * Describes a product build by name, platform, architecture, release channel and update number,
 * and derives from them an archive file name prefix and suffix and a folder name. The fields are
 * read from and written to a tagged stream under tags 1 to 5, with the whole record stored as one
 * raw value under a tag the caller chooses. The accessors for the derived names fill in built-in
 * defaults when no name has been set, while channel and update return the stored fields.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ProductInfo
{
	public ProductInfo()
	{
	}
	
	public ProductInfo(String name, String platform, String architecture, String channel, int update)
	{
		set(name, platform, architecture, channel, update);
	}
	
	public ProductInfo(ProductInfo p, int update)
	{
		this(p.name, p.platform, p.architecture, p.channel, update);
	}
	
	public void load(TaggedReader in) throws IOException
	{
		String name = null;
		String platform = null;
		String architecture = null;
		// Any tag that is absent keeps these defaults, so a missing tag 1, 2 or 3 passes null to
		// set, whose asserts reject it when assertions are enabled.
		String channel = DEFAULT_CHANNEL;
		int update = 0;
		
		while( in.next() ) {
			switch( in.getCurrentTag() ) {
			case 1:
				name = in.getAnsi();
				break;
			case 2:
				platform = in.getAnsi();
				break;
			case 3:
				architecture = in.getAnsi();
				break;
			case 4:
				channel = in.getAnsi();
				break;
			case 5:
				update = in.getInt();
				break;
			}
		}
		
		set(name, platform, architecture, channel, update);
	}
	
	/**
	 * The fields go into a separate buffer first so the whole record can be written as one raw
	 * value under tag; the tag numbers match the ones load reads.
	 */
	public void storeTo(int tag, TaggedWriter out) throws IOException
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		
		stream.putAnsi(1, name);
		stream.putAnsi(2, platform);
		stream.putAnsi(3, architecture);
		stream.putAnsi(4, channel);
		stream.putInt32(5, update);
		stream.flush();
		
		out.putRaw(tag, data);
	}
	
	public void set(String name, String platform, String architecture, String channel, int update)
	{
		assert name != null;
		assert platform != null;
		assert architecture != null;
		
		this.name = name;
		this.platform = platform;
		this.architecture = architecture;
		// When Strings.isVoid reports the channel as void, DEFAULT_CHANNEL is used, and a negative
		// update is clamped, so an update of -3 becomes 0.
		this.channel = !Strings.isVoid(channel)? channel : DEFAULT_CHANNEL;
		this.update = Math.max(update, 0);
		
		// For example, name a, platform b and architecture c give prefix "a-", suffix "-b-c.zip"
		// and folder "a-b-c".
		prefix = this.name + "-";
		suffix = "-" + this.platform + "-" + this.architecture + ".zip";
		folder = this.name + "-" + this.platform + "-" + this.architecture;
	}

	public String folder()
	{
		init();
		return folder;
	}
	
	public String name()
	{
		init();
		return name;
	}
	
	public String prefix()
	{
		init();
		return prefix;
	}
	
	public String suffix()
	{
		init();
		return suffix;
	}
	
	public String channel()
	{
		return channel;
	}
	
	public void setChannel(String channel)
	{
		this.channel = channel;
	}
	
	public int update()
	{
		return update;
	}
	
	private void init()
	{
		// The defaults apply only while name is null, so a name that has already been set is kept.
		if( name == null )
			set("phx", "windows", "x32", null, 0);
	}
	
	private static class UpdateFilter implements FilenameFilter
	{
		private UpdateFilter(ProductInfo info)
		{
			this.info = info;
		}
		
		/**
		 * Accepts names of the form prefix, then any text, then suffix; with the example above
		 * "a-7-b-c.zip" matches.
		 */
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(info.prefix) && name.endsWith(info.suffix);
		}
		
		final ProductInfo info;
	}
	
	public static String DEFAULT_CHANNEL = "r";
	
	private String name = null;
	private String platform = null;
	private String architecture = null;
	private String channel = DEFAULT_CHANNEL;
	int update = 0;
	
	private String folder = null;
	private String prefix = null;
	private String suffix = null;
}

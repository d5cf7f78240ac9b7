/*
 * Builds a status reply about the server from flags in the request. execute first reads all tags
 * into local flags. It then writes, in fixed order, the server description, the latest client
 * update, a renewal line and the license text, each only when asked for. The description is on by
 * default, and TAG_SI_NO_SEREVER_INFO turns it off.
 */
package inform.agent.net.request;

import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.VersionInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Запрос на получение сведений сервера<br/>
 */
public class GetServerInfo extends Request {

	/** <b>ansi</b><br/> строка описания сервера */
	private static final int TAG_SI_INFOSTRING = 1;
	/** <b>ansi</b><br/> строка сведений о версии модуля обновления */
	private static final int TAG_SI_CLIENT_UPDATE_INFO = 2;
	/** <b>ansi</b><br/> строка сведений о версии модуля обновления субресурса */
	private static final int TAG_SI_RENEWAL_INFO = 3;
	/** <b>bool</b><br/> выдать сведения о последней версии модуля */
	private static final int TAG_SI_GET_CLIENT_UPDATE_INFO = 4;
	/** <b>ansi</b><br/> выдать сведения модуля обновления субресурса */
	private static final int TAG_SI_GET_RENEWAL_INFO = 5;
	/** <b>empty</b><br/> Не выдавать вообще какой-либо информации о сервере */
	private static final int TAG_SI_NO_SEREVER_INFO = 7;
	/** <b>empty</b><br/> Выдать информацию о сервере при плохом обновлении */
	private static final int TAG_SI_GET_CLIENT_BAD_INFO = 8;
	/** <b>empty</b><br/> Выдать информацию о текущей лицензии */
	private static final int TAG_SI_GET_LICENSE_INFO = 9;
	/** <b>String</b><br/> Информация о текущей лицензии */
	private static final int TAG_SI_LICENSE_INFO = 10;
    

	
	/**
	 * Конструктор
	 * 
	 * @param rq заголовок запроса
	 */
	public GetServerInfo( RequestHeader rq ) {
		super( rq, RequestDuration.NORMAL );
	}
	
	
	@Override
	public void execute() throws Throwable {
	
		final TaggedReader in = createRequestContentReader();
        boolean needServerInfo = true, getLastClientUpdate = false, needLicenseInfo = false;
        String renewal = null;
        
        while ( in.next() )
        switch ( in.getCurrentTag() ) {
			case TAG_SI_GET_CLIENT_UPDATE_INFO:
			// Tags 4 and 8 both ask for the latest client update; they act as flags and their
			// values are not read.
			case TAG_SI_GET_CLIENT_BAD_INFO:
				getLastClientUpdate = true;
			break;
				
			case TAG_SI_GET_LICENSE_INFO:
				needLicenseInfo = true;
			break;
				
			case TAG_SI_NO_SEREVER_INFO:
				needServerInfo = false;
			break;
				
			case TAG_SI_GET_RENEWAL_INFO:
				renewal = in.getAnsi();
			break;
			
			// Unknown tags are ignored.
			default:
        }
        
        RequestResult result = new RequestResult( this );
        TaggedWriter out = result.getWriter();
        
        if ( needServerInfo ) {
        	// For example, MAJOR 5, MINOR 1, RELEASE 3, CHANNEL "b", UPDATE 2 and platform 64 give
        	// "v 5.1.3b2 x64 [date time]".
        	StringBuilder info = new StringBuilder();
        	info.append("v ")
        	.append(AgentJARVersion.MAJOR).append('.')
        	.append(AgentJARVersion.MINOR).append('.')
        	.append(AgentJARVersion.RELEASE)
        	.append(AgentJARVersion.CHANNEL)
        	.append(AgentJARVersion.UPDATE)
        	.append(" x").append(Core.platformVersion)
        	.append(" [").append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(AgentJARVersion.BUILD_DATE))).append(']');
        	
        	// With a metabase configured, the line adds its type, database, the scheme in brackets
        	// when set, and the login. Otherwise the line ends with "metabase !none".
        	if ( Ini.MetabaseDBTypeName != null && !Ini.MetabaseDBTypeName.isEmpty() ) {
        		info.append(" metabase ").append(Ini.MetabaseDBTypeName).append(' ').append(Ini.MetabaseDB);
        		if ( !Strings.isVoid(Ini.MetabaseScheme) ) info.append('[').append(Ini.MetabaseScheme).append(']');
        		info.append(' ').append(Ini.MetabaseLogin);
        	}
        	else info.append(" metabase !none");
        	
        	out.putAnsi(TAG_SI_INFOSTRING, info.toString());
        }
        
        if ( getLastClientUpdate ) {
            VersionInfo  maxVersion = new VersionInfo();
            ProductInfo productInfo = client().getProduct();
            // The same maxVersion object passed to getMaxVersion is printed below, together with
            // the size of the returned file. Nothing is written when there is no readable file.
            File file = ClientUpdateInfo.getMaxVersion( getClientVersion(), ClientUpdateInfo.getBadVersions(productInfo), maxVersion, productInfo );
            if ( file != null && file.canRead() ) {
            	StringBuilder info = new StringBuilder();
            	info.append("Последняя доступная версия клиента ").append( maxVersion.toString() ).append(" размер обновления ").append(sizeToString(file.length()));
            	out.putAnsi(TAG_SI_CLIENT_UPDATE_INFO, info.toString());
            }
        }
        
        // Unlike the client update, a renewal line is always written when a name was given. It
        // ends with "отсутствует" when no readable file is found.
        if ( renewal != null && !renewal.isEmpty() ) {
        	StringBuilder info = new StringBuilder();
        	info.append("Обновление для ").append(renewal);
        	
            TagVersionInfo maxVersion = new TagVersionInfo();
        	File maxFile = ClientUpdateInfo.getMaxRenewal(renewal, maxVersion);
        	if ( maxFile != null && maxFile.canRead() ) info.append(' ').append( maxFile.getName() ).append(" размер обновления ").append(sizeToString(maxFile.length()));
        	else info.append(" отсутствует");
        	
        	out.putAnsi(TAG_SI_RENEWAL_INFO, info.toString());
        }
        
        if ( needLicenseInfo ) out.putString(TAG_SI_LICENSE_INFO, Core.licenseLimitTexts());
        
        // Sends whatever tags were written, even when no flag produced any.
        result.sendResult();
	} // execute
	
	
	/**
	 * Sizes over one MiB are shown in whole MiB, rounded down: 3,500,000 gives "3Mb". Exactly
	 * 1,048,576 is not over the limit and gives "1048576 bytes".
	 */
	private String sizeToString(long size) {
		final long S1MB = 1024*1024;
		if ( size > S1MB ) return (size / S1MB) + "Mb";
		else return size + " bytes";
	}
  

} // GetServerInfo

/*
 * Reads one user's account data from an LDAP server into an Info record, and uses that record to
 * create or refresh the matching local user. queryUserInfo opens connections through
 * makeConnectionSecureIfNeeded and binds with the service account from Ini. It resolves the user's
 * short group names, enforces Ini.ldapGroup and collects the text attributes, then reads template
 * and script settings from the descriptor's tagged ldap blob. createUserNode inserts a new user
 * row built from the template record. updateUserNode extends the end date and runs the configured
 * server script with a JSON payload. All settings are static Ini fields, so the class keeps no
 * state between calls.
 */
package inform.agent.net;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.ServerScriptExecutor;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class LdapUser {
    /**
     * One LDAP attribute with all its string values, in the order Attribute.getValues returned
     * them; built in queryUserInfo and written as a JSON array in updateUserNode.
     */
    public static class Property{
        public final String name;      // Атирбут
        public final ArrayList<String> value;  // Значения атирбута
        public Property(String name, ArrayList<String> value){
            this.name = name;
            this.value = value;
        }
    }
    /**
     * Result of queryUserInfo; the fields are final but the lists are plain ArrayLists. Numeric
     * settings stay 0 and moduleParam stays null when the descriptor lacks their tag, and moduleId
     * 0 means updateUserNode runs no script.
     */
    public static class Info {
        public final String userName;           // userName
        public final ArrayList<Property> properties;    // Данные извлеченные из LDAP
        public final ArrayList<String> groups;  // Группы к которым принадлежит пользователь
        public final double tempalteId;         // Идентификатор шаблона для пользователя (конструктора)
        public final double moduleId;           // Идентификатор LUA скрипта
        public final String moduleParam;        // Параметр LUA скрипта
        public final double actualPeriod;       // Время действия учетной записи
        public Info(String userName, ArrayList<Property> properties, ArrayList<String> groups, double tempalteId, double moduleId, String moduleParam, double actualPeriod){
            this.userName = userName;
            this.properties = properties;
            this.groups = groups;
            this.tempalteId = tempalteId;
            this.moduleId = moduleId;
            this.moduleParam = moduleParam;
            this.actualPeriod = actualPeriod;
        }
    }

    /**
     * Проверка достаточно ли данных для подключения к LDAP
     */
    public static boolean isValidLDAP(){
        // The bind credentials are required as well as the host, because queryUserInfo binds with
        // ldapAuthDN and ldapAuthPassword before every search.
        return !Strings.isVoid(Ini.ldapHost) && !Strings.isVoid(Ini.ldapAuthDN) && !Strings.isVoid(Ini.ldapAuthPassword);
    }
    public static boolean useLDAP(ServerNode.Descriptor d){
        return d.useLDAP && isValidLDAP();
    }
    public static boolean useLDAP(){
        // isValidLDAP is evaluated first, so MtdEngine.serverNode() is only consulted when Ini
        // holds LDAP settings.
        return isValidLDAP() && useLDAP(MtdEngine.serverNode().descriptor());

    }
    private static final String[] FORCE_PROP_NAMES = { "displayName" };
    /**
     * Uses the JVM default trust store; both LDAPS and StartTLS build their SSLUtil from these
     * managers.
     */
    public static TrustManager[] getTrustManagers(){
        return new TrustManager[]{ JVMDefaultTrustManager.getInstance() };
    }
    /**
     * Connects the caller's connection to Ini.ldapHost:Ini.ldapPort; closing it is left to the
     * caller, which uses try-with-resources.
     */
    public static void makeConnectionSecureIfNeeded(LDAPConnection connection) throws GeneralSecurityException, LDAPException {
        // For LDAPS the socket factory has to be installed before connect, otherwise the first
        // bytes would go out in plain text.
        if (Ini.ldapSchemaLDAPS) {
            SSLUtil sslUtil = new SSLUtil(getTrustManagers());
            SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();
            connection.setSocketFactory(socketFactory);
        }
        connection.connect(Ini.ldapHost, Ini.ldapPort);

        // StartTLS is an extended operation, so it can only run on a connection that connect has
        // already opened.
        if (Ini.ldapStartTLS) {
            SSLUtil sslUtil = new SSLUtil(getTrustManagers());
            SSLContext sslContext = sslUtil.createSSLContext();
            ExtendedResult startTLSRes = connection.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
            // A non-success StartTLS result is turned into an LDAPException, which queryUserInfo
            // wraps into an InformException.
            if( ResultCode.SUCCESS!=startTLSRes.getResultCode() ) throw new LDAPException(startTLSRes);
        }
    }
    /**
     * Получение информации о пользователе с использованием LDAP сервера
     */
    public static Info queryUserInfo(String login, ServerNode.Descriptor d){
        // Up to two connections are opened: one only for the group search when Ini.ldapQueryGroups
        // is set, then one for the user entry, each closed at the end of its try block.
        try {
            ArrayList<String> groups = null;
            // groups stays null when the group search is off; the later groups==null check uses
            // this to read the groups from the user entry instead.
            if( Ini.ldapQueryGroups ) {
                /*
                    Получение списка групп поиском записей, у которых атрибут групп содержит login
                 */
                try (LDAPConnection connection = new LDAPConnection()) {
                    makeConnectionSecureIfNeeded(connection);
                    BindResult bindResult = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword); // Проверили правильность логина/пароля

                    if (bindResult.getResultCode() != ResultCode.SUCCESS) {
                        throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0443 " + Ini.ldapHost).detail(bindResult.toString());
                    }
                    // Reverse lookup that finds every entry under ldapBaseDN whose ldapGroupsAttr
                    // value equals the bare login string.
                    Filter filter = Filter.createEqualityFilter(Ini.ldapGroupsAttr, login);
                    SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter );
                    List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
                    // With this mode a user who matches no group entry cannot be resolved at all,
                    // instead of getting an empty group list.
                    if( searchResultEntries.isEmpty() ) throw new InformException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u0440\u0443\u043f\u043f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f "+login+" \u043d\u0430 LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0435 "+Ini.ldapHost);

                    groups = new ArrayList<>(searchResultEntries.size());
                    for(SearchResultEntry entry: searchResultEntries){
                        // Only the first value of the leftmost RDN is kept, e.g.
                        // "cn=Admins,ou=Groups,dc=example,dc=com" yields "Admins"; a DN that
                        // cannot be parsed throws LDAPException and is wrapped below.
                        String groupDN = entry.getDN();
                        DN dn = new DN(groupDN);
                        RDN rdn = dn.getRDN();
                        if (rdn!=null){
                            String[] values = rdn.getAttributeValues();
                            if( values!=null && values.length!=0 ){
                                groups.add(values[0]);
                            }
                        }
                    }
                    // An empty result here is only logged; if Ini.ldapGroup is set, the membership
                    // check further down will then reject the user.
                    if( groups.isEmpty() ){
                        Core.logger.error("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e RDN, searchResult Count: {}", searchResultEntries.size());
                    }
                }
            }
            /*
                Заходим на сервер под служебным аккаунтом, от имени которого будет производиться чтение данных об учетной записи пользователя;
                убедившись, что пользователь login имеет учетную запись на сервере, получаем его данные
             */
            try (LDAPConnection connection = new LDAPConnection()) {
                makeConnectionSecureIfNeeded(connection);
                BindResult bindResult = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword); // Проверили правильность логина/пароля

                if (bindResult.getResultCode() != ResultCode.SUCCESS) {
                    throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0443 " + Ini.ldapHost).detail(bindResult.toString());
                }
                // The user lookup uses ldapUserAttr, which is separate from the attribute used for
                // the group search.
                Filter filter = Filter.createEqualityFilter(Ini.ldapUserAttr, login);
                SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter);
                List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
                // Both zero matches and several matches fail, and the detail text carries the
                // count.
                if (searchResultEntries.size() != 1) { // Должно быть 1 - искали по логину
                    throw new InformException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c "+login+" \u043d\u0430 LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0435 "+Ini.ldapHost).detail("\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043d\u0430\u0439\u0434\u0435\u043d\u043d\u044b\u0445 LDAP \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432 "+searchResultEntries.size());
                }
                SearchResultEntry entry = searchResultEntries.get(0);
                String userDN = entry.getDN();
                /*
                    Еще раз получили пользователя, но теперь уже именно полные данные с атрибутами
                 */
                entry = connection.getEntry(userDN);// Получение полных данные пользователя userDN
                // A null entry means the DN found by the search could no longer be read.
                if (entry == null){
                    throw new InformException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f "+login+" \u043d\u0430 LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0435 "+Ini.ldapHost);
                }

                /*
                    Получение списка групп к которым принадлежит пользователь, но только если массив не получен выше
                 */
                if( groups==null ) {
                    // In this branch the group attribute is read from the user's own entry, and
                    // each value is parsed as a DN and shortened to its first RDN value as above.
                    String[] groupDNs = entry.getAttributeValues(Ini.ldapGroupsAttr);// Получение списка групп пользователя
                    if (groupDNs == null) {
                        throw new InformException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u0440\u0443\u043f\u043f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f "+login+" \u043d\u0430 LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0435 "+Ini.ldapHost);
                    }

                    groups = new ArrayList<>(groupDNs.length);
                    for(String groupDN: groupDNs){
                        DN dn = new DN(groupDN);
                        RDN rdn = dn.getRDN();
                        if (rdn!=null){
                            String[] values = rdn.getAttributeValues();
                            if( values!=null && values.length!=0 ){
                                groups.add(values[0]);
                            }
                        }
                    }
                }
                /*
                    Если настроена Ini.ldapGroup (подключение строка пользователя вне выбранной группы запрещена), то проверим, что пользователь входит в нее
                 */
                if( !Strings.isVoid(Ini.ldapGroup) ){
                    // ab stays true until a group matches; the comparison is against the short RDN
                    // value and ignores case, so "admins" matches "Admins".
                    boolean ab = true;
                    for(String g : groups){
                        if( Ini.ldapGroup.equalsIgnoreCase(g) ){
                            ab = false;
                            break;
                        }
                    }
                    if( ab ) throw new InformException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c "+login+" \u043d\u0430 LDAP \u0441\u0435\u0440\u0432\u0435\u0440\u0435 "+Ini.ldapHost).detail("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043d\u0435 \u0432\u0445\u043e\u0434\u0438\u0442 \u0432 \u0433\u0440\u0443\u043f\u043f\u0443 "+Ini.ldapGroup);
                }
                /*
                    Получение списка свойств пользователя и преобразование их в список для последующих действий
                 */
                Collection<Attribute> attributes = entry.getAttributes();    // Получили список атрибутов
                // Each attribute value is taken as a string; an attribute is dropped as a whole if
                // any one of its values contains the character U+0000, and attributes with null
                // values are skipped.
                ArrayList <Property> properties = new ArrayList<>(attributes.size());
                for(Attribute attr: attributes){
                    String attrName = attr.getName();         // Название параметра
                    String[] attValues = attr.getValues();
                    if( attValues!=null ) {
                        ArrayList<String> values = new ArrayList<>(attValues.length);
                        Collections.addAll(values, attValues);
                        boolean skipProp = false;
                        // Свойства с двоичными значениями (содержащими символ с кодом 0) пропускаются
                        for(String v : values){
                            if( v.indexOf(0)>=0 ){
                                skipProp = true;
                                break;
                            }
                        }
                        if( !skipProp ) properties.add(new Property(attrName, values));
                    }
                }
                // Получение из настроек (например: userTemplateID, luaModuleID) параметров необходимых для дальнейшей инициализации пользователя
                double tempalteId = 0;
                double moduleId = 0;
                String moduleParam = null;
                double actualPeriod = 0;

                // d.ldap is a tagged stream read to its end: tags 2 to 5 fill the settings, other
                // tags are ignored, and a repeated tag overwrites the earlier value.
                TaggedReader in = new TaggedReader(d.ldap);
                while(in.next()){
                    switch ( in.getCurrentTag()){
                        case 2:
                            tempalteId = in.getDouble();
                            break;
                        case 3:
                            // The module id is read with getNodeID, unlike the other numeric tags,
                            // which are read with getDouble.
                            moduleId = in.getNodeID();
                            break;
                        case 4:
                            moduleParam = in.getString();
                            break;
                        case 5:
                            actualPeriod = in.getDouble();
                            break;
                        default:
                            break;
                    }
                }
                return new Info(login, properties, groups, tempalteId, moduleId, moduleParam, actualPeriod);
            }
        } catch( InformException ie ){
            throw ie;
        } catch (Exception e){
            throw InformException.wrap(e);
        }
    }

    /**
     * Loads the parameters of the template record ldapInfo.tempalteId and patches several of them
     * by parameter id. It inserts the same array as the new user's data under a freshly generated
     * id and the LDAP login, then returns that user. If the template has no parameters, the user
     * is inserted with null props and role 0.
     */
    public static UserNode createUserNode(Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor) throws Exception {
        double roleId = 0;
        UsersTable usersTable = new UsersTable(serverNodeDescriptor);
        SqlParameter[] props = usersTable.selectByRecordId(null, ldapInfo.tempalteId);
        if( props!=null ) {
            for (SqlParameter prop : props) {
                if (null == prop) continue;
                switch (prop.getId()) {
                    case 4:
                        prop.setBoolean(false);
                        break;

                    case 20:
                        prop.setBoolean(true);
                        break;

                    case 21:
                        // A period of 0 or less stores a null end date; otherwise it is the
                        // current DateTime plus actualPeriod, in DateTime's own units.
                        if (ldapInfo.actualPeriod > 0) {
                            prop.setDateTime(DateTime.currentDateTime() + ldapInfo.actualPeriod);
                        } else {
                            prop.setNull();
                        }
                        break;

                    case 2:
                        // The role comes from the template's parameter 2 and is passed to
                        // insertUserEx separately from props.
                        roleId = prop.getDouble();
                        break;

                    default:
                        break;
                }
            }
        }
        // The id is generated before the insert so the same value can be stored and then looked up
        // through VirtualUser.getUser.
        double userId = Core.generateId();
        usersTable.insertUserEx(null, new AdminNotifier.SSHost(2.0, 2.0), userId, ldapInfo.userName, roleId, props);
        return VirtualUser.getUser(userId);
    }
    /**
     * Runs two independent steps that share one lazily created ssHost. The end date is only moved
     * when the caller asks and actualPeriod is positive; a period of 0 leaves the stored date
     * untouched, whereas createUserNode would null it. The script runs whenever moduleId is not 0.
     */
    public static void updateUserNode(double userId, Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor, boolean needUpdateEndDate) throws Exception {
        ServerSideHost ssHost = null;
        if( needUpdateEndDate && ldapInfo.actualPeriod>0 ) {
            ssHost = new AdminNotifier.SSHost(2.0, 2.0);
            UsersTable usersTable = new UsersTable(serverNodeDescriptor);
            usersTable.updateServerManagedEndDate(null, ssHost, userId, DateTime.currentDateTime() + ldapInfo.actualPeriod);
        }
        if( ldapInfo.moduleId!=0 ) {
            if( ssHost==null ) ssHost = new AdminNotifier.SSHost(2.0, 2.0);

            // parameters stays null when moduleParam is empty, so the script is then started
            // without any payload.
            byte[] parameters = null;
            if( !Strings.isVoid(ldapInfo.moduleParam) ){
                StringBuilder json = new StringBuilder();

                // Builds {"userID":…,"userName":…,"groups":[…],"attributes":{"name":[…],…}}, with
                // each name and value passed through Strings.toJSON; userID is converted to text
                // by NumberConverter.doubleToString first.
                json.append("{\"userID\":");
                Strings.toJSON( NumberConverter.doubleToString(userId), json).append(',').append("\"userName\":");
                Strings.toJSON(ldapInfo.userName, json).append(',').append("\"groups\":[");

                // The separator is a space before the first element and a comma afterwards, so
                // groups A and B give "[ "A","B"]" and an empty list gives "[]".
                char groupComma = ' ';
                // An Info built by queryUserInfo always has a non-null groups list, because it
                // either fills the list or throws.
                for(String group: ldapInfo.groups){
                    json.append(groupComma);
                    Strings.toJSON(group, json);
                    groupComma = ',';
                }
                json.append("],\"attributes\":{");
                char propComma = ' ';
                for(Property prop: ldapInfo.properties){
                    json.append(propComma);
                    Strings.toJSON(prop.name, json).append(":[");
                    char valueComma = ' ';
                    for(String value: prop.value){
                        json.append(valueComma);
                        Strings.toJSON(value, json);
                        valueComma = ',';
                    }
                    json.append("]");
                    propComma = ',';
                }
                json.append("}}");

                // Упакуем данные
                inform.adt.taggedio.ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(data);
                // The payload carries moduleParam under tag 14 and the JSON under tag 6.
                out.putString(14, ldapInfo.moduleParam);
                out.putString(6, json.toString());
                // The writer is flushed before the byte buffer so that all tagged data is in data
                // when toByteArray copies it.
                out.flush();
                data.flush();
                parameters = data.toByteArray();

            }
            // Any Throwable from the script, errors included, is wrapped into an InformException,
            // so callers only need to handle that type.
            try {
                ServerScriptExecutor.execute(null, 0, ldapInfo.moduleId, parameters, ssHost);
            } catch (Throwable e){
                throw InformException.wrap(e);
            }
        }
    }
}

/*
 * Builds, signs, parses and checks license keys for a scriptable license object. A key is a Base64
 * tagged record. It holds a signed content block, its EdDsa signature and an optional install
 * date. generateKey serializes the fields through getContent, signs them and wraps the result.
 * setLicenseContent, checkLicence and install unwrap a key and check its signature, and the first
 * two refill the fields through loadContent. checkLimits then tests the loaded fields against a
 * product version, release date, license date and the machine's hardware serials. The license
 * number comes from a checksum of the content block alone, so adding an install date does not
 * change it.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.EdDsa;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Adler32;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Свойства объекта:
 * hwid - Аппаратный серийный номер, жестко привязанный к данной лицензии: символ типа (D - диск, M - mac-адрес)
 *        и base64 от 36 байт (4 байта Adler32 + SHA-256 серийного номера, см. Core.getHardwareSerialNoList)
 * version - версия структуры лицензии
 * serialNo - серийный номер лицензии: SHA-256(id + текущее время) в виде hex-строки, разбитой на группы через "-"
 *
 * trial - условно бесплатная лицензия
 * general - полноценная лицензия
 * demo - бесплатная лицензия
 *
 * //Продукт.
 * productCode - Код продукта:
 *                  PRODUCT_ID_AM                 1
 *                  PRODUCT_ID_PHA                2
 *                  PRODUCT_ID_AMCONSOLE          3
 *                  PRODUCT_ID_PHX                4
 *                  PRODUCT_ID_RE                 5
 *                  PRODUCT_ID_AVES               6
 *                  PRODUCT_ID_METADATA           7
 *                  PRODUCT_ID_CLIENT_V6          8
 * //Версия.
 * minVersion - Минимальная версия продукта (например 2.0.0.0)
 * maxVersion - Максимальная версия продукта (например 2.0.8.999).
 * //Дата выпуска продукта.
 * minProductDate - Минимальная дата выхода продукта
 * maxProductDate - Максимальная дата выхода продукта
 * //Срок действия лицензии.
 * minLicenceDate - Минимальная дата действия лицензии
 * maxLicenceDate - Максимальная дата действия лицензии
 *
 * //Подпись лицензии.
 * signDate - Дата подписи лицензии: DateTime.currentDateTime() на момент выпуска ключа (встраивается в ключ лицензии).
 *
 * //Количество подключений клиентов.
 * clientLimit - Лимит на количество подключений клиентов
 *
 * //Дата установки лицензии.
 * installDate - Дата установки лицензии
 *
 * //Номер лицензии.
 * no - Номер лицензии (рассчитывается из содержимого ключа)
 */
public class License extends SmartScriptableObject
{
	//----------------------------------------
	//Коды продуктов.
	//----------------------------------------
	public static final int PRODUCT_ID_AM           = 1;
	public static final int PRODUCT_ID_PHA          = 2;
	public static final int PRODUCT_ID_AMCONSOLE    = 3;
	public static final int PRODUCT_ID_PHX          = 4;
	public static final int PRODUCT_ID_RE           = 5;
	public static final int PRODUCT_ID_AVES         = 6;	
	public static final int PRODUCT_ID_METADATA     = 7;
	public static final int PRODUCT_ID_CLIENT_V6    = 8;
	
	/**
	 * Stored in the content under TAG_LICENCE_LICENCE_TYPE; isTrial, isDemo and isGeneral compare
	 * licenceType against these values, and a freshly created or reloaded object starts as
	 * LICENCE_TYPE_GENERAL.
	 */
	public static final int LICENCE_TYPE_GENERAL = 0;
	public static final int LICENCE_TYPE_DEMO = 1;
	public static final int LICENCE_TYPE_TRIAL = 2;

	/**
	 * Floor applied by effectiveClientLimit to any non-zero client limit; the two trial texts
	 * embed it, so they read "2 шт".
	 */
	public static final int MIN_CONNECTION_COUNT = 2;
	public static final String TRIAL_AGENT_LICENSE_TEXT = "Условно-бесплатная лицензия сервера.\r\nОграничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";
	public static final String TRIAL_METADATA_LICENSE_TEXT = "Условно-бесплатная лицензия базы данных.\r\nОграничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";

	//Макс. срок действия лицензии (2 года).
	public static final double MAX_LICENSE_VALIDITY_PERIOD_DAYS = 2 * 365.25;

	//Field ids.
	public static final int TAG_LICENCE_FILE_CONTENT			  = 1;
	/**
	 * Outer key tags; they share numbers with the content tags below, which is fine because
	 * content tags are only read from the inner block stored under TAG_LICENCE_FILE_CONTENT.
	 */
	public static final int TAG_LICENCE_FILE_SIGNATURE			  = 2;
	public static final int TAG_LICENCE_FILE_INSTALL_DATE			  = 3;

	/**
	 * Content tags, written by getContent and read by loadContent; readers skip unknown tags, so
	 * these numbers must stay stable for keys already issued.
	 */
	public static final int TAG_LICENCE_PRODUCT				      = 1;
	public static final int TAG_LICENCE_TEXT				      = 2;
	public static final int TAG_LICENCE_MIN_VERSION				  = 3;
	public static final int TAG_LICENCE_MAX_VERSION				  = 4;
	public static final int TAG_LICENCE_MIN_PRODUCT_DATE		  = 5;
	public static final int TAG_LICENCE_MAX_PRODUCT_DATE		  = 6;
	public static final int TAG_LICENCE_MIN_LICENCE_DATE		  = 7;
	public static final int TAG_LICENCE_MAX_LICENCE_DATE		  = 8;
	public static final int TAG_LICENCE_LICENCE_TYPE			  = 9;
	public static final int TAG_LICENCE_SIGN_DATE				  = 10;
	public static final int TAG_LICENCE_CLIENT_LIMIT			  = 11;
	public static final int TAG_LICENCE_SOLUTION_CODE			  = 12;
	public static final int TAG_LICENCE_DATA_LIMIT				  = 13;
	public static final int TAG_LICENCE_LICENSE_MODULE			  = 14;
	public static final int TAG_LICENCE_LICENSE_VERSION			  = 15;
	public static final int TAG_LICENCE_SERIAL_NO			          = 16;
	public static final int TAG_LICENCE_HARDWARE_TYPE			  = 17;
	public static final int TAG_LICENCE_HARDWARE_NO			      = 18;

	@PropertyTag
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
    @PropertyTag
	public int getProductCode() {
		return productCode;
	}

	public void setProductCode(int product) {
		this.productCode = product;
	}

	/**
	 * A stored minVersion of 0 means no lower bound and is shown to scripts as an empty string
	 * rather than a version text.
	 */
	@PropertyTag
	public String getMinVersion()
	{
		if (minVersion == 0)
			return "";
		else
			return TagVersionInfo.toString(minVersion);
	}

	/**
	 * An empty or void string clears the bound back to 0; any other text is packed into a long by
	 * TagVersionInfo, and checkLimits compares these longs directly.
	 */
	public void setMinVersion(String value)
	{
		if (Strings.isVoid(value))
			minVersion = 0;
		else
			minVersion = TagVersionInfo.fromString(value);
	}
	
	@PropertyTag
	public String getMaxVersion()
	{
		if (maxVersion == 0)
			return "";
		else
			return TagVersionInfo.toString(maxVersion);
	}

	public void setMaxVersion(String value)
	{
		if (Strings.isVoid(value))
			maxVersion = 0;
		else
			maxVersion = TagVersionInfo.fromString(value);
	}
	
	@PropertyTag
	public double getMinProductDate() {
		return minProductDate;
	}

	public void setMinProductDate(double value) {
		this.minProductDate = value;
	}

	@PropertyTag
	public double getMaxProductDate() {
		return maxProductDate;
	}

	public void setMaxProductDate(double value) {
		this.maxProductDate = value;
	}

	@PropertyTag
	public double getMinLicenceDate()
	{
		return minLicenceDate;
	}

	public void setMinLicenceDate(double value)
	{
		minLicenceDate = value;
	}

	@PropertyTag
	public double getMaxLicenceDate()
	{
		return maxLicenceDate;
	}

	public void setMaxLicenceDate(double value)
	{
		maxLicenceDate = value;
	}

	/**
	 * Second spelling of the same property; getMinLicenceDate and getMinLicenseDate read and write
	 * the one minLicenceDate field.
	 */
	@PropertyTag
	public double getMinLicenseDate() {
		return minLicenceDate;
	}

	public void setMinLicenseDate(double value) {
		this.minLicenceDate = value;
	}

	@PropertyTag
	public double getMaxLicenseDate() {
		return maxLicenceDate;
	}

	public void setMaxLicenseDate(double maxLicenceDate) {
		this.maxLicenceDate = maxLicenceDate;
	}

	@PropertyTag
	public boolean isTrial()
	{
		return licenceType == LICENCE_TYPE_TRIAL;
	}

	@PropertyTag
	public boolean isDemo()
	{
		return licenceType == LICENCE_TYPE_DEMO;
	}

	@PropertyTag
	public boolean isGeneral()
	{
		return licenceType == LICENCE_TYPE_GENERAL;
	}

	/**
	 * Only changes licenceType in memory; it reaches a key only when generateKey runs after it.
	 */
	@FunctionTag
	public void setTrial()
	{
		licenceType = LICENCE_TYPE_TRIAL;
	}

	@FunctionTag
	public void setDemo()
	{
		licenceType = LICENCE_TYPE_DEMO;
	}

	@FunctionTag
	public void setGeneral()
	{
		licenceType = LICENCE_TYPE_GENERAL;
	}

	/**
	 * Set by getContent at the moment of key generation or read back by loadContent; there is no
	 * setter, so scripts cannot forge it.
	 */
	@PropertyTag
	public double getSignDate()
	{
		return signDate;
	}

	/**
	 * Checksum-derived number set by calcLicenseNo during generateKey or when a key is read; null
	 * until one of those runs.
	 */
	@PropertyTag
	public String getNo()
	{
		return licenseNo;
	}

	@PropertyTag
	public double getInstallDate()
	{
		return installDate;
	}

	@PropertyTag
	public int getClientLimit()
	{
		return clientLimit;
	}

	public void setClientLimit(int clientLimit)
	{
		this.clientLimit = clientLimit;
	}

	@PropertyTag
	public String getSolutionCode() {
		return solutionCode;
	}

	public void setSolutionCode(String value) {
		solutionCode = !Strings.isVoid(value) ? value : "";
	}

	@PropertyTag
	public double getDataLimit() {
		return dataLimit;
	}

	/**
	 * The script number is truncated to a long, so 1500.9 is stored as 1500; values of 0 or less
	 * are treated as unlimited by isReplaceableBy.
	 */
	public void setDataLimit(double value) {
		dataLimit = (long)value;
	}

	@PropertyTag
	public double getLicenseModuleId() {
		return licenseModuleId;
	}

	public void setLicenseModuleId(double licenseModuleId) {
		this.licenseModuleId = licenseModuleId;
	}

	@PropertyTag
	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String value) {
		serialNo = value;
	}

	@FunctionTag
	public static Object createSerialNo(Context context, Scriptable thisObj, Object[] args, Function function)
			throws Exception {
		
		// Script entry point called with the script's this object, so it fills serialNo on that
		// License and also returns it.
		License self = (License) thisObj;
		// A missing argument becomes 0, and any id below 1e9 is replaced by a generated id, so the
		// hash input always starts with a large id.
		double id = args.length != 0 ? ValueCaster.toDouble(args[0]) : 0;
		if (id < 1000000000)
			id = Core.generateId();
				
		try
		{
			// Hashing the id's decimal text together with the current millisecond makes two calls
			// with the same id give different serials.
			byte[] hash = MessageDigest
					.getInstance("SHA-256")
					.digest((NumberConverter.doubleToString(id) + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
			
			self.serialNo = Strings.bytes2hex(hash, 0, 8);
			// Groups of 4, 4, 2, 2 and 4 hash bytes are joined by dashes; at two hex digits per
			// byte that is 8-4-4-4-8 characters, 36 in all, well over the 30 that generateKey
			// requires.
			self.serialNo = Strings.bytes2hex(hash, 0, 4) + "-" + Strings.bytes2hex(hash, 4, 4) + "-" + Strings.bytes2hex(hash, 8, 2) + "-" + Strings.bytes2hex(hash, 10, 2) + "-" + Strings.bytes2hex(hash, 12, 4);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw InformException.wrap(e);
		}
		return self.serialNo;
	}	

	@PropertyTag
	public String getHwid()
	{
		// Only disk ('D'/'d') and MAC ('M'/'m') types are recognized; any other type drops the
		// stored hash before it can be shown.
		switch (hardwareType)
		{
		case 'D':
		case 'M':
		case 'd':
		case 'm':
			break;
		default:
			if (hwid != null)
				hwid = null;
			break;
		}

		// 36 bytes encode to exactly 48 Base64 characters with no padding, so a valid value is one
		// type letter plus 48 characters.
		if (hwid != null && hwid.length == 36) {
			return hardwareType + Base64.getEncoder().encodeToString(hwid);
		}
		else {
			// Reading the property also resets hardwareType when there is no valid hash, keeping
			// the pair consistent for getContent.
			hardwareType = 0;
			return null;
		}
	}

	public void setHwid(String hwid)
	{

		// An empty value removes the hardware binding; getContent then writes no hardware tags.
		if (Strings.isVoid(hwid)) {
			this.hwid = null;
			hardwareType = 0;
		}
		else {
			char tp = hwid.charAt(0);
			switch (tp) {
				case 'D':
				case 'M':
				case 'd':
				case 'm':
					// The text after the type letter must decode to 36 bytes; a malformed Base64
					// string makes the decoder throw IllegalArgumentException before the length
					// check.
					byte[] hash = Base64.getDecoder().decode(hwid.substring(1));
					if (hash == null || hash.length != 36)
						throw new InformException("Переданное значение не является аппаратным серийным номером");

					// The checksum is checked before any field changes, so a rejected value leaves
					// the previous binding in place.
					checkHWID(hash);
					this.hardwareType = tp;
					this.hwid = hash;
					break;
				default:
					throw new InformException("Не задан тип аппаратного серийного номера");
			}
		}
	}

	@PropertyTag
	public String getPpk() {
		return ppkPath;
	}

	public void setPpk(String ppkPath) {
		this.ppkPath = ppkPath;
	}

	/**
	 * Генерация ключа активации.
	 * Значения полей productCode, text, minVersion, maxVersion, minProductDate, maxProductDate, minLicenceDate, maxLicenceDate
	 * должны быть заданы заранее.
	 */
	@FunctionTag
	public String generateKey()
	{
		// The serial number must already exist, normally from createSerialNo, because getContent
		// embeds it in the signed content.
		if (Strings.isVoid(serialNo))
			throw new InformException("Не задан серийный лицензии (serialNo)");

		if (serialNo.length() < 30)
			throw new InformException("Размер серийного номера должен быть не менее 30 символов");

		// Passes silently when no 36-byte hash is set, so unbound licenses can still be generated.
		checkHWID(hwid);

		// getContent also stamps signDate, so the signature below covers the exact issue time.
		ByteArrayOutputStream content = getContent();
		// internalBuffer may be larger than the written data, which is why the size is passed
		// alongside it.
		byte[] signature = EdDsa.createSignature(ppkPath, content.internalBuffer(), content.size());

		//key: TAG 01 - content, TAG 02 - signature, TAG 03 - install date (if set)

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			// Order of the outer tags: content, then signature, then the optional install date;
			// readers accept them in any order.
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);
			if (installDate != 0)
				out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);
			out.flush();
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}

		// The number is computed from the signed content only, so install, which appends an
		// install date, yields the same number for the same key.
		calcLicenseNo(content.internalBuffer(), content.size());

		byte[] bytes = data.toByteArray();
		return Base64.getEncoder().encodeToString(bytes);
	}

	private byte[] base64LicenceToBytes(String licence)
	{
		// A first scan avoids copying the string when the key has no whitespace or control
		// characters.
		boolean needTransform = false;

		int count = licence.length();
		for (int i = 0; i < count; i++) {
			char ch = licence.charAt(i);
			if (ch <= ' ') {
				needTransform = true;
				break;
			}
		}

		// Every character at or below space (spaces, tabs, CR, LF and controls) is dropped, so a
		// key pasted as "QUJD\r\nREVG" decodes as "QUJDREVG".
		if (needTransform) {
			StringBuilder licenceBuilder = new StringBuilder();
			int count1 = licence.length();
			for (int i = 0; i < count1; i++) {
				char ch = licence.charAt(i);
				if (ch > ' ')
					licenceBuilder.append(ch);
			}
			licence = licenceBuilder.toString();
		}

		return Base64.getDecoder().decode(licence);
	}

	public void setLicenseContent(String licence) 
	{
		// These values are cleared first so that they do not carry over from an earlier key if
		// this one lacks the install date tag.
		installDate = 0;
		licenseNo = null;

		byte[] content = null;
		byte[] signature = null;
		byte[] bytes = base64LicenceToBytes(licence);

		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(data, bytes.length);
		try
		{
			// Unknown outer tags are skipped; if a tag repeats, the last value read wins.
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;
					case TAG_LICENCE_FILE_INSTALL_DATE:
						installDate = in.getDouble();
						break;
				}
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		// Both parts are required; a stream that parses but has no content or no signature is
		// rejected with the same message as a parse failure.
		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");

		// The signature is verified against the raw content bytes before loadContent copies any
		// field from them.
		EdDsa.verifySignature(signature, signature.length, content, content.length);
		loadContent(content);
	}

	/**
	 * Format version read from the content under TAG_LICENCE_LICENSE_VERSION; getContent always
	 * writes LICENSE_VERSION, not this field.
	 */
	private int version = 0;
	private String serialNo = null;
	/**
	 * 0 means no hardware binding; otherwise a type letter that must travel with the 36-byte hwid.
	 */
	private char hardwareType = 0;
	/**
	 * 36 bytes: a 4-byte little-endian Adler32 of the remaining 32 bytes, followed by a SHA-256 of
	 * a hardware serial.
	 */
	private byte[] hwid = null;
	
	private String text = null;
	private int productCode = 0;
	/**
	 * Packed versions from TagVersionInfo; 0 on either bound disables that bound in checkLimits
	 * and omits its tag from the content.
	 */
	private long minVersion = 0;
	private long maxVersion = 0;
	private double minProductDate = 0;
	private double maxProductDate = 0;
	private double minLicenceDate = 0;
	private double maxLicenceDate = 0;
	private int licenceType = LICENCE_TYPE_GENERAL;
	private double signDate = 0;
	private int clientLimit = 0;
	/**
	 * Non-zero only after install or after reading a key that carries the install date tag; it is
	 * stored outside the signed content.
	 */
	private double installDate = 0;
	private String licenseNo = null;
	private String solutionCode = "";
	private long dataLimit = 0;
	private double licenseModuleId = 0;

	/**
	 * Path handed to EdDsa.createSignature when generateKey signs the content; it is never written
	 * into the key.
	 */
	private String ppkPath = null;

	public char hardwareType() {
		return hardwareType;
	}

	public byte[] hardwareHash() {
		return hwid;
	}

	public long dataLimit() {
		return dataLimit;
	}
	
	/**
	 * Applies the configured cap first and then the floor; with clientLimit 50 and
	 * Ini.MaxConnectionCount 10 the result is 10, with clientLimit 1 it is 2, and 0 stays 0,
	 * meaning no limit.
	 */
	public int effectiveClientLimit() {
		int limit = clientLimit;
		if (Ini.MaxConnectionCount != 0 && limit > Ini.MaxConnectionCount)
			limit = Ini.MaxConnectionCount;
		if (limit != 0 && limit < MIN_CONNECTION_COUNT)
			limit = MIN_CONNECTION_COUNT;
		return limit;
	}

	/**
	 * Установка лицензии на текущий сервер.
	 * Проверяется подпись ключа, к содержимому ключа добавляется текущая дата установки.
	 * @param licence - ключ активации в base64
	 * @return ключ активации с датой установки в base64
	 */
	public String install(String licence) {

		// Unlike setLicenseContent, the content is not loaded into fields; only installDate and
		// licenseNo change on this object.
		installDate = 0;
		licenseNo = null;

		byte[] content = null;
		byte[] signature = null;
		byte[] bytes = base64LicenceToBytes(licence);

		ByteArrayInputStream inputData = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(inputData, bytes.length);
		try
		{
			// Any install date already in the key is ignored, so reinstalling always stamps the
			// current date.
			while (in.next()) {
				switch (in.getCurrentTag()) {
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						break;
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;
				}
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");

		// The signature is checked before the key is rewritten, so only a correctly signed content
		// block gets a fresh install date.
		EdDsa.verifySignature(signature, signature.length, content, content.length);
		installDate = DateTime.currentDateTime();

		calcLicenseNo(content, content.length);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);
			// The install date sits outside the signed block, so the returned key still verifies
			// with the original signature.
			out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);
			out.flush();
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}

		return Base64.getEncoder().encodeToString(data.toByteArray());
	}

	/**
	 * Проверка лицензии: подписи ключа и совпадения кода продукта.
	 *
	 * @param productId - id продукта, с которым должна совпадать загруженная лицензия.
	 * @param licence - ключ активации в base64. Пробельные и управляющие символы игнорируются.
	 * @return true, если подпись верна и лицензия выдана для указанного продукта
	 */
	public boolean checkLicence(int productId, String licence) {

		// Non-throwing variant for startup checks: parse and signature failures are logged or
		// reported as false instead of raised.
		installDate = 0;
		licenseNo = null;

		byte[] content = null;
		byte[] signature = null;
		byte[] bytes = base64LicenceToBytes(licence);

		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(data, bytes.length);
		try
		{
			while (in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;
					case TAG_LICENCE_FILE_INSTALL_DATE:
						installDate = in.getDouble();
						break;
				}
			}
		}
		catch (Throwable e)
		{
			Core.logger.error(null, InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ."));
			return false;
		}

		if (content == null || signature == null)
		{
			Core.logger.error(null, new InformException("Ключ активации не содержит лицензии. Выберите другой ключ."));
			return false;
		}

		// A bad signature returns false without logging and leaves the previous field values
		// untouched.
		if (EdDsa.isSignValid(signature, signature.length, content, content.length) == false)
			return false;

		// The fields are loaded before the product comparison, so a valid key for another product
		// still replaces the object's data before false is returned.
		loadContent(content);

		if (productCode != productId)
			return false;
		
		return true;
	}

	/**
	 * Returns true when the given license should take the place of this one: same solution code,
	 * then a later signDate wins; with equal signDates a larger data limit wins, and with equal
	 * data limits a larger client limit wins.
	 */
	public boolean isReplaceableBy(final License license)
	{
		if (!Strings.equals(solutionCode, license.solutionCode))
			return false;

		if (signDate < license.signDate)
			return true;

		if (signDate == license.signDate)
		{
			// A limit of 0 or less counts as unlimited via Long.MAX_VALUE; for example, at equal
			// signDates a current dataLimit of 0 against a new 1000 compares MAX_VALUE with 1000
			// and returns false.
			long thisDataLimit = dataLimit <= 0 ? Long.MAX_VALUE : dataLimit;
			long newDataLimit = license.dataLimit <= 0 ? Long.MAX_VALUE : license.dataLimit;
			if (thisDataLimit == newDataLimit)
			{
				long thisClientLimit = clientLimit <= 0 ? Long.MAX_VALUE : clientLimit;
				long newClientLimit = license.clientLimit <= 0 ? Long.MAX_VALUE : license.clientLimit;
				return thisClientLimit < newClientLimit;
			}
			else
				return thisDataLimit < newDataLimit;
		}

		// Reached when this license was signed later than the given one.
		return false;
	}

	/**
	 * Appends a human-readable multi-line summary to the caller's builder, one CRLF-prefixed line
	 * per set limit, after the license text.
	 */
	public void limitsToString(StringBuilder text)
	{
		text.append(this.text);
		if (!Strings.isVoid(this.serialNo))
			text.append("\r\n").append("Номер лицензии: ").append(this.serialNo);
		else if (!Strings.isVoid(this.licenseNo))
			text.append("\r\n").append("Номер лицензии: ").append(this.licenseNo);
		// Zero dates and limits are treated as not set and produce no line.
		if (signDate != 0)
			text.append("\r\n").append("Лицензия выдана: ").append(DateTime.toText(signDate));
		if (installDate != 0)
			text.append("\r\n").append("Дата установки: ").append(DateTime.toText(installDate));
		if (minVersion != 0 || maxVersion != 0) {
			text.append("\r\n").append("Ограничение версии:");
			if (minVersion != 0)
				text.append(" от ").append(VersionInfo.toString(minVersion));
			if (maxVersion != 0)
				text.append(" до ").append(VersionInfo.toString(maxVersion));
		}
		if (minProductDate != 0 || maxProductDate != 0) {
			text.append("\r\n").append("Ограничение на обновление:");
			if (minProductDate != 0)
				text.append(" от ").append(DateTime.toText((long) minProductDate));
			if (maxProductDate != 0)
				text.append(" до ").append(DateTime.toText((long) maxProductDate));
		}
		
		// The validity line is always written; with neither date set it ends with "не ограничен".
		text.append("\r\n").append("Срок использования лицензии:");
		if (minLicenceDate != 0)
			text.append(" от ").append(DateTime.toText((long) minLicenceDate));
		if (maxLicenceDate != 0)
			text.append(" до ").append(DateTime.toText((long) maxLicenceDate));
		else if (minLicenceDate == 0)
			text.append(" не ограничен");
		
		if (clientLimit != 0)
			text.append("\r\n").append("Ограничение подключений клиентов: ").append(clientLimit).append(" шт");

		if (!Strings.isVoid(solutionCode))
			text.append("\r\n").append("Ограничение прикладного решения: ").append(dataLimit);
	}
	
	/**
	 * Проверка контрольной суммы hardware id: первые 4 байта (little endian)
	 * должны совпадать с Adler32 остальных байтов.
	 */
	private static void checkHWID(byte[] hwid) {
		// A null or wrong-length hash is not checked here; getHwid and loadContent discard such
		// values separately.
		if (hwid == null || hwid.length != 36)
			return;

        Adler32 adler = new Adler32();
		// The checksum covers bytes 4 to 35, which are the 32-byte SHA-256 part.
		adler.update(hwid, 4, hwid.length - 4);
		long calcCrc64 = adler.getValue();
		// Adler32 yields a 32-bit unsigned value in a long, so the stored four bytes are read as
		// an unsigned int for an exact comparison.
		long hwidCrc64 = LittleEndian.getUInt(hwid, 0);
		if (calcCrc64 != hwidCrc64)
			throw new InformException("Не совпадает контрольная сумма HWID");
	}

	/**
	 * Проверка того, что hardware id (hwid), привязанный к лицензии,
	 * не соответствует ни одному из аппаратных серийных номеров системы.
	 */
	private boolean isHWIDMissing() {
		// Returns false when the license has no hardware binding, so unbound licenses pass
		// checkLimits.
		if (hardwareType == 0 || hwid == null)
			return false;

		// The type letter selects which serial list to check, disk or MAC.
		String[] hardwareSerials = Core.getHardwareSerialNoList((byte) hardwareType);
		if (hardwareSerials == null) {
			//нет доступных для проверки серийных номеров, привязка считается не выполненной
			return true;
		}

		try
		{
			// digest resets the MessageDigest after each call, so one instance can hash every
			// serial in turn.
			MessageDigest coder = MessageDigest.getInstance("SHA-256");
			for (String no : hardwareSerials) {
				byte[] hash = coder.digest(no.getBytes(TaggedWriter.UTF8));
				// A match on any one serial satisfies the binding; the 32-byte hash is compared
				// with hwid bytes 4 to 35.
				if (Arrays.equals(hash, 0, hash.length, hwid, 4, hwid.length - 4)) {
					return false;
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw InformException.wrap(e);
		}

		return true;
	}

	/**
	 * Проверка лимитов на загруженной (текущей) лицензии.
	 * @param licenseDate - проверяемая дата действия лицензии
	 * @param productVersion - версия продукта
	 * @param productDate - дата выпуска (версии) продукта
	 */
	public void checkLimits(double licenseDate, long productVersion, double productDate)
	{
		// Each bound applies only when non-zero; the checks run in a fixed order, and the first
		// one that fails throws.
		if (minVersion != 0)
		{
			if (productVersion < minVersion)
				throw new InformException("Ограничение на минимальную версию: " +
						"лицензия предназначена для более новой версии продукта");
		}

		if (maxVersion != 0)
		{
			if (productVersion > maxVersion)
				throw new InformException("Ограничение на максимальную версию: " +
						"лицензия предназначена для более старой версии продукта");
		}

		if (minProductDate != 0)
		{
			if (productDate < minProductDate)
				throw new InformException("Ограничение на минимальную дату выпуска продукта: " +
						"лицензия предназначена продукта с более новой датой выпуска");
		}

		if (maxProductDate != 0)
		{
			// The +1 lets a product date one unit past maxProductDate still pass; the license date
			// check below works the same way.
			if (productDate > maxProductDate + 1)
				throw new InformException("Ограничение на максимальную дату выпуска продукта: " +
						"лицензия предназначена продукта с более старой датой выпуска");
		}

		if (minLicenceDate != 0)
		{
			if (licenseDate < minLicenceDate)
				throw new InformException("Ограничение на минимальную дату срока действия лицензии: " +
						"срок действия этой лицензии еще не наступил");
		}

		if (maxLicenceDate != 0)
		{
			if (licenseDate > maxLicenceDate + 1)
				throw new InformException("Ограничение на максимальную дату срока действия лицензии: " +
						"истек срок действия этой лицензии");
		}

		// Checked after the ranges, so a license without a sign date fails even when all its
		// ranges pass.
		if (signDate == 0)
			throw new InformException("Дата подписания лицензии не указана");

		// The hardware check runs last because it queries the machine's serial lists.
		if (isHWIDMissing()) {
			throw new InformException("Ограничение на " +
					((hardwareType == 'd' || hardwareType == 'D') ? " серийный номер диска" : " mac-адрес сетевой карты"));
		}
	}



	/**
	 * Содержимое лицензии (подписываемая часть ключа).
	 */
	private ByteArrayOutputStream getContent() {

		// Validation runs before any output, so an unknown product or empty text fails without
		// touching signDate.
		checkProductId(productCode);
		
		if (Strings.isVoid(text))
			throw new InformException("Не задано лицензионное сообщение");
		
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			// Sign date is refreshed on every call, so each generated key carries its own issue
			// time.
			signDate = DateTime.currentDateTime();

			out.putInt32(TAG_LICENCE_PRODUCT, productCode);
			// Product, format version, text and serial are written first; the optional tags that
			// follow are omitted when zero or empty.
			out.putInt32(TAG_LICENCE_LICENSE_VERSION, LICENSE_VERSION);
			out.putString(TAG_LICENCE_TEXT, text);

			if (serialNo != null)
				out.putAnsi(TAG_LICENCE_SERIAL_NO, serialNo);

			if (minVersion != 0)
				out.putLong(TAG_LICENCE_MIN_VERSION, minVersion);

			if (maxVersion != 0)
				out.putLong(TAG_LICENCE_MAX_VERSION, maxVersion);

			if (minProductDate != 0)
				out.putDouble(TAG_LICENCE_MIN_PRODUCT_DATE, minProductDate);

			if (maxProductDate != 0)
				out.putDouble(TAG_LICENCE_MAX_PRODUCT_DATE, maxProductDate);

			if (minLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MIN_LICENCE_DATE, minLicenceDate);

			if (maxLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MAX_LICENCE_DATE, maxLicenceDate);

			out.putInt32(TAG_LICENCE_LICENCE_TYPE, licenceType);

			out.putDouble(TAG_LICENCE_SIGN_DATE, signDate);

			if (clientLimit != 0)
				out.putInt32(TAG_LICENCE_CLIENT_LIMIT, clientLimit);

			// A solution code needs a module id, and it brings the data limit and module id into
			// the content with it.
			if (!Strings.isVoid(solutionCode))
			{
				if (licenseModuleId == 0)
					throw new InformException("Не задан модуль лицензирования");

				out.putString(TAG_LICENCE_SOLUTION_CODE, solutionCode);
				out.putLong(TAG_LICENCE_DATA_LIMIT, dataLimit);
				out.putDouble(TAG_LICENCE_LICENSE_MODULE, licenseModuleId);
			}

			// Hardware tags are written only as a pair, matching the consistency rule that
			// loadContent applies on read.
			if (hwid != null && hardwareType != 0)
			{
				out.putInt08(TAG_LICENCE_HARDWARE_TYPE, (byte) hardwareType);
				out.putRaw(TAG_LICENCE_HARDWARE_NO, hwid);
			}

			out.flush();
			return data;
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e);
		}
	}

	private void loadContent(byte[] content)
	{
		// Signed fields are reset to defaults before reading, so tags missing from this content
		// fall back to 0, null or the general type.
		text = null;
		productCode = 0;
		minVersion = 0;
		maxVersion = 0;
		minProductDate = 0;
		maxProductDate = 0;
		minLicenceDate = 0;
		maxLicenceDate = 0;
		solutionCode = null;
		dataLimit = 0;
		licenseModuleId = 0;
		licenceType = LICENCE_TYPE_GENERAL;
		signDate = 0;

		ByteArrayInputStream data = new ByteArrayInputStream(content);
		TaggedReader in = new TaggedReader(data, content.length);
		try
		{
			while (in.next())
			{
				// Tags not listed here are ignored.
				switch (in.getCurrentTag()) {
					case TAG_LICENCE_PRODUCT:
						productCode = in.getInt();
						break;
					case TAG_LICENCE_TEXT:
						text = in.getString();
						break;
					case TAG_LICENCE_MIN_VERSION:
						minVersion = in.getLong();
						break;
					case TAG_LICENCE_MAX_VERSION:
						maxVersion = in.getLong();
						break;
					case TAG_LICENCE_MIN_PRODUCT_DATE:
						minProductDate = in.getDouble();
						break;
					case TAG_LICENCE_MAX_PRODUCT_DATE:
						maxProductDate = in.getDouble();
						break;
					case TAG_LICENCE_MIN_LICENCE_DATE:
						minLicenceDate = in.getDouble();
						break;
					case TAG_LICENCE_MAX_LICENCE_DATE:
						maxLicenceDate = in.getDouble();
						break;
					case TAG_LICENCE_LICENCE_TYPE:
						licenceType = in.getInt();
						break;
					case TAG_LICENCE_SIGN_DATE:
						signDate = in.getDouble();
						break;
					case TAG_LICENCE_CLIENT_LIMIT:
						clientLimit = in.getInt();
						break;
					case TAG_LICENCE_SOLUTION_CODE:
						solutionCode = in.getString();
						break;
					case TAG_LICENCE_DATA_LIMIT:
						dataLimit = in.getLong();
						break;
					case TAG_LICENCE_LICENSE_MODULE:
						licenseModuleId = in.getDouble();
						break;
					case TAG_LICENCE_LICENSE_VERSION:
						version = in.getInt();
						break;
					case TAG_LICENCE_SERIAL_NO:
						serialNo = in.getAnsi();
						if (Strings.isVoid(serialNo))
							serialNo = null;
						break;
					case TAG_LICENCE_HARDWARE_TYPE:
						hardwareType = (char)in.getByte();
						break;
					case TAG_LICENCE_HARDWARE_NO:
						hwid = in.getRaw();
						break;
				}
			}

			//Защита от дурака: hwid и его тип действуют только вместе.
			if (hwid == null) {
				// For example, a 36-byte hwid with no type tag is dropped, and a type tag with a
				// 20-byte hwid clears both.
				hardwareType = 0;
			}
			else if (hwid.length != 36) {
				hardwareType = 0;
				hwid = null;
			}
			else if (hardwareType == 0)
			{
				hwid = null;
			}

			//Срок обновлений ограничивается MAX_LICENSE_VALIDITY_PERIOD_DAYS от даты подписи.
			if (maxProductDate == 0 || maxProductDate > signDate && maxProductDate - signDate > MAX_LICENSE_VALIDITY_PERIOD_DAYS)
			{
				// With a signDate of S: a missing maxProductDate or one of S+1000 becomes S+730.5,
				// while S+100, or a value at or before S, is kept.
				if (signDate != 0)
					maxProductDate = signDate + MAX_LICENSE_VALIDITY_PERIOD_DAYS;
			}
		}
		catch (Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		// Raised outside the try so its detail text is not replaced by the generic wrap message.
		if (signDate == 0)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.").detail("Дата подписания не указана");
	}

	private static final String[] PRODUCT_NAMES =
		  new String[] {"am", "pha", "amconsole", "phx", "asmo-re", "aves", "metadata", "asmo-client"}; //следить за константами PRODUCT_ID_
	private static final int LICENSE_VERSION = 2;

	/**
	 * Accepts only the eight PRODUCT_ID_ values, 1 to 8; any other code stops key generation.
	 */
	private static void checkProductId(int productId) {
		switch(productId) {
			case PRODUCT_ID_AM :
			case PRODUCT_ID_PHA :
			case PRODUCT_ID_AMCONSOLE :
			case PRODUCT_ID_PHX :
			case PRODUCT_ID_RE :
			case PRODUCT_ID_AVES :
			case PRODUCT_ID_METADATA :
			case PRODUCT_ID_CLIENT_V6 :
				break;
			default:
				throw new InformException("Неизвестный продукт (productId: " + productId + ")");
		}
	}

	/**
	 * Formats the 64-bit checksum as 16 upper-case hex digits, including negative values as two's
	 * complement, in four dash-joined groups; a checksum of 0x1234ABCD00FF9876 gives
	 * "1234-ABCD-00FF-9876".
	 */
	private static String toSerialNo(byte[] data, int size) {
		long crc = Core.calcCrc64(data, size);
		String hex = String.format("%016X", crc);
		return hex.substring(0,4) + "-" + hex.substring(4,8) + "-" + hex.substring(8,12) + "-" + hex.substring(12,16);
	}

	private void calcLicenseNo(byte[] data, int size)
	{
		// Only the first size bytes count, so passing an internal buffer together with its written
		// size gives the same number as passing a trimmed array.
		licenseNo = toSerialNo(data, size);
	}
}

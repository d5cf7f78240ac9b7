package inform.adt.taggedio;

import inform.adt.LittleEndian;

/**
 * Класс TagVersionInfo предназначен для пользовательской работы с версией СПО в теговых данных.
 * Версия может быть записана как в двухкомпонентной нотации <em>мажор.релиз</em>, так и в
 * трехкомпонентной нотации <em>мажор.минор.релиз</em>. Граница перехода зависит от
 * <code>TWO_NUMBER_VERSION_MAJOR</code>.
 */
public class TagVersionInfo {

    /**
     * 5.2.1124 константа версии клиента ЭК
     */
    public static final long SHA256_PHX_CLIENT_VERSION = toNumber(5, 2, 1124);
    /**
     * 6.0.746 константа версии клиента РЭ
     */
    public static final long SHA256_RE_CLIENT_VERSION = toNumber(6, 0, 746);

    /**
     * From this major on, a zero minor is dropped in text. Example: 6.0.746 prints as "6.746",
     * while 5.0.3 stays "5.0.3".
     */
    static final int TWO_NUMBER_VERSION_MAJOR = 6;

    /**
     * Конструктор версии с нулевым значением
     */
    public TagVersionInfo() {
        version = 0;
    }

    /**
     * Конструктор версии по значению числа.
     * @param versionNumber версия в виде числа
     */
    protected TagVersionInfo(long versionNumber) {
        version = versionNumber;
    }

    /**
     * Конструктор версии по значению объекта <code>TagVersionInfo</code>.
     * @param other другой объект <code>TagVersionInfo</code>
     */
    public TagVersionInfo(TagVersionInfo other) {
        version = other.version;
    }

    /**
     * Конструктор версии по мажору, минору и релизу.
     * @param major мажор версии
     * @param minor минор версии
     * @param release релиз версии
     */
    public TagVersionInfo(long major, long minor, long release) {
        version = toNumber(major, minor, release);
    }

    /**
     * Преобразовать (мажор, минор, релиз) версии в binary (hex) формат для сохранения в
     * поток теговых данных. Четвертый элемент равен 0.
     * @param major
     * @param minor
     * @param release
     * @return байтовый массив бинарного представления версии
     */
    public static byte [] getBinary(int major, int minor, int release) {
        int [] version = new int[4];
        version[0] = major;
        version[1] = minor;
        version[2] = release;
        version[3] = 0;
        return LittleEndian.intArrayToBinary(version, version.length);
    }

    /**
     * Преобразовать версии в binary (hex) формат для сохранения в поток теговых данных.
     * Update записывается четвертым элементом.
     * @param major
     * @param minor
     * @param release
     * @param update
     * @return байтовый массив бинарного представления версии
     */
    public static byte [] getBinary(int major, int minor, int release, int update) {
        int [] version = new int[4];
        version[0] = major;
        version[1] = minor;
        version[2] = release;
        version[3] = update;
        return LittleEndian.intArrayToBinary(version, version.length);
    }

    /**
     * Преобразовать версию в виде тройки чисел в единое числовое значение.
     * @param major мажор версии
     * @param minor минор версии
     * @param release релиз версии
     * @return целочисленное представление версии
     */
    public static long toNumber(long major, long minor, long release) {
        // Layout: major in bits 24–31, minor in bits 16–23, release in bits 0–15. Example:
        // 5.2.1124 gives 83886080 + 131072 + 1124 = 84018276. Getters read the parts back only if
        // major and minor fit in 8 bits and release in 16.
        return (major << 24 | minor << 16 | release) & 0xFFFFFFFF;
    }

    /**
     * Преобразовать версию в виде единого числового значения в текстовое представление.
     * @param version целочисленное представление версии
     * @return строка нотации версии
     */
    public static String toString(long version) {
        // Uses the same bit layout as getMajor, getMinor and getRelease.
        return toString((int)((version >> 24) & 0xFF), (int)((version >> 16) & 0xFF), (int)(version & 0xFFFF));
    }

    /**
     * Преобразовать версию в текстовое представление нотации
     * <em>мажор.минор.релиз</em> или <em>мажор.релиз</em>.
     * @param major мажор версии
     * @param minor минор версии
     * @param release релиз версии
     * @return строка нотации версии
     */
    public static String toString(int major, int minor, int release) {
        return toString(major, minor, release, TWO_NUMBER_VERSION_MAJOR);
    }

    /**
     * Преобразовать версию в текстовое представление нотации
     * <em>мажор.минор.релиз</em> или <em>мажор.релиз</em>.
     *
     * @param major мажор версии
     * @param minor минор версии
     * @param release релиз версии
     * @param twoNumberVersionMajor [in] мажор версии, начиная с которого при нулевом миноре используется двухкомпонентная
     *                                   нотация (<em>мажор.релиз</em>), иначе - трехкомпонентная нотация (<em>мажор.минор.релиз</em>)
     * @return строка нотации версии
     */
    public static String toString(int major, int minor, int release, int twoNumberVersionMajor) {
        //если версия уже двухкомпонентная и минор нулевой, без минора
        if (major >= twoNumberVersionMajor && minor == 0)
            return major + "." + release;
        else
            return major + "." + minor + "." + release;
    }

    /**
     * Преобразовать строку нотации версии в целочисленное представление.
     * @param version строка нотации версии <em>мажор.минор.релиз</em> или <em>мажор.релиз</em>
     * @return целочисленное представление версии
     */
    public static long fromString(String version) {
        // Parts are split on a literal dot. A two-part string is read as major.release with minor
        // 0, so "6.746" and "6.0.746" give the same number. Parts after the third are ignored. A
        // non-numeric part throws NumberFormatException.
        String[] ver = version.split("\\.");
        if (ver == null || ver.length == 0)
            return 0;
        else if (ver.length == 2) { //короткая нотация
            long major = Integer.parseInt(ver[0]);
            long minor = 0;
            long release = Integer.parseInt(ver[1]);
            return toNumber(major, minor, release);
        } else {
            long major = Integer.parseInt(ver[0]);
            long minor = Integer.parseInt(ver[1]);
            long release = Integer.parseInt(ver[2]);
            return toNumber(major, minor, release);
        }
    }

    /**
     * Обнулить версию.
     */
    public void clear() {
        version = 0;
    }

    /**
     * Присвоить версию от значения другого объекта <code>TagVersionInfo</code>.
     * @param other
     */
    public void assign(TagVersionInfo other) {
        version = other.version;
    }

    /**
     * Установить в версию мажор, минор и релиз.
     * @param major мажор версии
     * @param minor минор версии
     * @param release релиз версии
     */
    public void set(long major, long minor, long release) {
        version = toNumber(major, minor, release);
    }

    /**
     * Установить в версию значение бинарного представления версии.
     * @param binary бинарное представление версии
     */
    public void setBinary(byte [] binary) { //Little-endian
        int [] version = LittleEndian.toIntArray(binary);
        // Only the first three ints are used; a fourth (update) value is dropped.
        this.version = toNumber(version[0], version[1], version[2]);
    }

    /**
     * Получить байтовый массив бинарного представления версии.
     * @return бинарное представление версии
     */
    public byte [] getBinary() { //Little-endian
        int [] version = new int[4];
        version[0] = getMajor();
        version[1] = getMinor();
        version[2] = getRelease();
        // The fourth element is always 0, so an update passed to the four-argument getBinary does
        // not survive a round trip through this object.
        version[3] = 0;
        return LittleEndian.intArrayToBinary(version, version.length);
    }

    /**
     * Получить число версии.
     * @return целочисленное представление версии
     */
    public long toNumber() {
        return version;
    }

    /**
     * Присвоить числу версии значение.
     * @param number целочисленное представление версии
     */
    public void setNumber(long number) {
        version = number;
    }

    /**
     * Получить мажор версии из числа.
     * @return мажор версии
     */
    public int getMajor() {
        return (int)((version >> 24) & 0xFF);
    }

    /**
     * Получить минор версии из числа.
     * @return минор версии
     */
    public int getMinor() {
        return (int)((version >> 16) & 0xFF);
    }

    /**
     * Получить релиз версии из числа.
     * @return релиз версии
     */
    public int getRelease() {
        return (int)(version & 0xFFFF);
    }

    /**
     * Сравнить объект <code>TagVersionInfo</code> на равенство.
     * @param other другой объект <code>TagVersionInfo</code>
     * @return <code>true</code> если объект равен текущему
     */
    public boolean equals(TagVersionInfo other) {
        return version == other.version;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the packed number, so any two instances with the same version
        // are equal.
        return (obj instanceof TagVersionInfo) ? equals((TagVersionInfo) obj) : false;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same long that equals compares, keeping the two consistent.
        hash = 41 * hash + Long.hashCode(this.version);
        return hash;
    }

    /**
     * Сравнить на текущий объект <code>TagVersionInfo</code> версию другого объекта <code>TagVersionInfo</code>.
     * @param other другой объект <code>TagVersionInfo</code>
     * @return <code>true</code> если версия текущего объекта меньше версии другого объекта
     */
    public boolean lessThen(TagVersionInfo other) {
        // Comparing the packed number orders by major, then minor, then release, as long as each
        // part stays in its bit range.
        return version < other.version;
    }

    @Override
    public String toString() {
        // Uses the default TWO_NUMBER_VERSION_MAJOR threshold for the notation.
        return TagVersionInfo.toString(getMajor(), getMinor(), getRelease());
    }

    /**
     * Преобразовать текущую версию в текстовое представление нотации
     * <em>мажор.минор.релиз</em> или <em>мажор.релиз</em>.
     * @param twoNumberVersionMajor [in] мажор версии, начиная с которого при нулевом миноре используется двухкомпонентная
     *                                   нотация (<em>мажор.релиз</em>), иначе - трехкомпонентная нотация (<em>мажор.минор.релиз</em>)
     * @return строка нотации версии
     */
    public String toString(int twoNumberVersionMajor) {
        return TagVersionInfo.toString(getMajor(), getMinor(), getRelease(), twoNumberVersionMajor);
    }
    
    /**
     * Сравнить две версии в формате <code>TagVersionInfo</code>.
     * @param v1 первая версия
     * @param v2 вторая версия
     * @return  отрицательное число, если версия первого аргумента меньше версии второго;
     *          ноль, если эти версии равны;
     *          положительное число, если версия первого аргумента больше версии второго.
     */
    public static int compare(TagVersionInfo v1, TagVersionInfo v2) {
        // Same ordering as lessThen: the packed numbers are compared as longs.
        return Long.compare(v1.version, v2.version);
    }

    protected long version;

}

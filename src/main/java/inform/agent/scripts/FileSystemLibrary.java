package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.zip.GZipReader;
import inform.agent.scripts.zip.GZipWriter;
import inform.agent.scripts.zip.ZipReader;
import inform.agent.scripts.zip.ZipWriter;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Библиотека для работы с файловой системой со стороны скрипта.
 */
public class FileSystemLibrary extends SmartScriptableObject {

    /* Кодировка по умолчанию - кодовая страница Windows-1251.
     *
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("Cp1251");

    /**
     * Установка части скоупа для SmartScriptableObject
     * @param scope Скоуп для доступа через функции объекта.
     */
    public FileSystemLibrary(Scriptable scope) {
        setParentScope(scope);
    }
    /**
     * Имя класса для функции javascript typeof.
     * @return Имя класса.
     */
    @Override
    public String getClassName(){
        return "FileSystem";
    }

    /**
     * Сопоставление пути к файлу с заданным в системе монтированием файловых систем.
     * @param pathname Путь к файлу в локальном пространстве. Предполагается разделитель уровня каталогов '/'.
     * @return Путь к файлу в общей системе каталогов.
     * @throws IOException Ошибки файловой системы.
     */
    private File toFile(String pathname) throws IOException {
        // Every script path goes through this mount mapping before any disk access, so scripts
        // address files only in the mounted layout.
        return Core.mountFS.resolve(new File(pathname));
    }

    /**
     * Удаление файла из файловой системы
     * @param fileName Путь к удаляемому файлу
     * @return Признак успешного выполнения операции
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean deleteFile(final String fileName) throws IOException {
        // A directory counts as missing here, so this never deletes a directory and returns false;
        // removeDirectory covers that case.
        if(!isFileExists(fileName)){
            return false;
        }
        File f = toFile(fileName);
        return f.delete();
    }

    /**
     * Извлечь из полного пути имя файла с расширением
     * @param filename Полное имя файла (в том числе путь к нему)
     * @return Имя файла с расширением: White box.pdf
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public static Object extractFileName(String filename) throws IOException {
        int lastSlashIndex = filename.lastIndexOf("/");
        int lastDotIndex = filename.lastIndexOf(".");
        // A name is returned only if the path has a '/' that is not the last character and a '.'
        // anywhere, even inside a directory part. "/tests/White box.pdf" gives "White box.pdf";
        // "report.pdf" with no slash gives "".
        if (lastSlashIndex != -1 && lastDotIndex != -1 && lastSlashIndex < filename.length() - 1) {
            return filename.substring(lastSlashIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Извлечь из полного пути путь к файлу
     * @param filename Полное имя файла (в том числе путь к нему)
     * @return Путь к файлу: /tests/Black Box Tests/
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public static Object extractFilePath(String filename) throws IOException {
        int lastSlashIndex = filename.lastIndexOf("/");
        int lastDotIndex = filename.lastIndexOf(".");
        // Same rule as extractFileName, but keeps everything up to and including the last '/'.
        // "/tests/Black Box Tests/a.pdf" gives "/tests/Black Box Tests/"; a path ending in '/'
        // gives "".
        if (lastSlashIndex != -1 && lastDotIndex != -1 && lastSlashIndex < filename.length() - 1) {
            return filename.substring(0, lastSlashIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Извлечь из полного пути расширение файла
     * @param filename Полное имя файла (в том числе путь к нему)
     * @return Расширение файла: .pdf
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public static Object extractFileExtention(String filename) throws IOException {
        int lastDotIndex = filename.lastIndexOf(".");
        // The result keeps the leading dot: "a.pdf" gives ".pdf". A name ending in '.' or with no
        // dot gives "".
        if (lastDotIndex != -1 && lastDotIndex < filename.length() - 1) {
            return filename.substring(lastDotIndex);
        } else {
            return "";
        }
    }


    /**
     * Проверка на существование файла в файловой системе
     * @param pathname Путь к проверяемому файлу
     * @return Признак существования файла
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean isFileExists(final String pathname) throws IOException {
        File f = toFile(pathname);
        // True only for an existing non-directory, so deleteFile and copyFile reject directories
        // through this check.
        return f.exists() && !f.isDirectory();
    }

    /**
     * Рекурсивное создание каталога
     * @param pathname Путь к создаваемому каталогу
     * @return Признак успешного выполнения операции
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean makeDirectoryPath(final String pathname) throws IOException {
        File dir = toFile(pathname);
        // mkdirs also returns false when the directory already exists.
        return dir.mkdirs();
    }

    /**
     * Переименование файла или папки в файловой системе
     * @param srcPathName Путь к изменяемому файлу
     * @param dstPathName Конечный путь файла (с новым названием)
     * @return Признак успешного выполнения операции
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean renameFile(String srcPathName, String dstPathName)
            throws IOException {

        File srcFile = toFile(srcPathName);
        // A missing source or an existing target throws rather than returning false. Only a
        // failure inside renameTo yields false.
        if (!srcFile.exists()){
            throw new InformException("Файл/Каталог " + srcFile.getName() +
                                    " не существует.");
        }
        File dstFile = toFile(dstPathName);
        if (dstFile.exists()) {
            throw new InformException("Файл/Каталог с указанным именем (" +
                    dstFile.getName() + ") уже существует");
        }

        return srcFile.renameTo(dstFile);
    }

    /**
     * Удаление папки из файловой системы
     * @param pathname Путь к удаляемой папке
     * @return Признак успешного выполнения операции
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean removeDirectory (final String pathname) throws IOException {
        File dir = toFile(pathname);
        if (dir.isDirectory()){
            // File.delete fails on a non-empty directory, so only empty directories are removed.
            return dir.delete();
        }
        return false;
    }

    /**
     * Проверка на существование директории в файловой системе
     * @param pathname Путь к проверяемой папке
     * @return Признак существования директории
     * @throws IOException Ошибки файловой системы
     */
    @FunctionTag
    public boolean isDirectoryExists (final String pathname) throws IOException {
        File f = toFile(pathname);
        return f.exists() && f.isDirectory();
    }

    /**
     * Копирование файла по исходному пути в указанный путь назначения.
     * @param cx   Текущий контекст.
     * @param thisObj FileSysLib.
     * @param args Массив аргументов.
     * @param funObj Вызываемый метод.
     * @return Скрипт.undefined.
     * @throws IOException
     * @throws Exception
     * @throws InformException
     */
    @FunctionTag
    public static Object copyFile(Context cx, Scriptable thisObj,
                                                Object[] args, Function funObj)
            throws IOException,Exception, InformException {
        FileSystemLibrary fileSysLib = (FileSystemLibrary)thisObj;

        // Script call: copyFile(source, dest[, overwrite]). Overwrite defaults to true.
        if (args.length < 2) {
            throw new InformException("Недостаточное количество аргументов!");
        }
        String sourcePath = args[0].toString();
        String destPath = args[1].toString();

        /*
        * Аргумент, указывающий на возможность затирать файл в конечной директории.
        * По умолчанию использовать возможность переписывания файла
        */
        boolean fileOverwrite = true;

        if (args.length > 2) {
            /*
            * Разбор аргумента как булевого значения
            */
            fileOverwrite = Boolean.parseBoolean(args[2].toString());
        }


        // Compares the script strings case-insensitively, before any mount mapping.
        if(sourcePath.equalsIgnoreCase(destPath)){
            throw new InformException("Нельзя копировать файл сам в себя!");
        }


        if(!fileSysLib.isFileExists(sourcePath)) {
            throw new InformException("Файл '" + sourcePath + "' не существует!");
        }

        // If the target exists and overwrite is false, nothing is copied and undefined is still
        // returned.
        if((!fileSysLib.isFileExists(destPath) || fileOverwrite)) {
            FileChannel sourceChannel = null;
            FileChannel destChannel = null;

            try {
                sourceChannel = new FileInputStream(fileSysLib.toFile(sourcePath)).getChannel();
                // FileOutputStream truncates an existing target before the transfer.
                destChannel = new FileOutputStream(fileSysLib.toFile(destPath)).getChannel();
                destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            } finally {
                if (sourceChannel != null){
                    sourceChannel.close();
                }
                if (destChannel != null) {
                    destChannel.close();
                }

            }

        }
        return Undefined.instance;
    }

    /**
     * Если в имени кодовой таблицы встречается сочетание utf16 или utf-16, оно заменяется на utf-16le.
     * @param codePage - имя кодовой таблицы.
     * @return - Преобразованное имя кодовой таблицы.
     */
    public static String resolveUtf16Trable(String codePage){
        // Lowercases the name, turns "utf16" into "utf-16", then gives any "utf-16" without "le"
        // or "be" the little-endian form. "UTF16" becomes "utf-16le"; "UTF-16BE" becomes
        // "utf-16be".
        return codePage.toLowerCase()
                .replace("utf16","utf-16")
                .replaceAll("utf-16(?!le|be)","utf-16le");
    }

    /**
     * Получение кодировки по имени кодовой таблицы.
     * @param codepage Имя кодовой таблицы.
     * @return Кодировка.
     * @throws Exception Некорректное имя кодировки.
     */
    static Charset charsetByName(String codepage) throws Exception {
        try {
            // An unknown or malformed name is rethrown as a plain Exception that carries the name
            // as the script gave it.
            return Charset.forName(resolveUtf16Trable(codepage));
        }catch(IllegalArgumentException e){
            throw new Exception("Некорректно задано имя кодировки: " +codepage,e);
        }
    }

    /**
     * Script call: createTextFile(path[, codepage]). The default is Windows-1251. An existing file
     * is truncated, and the returned writer holds the open stream.
     */
    @FunctionTag
    public static Object createTextFile(Context cx, Scriptable thisObj,
                                       Object[] args, Function funObj)
            throws IOException,Exception, InformException {
        FileSystemLibrary fileSysLib = (FileSystemLibrary)thisObj;
        if (args.length == 0) {
            throw new InformException("Недостаточное количество аргументов!");
        }

        String pathname = args[0].toString();
        Charset charset = DEFAULT_CHARSET;

        if (args.length > 1){
            charset = charsetByName(args[1].toString());
        }

        File file = fileSysLib.toFile(pathname);
        return new ScriptableTextFileWriter(thisObj, new OutputStreamWriter(new FileOutputStream(file),charset), pathname);
    }

    @FunctionTag
    public Object openTextFile(Object obj, Object cs)
            throws IOException {

        // A codepage that is not a string falls back to Windows-1251. An unknown name surfaces as
        // the runtime exception from Charset.forName, not the message from charsetByName.
        Charset charset = cs instanceof String
                        ? Charset.forName(resolveUtf16Trable((String)cs))
                        : DEFAULT_CHARSET;

        // Reads either a file by path or the bytes of a BinaryObject in memory. Any other argument
        // throws.
        if(obj instanceof String) {
            String pathname = (String) obj;
            return new ScriptableTextFileReader(this,
                    new InputStreamReader(new FileInputStream(toFile(pathname)),charset));
        }else if(obj instanceof BinaryObject){
            BinaryObject blob = (BinaryObject) obj;
            ByteArrayInputStream stream = new ByteArrayInputStream(blob.toByteArray());
            return new ScriptableTextFileReader(this, new InputStreamReader(stream,charset));
        }else{
            throw new InformException("Не удалось открыть файл!");
        }

    }

    public interface TextReader {
        int read(char[] buffer, int offset, int length) throws IOException;
    }

    public interface BinaryReader {
        int read(byte[] buffer, int offset, int length) throws IOException;
    }

    @FunctionTag
    public Object openBinaryFile(String pathname)
            throws IOException {
        return new ScriptableBinaryFileReader(this, new FileInputStream(toFile(pathname)));
    }

    @FunctionTag
    public Object readDirectory(String pathname)
            throws IOException {

        // listFiles returns null for a non-directory or an I/O error, which yields an empty array.
        File[] files = toFile(pathname).listFiles();
        String[] names = new String[files == null ? 0 : files.length];
        for(int i=0;i<names.length;i++) {
            names[i] = files[i].getName();
        }

        return new NativeArray(names);
    }

    /**
     * Определение типа файла в бинарном представлении.
     * @param reader
     *            Поток, читающий данные из файла.
     * @return Расширение файла.
     * @throws IOException
     *             Ошибки файловой системы.
     */
    @FunctionTag
    public String determineFileType(Object reader) throws IOException {
        // Ten bytes are enough for the JPEG check at offsets 6..9. A short read leaves the rest
        // zero, and the reader's position moves past the bytes read.
        byte[] buf = new byte[10];
        ((BinaryReader) reader).read(buf, 0, buf.length);
        return getFileType(buf);
    }

    @FunctionTag
    public Object createBinaryFile(String pathname)
            throws IOException {
        return new ScriptableBinaryFileWriter(new FileOutputStream(toFile(pathname)));
    }

    /**
     * Вычисляем тип байтового массива по сигнатуре в его начале
     * @param bytes Начальные байты файла
     * @return Тип файла или пустая строка, если тип не распознан
     */
    public static String getFileType(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // The first match wins. Each check first needs enough bytes, so a short array falls
        // through to "". The PNG test ignores byte 0.
        if (bytes.length >= 4 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) {
            return "png";
        } else if (bytes.length >= 3 && bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46) {
            return "gif";
        } else if (bytes.length >= 2 && bytes[0] == 0x42 && bytes[1] == 0x4D) {
            return "bmp";
        } else if (bytes.length >= 10 && bytes[6] == 0x4A && bytes[7] == 0x46 && bytes[8] == 0x49 && bytes[9] == 0x46) {
            return "jpeg";
        } else {
            return "";
        }
    }

    @FunctionTag
    public Object createZipWriter(String fileName)
            throws IOException, InformException {
        // A null or empty name builds a writer with no file stream behind it.
        if(fileName == null || fileName.isEmpty()) {
            return new ZipWriter();
        } else {
            return new ZipWriter(new ZipOutputStream(new FileOutputStream(toFile(fileName))));
        }
    }

    private Object createZipReaderFromDatasourceField(DatasetField field, Charset charset)
            throws Exception, IOException, InformException {
        // A null field is rejected before its type is looked at.
        if (field.getIsNull()) {
            final String MESSAGE_EMPTY =
                    "Невозможно прочитать zip-архив из пустого " +
                            "поля источника данных";
            throw new InformException(MESSAGE_EMPTY);
        }
        switch (field.getDataType()) {
            case BLOB:
                BinaryObject blobBinary = null;
                // A BLOB field other than a Parameter is cast to BlobField, so any other class
                // throws ClassCastException.
                if(field instanceof Parameter){
                    blobBinary = ((Parameter)field).getAsBinary();
                } else {
                    blobBinary = ((BlobField)field).getAsBinary();
                }
                return createZipReaderFromBinaryObject(blobBinary, charset);
            case FILE:
                return createZipReaderFromBlobFile((BlobFileField)field, charset);
            default:
                final String MESSAGE_UNSUPPORTED = "Невозможно прочитать zip-архив" +
                        " из поля источника данных c типом '%s'";
                throw new InformException(
                        String.format(MESSAGE_UNSUPPORTED, field.getDataType()));
        }
    }

    private Object createZipReaderFromBinaryObject(BinaryObject binary, Charset charset)
            throws IOException, InformException
    {
        if (binary == null) {
            final String MESSAGE_NULL_BIN =
                    "Попытка загрузки данных из пустого бинарного объекта!";
            throw new InformException(MESSAGE_NULL_BIN);
        }
        // The bytes are copied into a temp file because ZipReader is built from a File. The true
        // flag matches the one createZipReaderFromBlobFile names deleteOnClose.
        File file = File.createTempFile("asmo_bin_zip", ".zip");
        String path = file.getPath();
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(binary.toByteArray());
            fos.flush();
        }
        return new ZipReader(file, charset, true);
    }

    private Object createZipReaderFromBlobFile(BlobFileField field, Charset charset)
            throws IOException, InformException {
        File file = field.getBlobFile();
        boolean deleteOnClose = false;
        // A field with no blob file gets an empty temp file, marked for deletion; a real blob file
        // is never marked.
        if(file == null){
            file = File.createTempFile("empty_blob_zip", ".zip");
            deleteOnClose = true;
        }
        return new ZipReader(file, charset, deleteOnClose);
    }

    private Charset toZipCharset(Object codepage) {
        // Null or script undefined selects ZipReader.DEFAULT_CHARSET. Unlike text files, the
        // UTF-16 rename is not applied.
        if(codepage != null && codepage != Undefined.instance) {
            String cp = codepage.toString();
            return Charset.forName(cp);
        }
        return ZipReader.DEFAULT_CHARSET;
    }

    @FunctionTag
    public Object createZipReader(Object obj, Object codepage)
            throws Exception, IOException, InformException {
        // The codepage is resolved first, so a bad name fails even when the first argument has an
        // unsupported type.
        Charset charset = toZipCharset(codepage);
        if(obj instanceof String) {
            return new ZipReader((String)obj, charset);
        } else if(obj instanceof BinaryObject) {
            return createZipReaderFromBinaryObject((BinaryObject) obj, charset);
        } else if(obj instanceof DatasetField) {
            return createZipReaderFromDatasourceField((DatasetField) obj, charset);
        } else {
            final String MESSAGE_BADTYPE =
                    "Невозможно прочитать zip-архив из объекта с типом '%s'. " +
                            "Передаваемый аргумент должен быть бинарным " +
                            "объектом, полем таблицы (с типом Blob или BlobFile) " +
                            "или строкой с именем файла.";
            throw new InformException(String.format(MESSAGE_BADTYPE,
                                    obj == null ? "null" : obj.getClass().getName()));
        }
    }

    @FunctionTag
    public Object createGZipReader(String fileName) throws IOException, InformException {
        return new GZipReader(fileName);
    }

    @FunctionTag
    public Object createGZipWriter(String fileName) throws IOException, InformException{
        return new GZipWriter(fileName);
    }

    @FunctionTag
    public EnumDirectory enumDirectory(String pathname) throws IOException {
        File f = toFile(pathname);
        // Returns null, not an empty enumerator, when the path is missing or is not a directory.
        return !f.exists() || !f.isDirectory() ? null
                : new EnumDirectory(this, pathname, f);
    }

    /**
     * Позволяет получить имя, путь файла и информацию о файле, находящегося в файловой системе.
     */
    private class EnumDirectory extends SmartScriptableObject {

        private final File[] files;
        /**
         * -1 means "before the first entry". Every property returns null, false or 0 until next()
         * succeeds.
         */
        private int index = -1;
        private final String path;


        public EnumDirectory(Scriptable scope, String path, File file) {
            setParentScope(scope);
            this.path = path;
            files = file.listFiles();
        }

        /**
         * Имя класса для функции javascript typeof.
         * @return Имя класса.
         */
        @Override
        public String getClassName() {return "EnumDirectory"; }

        private File currentFile() {
            return index >= 0 && index < files.length ? files[index]  : null;
        }

        @PropertyTag
        public String getName() {
            File f = currentFile();
            return f != null ? f.getName() : null;
        }

        @PropertyTag
        public String getPathName() {
            File f = currentFile();
            // Built from the script path as given, not from the mounted location.
            return f != null ? path + File.separator + f.getName() : null;
        }

        @PropertyTag
        public boolean getIsDirectory() {
            File f = currentFile();
            return f != null && f.isDirectory();
        }

        @PropertyTag
        public double getSize() {
            File f = currentFile();
            // Directories and the no-entry state report size 0. The value is a double because it
            // goes to script numbers.
            return f != null && !f.isDirectory() ? f.length() : 0;
        }

        @PropertyTag
        public double getModificationTime() {
            File f = currentFile();
            return f != null ? DateTime.fromUnixTime(f.lastModified()) : 0;
        }


        @FunctionTag
        public void reset() {
            index = -1;
        }

        @FunctionTag
        public boolean next() {
            // Pre-increments, so the first call moves to entry 0. Calls past the end keep raising
            // index, and currentFile then returns null.
            return ++index < files.length;
        }

        @FunctionTag
        public EnumDirectory enumDirectory() {
            File f = currentFile();
            // The child enumerator's path extends this one's, and this enumerator becomes its
            // parent scope.
            return f != null && f.isDirectory()
                    ? new EnumDirectory(this, path + File.separator + f.getName(), f) : null;
        }

    }
}

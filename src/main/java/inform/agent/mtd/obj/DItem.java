/*
 * Defines the abstract base for metadata items. Its constant tables map numeric codes to script
 * names and Russian display titles. Overridable hooks read an item from tagged binary data or from
 * a Rhino script object, and static helpers write indented, script-like text into a StringBuilder
 * under the TO_ option bits. The load and assign hooks throw InformException unless a subclass
 * overrides them. The stream-store helpers buffer whatever the subclass's storeTaggedContent
 * writes, then wrap it under the caller's tag. Per-item state is the dsl string and the
 * unhandledItems list, and script names are checked against a lazily built reserved-word set.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.mozilla.javascript.ScriptableObject;

/**
 * Only storeTextContent is abstract, so a subclass compiles without overriding any load, assign or
 * tagged-store hook. A hook it leaves alone fails only when called at run time, with
 * InformException or IllegalStateException depending on the hook.
 */
public abstract class DItem extends SmartScriptableObject
{
  /**
   * Library prefixes. Each one is joined to a JS_ name with a dot to build a DSL_ qualified name
   * further down.
   */
  public static final String FORM_LIB               = "MtdForm";
  public static final String SERVERMODULE_LIB        = "MtdServer";
  public static final String REPORT_LIB             = "MtdReport";
  public static final String SCRIPT_MODULE_LIB       = "MtdScriptModule";
  public static final String JOB_LIB                = "MtdJob";
  public static final String RUN_NODE_LIB           = "MtdRunNode";
  public static final String FORMSTYLE_LIB          = "MtdFormStyle";
  public static final String REPLICATION_LIB        = "MtdReplication";

  /**
   * Script-facing property and component names. Many are reused as entries of COMPONENT_NAMES and
   * the other name tables, so changing one string here also changes what those tables yield.
   */
  public static final String JS_ATTRIBUTES               = "attributes";
  public static final String JS_ASSEMBLIES               = "assemblies";
  public static final String JS_PARAMETERS               = "parameters";
  public static final String JS_PARAMETER                = "parameter";
  public static final String JS_DATAMODEL                = "datamodel";
  public static final String JS_DATASOURCE               = "datasource";
  public static final String JS_PARAMETER_BIND           = "parameterBind";
  public static final String JS_DIRECTORY_DATASOURCE     = "directoryDatasource";
  public static final String JS_REFERENCE_FIELD_ID       = "referenceFieldId";
  public static final String JS_BUILDUP_DATASOURCE       = "buildupDatasource";
  public static final String JS_DATASOURCE_FIELD         = "datasourceField";
  public static final String JS_COMPONENTS               = "components";
  public static final String JS_CONTROLS                 = "controls";
  public static final String JS_FORM                     = "form";
  public static final String JS_FORM_LAUNCHER            = "formLauncher";
  public static final String JS_FORM_SELECTOR            = "formSelector";
  public static final String JS_ROW_LINKER               = "rowLinker";
  public static final String JS_POPUP_MENU               = "popupMenu";
  public static final String JS_PARAMS_INPUT             = "paramsInput";
  public static final String JS_SECURITY                 = "security";
  public static final String JS_PERIOD_ADJUST            = "periodAdjust";
  public static final String JS_SERVER_TASK            = "serverTask";
  public static final String JS_SPELL_CHECK              = "spellCheck";
  public static final String JS_GANTT_CHART              = "ganttChart";
  public static final String JS_REPORT_LAUNCHER          = "reportLauncher";
  public static final String JS_REPORT                   = "report";
  public static final String JS_FORMSTYLE                = "formStyle";
  public static final String JS_SCRIPT                   = "script";
  public static final String JS_EXTERNAL_FILES           = "externalFiles";
  public static final String JS_REPLICA_LAUNCHER         = "replicaLauncher";
  public static final String JS_SQL_OPERATOR             = "sqlOperator";
  public static final String JS_NODE_LAUNCHER            = "nodeLauncher";
  public static final String JS_MESSAGE_EXCHANGE         = "messageExchange";
  public static final String JS_EXTERNAL_APPLICATION     = "externalApplication";
  public static final String JS_SIGN_SELECTOR            = "signSelector";
  public static final String JS_SIGN_EDITOR              = "signEditor";
  public static final String JS_DOCUMENT_COMPONENT       = "documentComponent";
  public static final String JS_USER_EDITOR              = "userEditor";
  public static final String JS_BUILDUP                  = "buildup";
  public static final String JS_DBF_READER               = "dbfReader";
  public static final String JS_REPLICA_LAUNCHER_V4      = "replicaLauncher_v4";
  public static final String JS_SCAN_BARCODE             = "scanBarcode";
  public static final String JS_DATA_LOCATOR             = "dataLocator";
  public static final String JS_AGREEMENT                = "agreement";
  public static final String JS_AGREEMENT_INFO           = "agreementInfo";
  public static final String JS_REPAIR_COMPONENT         = "repairComponent";
  public static final String JS_HYDRO_CALC               = "hydroCalc";

  /**
   * Form control names, taken in this order by FORM_CONTROL_NAMES. Several strings coincide with
   * report control names (label, image, diagram, document, scheme), so the bare string does not
   * tell which table it came from.
   */
  public static final String JS_LABEL                    = "label";
  public static final String JS_EDIT                     = "edit";
  public static final String JS_BUTTON                   = "button";
  public static final String JS_CHECKBOX                 = "checkBox";
  public static final String JS_RADIO_BUTTON             = "radioButton";
  public static final String JS_COMBOBOX                 = "comboBox";
  public static final String JS_PANEL                    = "panel";
  public static final String JS_IMAGE                    = "image";
  public static final String JS_PAGES                    = "pages";
  public static final String JS_TABSHIT                  = "tabShit";
  public static final String JS_GRID                     = "grid";
  public static final String JS_NAVIGATOR                = "navigator";
  public static final String JS_FRAME                    = "frame";
  public static final String JS_DIAGRAM                  = "diagram";
  public static final String JS_SPLITTER                 = "splitter";
  public static final String JS_OLE                      = "ole";
  public static final String JS_METATREE                 = "metatree";
  public static final String JS_REPAIR                   = "repair";
  public static final String JS_HTML                     = "html";
  public static final String JS_TREE                     = "tree";
  public static final String JS_SCHEME                   = "scheme";
  public static final String JS_PIPE_REGISTER            = "pipeRegister";
  public static final String JS_PIPE_PANEL               = "pipePanel";
  public static final String JS_BMP_SERIES               = "bmpSeries";
  public static final String JS_PIPE_REGISTER_GROUP      = "pipeRegisterGroup";
  public static final String JS_TABS                     = "tabs";
  public static final String JS_DOCUMENT                 = "document";
  public static final String JS_FLASH                    = "flash";
  public static final String JS_PIVOT                    = "pivot";
  public static final String JS_ANALITICS                = "analitics";
  public static final String JS_CALENDAR                 = "calendar";


  public static final String JS_RUN_NODE                 = "runNode";
  public static final String JS_REPLICATION              = "replication";

  /**
   * Report control names, listed in the same order as REPORT_CONTROL_VALUES and reused by
   * REPORT_CONTROL_NAMES.
   */
  public static final String JS_REPORT_CONTROL_BAND           = "band";
  public static final String JS_REPORT_CONTROL_CONTROL_LINE   = "controlLine";
  public static final String JS_REPORT_CONTROL_TABLE          = "table";
  public static final String JS_REPORT_CONTROL_TABLE_ROW      = "tableRow";
  public static final String JS_REPORT_CONTROL_TABLE_CELL     = "tableCell";
  public static final String JS_REPORT_CONTROL_LABEL          = "label";
  public static final String JS_REPORT_CONTROL_FIELD          = "field";
  public static final String JS_REPORT_CONTROL_PAGE_BREAK     = "pageBreak";
  public static final String JS_REPORT_CONTROL_TABLE_COLUMN   = "tableColumn";
  public static final String JS_REPORT_CONTROL_IMAGE          = "image";
  public static final String JS_REPORT_CONTROL_PARAM_FIELD    = "paramField";
  public static final String JS_REPORT_CONTROL_BARCODE        = "barcode";
  public static final String JS_REPORT_CONTROL_DIAGRAM        = "diagram";
  public static final String JS_REPORT_CONTROL_DOCUMENT       = "document";
  public static final String JS_REPORT_CONTROL_GANTT_CHART    = "ganttChart";
  public static final String JS_REPORT_CONTROL_SCHEME         = "scheme";

  /**
   * Names of top-level object kinds. Each supplies the right-hand half of a DSL_ qualified name
   * below.
   */
  public static final String JS_WEBQUERY                 = "webQuery";
  public static final String JS_SOAPQUERY                = "soapQuery";
  public static final String JS_SERVERMODULE              = "serverModule";
  public static final String JS_SERVERTABLE              = "serverTable";
  public static final String JS_SCRIPT_MODULE             = "scriptModule";
  public static final String JS_MODULE                   = "module";
  public static final String JS_FOLDER                   = "folder";
  public static final String JS_JOB                      = "job";

  /**
   * Built by concatenating a library prefix, a char dot and a kind name: REPORT_LIB + '.' +
   * JS_REPORT gives "MtdReport.report", and DSL_FORM gives "MtdForm.form". Every operand is a
   * compile-time constant, so each result is itself a constant expression.
   */
  public static final String DSL_REPORT                  = REPORT_LIB         + '.' + JS_REPORT;
  public static final String DSL_FORMSTYLE               = FORMSTYLE_LIB      + '.' + JS_FORMSTYLE;
  public static final String DSL_FORM                    = FORM_LIB           + '.' + JS_FORM;
  public static final String DSL_WEBQUERY                = SERVERMODULE_LIB   + '.' + JS_WEBQUERY;
  public static final String DSL_SOAPQUERY               = SERVERMODULE_LIB   + '.' + JS_SOAPQUERY;
  public static final String DSL_SERVERMODULE             = SERVERMODULE_LIB   + '.' + JS_SERVERMODULE;
  public static final String DSL_SERVERTABLE             = SERVERMODULE_LIB   + '.' + JS_SERVERTABLE;
  public static final String DSL_SCRIPT_MODULE            = SCRIPT_MODULE_LIB   + '.' + JS_SCRIPT_MODULE;
  public static final String DSL_JOB                    = JOB_LIB         + '.' + JS_JOB;
  public static final String DSL_RUN_NODE                = RUN_NODE_LIB    + '.' + JS_RUN_NODE;
  public static final String DSL_REPLICATION             = REPLICATION_LIB + '.' + JS_REPLICATION;

  /**
   * DSL text of this item. It starts as null and is only read here through getDsl, so any other
   * value must be set by a subclass.
   */
  protected String dsl = null;
  
  
  /**
   * PO_TOP and PO_IF occupy bits 0 and 1, below the first flag at bit 2, so every PO_ value can be
   * ORed into one int without two of them sharing a bit.
   */
  public static final int PO_TOP = 1;
  public static final int PO_IF = 2;

  public static final int PO_NON_DSL = (1 << 2); // Нельзя указать в dsl. Сохраняется в контенте
  public static final int PO_UNSTORABLE = (1 << 3); // Нельзя указать в контенте и в dsl
  public static final int PO_ARRAY = (1 << 4); // Массив контент
  public static final int PO_ITEM = (1 << 5); // Элемент массива
  public static final int PO_BOTTOM = (1 << 6); // Параметр присутствует всегда

  public static final int PO_NO_NEW_LINE = (1 << 7); // Не добавлять новую строку
  public static final int PO_IN_ONE_LINE = (1 << 8); // Весь массив/поле в одну строку
  public static final int PO_DSL_IF = (1 << 9); // Довавлять условие для dsl
  public static final int PO_DSL_ID = (1 << 10); // Ссылки на идентификаторы dsl
  public static final int PO_EMPTY_BOOL = (1 << 12); // Пустое значение равно true
  public static final int PO_INVERSE_EMPTY_BOOL = (1 << 13); // Пустое значение равно !true
  public static final int PO_HEX_FORMAT = (1 << 14); // Использовать для числового значения hex формат  
  public static final int PO_INT32 = (1 << 15); // Использовать формат 32  
  public static final int PO_INT16 = (1 << 16); // Использовать формат 16
  public static final int PO_INT8 = (1 << 17); // Использовать формат 8 
  public static final int PO_BYTE = (1 << 18); // Использовать формат byte  
  public static final int PO_ANSI = (1 << 19); // Использовать однобайтную кодировку
  public static final int PO_UNICODE = (1 << 20); // Использовать unicode 
  public static final int PO_BOM_UTF8 = (1 << 21); // Использовать utf8 bom 
  public static final int PO_INLINE = (1 << 22); // Использовать inline представление  
  public static final int PO_ENUM = (1 << 23); // Использовать enum представление  
  public static final int PO_EXACTLY = (1 << 24); // Использовать offsset равный size  
  /**
   * 1 << 31 sets the sign bit, so this value is negative (Integer.MIN_VALUE). Test it with
   * (options & PO_SHARED_ATTR) != 0, never with a greater-than-zero comparison.
   */
  public static final int PO_SHARED_ATTR = (1 << 31); // Вспомогательный аттрибут  
    
  /**
   * Option bits for the static text writers. TO_IN_ONE_LINE is read by addTextShift,
   * addTextShiftLn and addNewLineIfNeed. TO_NEW_LINE_IF_NEED is read by addTextShiftLn and
   * TO_SKIPPABLE_NAME by addName. They combine with |, e.g. TO_IN_ONE_LINE | TO_SKIPPABLE_NAME =
   * 17.
   */
  public static final int TO_IN_ONE_LINE = 1;
  public static final int TO_NEED_COMMA = 2;
  public static final int TO_STORE_NAMED_OBJECT = 4;
  public static final int TO_NEW_LINE_IF_NEED = 8;
  public static final int TO_SKIPPABLE_NAME = 16;

  /**
   * Concatenating a prefix, a SECTION_ key and the matching suffix yields a one-line marker. For
   * example, BEGIN_SECTION_PREFIX + SECTION_PARAMETERS + BEGIN_SECTION_SUFFIX is "//#region
   * PARAMETERS" followed by a newline; the end marker uses "//#endregion " the same way.
   */
  public static final String BEGIN_SECTION_PREFIX = "//#region ";
  public static final String BEGIN_SECTION_SUFFIX = "\n";
  public static final String END_SECTION_PREFIX = "//#endregion ";
  public static final String END_SECTION_SUFFIX = "\n";
  /**
   * Most SECTION_ keys are followed by a TITLE_ text in Russian. SECTION_REPORT and
   * SECTION_FORM_STYLES have no TITLE_ partner here.
   */
  public static final String SECTION_NODE_ATTRIBUTES = "NODE ATTRIBUTES";
  public static final String TITLE_NODE_ATTRIBUTES = "Атрибуты узла";
  public static final String SECTION_ASSEMBLIES = "ASSEMBLIES";
  public static final String TITLE_ASSEMBLIES = "Список сборок";
  public static final String SECTION_PARAMETERS = "PARAMETERS";
  public static final String TITLE_PARAMETERS = "Параметры";
  public static final String SECTION_DATAMODEL = "DATAMODEL";
  public static final String TITLE_DATAMODEL = "Модель данных";
  public static final String SECTION_COMPONENTS = "COMPONENTS";
  public static final String TITLE_COMPONENTS = "Компоненты";
  public static final String SECTION_CONTROLS = "CONTROLS";
  public static final String TITLE_CONTROLS = "Контролы";
  public static final String SECTION_REPORT = "REPORT";
  public static final String SECTION_FORM = "FORM";
  public static final String TITLE_FORM = "Свойства формы";
  public static final String SECTION_CLIENT_SCRIPT = "CLIENT SCRIPT";
  public static final String TITLE_CLIENT_SCRIPT = "Клиентский скрипт";
  public static final String SECTION_SEARCH_STRUCTURE = "SEARCH STRUCTURE";
  public static final String TITLE_SEARCH_STRUCTURE = "Структура поиска";
  public static final String SECTION_SEARCH_SCRIPT = "SEARCH SCRIPT";
  public static final String TITLE_SEARCH_SCRIPT = "Скрипт поиска";
  public static final String SECTION_TABLE_FIELDS = "TABLE FIELDS";
  public static final String TITLE_TABLE_FIELDS = "Поля";
  public static final String SECTION_TABLE_INDEXES = "TABLE INDEXES";
  public static final String TITLE_TABLE_INDEXES = "Индексы";
  public static final String SECTION_TABLE_RELATIONSHIPS = "TABLE RELATIONSHIPS";
  public static final String TITLE_TABLE_RELATIONSHIPS = "Связи";
  public static final String SECTION_TABLE_CONSTRAINTS = "TABLE CONSTRAINTS";
  public static final String TITLE_TABLE_CONSTRAINTS = "Ограничения";
  public static final String SECTION_TABLE_PROPS = "TABLE PROPS";
  public static final String TITLE_TABLE_PROPS = "Свойства таблицы";
  public static final String SECTION_TABLE_SCRIPT = "TABLE SCRIPT";
  public static final String TITLE_TABLE_SCRIPT = "Скрипт таблицы";
  public static final String SECTION_SCRIPT_MODULE = "SCRIPT_MODULE";
  public static final String TITLE_SCRIPT_MODULE = "Свойства модуля данных";
  public static final String SECTION_SETTINGS = "SETTINGS";
  public static final String TITLE_SETTINGS = "Настройки";
  public static final String SECTION_CONNECTION = "CONNECTION";
  public static final String TITLE_CONNECTION = "Подключение";
  public static final String SECTION_INTERFACE = "INTERFACE";
  public static final String TITLE_INTERFACE = "Интерфейс";
  public static final String SECTION_CONSTANTS = "CONSTANTS";
  public static final String TITLE_CONSTANTS = "Константы";
  public static final String SECTION_START = "START";
  public static final String TITLE_START = "Старт";
  public static final String SECTION_RUN_NODE = "RUN_NODE PROPS";
  public static final String TITLE_RUN_NODE = "Свойства узла запуска";
  public static final String SECTION_REPLICATION = "REPLICATION PROPS";
  public static final String TITLE_REPLICATION = "Свойства репликации";
  public static final String SECTION_SERVER_PARAMETERS = "SERVER PARAMETERS";
  public static final String TITLE_SERVER_PARAMETERS = "Параметры";
  public static final String SECTION_SERVER_COMPONENTS = "SERVER COMPONENTS";
  public static final String TITLE_SERVER_COMPONENTS = "Компоненты";
  public static final String SECTION_SERVER_PROPS = "SERVER PROPS";
  public static final String TITLE_SERVER_PROPS = "Свойства расчетного модуля";
  public static final String SECTION_SERVER_SCRIPT = "SERVER SCRIPT";
  public static final String TITLE_SERVER_SCRIPT = "Скрипт";
  public static final String SECTION_SERVERTABLE_PROPS = "SERVERTABLE PROPS";
  public static final String TITLE_SERVERTABLE_PROPS = "Свойства расчетной таблицы";
  public static final String SECTION_WEBQUERY_PROPS = "WEBQUERY PROPS";
  public static final String TITLE_WEBQUERY_PROPS = "Свойства Web-запроса";
  public static final String SECTION_SOAPQUERY_PROPS = "SOAPQUERY PROPS";
  public static final String TITLE_SOAPQUERY_PROPS = "Свойства Soap-запроса";
  public static final String SECTION_JOBS = "JOBS";
  public static final String SECTION_FORM_STYLES = "FORM STYLES";
  public static final String TITLE_JOBS = "Запланированные задания";

  /**
   * SHIFT_TEXT is one indent step of four spaces, which addTextShift appends once per level. COLON
   * and COMMA include a trailing space, so "name" + COLON + "1" reads "name: 1".
   */
  public static final String SHIFT_TEXT = "    ";
  public static final String COLON = ": ";
  public static final String COMMA = ", ";
  public static final String NULL = "null";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String ERROR = "???";

  public static final String ELLIPSIS = "... ";


  /**
   * Node type codes. Codes 0 to 14 happen to equal their table positions, but CONFIG is 16 yet
   * listed before REPORT (15), and the codes jump from 33 to 40. A code therefore cannot in
   * general be used directly as an index into the tables below.
   */
  public static final int NODE_TYPE_FOLDER = 0; /* Папка объектов */
  public static final int NODE_TYPE_TRASH = 1; /* Корзина */
  public static final int NODE_TYPE_SYMLINK = 2; /* Ссылка */
  public static final int NODE_TYPE_USER = 3; /* Пользователь */
  public static final int NODE_TYPE_USER_GROUP = 4; /* Гуппа пользователей */
  public static final int NODE_TYPE_DELETED_NODE = 5; /* Удаленный узел */
  public static final int NODE_TYPE_SERVER = 6; /* Сервер */
  public static final int NODE_TYPE_CONST = 7; /* Константы */
  public static final int NODE_TYPE_AUDIT = 8; /* Аудит */
  public static final int NODE_TYPE_GUI_STYLES = 9; /* Стили gui */
  public static final int NODE_TYPE_DATABASE = 10; /* Соединение с БД */
  public static final int NODE_TYPE_FORM = 11; /* Форма */
  public static final int NODE_TYPE_TABLE = 12; /* Структура таблицы */
  public static final int NODE_TYPE_UNHAPPY_NODE = 13; /* Счастливый узел */
  public static final int NODE_TYPE_SCRIPT = 14; /* Java скрипт */
  public static final int NODE_TYPE_CONFIG = 16; /* Конфигурация */
  public static final int NODE_TYPE_REPORT = 15; /*Отчет */
  public static final int NODE_TYPE_BUILDUP = 17; /*Наработка */
  public static final int NODE_TYPE_PICTURE = 18; /*Рисунок */
  public static final int NODE_TYPE_FIND = 19; /*Поиск */
  public static final int NODE_TYPE_RUN_NODE = 20; /*Узел запуска */
  public static final int NODE_TYPE_REPAIR = 21; /*Граффики ремонтов */
  public static final int NODE_TYPE_REPLICA = 22; /*Репликация */
  public static final int NODE_TYPE_IMPORT = 23; /*Импорт */
  public static final int NODE_TYPE_SCRIPT_DATA = 24; /*Модуль данных */
  public static final int NODE_TYPE_FILES = 25; /*Внешние файлы */
  public static final int NODE_TYPE_SCHEME = 26; /*Схема */
  public static final int NODE_TYPE_SCHEME_LIBRARY = 27; /*Библиотека примитивов */
  public static final int NODE_TYPE_SCHEME_LIBRARY_GROUP = 28; /*Категория библиотек примитивов*/
  public static final int NODE_TYPE_SCHEME_DATABIND = 29; /*Привязка графики к данным*/
  public static final int NODE_TYPE_SCHEME_LAYER = 30; /*Слой схемы */
  public static final int NODE_TYPE_SCHEME_LIBRARY_STYLES = 31; /*Библиотека стилей схем */
  public static final int NODE_TYPE_STYLE_THEME = 32; /*Тема стилей */
  public static final int NODE_TYPE_CLASSIFICATOR_PRIMITIVE = 33; /*Примитив классификатора*/
  public static final int NODE_TYPE_TOPOLOGY = 40; /*Топология */
  public static final int NODE_TYPE_AGREEMENT = 41; /*Согласование */
  public static final int NODE_TYPE_DOCUMENT = 42; /*Документ */
  public static final int NODE_TYPE_SQL_SCRIPT = 43; /* SQL скрипт*/
  public static final int NODE_TYPE_EXTERNAL_APP = 44; /* Внешнее приложение */
  public static final int NODE_TYPE_WEB_FORM = 45; /*Форма на сервере */
  public static final int NODE_TYPE_ALERTING = 46; /*Оповещения */
  public static final int NODE_TYPE_SERVER_TASK = 47; /*Расчетный модуль */
  public static final int NODE_TYPE_SERVERSIDE_TABLE = 48; /*Расчетная таблица */
  public static final int NODE_TYPE_QUERY = 49; /*Запрос */
  public static final int NODE_TYPE_DOC_STYLE = 50;/*Стиль документов */
  public static final int NODE_TYPE_JOB = 51;/*Запланированное задание */
  public static final int NODE_TYPE_SCHEME_KEEP_SETTINGS = 52;/*Настройки хранения схем */
  public static final int NODE_TYPE_CHANNEL_OF_REPLICA = 53;/*Канал репликации */
  public static final int NODE_TYPE_WEB_REPORT = 54;/*WEB Отчет */
  public static final int NODE_TYPE_WEB_STYLE = 55;/*WEB Стили */
  public static final int NODE_TYPE_WEB_QUERY = 56;/*WEB Запрос */
  public static final int NODE_TYPE_ROLE = 57;/*Роли */
  public static final int NODE_TYPE_COLLECTION_ICONS = 58;/*Коллекция иконок */
  public static final int NODE_TYPE_FORM_STYLE = 59;/*Стиль формы */
  public static final int NODE_TYPE_SOAP_QUERY = 60;/*SOAP Запрос */
  

  /**
   * NODE_TYPE_VALUES, NODE_TYPE_NAMES, NODE_TYPE_TITLES and NODE_TYPE_TITLES_GENITIVE line up by
   * position. A code is translated by finding its position here and reading the same position in
   * another table. For example, code 40 (NODE_TYPE_TOPOLOGY) sits at position 34, right after code
   * 33 at position 33, so its name is "topology"; code 15 sits at position 16.
   */
  public static final int NODE_TYPE_VALUES[] =
  { NODE_TYPE_FOLDER, NODE_TYPE_TRASH, NODE_TYPE_SYMLINK, NODE_TYPE_USER, NODE_TYPE_USER_GROUP,
    NODE_TYPE_DELETED_NODE, NODE_TYPE_SERVER, NODE_TYPE_CONST, NODE_TYPE_AUDIT, NODE_TYPE_GUI_STYLES,
    NODE_TYPE_DATABASE, NODE_TYPE_FORM, NODE_TYPE_TABLE, NODE_TYPE_UNHAPPY_NODE, NODE_TYPE_SCRIPT,
    NODE_TYPE_CONFIG, NODE_TYPE_REPORT, NODE_TYPE_BUILDUP, NODE_TYPE_PICTURE, NODE_TYPE_FIND, NODE_TYPE_RUN_NODE,
    NODE_TYPE_REPAIR, NODE_TYPE_REPLICA, NODE_TYPE_IMPORT, NODE_TYPE_SCRIPT_DATA, NODE_TYPE_FILES,
    NODE_TYPE_SCHEME, NODE_TYPE_SCHEME_LIBRARY, NODE_TYPE_SCHEME_LIBRARY_GROUP,
    NODE_TYPE_SCHEME_DATABIND, NODE_TYPE_SCHEME_LAYER, NODE_TYPE_SCHEME_LIBRARY_STYLES,
    NODE_TYPE_STYLE_THEME, NODE_TYPE_CLASSIFICATOR_PRIMITIVE, NODE_TYPE_TOPOLOGY, NODE_TYPE_AGREEMENT,
    NODE_TYPE_DOCUMENT, NODE_TYPE_SQL_SCRIPT, NODE_TYPE_EXTERNAL_APP, NODE_TYPE_WEB_FORM,
    NODE_TYPE_ALERTING, NODE_TYPE_SERVER_TASK, NODE_TYPE_SERVERSIDE_TABLE, NODE_TYPE_QUERY,
    NODE_TYPE_DOC_STYLE, NODE_TYPE_JOB, NODE_TYPE_SCHEME_KEEP_SETTINGS, NODE_TYPE_CHANNEL_OF_REPLICA,
    NODE_TYPE_WEB_REPORT, NODE_TYPE_WEB_STYLE, NODE_TYPE_WEB_QUERY, NODE_TYPE_ROLE,
    NODE_TYPE_COLLECTION_ICONS, NODE_TYPE_FORM_STYLE, NODE_TYPE_SOAP_QUERY };
  /**
   * Script names of node types. Adding a type needs an entry at the same position in all four
   * tables, otherwise every later name and title shifts against its code.
   */
  public static final String[] NODE_TYPE_NAMES =
  { "folder", "trash", "symlink", "user", "userGroup", "deletedNode", "server", "const", "audit",
    "guiStyles", "database", "form", "table", "unhappyNode", "script", "config", "report",
    "buildup", "picture", "find", "runNode", "repair", "replica", "import", "scriptData", "files",
    "scheme", "schemeLibrary", "schemeLibraryGroup", "schemeDatabind", "schemeLayer",
    "schemeLibraryStyles", "styleTheme", "classificatorPrimitive", "topology", "agreement",
    "document", "sqlScript", "externalApp", "web_form", "alerting", "serverTask", "serversideTable",
    "query", "docStyle", "job", "schemeKeepSettings", "channelOfReplica", "webReport", "webStyle",
    "webQuery", "role", "collectionIcons", "formStyle", "soapQuery" };
  /**
   * Nominative display titles. NODE_TYPE_TITLES_GENITIVE holds the genitive forms at the same
   * positions, e.g. position 11 holds "Форма" here and "формы" there.
   */
  public static final String NODE_TYPE_TITLES[] =
  { "Папка", "Корзина", "Ссылка", "Пользователь", "Группа пользователей", "Удаленный узел",
    "Сервер", "Константы", "Аудит", "Стили", "Соединение с базой данных", "Форма",
    "Структура таблицы", "Счастливый узел", "Java скрипт", "Конфигурация", "Отчет", "Наработка",
    "Рисунок", "Поиск", "Узел запуска", "График ремонтов", "Репликация", "Узел приёма",
    "Модуль данных", "Внешние файлы", "Схема", "Библиотека примитивов",
    "Категория библиотек примитивов", "Привязка графики к данным", "Слой схемы",
    "Библиотека стилей схемы", "Тема стилей", "classificatorPrimitive", "Топология",
    "Согласование", "Документ", "SQL скрипт", "Внешнее приложение", "WEB Форма", "Оповещения",
    "Расчетный модуль", "Расчетная таблица", "Запрос", "Стиль документов",
    "Запланированное задание", "Настройка хранения схем", "Канал репликации", "WEB Отчет",
    "WEB Стили", "WEB Запрос", "Роль", "Коллекция иконок", "Стиль формы", "SOAP Запрос" };
  public static final String NODE_TYPE_TITLES_GENITIVE[] =
  { "папки", "корзины", "ссылки", "пользователя", "группы пользователей", "удаленного узла",
    "сервера", "констант", "аудита", "стилей", "соединения с базой данных", "формы",
    "структуры таблицы", "счастливого узел", "java скрипта", "конфигурации", "отчета",
    "наработки", "рисунка", "поиска", "узла запуска", "графика ремонтов", "репликации",
    "узла приёма", "модуля данных", "внешних файлы", "схемы", "библиотеки примитивов",
    "категории библиотек примитивов", "привязки графики к данным", "слоя схемы",
    "библиотеки стилей схемы", "темы стилей", "классификатора библиотеки стилей", "топологии",
    "согласования", "документа", "SQL скрипта", "внешнего приложение", "web формы", "оповещений",
    "расчетного модуля", "расчетной таблицы", "запроса", "стиля документов",             
    "запланированного задания", "настройки хранения схем", "канала репликации",
    "WEB отчета", "WEB стилей", "WEB запроса", "роли", "коллекции иконок", "стиля формы",
    "SOAP запроса" };

  /**
   * Component codes, grouped in ranges by hundreds. Two values are declared under two names each:
   * 404 as COMPONENT_BARCODE_SCANNER and COMPONENT_SCAN_BARCODE, and 502 as COMPONENT_DATALOCATOR
   * and COMPONENT_DATA_LOCATOR. The tables below refer to the second name of each pair.
   */
  public static final int COMPONENT_FORMLAUNCHER = 1;
  public static final int COMPONENT_FORMROWSELECTOR = 3;
  public static final int COMPONENT_ROWLINKER = 4;
  public static final int COMPONENT_POPUPMENU = 5;
  public static final int COMPONENT_PARAMSINPUT = 6;
  public static final int COMPONENT_SECURITY = 7;
  public static final int COMPONENT_PERIOD_ADJUST = 8;
  public static final int COMPONENT_SERVER_TASK = 9;
  public static final int COMPONENT_SPELL_CHECK = 10;
  public static final int COMPONENT_GANTT_CHART = 11;
  public static final int COMPONENT_REPORTLAUNCHER = 201;
  public static final int COMPONENT_SCRIPTLAUNCHER = 301;
  public static final int COMPONENT_EXTERNAL_FILES = 403;
  public static final int COMPONENT_BARCODE_SCANNER = 404;
  public static final int COMPONENT_REP_LAUNCHER = 405;
  public static final int COMPONENT_SQLOPERATOR = 501;
  public static final int COMPONENT_DATALOCATOR = 502;
  public static final int COMPONENT_NODELAUNCHER = 601;
  public static final int COMPONENT_MESSAGE_EXCHANGE = 602;
  public static final int COMPONENT_EXTERNAL_APPLICATION = 603;
  public static final int COMPONENT_SIGNSELECTOR = 701;
  public static final int COMPONENT_SIGNEDITOR = 702;
  public static final int COMPONENT_DOCUMENT = 1301;
  public static final int COMPONENT_EDIT_USER = 1501;

  public static final int COMPONENT_BUILDUP = 101;
  public static final int COMPONENT_DBF_READER = 401;
  public static final int COMPONENT_REPLICATION_V4 = 402;
  public static final int COMPONENT_SCAN_BARCODE = 404;
  public static final int COMPONENT_DATA_LOCATOR = 502;
  public static final int COMPONENT_AGREEMENT = 801;
  public static final int COMPONENT_AGREEMENT_INFO = 802;
  public static final int COMPONENT_REPAIR = 1001;
  public static final int COMPONENT_HYDRO_CALC = 1201;
  
  /**
   * COMPONENT_VALUES, COMPONENT_NAMES and COMPONENT_TITLES line up by position. The codes are not
   * sorted (COMPONENT_BUILDUP, 101, comes after 1501), so a code must be found by search. For
   * example, 301 (COMPONENT_SCRIPTLAUNCHER) is at position 11, which gives the name "script" and
   * the title "Модуль".
   */
  public static final int COMPONENT_VALUES[] =
  { COMPONENT_FORMLAUNCHER, COMPONENT_FORMROWSELECTOR, COMPONENT_ROWLINKER, COMPONENT_POPUPMENU,
    COMPONENT_PARAMSINPUT, COMPONENT_SECURITY, COMPONENT_PERIOD_ADJUST, COMPONENT_SERVER_TASK,
    COMPONENT_SPELL_CHECK, COMPONENT_GANTT_CHART, COMPONENT_REPORTLAUNCHER, COMPONENT_SCRIPTLAUNCHER,
    COMPONENT_EXTERNAL_FILES, COMPONENT_REP_LAUNCHER, COMPONENT_SQLOPERATOR, COMPONENT_NODELAUNCHER,
    COMPONENT_MESSAGE_EXCHANGE, COMPONENT_EXTERNAL_APPLICATION, COMPONENT_SIGNSELECTOR,
    COMPONENT_SIGNEDITOR, COMPONENT_DOCUMENT, COMPONENT_EDIT_USER, COMPONENT_BUILDUP,
    COMPONENT_DBF_READER, COMPONENT_REPLICATION_V4, COMPONENT_SCAN_BARCODE, COMPONENT_DATA_LOCATOR, 
    COMPONENT_AGREEMENT, COMPONENT_AGREEMENT_INFO, COMPONENT_REPAIR, COMPONENT_HYDRO_CALC };
  /**
   * Built from the JS_ constants, so a component name is the same string as the matching property
   * name, e.g. position 11 is JS_SCRIPT.
   */
  public static final String COMPONENT_NAMES[] =
  { JS_FORM_LAUNCHER, JS_FORM_SELECTOR, JS_ROW_LINKER, JS_POPUP_MENU, JS_PARAMS_INPUT, JS_SECURITY,
    JS_PERIOD_ADJUST, JS_SERVER_TASK, JS_SPELL_CHECK, JS_GANTT_CHART, JS_REPORT_LAUNCHER,
    JS_SCRIPT, JS_EXTERNAL_FILES, JS_REPLICA_LAUNCHER, JS_SQL_OPERATOR, JS_NODE_LAUNCHER, JS_MESSAGE_EXCHANGE, 
    JS_EXTERNAL_APPLICATION, JS_SIGN_SELECTOR, JS_SIGN_EDITOR, JS_DOCUMENT_COMPONENT,
    JS_USER_EDITOR, JS_BUILDUP, JS_DBF_READER, JS_REPLICA_LAUNCHER_V4, JS_SCAN_BARCODE, JS_DATA_LOCATOR,
    JS_AGREEMENT, JS_AGREEMENT_INFO, JS_REPAIR_COMPONENT, JS_HYDRO_CALC };
  public static final String COMPONENT_TITLES[] =
  { "Запуск формы", "Выбор записей формой", "Связывание записей", "Контекстное меню",
    "Ввод параметров", "Безопасность", "Выбор периода", "Расчетный модуль", "Подсветка синтаксиса",
    "Диаграмма Гантта", "Запуск отчета", "Модуль", "Внешние файлы", "Запуск репликации",
    "SQL оператор", "Запуск узла", "Обмен сообщениями", "Внешнее приложение",
    "Выбор примитива схемы", "Редактор примитива схемы", "Документ",
    "Редактор пользователя", "Наработка", "DBF просмотрщик", "Запуск репликации v4", 
    "Сканер баркода", "Фильтр данных", "Согласование", "Документ согласования", "График ремонтов", "Гидрорасчет" };

  /**
   * Report control codes. 1 to 12 are consecutive and then come 50 to 52 and 60, so only the first
   * twelve equal their table position plus one.
   */
  public static final int REPORT_CONTROL_BAND = 1;
  public static final int REPORT_CONTROL_CONTROL_LINE = 2;
  public static final int REPORT_CONTROL_TABLE = 3;
  public static final int REPORT_CONTROL_TABLE_ROW = 4;
  public static final int REPORT_CONTROL_TABLE_CELL = 5;
  public static final int REPORT_CONTROL_LABEL = 6;
  public static final int REPORT_CONTROL_FIELD = 7;
  public static final int REPORT_CONTROL_PAGE_BREAK = 8;
  public static final int REPORT_CONTROL_TABLE_COLUMN = 9;
  public static final int REPORT_CONTROL_IMAGE = 10;
  public static final int REPORT_CONTROL_PARAM_FIELD = 11;
  public static final int REPORT_CONTROL_BARCODE = 12;
  public static final int REPORT_CONTROL_DIAGRAM = 50;
  public static final int REPORT_CONTROL_DOCUMENT = 51;
  public static final int REPORT_CONTROL_GANTT_CHART = 52;
  public static final int REPORT_CONTROL_SCHEME = 60;

  /**
   * Paired by position with REPORT_CONTROL_NAMES and REPORT_CONTROL_TITLES. For example, 50
   * (REPORT_CONTROL_DIAGRAM) is at position 12, which gives the name "diagram" and the title
   * "Диаграмма".
   */
  public static final int REPORT_CONTROL_VALUES[] =
  { REPORT_CONTROL_BAND, REPORT_CONTROL_CONTROL_LINE, REPORT_CONTROL_TABLE, REPORT_CONTROL_TABLE_ROW, 
    REPORT_CONTROL_TABLE_CELL,  REPORT_CONTROL_LABEL, REPORT_CONTROL_FIELD, REPORT_CONTROL_PAGE_BREAK,
    REPORT_CONTROL_TABLE_COLUMN, REPORT_CONTROL_IMAGE, REPORT_CONTROL_PARAM_FIELD, REPORT_CONTROL_BARCODE, 
    REPORT_CONTROL_DIAGRAM, REPORT_CONTROL_DOCUMENT, REPORT_CONTROL_GANTT_CHART, REPORT_CONTROL_SCHEME };

  public static final String REPORT_CONTROL_NAMES[] =
  { JS_REPORT_CONTROL_BAND, JS_REPORT_CONTROL_CONTROL_LINE, JS_REPORT_CONTROL_TABLE, JS_REPORT_CONTROL_TABLE_ROW, 
    JS_REPORT_CONTROL_TABLE_CELL, JS_REPORT_CONTROL_LABEL, JS_REPORT_CONTROL_FIELD, JS_REPORT_CONTROL_PAGE_BREAK, 
    JS_REPORT_CONTROL_TABLE_COLUMN, JS_REPORT_CONTROL_IMAGE, JS_REPORT_CONTROL_PARAM_FIELD, JS_REPORT_CONTROL_BARCODE, 
    JS_REPORT_CONTROL_DIAGRAM, JS_REPORT_CONTROL_DOCUMENT, JS_REPORT_CONTROL_GANTT_CHART, JS_REPORT_CONTROL_SCHEME }; 

  public static final String REPORT_CONTROL_TITLES[] =
  { "band", "Строка", "Таблица", "Строка таблицы", "Ячейка таблицы", "Надпись", 
    "Поле", "Разрыв страницы", "Столбец таблицы", "Изображение", "Поле параметра", 
    "Штрих-код", "Диаграмма", "Документ", "Диаграмма Ганта", "Схема" };

  /**
   * Image option values 1 and 4 use bits 0 and 2, so they can be ORed: 5 sets both.
   */
  public static final int REPORT_IMG_OPT_PROPORTIONAL = 1;
  public static final int REPORT_IMG_OPT_SCALE_HEIGHT = 4;    

  
  /**
   * Unlike the tables around them, the arrays from here through REPORT_LINE_ALIGN_TITLES are
   * declared without static. Each DItem instance therefore builds its own copies when constructed,
   * and they are reached through an instance rather than the class. From REPORT_FIELD_KIND_NAMES
   * on, the arrays are static again.
   */
  public final String REPORT_ROW_SUPPRESS_KIND[] = 
  { "none", "emptyData", "emptyRows" };

  public final String REPORT_ROW_HIDDEN_KIND[] = 
  { "none", "expanded", "collapse" };

  public final String REPORT_COLUMN_KEY_SORT[] = 
  { "none", "ascend", "descent" };

  public final String REPORT_COLUMN_KIND[] = 
  { "normal", "veer", "subColumn", "datasourceVeer" };

  public final String REPORT_ROW_KIND[] = 
  { "data", "summaryFooter", "summaryHeader",  "groupData", "header", "subData", "totalSummary" };

  public final String REPORT_SUMMARY_FUNCTION[] = 
  { "none", "sum", "count", "min", "max", "calcWith", "total", "average", "countDistinct", "incSum" };

  public final String REPORT_TEXT_ORIENTATION[] =   
  { "leftRight", "bottomTop", "topBottom" };

  public final String REPORT_BARCODE_ORIENTATION[] =   
  { "leftRight", "rightLeft", "topBottom", "bottomTop" };

  public final String REPORT_BARCODE_TYPE[] =   
  { "EAN8", "EAN13", "C39", "PDF417", "QRCODE" };

  /**
   * Scale names and titles pair by position, as do the output-area, title-page and line-align
   * pairs below, e.g. position 1 is "height" / "по высоте".
   */
  public final String REPORT_IMAGE_SCALE_NAMES[] = 
  {"width", "height"};
  
  public final String REPORT_IMAGE_SCALE_TITLES[] = 
  {"по ширине", "по высоте"};

  public final String REPORT_OUTPUT_AREA_NAMES[] = 
  { "body", "titleTop", "titleBottom" };

  public final String REPORT_OUTPUT_AREA_TITLES[] = 
  { "Тело отчёта", "Верхний колонтитул", "Нижний колонтитул" };

  public final String REPORT_TITLE_PAGES_NAMES[] = 
  { "all", "firstOnly", "nextOnly" };

  public final String REPORT_TITLE_PAGES_TITLES[] = 
  { "Все", "Только первая", "Начиная со второй" };

  public final String REPORT_LINE_ALIGN_NAMES[] = 
  {"pageWidth", "tableWidth"};

  public final String REPORT_LINE_ALIGN_TITLES[] = 
  {"По ширине страницы", "По ширине таблицы"};
  
  /**
   * Field kind names and titles pair by position: position 1 is "page" with "номер страницы",
   * position 2 "numPages" with "количество страниц".
   */
  public static final String REPORT_FIELD_KIND_NAMES[] = 
  {"none", "page", "numPages" };

  public static final String REPORT_FIELD_KIND_TITLES[] = 
  { "нет", "номер страницы", "количество страниц" };

  public static final String REPORT_EXPRESSION_TERM_KIND[] = 
  { "operator", "const", "field", "control", "constDate" };

  public static final String REPORT_EXPRESSION_TERM_OPERATOR[] = 
  { "add", "sub", "mul", "div", "abs", "year", "month", "day", "round", "trim" };

  public static final String REPORT_FILTER_OPERATOR[] = 
  { "none", "and", "or" };

  public static final String REPORT_FILTER_CONDITION[] = 
  { "none", "equal", "notEqual", "greater", "greaterEqual", "less", "lessEqual" };

  public static final String REPORT_PAGE_ORIENTATION[] = 
  { "portrait", "landscape" };

  public static final String REPORT_DUPLEX_MODE[] = 
  { "simplex", "horizontal", "vertical" };

  public static final String REPORT_ENUM_LOCATION[] = 
  { "top", "bottom" };

  public static final String REPORT_ENUM_ALIGN[] = 
  { "left", "center", "right" };

  public static final String REPORT_TXT_CODE_PAGE[] = 
  { "ansi", "oem" };

  public static final String REPORT_BORDER_STYLE_2D[] = 
  { "none", "dotted", "thin", "medium", "thick", "double" };

  public static final String REPORT_VERT_ALIGN[] = 
  { "default", "top", "bottom", "middle", "baseline" };

  
  /**
   * Form control codes run from 1 to 31 without gaps and FORM_CONTROL_VALUES lists them in order,
   * so a code sits at position code - 1. FORM_CONTROL_GRID (11) is at position 10, with name
   * "grid" and title "Таблица".
   */
  public static final int FORM_CONTROL_LABEL         = 1;
  public static final int FORM_CONTROL_EDIT          = 2;
  public static final int FORM_CONTROL_BUTTON        = 3;
  public static final int FORM_CONTROL_CHECKBOX      = 4;
  public static final int FORM_CONTROL_RADIOBUTTON   = 5;
  public static final int FORM_CONTROL_COMBOBOX      = 6;
  public static final int FORM_CONTROL_PANEL         = 7;
  public static final int FORM_CONTROL_IMAGE         = 8;
  public static final int FORM_CONTROL_PAGECONTROL   = 9;
  public static final int FORM_CONTROL_TABSHIT       = 10;
  public static final int FORM_CONTROL_GRID          = 11;
  public static final int FORM_CONTROL_DBNAVIGATOR   = 12;
  public static final int FORM_CONTROL_FRAME         = 13;
  public static final int FORM_CONTROL_DIAGRAM       = 14;
  public static final int FORM_CONTROL_SPLITTER      = 15;
  public static final int FORM_CONTROL_OLEOBJECT     = 16;
  public static final int FORM_CONTROL_METATREE      = 17;
  public static final int FORM_CONTROL_REPAIR        = 18;
  public static final int FORM_CONTROL_HTML          = 19;
  public static final int FORM_CONTROL_TREE          = 20;
  public static final int FORM_CONTROL_SCHEME        = 21;
  public static final int FORM_CONTROL_PIPEREGISTER        = 22;
  public static final int FORM_CONTROL_PIPEPANEL           = 23;
  public static final int FORM_CONTROL_BMPSERIES           = 24;
  public static final int FORM_CONTROL_PIPEREGISTERGROUP   = 25;
  public static final int FORM_CONTROL_TABS                = 26;
  public static final int FORM_CONTROL_DOCUMENT            = 27;
  public static final int FORM_CONTROL_FLASH               = 28;
  public static final int FORM_CONTROL_PIVOT               = 29;
  public static final int FORM_CONTROL_ANALITIC_TABLE      = 30;
  public static final int FORM_CONTROL_CALENDAR            = 31;

  public static final int    FORM_CONTROL_VALUES[]
  = { FORM_CONTROL_LABEL, FORM_CONTROL_EDIT, FORM_CONTROL_BUTTON, FORM_CONTROL_CHECKBOX,  
      FORM_CONTROL_RADIOBUTTON, FORM_CONTROL_COMBOBOX, FORM_CONTROL_PANEL, FORM_CONTROL_IMAGE, 
      FORM_CONTROL_PAGECONTROL, FORM_CONTROL_TABSHIT, FORM_CONTROL_GRID, FORM_CONTROL_DBNAVIGATOR, 
      FORM_CONTROL_FRAME,  FORM_CONTROL_DIAGRAM, FORM_CONTROL_SPLITTER, FORM_CONTROL_OLEOBJECT, 
      FORM_CONTROL_METATREE, FORM_CONTROL_REPAIR, FORM_CONTROL_HTML, FORM_CONTROL_TREE, 
      FORM_CONTROL_SCHEME, FORM_CONTROL_PIPEREGISTER, FORM_CONTROL_PIPEPANEL,   FORM_CONTROL_BMPSERIES,
      FORM_CONTROL_PIPEREGISTERGROUP, FORM_CONTROL_TABS, FORM_CONTROL_DOCUMENT, FORM_CONTROL_FLASH,
      FORM_CONTROL_PIVOT, FORM_CONTROL_ANALITIC_TABLE, FORM_CONTROL_CALENDAR };

  public static final String FORM_CONTROL_NAMES[]
  = { JS_LABEL, JS_EDIT, JS_BUTTON, JS_CHECKBOX, 
      JS_RADIO_BUTTON, JS_COMBOBOX, JS_PANEL, JS_IMAGE, 
      JS_PAGES, JS_TABSHIT, JS_GRID, JS_NAVIGATOR, 
      JS_FRAME, JS_DIAGRAM, JS_SPLITTER, JS_OLE, 
      JS_METATREE, JS_REPAIR, JS_HTML, JS_TREE, 
      JS_SCHEME, JS_PIPE_REGISTER, JS_PIPE_PANEL, JS_BMP_SERIES, 
      JS_PIPE_REGISTER_GROUP, JS_TABS, JS_DOCUMENT, JS_FLASH,
      JS_PIVOT, JS_ANALITICS, JS_CALENDAR };

  public static final String FORM_CONTROL_TITLES[]
  = { "Надпись", "Поле ввода", "Кнопка", "Флажок", 
      "Переключатель", "Выпадающий список", "Панель", "Рисунок", 
      "Набор вкладок", "Вкладка", "Таблица", "Навигатор данных", 
      "Фрейм", "Диаграмма", "Разделитель", "Ole Объект", 
      "Дерево метаданных", "График ремонтов", "HTML", "Дерево данных", 
      "Схема", "pipeRegister", "pipePanel", "bmpSeries", 
      "pipeRegisterGroup", "Вкладки", "Документ", "flash", 
      "pivot", "Аналитическая таблица", "Календарь" };

  /**
   * Window kinds, align values and anchor sides, each given only as a list of names with no
   * matching int constants here.
   */
  public static final String FORM_WINDOW_KIND_NAMES[] = { "dataBrowser", "modal", "mdiContainer" };

  public static final String FORM_ALIGN_NAMES[] = { "none", "top", "bottom", "left", "right", "client" };

  public static final String FORM_ANCHOR_NAMES[] = { "left", "top", "right", "bottom" };

  public static final String IMAGE_SIZE_NAMES[] = 
  { "16x16", "24x24", "32x32", "48x48", "64x64", "128x128", "256x256" };


  /**
   * Layout type codes equal their positions in LAYOUT_TYPE_NAMES: LAYOUT_TYPE_GRID = 2 maps to
   * "grid", LAYOUT_TYPE_VERT = 3 to "vert".
   */
  public static final int LAYOUT_TYPE_FIXED = 0;
  public static final int LAYOUT_TYPE_HORZ  = 1;
  public static final int LAYOUT_TYPE_GRID  = 2;
  public static final int LAYOUT_TYPE_VERT  = 3;

  public static final String LAYOUT_TYPE_NAMES[] = { "fixed", "horz", "grid", "vert" };

  /**
   * Alignment codes equal their positions in LAYOUT_ALIGN: LAYOUT_ALIGN_BASELINE = 5 maps to
   * "baseline", LAYOUT_ALIGN_DEFAULT = 6 to "default".
   */
  public static final int LAYOUT_ALIGN_LEFT = 0;
  public static final int LAYOUT_ALIGN_CENTER = 1;
  public static final int LAYOUT_ALIGN_RIGHT = 2;
  public static final int LAYOUT_ALIGN_TOP = 3;
  public static final int LAYOUT_ALIGN_BOTTOM = 4;
  public static final int LAYOUT_ALIGN_BASELINE = 5;
  public static final int LAYOUT_ALIGN_DEFAULT = 6;

  public static final String LAYOUT_ALIGN [] = 
  { "left", "center", "right", "top", "bottom", "baseline", "default" };

  /**
   * Ranging codes equal their positions in LAYOUT_RANGING_NAMES, e.g. LAYOUT_RANGING_FIXED = 2
   * maps to "fixed".
   */
  public static final int LAYOUT_RANGING_DEFAULT  = 0;
  public static final int LAYOUT_RANGING_VARIABLE = 1;
  public static final int LAYOUT_RANGING_FIXED    = 2;

  public static final String LAYOUT_RANGING_NAMES []= 
  { "default", "variable", "fixed" };
  
  public static final String FONT_STYLE_NAMES []= 
  { "bold", "italic", "underline", "strikeout" };

  /**
   * Position codes equal their positions in FORM_POSITION_NAMES, e.g. FORM_POSITION_CENTERED = 2
   * maps to "centered".
   */
  public static final int FORM_POSITION_DESIGNED    = 0;
  public static final int FORM_POSITION_MAXIMIZED   = 1;
  public static final int FORM_POSITION_CENTERED    = 2;
  public static final int FORM_POSITION_RESIZEABLE  = 3;

  public static final String FORM_POSITION_NAMES []= 
  { "designed", "maximized", "centered", "resizeable" };

  public static final String FORM_CONTROL_ALIGNMENT []= 
  { "leftJustify", "rightJustify", "center" };

  /**
   * The codes 1, 2, 3, 4, 5 and 7 equal DATA_TYPE_INTEGER, DOUBLE, STRING, DATE_TIME, INTERVAL and
   * BOOLEAN; 6 (DATA_TYPE_DIRECTORY) is not among them. FORM_CONTROL_DATA_TYPES gives the title
   * for each at the same position, e.g. code 7 is at position 5, "Логическое".
   */
  public static final int FORM_CONTROL_DATA_TYPES_NUM[] = { 1, 2, 3, 4, 5, 7 };

  public static final String FORM_CONTROL_DATA_TYPES[] = {
    "Целое", "Дробное", "Строка", "Дата/Время", "Временной интервал", "Логическое"};    

  public static final String MDI_TAB_ORIENTATION_NAMES[] = { "top", "bottom" };

  public static final String DBF_READER_CODE_PAGES[] = 
  { "AUTO_CODE_PAGE", "ANSI_CODE_PAGE", "OEM_CODE_PAGE" };

  
  /**
   * Standard button codes equal their positions in FORM_STANDARD_BUTTON_NAMES, e.g.
   * FORM_STANDARD_BUTTON_REFRESH = 4 maps to "refresh" and FORM_STANDARD_BUTTON_HELP = 12 to
   * "help".
   */
  public static final int FORM_STANDARD_BUTTON_EDITNODE       = 0;
  public static final int FORM_STANDARD_BUTTON_SAVECURRENT    = 1;
  public static final int FORM_STANDARD_BUTTON_UNDOCURRENT    = 2;
  public static final int FORM_STANDARD_BUTTON_SAVEALL        = 3;
  public static final int FORM_STANDARD_BUTTON_REFRESH        = 4;
  public static final int FORM_STANDARD_BUTTON_INSERT         = 5;
  public static final int FORM_STANDARD_BUTTON_DELETE         = 6;
  public static final int FORM_STANDARD_BUTTON_FIRST          = 7;
  public static final int FORM_STANDARD_BUTTON_PRIOR          = 8;
  public static final int FORM_STANDARD_BUTTON_NEXT           = 9;
  public static final int FORM_STANDARD_BUTTON_LAST           = 10;
  public static final int FORM_STANDARD_BUTTON_RELOAD         = 11;
  public static final int FORM_STANDARD_BUTTON_HELP           = 12;

  /**
   * 7 is binary 111, which sets the three lowest bits.
   */
  public static final int FORM_STANDARD_BUTTON_DEFAULT_MASK   = 7;

  public static final String FORM_STANDARD_BUTTON_NAMES[] = {
    "editMode", "saveCurrent", "undoCurrent", "saveAll", "refresh", "insert", 
      "delete", "first", "prior", "next", "last", "reload", "help"};

  /**
   * Access bits fill the top of the int, from bit 31 down to bit 23. AB_READ is the sign bit and
   * therefore negative, so rights are tested with & against the bit, not with a greater-than-zero
   * comparison.
   */
  public static final int AB_READ    = 1 << 31;
  public static final int AB_WRITE   = 1 << 30;
  public static final int AB_DELETE  = 1 << 29;
  public static final int AB_ADD     = 1 << 28;
  public static final int AB_EXECUTE = 1 << 27;
  public static final int AB_READ_DATA = 1 << 26;
  public static final int AB_ADD_DATA  = 1 << 25;
  public static final int AB_MODIFY_DATA = 1 << 24;
  public static final int AB_DELETE_DATA = 1 << 23;
  
  /**
   * Union of the three data-change bits: 0x01000000 | 0x02000000 | 0x00800000 = 0x03800000.
   * AB_READ_DATA is not part of it.
   */
  public static final int AB_WRITE_DATA = AB_MODIFY_DATA | AB_ADD_DATA | AB_DELETE_DATA;

  /**
   * AB_VALUES and AB_NAMES pair by position. The combined writeData mask comes first, ahead of the
   * single bits it is built from, so position 0 is "writeData" and position 1 "read".
   */
  public static final int AB_VALUES[]
      = { AB_WRITE_DATA, AB_READ, AB_WRITE, AB_DELETE, AB_ADD, AB_EXECUTE, AB_READ_DATA, AB_ADD_DATA, 
          AB_MODIFY_DATA, AB_DELETE_DATA };

  public static final String AB_NAMES[]
      = { "writeData", "read", "write", "delete", "add", "execute", "readData", "addData", "modifyData", "deleteData" };

  
  public static final String PARAM_APPLYING_TO_DATASOURCE_NAMES [] =
  { "automatic", "custom" };

  public static final String DATASOURCE_SYNC_KINDS [] =
  { "none", "cursor", "currentRow" };
  
  
  
  public static final String ACTION_NAMESPACES [] =
  { "none", "common", "components", "datamodel" };

  /**
   * Navigator button kinds, given as names only; position 0 "button" is followed by the data
   * actions in a fixed order.
   */
  public static final String NAVIGATOR_BUTTON_TYPES [] =
  { "button", "insert", "delete", "refresh", "filter", "cancelFilter", "find", "selectAll", 
      "deselectAll", "first", "prior", "next", "last", "columnVisible", "print", "treeLevels" };

  
  public static final String GRID_INDICATOR_TYPES [] =
  { "none", "standard", "checkbox", "simple", "radioButton" };

  public static final String GRID_NEXT_CELL_KIND [] =
  { "left", "down", "this" };

  public static final String GRID_COLUMN_NEXT_CELL_KIND [] =
  { "cellDefault", "cellLeft", "cellDown", "cellThis" };

  public static final String GRID_UI_ACTIONS [] =
  { "addData", "deleteData", "modifyData", "sort", "filter", 
      "popupMenu", "duplicate", "pasteFromBuffer" };

  public static final String GRID_BORDERS [] =
  { "verticalInHeader", "horizontalInHeader", "vertical", "horizontal" };

  public static final String GRID_DATA_FILTER_PARAMS_KIND [] =
  { "none", "retrieval", "datamodel" };

  /**
   * Popup menu item names for grids. TREE_POPUP_MENU_ITEMS below is a separate list, and a name
   * such as "copy" sits at a different position in each.
   */
  public static final String GRID_POPUP_MENU_ITEMS [] =
  { "insert", "delete", "clearCurField", "recalcCurField", "copy","paste", 
    "appendLink", "duplicate", "exportToFile", "printTo", "calcSum", "calcAvg", 
    "calcMin", "calcMax", "selectAllRows", "invertSelection", "findInGrid", "replaceInGrid",
    "customSortUp", "customSortDown", "ascendantSort", "descendantSort", "cancelSort", "resetParams",
    "restoreParams", "columnVisibility", "totals", "fixColumn" };

  public static final String GRID_SUMMARY_FUNCTION [] =
  { "none", "sum", "count", "min", "max", "avg", "script" };

  public static final String GRID_COLUMN_PRESENTATION_KIND [] =
  { "standart", "logical", "tree", "image", "button", "HTML", "hyperlink" };

  
  public static final String TREE_SHOW_LINES [] =
  { "fixedVerticalLine", "fixedHorizontalLine", "verticalLine", "horizontalLine" };

  public static final String TREE_NEXT_CELL_KIND [] =
  { "left", "down" };

  public static final String TREE_INDICATOR_TYPES [] =
  { "none", "standard", "checkbox", "radioButton" };

  public static final String TREE_POPUP_MENU_ITEMS [] =
  { "insert", "delete", "copy", "paste", "print", "recalcField", "clearField", "findInTree",
      "moveUp", "moveDown", "calcSum", "calcAvg", "calcMin", "calcMax", "help", "columnVisibility",
       "sort", "fixColumn", "filter" };

  public static final String TREE_UI_ACTIONS [] =
  { "sort" };

  public static final String TREE_NODE_UI_ACTIONS [] =
  { "addNode", "deleteNode", "modifyData", "sortNodes", "popupMenu" };

  public static final String TREE_SUMMARY_FUNCTION [] =
  { "none", "sum", "count", "min", "max", "avg" };

  public static final String CELL_PRESENTATION_KIND [] =
  {  "standard", "logical", "image", "button", "HTML"  };

  public static final String TEXT_ALIGNMENT[] = {"default", "left", "right", "center"};

  public static final String TEXT_JUSTIFY[] = {"left", "right", "center"};

  public static final String TEXT_VERTICAL_ALIGNMENT[] = {"default", "top", "bottom", "center"};
  
  public static final String VERTICAL_ALIGNMENT[] = {"top", "bottom", "center"};
  
  public static final String AUTO_COMPLETE_TYPE[] = {"notList", "list"};

  public static final String MINIMIZATION_TYPE[] = {"default", "possible", "impossible", "enabled"};

  public static final String BORDER_STYLE[] = {"none", "dotted", "thin", "medium", "thick"};

  public static final String POPUP_MENU_LAYOUT[] = {"full", "short", "custom"};

  public static final String POPUP_NUMERATION_TYPE[] = {"none", "numbersAndLetters", "numbers"};

  public static final String TITLE_KIND[] = {"standard", "HTML"};

  public static final String COLUMN_RANGING_KIND[] = {"default", "fixed", "variable"};

  public static final String EDIT_METHOD[] = {"default", "selectOnly", "selectedField"};

  public static final String BEVEL_CUT_NAMES[] = { "none", "lowered", "raised", "space" };

  public static final String BEVEL_KIND_NAMES[] = {"none", "tile", "soft", "flat"};

  public static final String FIELD_EXPRESSION_TERM_KIND[] = {"operator", "const", "field", "externalValue"};

  public static final String FIELD_EXPRESSION_TERM_OPERATOR[] = {
    "add", "sub", "mul", "div", "abs", "year", "month", "day", "coalesce", "round", "trim"};

  public static final String ANALITIC_HIDE_KIND[] = {"default", "showZero", "hideZero"};
  public static final String ANALITIC_PRESENTATION_KIND[] = {"default", "analytic", "hierarchy"};

  public static final String FORM_BUTTON_GLYPH_LAYOUT_NAMES[] = {"glyphLeft", "glyphRight", "glyphTop", "glyphBottom"};
  public static final String FORM_BUTTON_GLYPH_LAYOUT_TITLES[] = {"Слева", "Справа", "Сверху", "Снизу"};

  public static final String FORM_PAGE_CONTROL_TAB_STYLES_NAMES[] = {"tabs", "buttons", "flatButtons", "slides"};
  public static final String FORM_PAGE_CONTROL_TAB_STYLES_TITLES[] = {"Ярлычки", "Кнопки", "Плоские кнопки", "Слайды"};
  public static final String FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES[] = {"top", "bottom", "left", "right"};
  public static final String FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES[] = {"Сверху", "Снизу", "Слева", "Справа"};

  /**
   * Expression kinds pair by position with their titles, e.g. position 4 is "param" with
   * "Параметр" and position 10 "datasourceProp" with "Свойство источника".
   */
  public static final String EXPRESSION_KIND_TYPES_NAMES[] = {"none", "field", "const", "globalConst", "param", "func", "operation", "symbol", "decor", "insert", "datasourceProp", "virtualCondition"};
  public static final String EXPRESSION_KIND_TYPES_TITLES[] = {"Пустое", "Поле", "Константа", "Глобальная Константа", "Параметр","Функция","Операция","Символ","Декор","Ввод","Свойство источника", "Виртуальное условие"};

  /**
   * Operation names pair by position with EXPRESSION_OPERATION_TYPES_TITLES: position 5 is "less"
   * with "Меньше(<)" and position 13 is "noEqual" with "Не равно(!=)".
   */
  public static final String EXPRESSION_OPERATION_TYPES_NAMES[] = {
    "plus", "minus", "multi", "div", "mod", 
      "less", "lessEqual", "more", "moreEqual", "equal", 
      "and", "or", "no", "noEqual",
      "like", "notLike", "startWith", "notStartWith", "between", 
      "betweenInclusive", "endsWith", "notEndsWith"
  };
  public static final String EXPRESSION_OPERATION_TYPES_TITLES[] = {
    "Сложение(+)", "Вычитание(-)", "Умножение(*)", "Деление(/)", "Модуль от операции деления(%)", 
      "Меньше(<)", "Меньше или равно(<=)", "Больше(>)", "Больше или равно(>=)", "Равно(=)",
      "И(&&)", "Или(||)", "Не(!)", "Не равно(!=)", 
      "C\u043e\u0434\u0435\u0440\u0436\u0438\u0442", "Не содержит", "\u041d\u0430\u0447\u0438\u043d\u0430\u0435\u0442\u0441\u044f c", "Не начинается с", "Между", 
      "Между включительно", "Заканчивается на", "Не заканчивается на"
  };

  /**
   * Range names pair by position with EXPRESSION_OPERATION_RANGES_TITLES, e.g. position 2
   * "dateRangeMY" is titled "ММ.ГГГГ" and position 7 "boolRange3" is titled "Трехзначная логика".
   */
  public static final String EXPRESSION_OPERATION_RANGES_NAMES[] = {
    "rangeDefault", 
    "dateRangeDMY", 
    "dateRangeMY", 
    "dateRangeQY", 
    "dateRangeY", 
    "stringCaseInsensitive",
    "boolRange2", "boolRange3"
  };
  public static final String EXPRESSION_OPERATION_RANGES_TITLES[] = {
    "По умолчанию", 
    "ДД.ММ.ГГГГ", 
    "ММ.ГГГГ", 
    "Квартал Год", 
    "ГГГГ",
    "Без учета регистра",
    "Двухзначная логика", 
    "Трехзначная логика"
  };

  /**
   * Symbol kinds pair with the character shown for them: "lBrace" with "(", "rBrace" with ")" and
   * "comma" with ",".
   */
  public static final String EXPRESSION_SYMBOL_KINDS_NAMES[] = {"lBrace", "rBrace", "comma"};
  public static final String EXPRESSION_SYMBOL_KINDS_TITLES[] = {"(", ")", ","};

  /**
   * Each NAMES array from here through SHEET_FORMAT_SPELL_FORMATS pairs by position with the
   * TITLES array that follows it, e.g. decimal point position 1 is "comma" / "Запятая".
   */
  public static final String SHEET_FORMAT_DECIMAL_POINTS_NAMES[] = {"point", "comma"};
  public static final String SHEET_FORMAT_DECIMAL_POINTS_TITLES[] = {"Точка", "Запятая"};

  public static final String SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES[] = {"day", "hour"};
  public static final String SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES[] = {"День", "Час"};

  public static final String SHEET_FORMAT_STRING_CASE_NAMES[] = {"nominative", "genitive", "prepositional"};
  public static final String SHEET_FORMAT_STRING_CASE_TITLES[] = {"Именительный", "Родительный", "Предложный"};

  public static final String SHEET_FORMAT_SPELL_FORMATS_NAMES[] = {"default", "textNumberFull", "textNumberShort", "numberFull", "numberShort"};
  public static final String SHEET_FORMAT_SPELL_FORMATS_TITLES[] = {"По умолчанию","Число (пропись)[рублей]","Число (пропись)[руб.]","Число [рублей]","Число [руб.]"};

  /**
   * Two charset names, in the spelling Java's Charset lookup accepts for UTF-8.
   */
  public static final String DOC_CODEPAGES[] = {"UTF-8", "CP1251"};

  public static final String DOC_BORDER_STYLES_NAMES[] = {"none", "dotted", "thin", "medium", "thick"};
  public static final String DOC_BORDER_STYLES_TITLES[] = {"Без границы", "Пунктирная", "Тонкая", "Средняя", "Толстая"};

  public static final String DOC_SCROLLS_NAMES[] = {"visible", "hidden", "auto"};
  public static final String DOC_SCROLLS_TITLES[] = {"видимы", "скрыты", "по-необходимости"};

  /**
   * Diagram and series option pairs. Every NAMES array is followed by a TITLES array in the same
   * order, e.g. bar style position 3 is "cilinder" / "Цилиндр".
   */
  public static final String DIAGRAM_BEVEL_CUTS_NAMES[] = {"none", "lowered", "raised", "space"};
  public static final String DIAGRAM_BEVEL_CUTS_TITLES[] = {"По умолчанию", "Уменьшена", "Увеличена", "По границе"};
  
  public static final String DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_NAMES[] = {"none", "Zoom", "Drag", "DoubleClick"};
  public static final String DIAGRAM_CHART_LEFT_BUTTON_MOUSE_METHODS_TITLES[] = {"По умолчанию", "Масштабирование", "Перетаскивание", "Двойной клик"};

  public static final String DIAGRAM_LEGEND_ALIGMENTS_NAMES[] = {"left", "right", "top", "bottom"};
  public static final String DIAGRAM_LEGEND_ALIGMENTS_TITLES[] = {"Левый", "Правый", "Верхний", "Нижний"};

  public static final String DIAGRAM_LEGEND_STYLES_NAMES[] = {"auto", "series", "values", "lastValues", "seriesGroups"};
  public static final String DIAGRAM_LEGEND_STYLES_TITLES[] = {"Автоматически", "Имена серий", "Значения", "Последние значения", "Серии Груп"};

  public static final String CALCULATED_SERIES_FUNCTIONS[] = {"none", "min", "max", "avg", "constant", "areaConstant"};

  public static final String SERIES_BAR_STYLES_NAMES[] = {"rectangle", "pyramid", "invPyramid", "cilinder", "ellipse", "arrow", "rectGradient", "cone", "bevel", "slantCube", "diamond", "invArrow", "invCone"};
  public static final String SERIES_BAR_STYLES_TITLES[] = {"Прямоугольник", "Пирамида", "Обратная пирамида", "Цилиндр", "Эллипс", "Стрелка", "Градиентный прямоугольник", "Конус", "Скошенный", "Наклонный куб", "Ромб", "Обратная стрелка", "Обратный конус"};

  public static final String SERIES_MULTI_BARS_NAMES[] = {"none", "side", "stacked", "stacked100", "sideAll", "selfStack"};
  public static final String SERIES_MULTI_BARS_TITLES[] = {"Нет", "Рядом", "Наложены", "Наложены 100%", "Рядом все", "Самостоятельное накопление"};

  public static final String SERIES_MULTI_AREAS_NAMES[] = {"none", "stacked", "stacked100"};
  public static final String SERIES_MULTI_AREAS_TITLES[] = {"Нет", "Наложены", "Наложены 100%"};

  public static final String SERIES_POINTER_STYLES_NAMES[] = {"none", "rectangle", "circle", "triangle", "downTriangle", "cross", "diagCross", "star", "diamond", "smallDot", " nothing", "leftTriangle", "rightTriangle", "hexagon"};
  public static final String SERIES_POINTER_STYLES_TITLES[] = {"Нет", "Прямоугольник", "Круг", "Треугольник", "Перевернутый треугольник", "Крест", "Диагональный крест", "Звезда", "Ромб", "Маленькая точка", "Пусто", "Левый треугольник", "Правый треугольник", "Шестиугольник"};

  public static final String SERIES_CHART_LIST_ORDERS_NAMES[] = {"none", "ascending", "descending"};
  public static final String SERIES_CHART_LIST_ORDERS_TITLES[] = {"Нет", "По возрастанию", "По убыванию"};

  public static final String SERIES_CHART_NULL_METHODS_NAMES[] = {"skipPoint", "nullPoint", "defaultValue"};
  public static final String SERIES_CHART_NULL_METHODS_TITLES[] = {"Пропустить точку", "Установить пустую точку", "Использовать значение"};

  public static final String SERIES_MARKS_STYLES_NAMES[] = {"value", "percent", "label", "labelPercent", "labelValue", "valueNotEmpty", "legend", "percentTotal", "labelPercentTotal", "xValue", "customLabel", "xY", "seriesTitle", "pointIndex", "percentRelative"};
  public static final String SERIES_MARKS_STYLES_TITLES[] = {"Число", "Число + %", "Текст", "Текст + %", "Текст + Число", "Число (не пустое)", "Стиль легенды", "% от всего", "Текст + % от всего", "Значение X", "Пользовательский текст", "Значение XY", "Заголовок", "Индекс указателя", "% переменный"};

  public static final String AXIS_VERT_POSITIONS_NAMES[] = {"border", "axis"};
  public static final String AXIS_VERT_POSITIONS_TITLES[] = {"Пограничное", "Ось"};

  public static final String AXIS_HORIZ_POSITIONS_NAMES[] = {"axis", "group"};
  public static final String AXIS_HORIZ_POSITIONS_TITLES[] = {"Ось", "Группа"};

  public static final String AXIS_LABEL_STYLES_NAMES[] = {"auto", "none", "value", "mark", "text"};
  public static final String AXIS_LABEL_STYLES_TITLES[] = {"По умолчанию", "Нет", "Значение", "Метка", "Текст"};

  public static final String CALENDAR_LAYOUT_TYPE[] = {"lAuto", "lNarrow", "lDots"};

  /**
   * Data model node codes 0 to 7 equal their positions in DATAMODEL_NODE_TYPE_NAMES. The script
   * names do not always echo the constant names: DATAMODEL_NODE_TYPE_TABLE (2) reads "datasource"
   * and DATAMODEL_NODE_TYPE_EXTERNAL (5) reads "buildup".
   */
  public static final int DATAMODEL_NODE_TYPE_UNKNOWN = 0;
  public static final int DATAMODEL_NODE_TYPE_ROOT = 1;
  public static final int DATAMODEL_NODE_TYPE_TABLE = 2;
  public static final int DATAMODEL_NODE_TYPE_QUERY = 3;
  public static final int DATAMODEL_NODE_TYPE_DIRECTORY = 4;
  public static final int DATAMODEL_NODE_TYPE_EXTERNAL = 5;
  public static final int DATAMODEL_NODE_TYPE_TREE = 6;
  public static final int DATAMODEL_NODE_TYPE_SCRIPTED = 7;
 
  public static final String DATAMODEL_NODE_TYPE_NAMES[] = { 
    "unknown", "root", "datasource", "query", "directory", "buildup", "tree", "scripted" };

  /**
   * Table subtype codes equal their positions in DATAMODEL_TABLE_SUB_TYPE_NAMES, e.g.
   * DATAMODEL_TABLE_SUB_TYPE_SCRIPT = 3 maps to "script".
   */
  public static final int DATAMODEL_TABLE_SUB_TYPE_TABLE   = 0;
  public static final int DATAMODEL_TABLE_SUB_TYPE_VIRTUAL = 1;
  public static final int DATAMODEL_TABLE_SUB_TYPE_TREE    = 2;
  public static final int DATAMODEL_TABLE_SUB_TYPE_SCRIPT  = 3;

  public static final String DATAMODEL_TABLE_SUB_TYPE_NAMES []= 
  { "table", "virtual", "tree", "script" };


  /**
   * Relation codes index DATAMODEL_RELATION_TYPE_NAMES: 0 is "1xN" and 1 is "1x1".
   */
  public static final int DATAMODEL_RELATION_TYPE_1xN = 0;
  public static final int DATAMODEL_RELATION_TYPE_1x1 = 1;

  public static final String DATAMODEL_RELATION_TYPE_NAMES []= 
  { "1xN", "1x1" };


  public static final String DATAMODEL_NULL_SORT_KIND_NAMES[] = {"default", "first", "last"};

  /**
   * Sort direction codes index SORT_DIRECTION_NAMES: 0 is "ascending" and 1 is "descending".
   */
  public static final int SORT_DIRECTION_ASCENDING   = 0;
  public static final int SORT_DIRECTION_DESCENDING   = 1;

  
  public static final String SORT_DIRECTION_NAMES[] = {
    "ascending", "descending"};

  /**
   * Only value 1 has a named constant. It indexes "scrollable" in the names, position 0 being
   * "forwardOnly" and position 2 "virtual".
   */
  public static final int DATASOURCE_SCLOLLABLE_KIND_SCLOLLABLE   = 1;
  
  public static final String DATASOURCE_SCLOLLABLE_KIND_NAMES[] = 
  { "forwardOnly", "scrollable", "virtual" };

  public static final String SORT_MODIFICATOR[] = {"default", "rightAlign"};

  /**
   * DATAMODEL_FETCH_KIND_FULL = 1 indexes "full"; position 0 is "relative".
   */
  public static final int DATAMODEL_FETCH_KIND_FULL = 1;
  
  public static final String DATAMODEL_FETCH_KIND_NAMES[] = 
  { "relative", "full" };

  /**
   * Record cache codes 0 to 2 index "default", "shared" and "isolated". The cursor cache codes
   * below start at "shared", so SHARED is 1 here but 0 there.
   */
  public static final int DATAMODEL_RECORD_CACHE_KIND_DEFAULT = 0;
  public static final int DATAMODEL_RECORD_CACHE_KIND_SHARED = 1;
  public static final int DATAMODEL_RECORD_CACHE_KIND_ISOLATED = 2;
  
  public static final String DATAMODEL_RECORD_CACHE_KIND_NAMES[] = 
  { "default", "shared", "isolated" };

  public static final int DATAMODEL_CURSOR_CACHE_KIND_SHARED = 0;
  public static final int DATAMODEL_CURSOR_CACHE_KIND_ISOLATED = 1;
  
  public static final String DATAMODEL_CURSOR_CACHE_KIND_NAMES[] = 
  { "shared", "isolated" };


  /**
   * Data link names pair by position with DM_DATA_LINKS_TITLES, e.g. position 3 is
   * "parent_elements" / "Владелец элементов".
   */
  public static final String DM_DATA_LINKS_NAMES[] = 
  { "none", "elements", "linked", "parent_elements", "parent_linked" };

  public static final String DM_DATA_LINKS_TITLES[] = 
  { "Нет связи", "Элементы", "Связанное", "Владелец элементов", "Владелец связанного" };

  /**
   * Bind kind codes 0 to 5 equal their positions in DM_BIND_KINDS_NAMES and DM_BIND_KINDS_TITLES.
   * For example, DM_BIND_KIND_ROWS = 3 reads "selectedRows" / "выбранные строки".
   */
  public static final int DM_BIND_KIND_NONE           = 0;
  public static final int DM_BIND_KIND_DATASOURCE     = 1;
  public static final int DM_BIND_KIND_SEARCH         = 2;
  public static final int DM_BIND_KIND_ROWS           = 3;
  public static final int DM_BIND_KIND_CONTROL        = 4;
  public static final int DM_BIND_KIND_TABLE          = 5;

  public static final String DM_BIND_KINDS_NAMES[] = 
  { "none", "datasource", "search", "selectedRows", "control", "table" };

  public static final String DM_BIND_KINDS_TITLES[] = 
  { "по умолчанию", "датасурс", "поиск", "выбранные строки", "контрол", "таблица" };

  public static final String BLOB_RECEIVING_NAMES[] = 
  { "skip", "length", "content" };

  public static final String DATAMODEL_GEOMETRY_TYPE_NAMES[] = { "raw", "wkb" };

  /**
   * Task mode names and titles pair by position, as do the close-mode pair below, e.g. mode
   * position 3 is "background" / "фоном".
   */
  public static final String SERVER_TASK_MODE_NAMES[] = 
  { "default", "interactive", "silent", "background" };

  public static final String SERVER_TASK_MODE_TITLES[] = 
  { "по умолчанию", "окно состояния", "без окна состояния", "фоном" };

  public static final String SERVER_TASK_CLOSE_MODE_NAMES[] = 
  { "default", "close", "leaveOpened" };
  
  public static final String SERVER_TASK_CLOSE_MODE_TITLES[] = 
  { "По умолчанию", "Закрывать по завершению", "Оставлять на экране" };

  public static final String SCRIPT_MODULE_MODULE_TYPE[] = { "JavaScript", "text", "SqlScript" };
  public static final String SCRIPT_MODULE_DIALECT_TYPE[] = { "Ansi", "Oracle", "Microsoft", "Interbase" };

  public static final String MESSAGE_EXCHANGE_APPLYING_KIND_NAMES[] = { "default", "pending" };
  public static final String MESSAGE_EXCHANGE_APPLYING_KIND_TITLES[] = 
  { "по умолчанию", "отложенное выполнение" };

  public static final String MESSAGE_EXCHANGE_SCOPE_NAMES[] = { "local", "global" };
  public static final String MESSAGE_EXCHANGE_SCOPE_TITLES[] = { "локально", "глобально" };

  /**
   * Each of the two kinds below names only code 1, which indexes "reload" and "onDemand"
   * respectively; position 0 is "default" in both tables.
   */
  public static final int VIRTUAL_DATASOURCE_REFRESH_TYPE_RELOAD = 1;
  
  public static final String VIRTUAL_DATASOURCE_REFRESH_TYPE_NAMES[] = { "default", "reload" };

  public static final int DATASOURCE_EXECUTION_TYPE_ON_DEMAND = 1;

  public static final String DATASOURCE_EXECUTION_TYPE_NAMES[] = { "default", "onDemand" };
  
  public static final int TAG_DM_RM_FIELD_ID           = 1;
  public static final int TAG_DM_RM_MASTER_DATASOURCE_ID = 2;
  public static final int TAG_DM_RM_MASTER_FIELD_ID    = 3;

  /**
   * Mapping kinds 0 to 3 index PARAM_MAP_VALUE_KIND_NAMES, e.g. PARAM_MAP_VALUE_KIND_CONTROL = 3
   * maps to "control".
   */
  public static final int PARAM_MAP_VALUE_KIND_UPDATED_VALUE      = 0;
  public static final int PARAM_MAP_VALUE_KIND_OWNED_PARAMETERS   = 1;
  public static final int PARAM_MAP_VALUE_KIND_FIELD              = 2;
  public static final int PARAM_MAP_VALUE_KIND_CONTROL            = 3;

  public static final String PARAM_MAP_VALUE_KIND_NAMES[] = 
  { "updatedValue", "ownedParameters", "field", "control" };

  /**
   * Store kinds 0 to 2 index PARAM_STORE_KIND, e.g. PARAM_STORE_KIND_STORABLE = 2 maps to
   * "storable".
   */
  public static final int PARAM_STORE_KIND_DEFAULT                  = 0;
  public static final int PARAM_STORE_KIND_UNSTORABLE               = 1;
  public static final int PARAM_STORE_KIND_STORABLE                 = 2;

  public static final String PARAM_STORE_KIND[] = 
  { "default", "unstorable", "storable" };

  /**
   * Codes 0 to 2 equal their positions in PERIODIC_BIND_TYPES_NAMES and
   * PERIODIC_BIND_TYPES_TITLES, e.g. PERIODIC_BIND_TYPE_VALUE = 2 reads "value" / "по значению".
   */
  public static final int PERIODIC_BIND_TYPE_DEFAULT   = 0;
  public static final int PERIODIC_BIND_TYPE_BIND      = 1;
  public static final int PERIODIC_BIND_TYPE_VALUE      = 2;
  public static final int PERIODIC_BIND_TYPE_PARAMETER = 3;

  public static final String PERIODIC_BIND_TYPES_NAMES[] = 
  { "default", "link", "value" };

  public static final String PERIODIC_BIND_TYPES_TITLES[] = 
  { "по умолчанию", "по связи", "по значению" };


  /**
   * Data type codes start at -1, so DATA_TYPE_VALUES and DATA_TYPE_NAMES hold each code at
   * position code + 1. DATA_TYPE_STRING (3) is at position 4, "string", and DATA_TYPE_PRIMARY_KEY
   * (-1) is at position 0, "primaryKey".
   */
  public static final int DATA_TYPE_PRIMARY_KEY = -1;
  public static final int DATA_TYPE_NONE = 0;
  public static final int DATA_TYPE_INTEGER = 1;
  public static final int DATA_TYPE_DOUBLE = 2;
  public static final int DATA_TYPE_STRING = 3;
  public static final int DATA_TYPE_DATE_TIME = 4;
  public static final int DATA_TYPE_INTERVAL = 5;
  public static final int DATA_TYPE_DIRECTORY = 6;
  public static final int DATA_TYPE_BOOLEAN = 7;
  public static final int DATA_TYPE_BLOB    = 8;
  public static final int DATA_TYPE_FILE    = 9;
  public static final int DATA_TYPE_METATREE_NODE = 10;
  public static final int DATA_TYPE_VARIANT = 11;
  public static final int DATA_TYPE_BIG_NUMBER = 12;
  public static final int DATA_TYPE_UNICODE = 13;
  public static final int DATA_TYPE_GEOMETRY = 14;

  public static final int DATA_TYPE_VALUES[] = 
  { DATA_TYPE_PRIMARY_KEY, DATA_TYPE_NONE, DATA_TYPE_INTEGER, DATA_TYPE_DOUBLE, DATA_TYPE_STRING, DATA_TYPE_DATE_TIME, 
    DATA_TYPE_INTERVAL, DATA_TYPE_DIRECTORY, DATA_TYPE_BOOLEAN, DATA_TYPE_BLOB, DATA_TYPE_FILE,
    DATA_TYPE_METATREE_NODE, DATA_TYPE_VARIANT, DATA_TYPE_BIG_NUMBER, DATA_TYPE_UNICODE, 
    DATA_TYPE_GEOMETRY };

  public static final String DATA_TYPE_NAMES[] = 
  { "primaryKey", "none", "integer", "double", "string", "dateTime", "interval", "directory", "boolean", 
    "blob", "file", "metatreeNode", "variant", "bigNumber", "unicode", "geometry" };

  public static final String DATE_TIME_FUNCTION_NAMES[] = 
  { "none", "date", "year", "month", "firstDayInYear", "firstDayInNextYear", "nextMonth", 
      "lastDayInYear", "lastDayInNextYear", "prevMonth", "firstDayInPrevYear", "lastDayInPrevYear", 
      "prevYear", "nextYear", "prevDate", "nextDate", "firstDayInPrevMonth", "firstDayInNextMonth",
      "lastDayInPrevMonth", "lastDayInNextMonth", "firstDayInMonth", "lastDayInMonth", "quarter", 
      "prevQuarter", "nextQuarter" };


  /**
   * Weekday names start at "mon". In DAY_OF_MONTH_ENUM each day number is stored as text one
   * position below itself, so day 31 is "31" at position 30.
   */
  public static final String WEEKDAY_ENUM[] = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
  public static final String MONTH_ENUM[] = {"jan", "feb", "mar", "apr", "may", "jun", "jul", 
    "aug", "sep", "oct", "nov", "dec"};
  public static final String DAY_OF_MONTH_ENUM[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", 
    "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23","24", "25", "26", "27", 
    "28", "29", "30", "31"};

  
  /**
   * Format codes are sparse and grouped by range: 0, 401 to 413, 451 to 459, 501 to 510, 601 to
   * 602, 650 to 652, 701, and 1001 to 1002.
   */
  public static final int 
    FORMAT_DEFAULT = 0
    ,FORMAT_DDMMYYYY = 401
    ,FORMAT_MMYYYY = 402
    ,FORMAT_YYYY = 403
    ,FORMAT_HHNN = 404
    ,FORMAT_HHNNSS = 405
    ,FORMAT_DDMMYYYY_HHNN = 406
    ,FORMAT_HH = 407
    ,FORMAT_DD = 408
    ,FORMAT_DDMM = 409
    ,FORMAT_DDMMYYYY_HHNNSS = 410
    ,FORMAT_QYYYY = 411
    ,FORMAT_YYYYMMDD = 412
    ,FORMAT_MM = 413
    ,FORMAT_DDMONTHYYYY = 451
    ,FORMAT_MONTHYYYY = 452
    ,FORMAT_DDMONTH = 453
    ,FORMAT_MONTH = 454
    ,FORMAT_TENSMONTH = 455
    ,FORMAT_HALFYYYY = 456
    ,FORMAT_TENS = 457
    ,FORMAT_Q = 458
    ,FORMAT_HALF = 459
    ,FORMAT_HHHNNSS = 501
    ,FORMAT_NNNSS = 502
    ,FORMAT_SSS = 503
    ,FORMAT_HHHNN = 504
    ,FORMAT_NNN = 505
    ,FORMAT_HHH = 506
    ,FORMAT_YYYYDDDHHNNSS = 507
    ,FORMAT_DDDHHNNSS = 508
    ,FORMAT_DDDHHNN = 509
    ,FORMAT_DDDHH = 510
    ,FORMAT_FloatStd = 601
    ,FORMAT_FloatMoney = 602
    ,FORMAT_Spelled = 650
    ,FORMAT_SpelledNumber = 651
    ,FORMAT_SpelledEng = 652
    ,FORMAT_BoolCustom = 701
    ,FORMAT_MetatreeNodeFamilyIO = 1001
    ,FORMAT_MetatreeNodeFIO = 1002
    ;

  /**
   * FORMAT_VALUES and FORMAT_NAMES pair by position. Because the codes are sparse, a code is found
   * by search: FORMAT_FloatMoney (602) is at position 34, name "money", and FORMAT_DEFAULT (0) is
   * at position 0, "default".
   */
  public static final int FORMAT_VALUES[] = 
  { FORMAT_DEFAULT
  , FORMAT_DDMMYYYY
  , FORMAT_MMYYYY
  , FORMAT_YYYY
  , FORMAT_HHNN
  , FORMAT_HHNNSS
  , FORMAT_DDMMYYYY_HHNN
  , FORMAT_HH
  , FORMAT_DD
  , FORMAT_DDMM
  , FORMAT_DDMMYYYY_HHNNSS
  , FORMAT_QYYYY
  , FORMAT_YYYYMMDD
  , FORMAT_MM
  , FORMAT_DDMONTHYYYY
  , FORMAT_MONTHYYYY
  , FORMAT_DDMONTH
  , FORMAT_MONTH
  , FORMAT_TENSMONTH
  , FORMAT_HALFYYYY
  , FORMAT_TENS
  , FORMAT_Q
  , FORMAT_HALF
  , FORMAT_HHHNNSS
  , FORMAT_NNNSS
  , FORMAT_SSS
  , FORMAT_HHHNN
  , FORMAT_NNN
  , FORMAT_HHH
  , FORMAT_YYYYDDDHHNNSS
  , FORMAT_DDDHHNNSS
  , FORMAT_DDDHHNN
  , FORMAT_DDDHH
  , FORMAT_FloatStd
  , FORMAT_FloatMoney
  , FORMAT_Spelled
  , FORMAT_SpelledNumber
  , FORMAT_SpelledEng
  , FORMAT_BoolCustom
  , FORMAT_MetatreeNodeFamilyIO
  , FORMAT_MetatreeNodeFIO
  };
  
  public static final String FORMAT_NAMES[] = 
  { "default"
  , "DDMMYYYY"
  , "MMYYYY"
  , "YYYY"
  , "HHNN"
  , "HHNNSS"
  , "DDMMYYYY_HHNN"
  , "HH"
  , "DD"
  , "DDMM"
  , "DDMMYYYY_HHNNSS"
  , "QYYYY"
  , "YYYYMMDD"
  , "MM"
  , "DDMONTHYYYY"
  , "MONTHYYYY"
  , "DDMONTH"
  , "MONTH"
  , "TENSMONTH"
  , "HALFYYYY"
  , "TENS"
  , "Q"
  , "HALF"
  , "HHHNNSS"
  , "NNNSS"
  , "SSS"
  , "HHHNN"
  , "NNN"
  , "HHH"
  , "YYYYDDDHHNNSS"
  , "DDDHHNNSS"
  , "DDDHHNN"
  , "DDDHH"
  , "floatStd"
  , "money"
  , "spelled"
  , "spelledNumber"
  , "spelledEng"
  , "boolCustom"
  , "metatreeNodeFamilyIO"
  , "metatreeNodeFIO"
  };

  /**
   * Raw entries collected through the addUnhandled overloads, in the order they were added. The
   * reference is final, but nothing in this class clears the list, so entries accumulate for the
   * life of the item.
   */
  protected final ArrayList<RawObject> unhandledItems = new ArrayList<>();

  /**
   * Writes this item as text into out at the given indent level. textOptions carries TO_ bits of
   * the kind the static helpers below read, and needComma pairs with addComma. The int result is
   * whatever each subclass returns.
   */
  public abstract int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma);

  /**
   * Returns true when item is an instance of itemClass and otherwise throws InformException, so it
   * never returns false. A null item fails too, since Class.isInstance(null) is false.
   */
  public static boolean checkAssignType(Object item, Class<?> itemClass)
  { 
    if (itemClass.isInstance(item))
      return true;
    throw new InformException("Тип присваиваемого свойства не совместим с типом присвоения");
  }

  /**
   * Default copy hook, which fails with an InformException naming the runtime class, e.g. "...типа
   * inform.agent.mtd.obj.SomeItem...". A subclass that supports assign overrides this method, not
   * assign.
   */
  protected void doAssign(DItem source)
  { 
    throw new InformException("Для объекта типа " + this.getClass().getName() + " не реализован метод doAssign");
	}
  

  /**
   * Delegates straight to doAssign without checks of its own. A subclass's doAssign can call
   * checkAssignType to reject a source of the wrong class before copying fields.
   */
  public void assign(DItem source)
  {  
    doAssign(source);
	}
	   
  /**
   * Reads this item from tagged binary input. The default throws InformException, so
   * setTaggedContent works only on subclasses that override it.
   */
  public void loadTaggedContent(TaggedReader in) throws IOException
  {
    throw new InformException("Для объекта типа " + this.getClass().getName() + " не реализован метод loadTaggedContent");
  }

  /**
   * Turns one element of a script array into a DProperty. The default throws InformException with
   * the runtime class name.
   */
  public DProperty loadScriptArrayItem(Object item)
  {
    throw new InformException("Для объекта типа " + this.getClass().getName() + " не реализован метод loadScriptArrayItem");
  }

  /**
   * Reads this item from a script object's properties. The default throws, and loadScriptValue
   * routes script objects here.
   */
  public void loadScriptContent(ScriptableObject object)
  {
    throw new InformException("Для объекта типа " + this.getClass().getName() + " не реализован метод loadScriptContent");
  }

  /**
   * Dispatches on the value's type. A ScriptableObject goes to loadScriptContent; any other value,
   * null included (instanceof is false for null), raises InformException. A subclass that accepts
   * plain values such as strings or numbers must override this method.
   */
  public void loadScriptValue(Object value)
  {
    if (value instanceof ScriptableObject)
    {
      ScriptableObject contet = (ScriptableObject)value;
      loadScriptContent(contet);
    }
    else
      throw new InformException("Для объекта типа " + this.getClass().getName() + " не реализован метод loadScriptValue");
  }


  /**
   * Wraps the byte array in a TaggedReader and hands it to loadTaggedContent, so the whole array
   * is offered as one tagged stream.
   */
  public void setTaggedContent(byte[] content) throws IOException
  {
    loadTaggedContent(new TaggedReader(content));
	}
	   
  /**
   * Writes this item's tagged fields. The default throws IllegalStateException, and both
   * storeTaggedContentAs...Stream helpers call this method, so a subclass must override it before
   * using them.
   */
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    throw new IllegalStateException();
	}
  
  public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
  {
    throw new IllegalStateException();
  }
 
  /**
   * Writes what precedes the raw payload. The default calls out.putEmpty(tag), and it is protected
   * so a subclass can write something else in front of the payload.
   */
  protected void storeTaggedContentStreamPrefix(int tag, TaggedWriter out) throws IOException
  {
    out.putEmpty(tag);
  }


  /**
   * Serialises this item into a private buffer first, and emits it only when that buffer ended up
   * non-empty. On empty output neither the prefix nor the payload reaches out. The method is
   * final, so subclasses vary only storeTaggedContent and the prefix.
   */
  public final void storeTaggedContentAsNonEmptyStream(int tag, TaggedWriter out) throws IOException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    this.storeTaggedContent(stream);
    // Flushed before size() is read so that bytes the writer still holds reach the buffer. Without
    // it, size could read 0 and a non-empty item would be dropped.
    stream.flush();
    if (data.size() != 0)
    {
      // The prefix is written only after the size check, so out receives either both the prefix
      // and the 202 payload or nothing.
      storeTaggedContentStreamPrefix(tag, out);
      out.putRaw(202, data);
    }
  }


  /**
   * Same buffering as storeTaggedContentAsNonEmptyStream, but with no size check. The prefix and
   * the 202 payload are always written, even when storeTaggedContent produced no bytes.
   */
  public final void storeTaggedContentAsStream(int tag, TaggedWriter out) throws IOException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    this.storeTaggedContent(stream);
    stream.flush();
    storeTaggedContentStreamPrefix(tag, out);
    out.putRaw(202, data);
  }


  /**
   * Creates an empty RawObject, appends it to unhandledItems and returns it so the caller can fill
   * it in place; the list holds that same object.
   */
  public RawObject addUnhandled()
  {
    RawObject item = new RawObject();
    unhandledItems.add(item);
    return item;
  }

  
  /**
   * Same as addUnhandled(), but the RawObject is constructed with the tag.
   */
  public RawObject addUnhandled(int tag)
  {
    RawObject item = new RawObject(tag);
    unhandledItems.add(item);
    return item;
  }


  /**
   * Same as addUnhandled(), but the RawObject is constructed from the tag and data; the array is
   * passed to the constructor as given.
   */
  public RawObject addUnhandled(int tag, byte []data)
  {
    RawObject item = new RawObject(tag, data);
    unhandledItems.add(item);
    return item;
  }


  /**
   * Returns the dsl field as is, which is null unless a subclass assigned it.
   */
  public String getDsl()
  {
    return dsl;
  }


  /**
   * Appends a bare ',' with no space only when needComma is set, and returns out for chaining.
   */
  public static StringBuilder addComma(StringBuilder out, boolean needComma)
  {
    if (needComma)
      out.append(',');
    return out;
  }


  /**
   * In multi-line mode, appends SHIFT_TEXT level times, so level 3 adds 12 spaces and a level of 0
   * or less adds nothing. With TO_IN_ONE_LINE set, the level is ignored and addSpaceIfNeed adds at
   * most one separating space. The else belongs to the if, not the for, because the for statement
   * ends at its single append.
   */
  public static StringBuilder addTextShift(int textOptions, StringBuilder out, int level)
  {
    if ((textOptions & TO_IN_ONE_LINE) == 0)
      for (int i = 0; i < level; ++i)
        out.append(SHIFT_TEXT);
    else
      addSpaceIfNeed(out);
    return out;
  }


  /**
   * Starts a new line and indents it. In multi-line mode, TO_NEW_LINE_IF_NEED makes the break
   * conditional through addNewLineIfNeed; otherwise '\n' is always appended. In one-line mode no
   * break is written. For example, out "{" at level 2 becomes "{\n" plus 8 spaces, or "{ " with
   * TO_IN_ONE_LINE.
   */
  public static StringBuilder addTextShiftLn(int textOptions, StringBuilder out, int level)
  {
    if ((textOptions & TO_IN_ONE_LINE) == 0)
    {
      if ((textOptions & TO_NEW_LINE_IF_NEED) != 0)
        addNewLineIfNeed(textOptions, out);
      else
        out.append('\n');
    }
    return addTextShift(textOptions, out, level);
  }

  
  /**
   * Delegates formatting of value to Strings.toJSON, writing into out, and returns that call's
   * result.
   */
  public static StringBuilder textContentAddString(StringBuilder out, String value)
  {
    return Strings.toJSON(value, out); 
  }

  /**
   * This overload appends propName and COLON directly rather than through addName, so
   * TO_SKIPPABLE_NAME and an empty name do not suppress them. The value then goes through
   * textContentAddString.
   */
  public static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, 
      String propName, String value)
  {
    return textContentAddString(addTextShiftLn(textOptions, out, level).append(propName).append(COLON), value);
  }

  /**
   * Writes the optional name with addName, then appends value verbatim with no JSON formatting, so
   * value must already be valid text for the output.
   */
  public static StringBuilder textContentAddPropName(int textOptions, StringBuilder out, int level, 
      String propName, String value)
  {
    return addName(textOptions, addTextShiftLn(textOptions, out, level), 
        propName, COLON).append(value);
  }

  
  /**
   * Writes the optional name, then the boolean through StringBuilder.append, giving "true" or
   * "false".
   */
  public static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, 
      String propName, boolean value)
  {
    return addName(textOptions, addTextShiftLn(textOptions, out, level), 
        propName, COLON).append(value);
  }

  
  /**
   * Writes the optional name, then the int in decimal, e.g. level 1 with name "width" and value
   * 120 gives a new line, four spaces and "width: 120".
   */
  public static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, 
      String propName, int value)
  {
    return addName(textOptions, addTextShiftLn(textOptions, out, level), 
        propName, COLON).append(value);
  }

  
  /**
   * Writes the optional name, then the value as formatted by NumberConverter.doubleToString.
   */
  public static StringBuilder textContentAddProp(int textOptions, StringBuilder out, int level, 
      String propName, double value)
  {
    return addName(textOptions, addTextShiftLn(textOptions, out, level), 
        propName, COLON).append(NumberConverter.doubleToString(value));
  }


  /**
   * The ": 0x" separator is passed to addName, so when the name is skipped the "0x" disappears
   * with it and only bare hex digits remain. Integer.toHexString gives lowercase digits without
   * padding and treats negatives as unsigned: 255 gives "0xff" and -1 gives "0xffffffff".
   */
  public static StringBuilder textContentAddHexProp(int textOptions, StringBuilder out, int level, 
      String propName, int value)
  {
    return addName(textOptions, addTextShiftLn(textOptions, out, level), 
        propName, ": 0x").append(Integer.toHexString(value));
  }
  
  /**
   * Appends name and separator together, or neither. Both are left out when
   * Strings.isVoid(propName) holds or when TO_SKIPPABLE_NAME is set, so callers can fold an
   * unnamed value into place.
   */
  public static StringBuilder addName(int textOptions, StringBuilder out, String propName, String separator)
  {
    if (!Strings.isVoid(propName) && (textOptions & TO_SKIPPABLE_NAME) == 0)
      out.append(propName).append(separator);
    return out;
  }


  public static StringBuilder addComment(StringBuilder out, String comment)
  {
    if (comment != null)
      return out.append("/*").append(comment).append("*/");
    return out;
  }


  /**
   * Appends '\n' only when the buffer does not already end a line. It does nothing in one-line
   * mode, on an empty buffer, after a trailing '\n', when the buffer is a single character, or
   * when it ends in '\n' followed by '\r'. For example, "a" stays "a" and "ab" becomes "ab\n".
   */
  public static StringBuilder addNewLineIfNeed(int textOptions, StringBuilder out)
  {
    if ((textOptions & TO_IN_ONE_LINE) != 0)
      return out;

    int length = out.length();
    if (length == 0)
      return out;

    if (out.charAt(length - 1) == '\n')
      return out;

    // This check must come before the next one, which reads charAt(length - 2); for a
    // one-character buffer that index would be -1.
    if (length == 1)
      return out;

    if (out.charAt(length - 1) == '\r' && out.charAt(length - 2) == '\n')
      return out;

    return out.append('\n');
  }


  /**
   * Appends one space unless the buffer is empty or already ends in '\n', '\r' or ' ', so repeated
   * calls never stack spaces: "a" becomes "a " and "a " stays as is.
   */
  public static StringBuilder addSpaceIfNeed(StringBuilder out)
  {
    int length = out.length();
    if (length == 0)
      return out;

    switch (out.charAt(length - 1))
    {
    case '\n':
    case '\r':
    case ' ':
      return out;

    default:
      break;
    }

    return out.append(' ');
  }


  /**
   * Wraps the upper-cased name in angle brackets, e.g. "form" gives "<FORM>". A null propName
   * throws NullPointerException from toUpperCase.
   */
  public static StringBuilder addPropertyDeclaration(StringBuilder out, String propName)
  {
    out.append("<").append(propName.toUpperCase()).append(">");
    return out;
  }

  
  /**
   * Starts a new indented line and writes a call on the form library that passes the upper-cased
   * name, e.g. "datamodel" gives "MtdForm.datamodel(DATAMODEL)". FORM_LIB is always the prefix,
   * whatever the item's kind.
   */
  public static StringBuilder addMtdInitProp(int textOptions, StringBuilder out, int level, String propName)
  {
    addTextShiftLn(textOptions, out, level).
        append(FORM_LIB).append('.').append(propName).append("(").append(propName.toUpperCase()).append(")");
    return out;
  }

  /**
   * Extra names rejected as script names on top of the JavaScript keywords. The check is
   * case-sensitive, so "Module" is still allowed.
   */
  private static final String[] RESERVED_WORDS = {"datamodel", "parameters", "module"};

  /**
   * JavaScript reserved words. isValidScriptNameSimple rejects an exact match, so "for" fails
   * while "forEach" passes.
   */
  private static final String [] JS_RESERVED_WORDS = {
      "await",
      "break",
      "case",
      "catch",
      "class",
      "const",
      "continue",
      "debugger",
      "default",
      "delete",
      "do",
      "else",
      "enum",
      "export",
      "extends",
      "false",
      "finally",
      "for",
      "function",
      "if",
      "import",
      "in",
      "instanceof",
      "new",
      "null",
      "return",
      "super",
      "switch",
      "this",
      "throw",
      "true",
      "try",
      "typeof",
      "var",
      "void",
      "while",
      "with",
      "yield"
  }; 

  /**
   * Holder class for the reserved-word set. The JVM builds hashSet once, on first access to this
   * class, and class initialisation is thread-safe, so no locking is needed.
   */
  private static class ReservedWordsHashSetHelper
  {
    static final HashSet<String> hashSet = getSet();

    public static HashSet<String> getSet()
    {
      HashSet<String> set = new HashSet<String>();
      Collections.addAll(set, JS_RESERVED_WORDS);
      Collections.addAll(set, RESERVED_WORDS);

      return set;
    }
  }

  /**
   * Returns the shared set itself, not a copy. Every caller sees the same instance, so adding to
   * or removing from it changes validation for all later checks.
   */
  public static HashSet<String> getReservedWordsHashSet()
  {
    return ReservedWordsHashSetHelper.hashSet;
  }


  /**
   * Returns true only for a non-empty name that is not reserved and passes the character rules.
   * The isEmpty test runs first so that isValidScriptName can safely read charAt(0). A null name
   * throws NullPointerException. For example, "_x1" and "имя" pass, while "1x", "a-b" and "module"
   * fail.
   */
  public static boolean isValidScriptNameSimple(String scriptName)
  {
    return !scriptName.isEmpty() && !getReservedWordsHashSet().contains(scriptName)
      && isValidScriptName(scriptName);
  }

  /**
   * The first character has stricter rules than the rest: it may not be a digit, while later ones
   * may, so "a1" passes and "1a" fails.
   */
  private static boolean isValidScriptName(String scriptName)
  {
    char firstChar = scriptName.charAt(0);

    if (!isValidFirstChar(firstChar))
    {
      return false;
    }

    for (int i = 1; i < scriptName.length(); ++i)
    {
      if (!isValidChar(scriptName.charAt(i)))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Accepts '_', '$', ASCII letters and the basic Cyrillic letters. 'ё' and 'Ё' lie outside the
   * 'а'–'я' and 'А'–'Я' ranges in Unicode, so they are listed separately. Other letters, such as
   * accented Latin ones, are rejected.
   */
  private static boolean isValidFirstChar(char c)
  {
    return c == '_'
      || c == '$'
      || c >= 'a' && c <= 'z'
      || c >= 'A' && c <= 'Z'
      || c >= 'а' && c <= 'я'
      || c >= 'А' && c <= 'Я'
      || c == 'ё'
      || c == 'Ё';
  }

  /**
   * A later character may be anything allowed first plus an ASCII digit 0 to 9; other Unicode
   * digits are rejected.
   */
  private static boolean isValidChar(char c)
  {
    return isValidFirstChar(c) || c >= '0' && c <= '9';
  }

}

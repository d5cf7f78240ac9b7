/*
 * Holds the properties of one table column and moves them between a tagged binary stream, a script
 * object and another column. loadTaggedContent walks the reader tag by tag and sends each tag to
 * the property it fills. It hands nested streams to LoadExtraData, the Veer object, the format
 * options and the footer. storeTaggedContent writes the same properties back, mostly under the
 * numbers the loader reads, and packs the extended ones into a separately buffered stream. Footer
 * tags depend on the enclosing grid, which getParentGrid finds. The storable flag of formatOption
 * is shared state that construction, script loading, tag 76 and assignment all change.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

/**
 * Объект DGridColumn описывает столбец таблицы.
 * <p>
 * Столбец может содержать вложенные колонки (свойство {@link #columns}).
 * Дополнительные свойства хранятся в отдельном вложенном потоке.
 */
public class DGridColumn extends DObject {

    /**
     * Passes a null name and the value 32 to the base constructor. Field initializers have already
     * run when the body executes, so formatOption exists here. Turning its storable flag off keeps
     * it from counting in isDefault until script content, tag 76 or an assignment marks it
     * storable.
     */
    public DGridColumn(DProperty object) {
        super(object, null, 32);
        formatOption.setStorable(false);
    }

    /**
     * Returns false at the first property that is both non-default and storable, so a non-default
     * formatOption that is still non-storable does not count. With an empty property list the loop
     * does nothing and the result is true.
     */
    @Override
    public boolean isDefault() {
        // столбец считается пустым, если все сохраняемые свойства имеют значения по умолчанию
        for ( DProperty p : properties ) {
            if ( !p.isDefault() && p.isStorable() )
                return false;
        }
        return true;
    }

    /**
     * This method only turns the flag on. When the script object lacks the format option name, the
     * flag keeps its earlier value, for example true after a tag 76 load.
     */
    @Override
    public void loadScriptContent(ScriptableObject obj) {
        // параметры формата сохраняются, только если они заданы в скрипте
        if ( obj.has(formatOption.getPropName(), null) )
           formatOption.setStorable(true);
        // Runs after the flag is set, so base loading already sees formatOption as storable
        // whenever the script defines it.
        super.loadScriptContent(obj);
    }

    /**
     * obj must be a DGridColumn, or the cast below throws ClassCastException.
     */
    @Override
    protected void doAssign(DItem obj) {
        super.doAssign(obj);
        // признак сохранения параметров формата копируется из исходного столбца
        DGridColumn sourceColumn = (DGridColumn)obj;
        // Runs after super.doAssign, so the source column's flag replaces whatever storable state
        // the base assignment left on formatOption.
        formatOption.setStorable(sourceColumn.formatOption.isStorable());
    }

    /**
     * Reads tags until the reader is exhausted or tag 45 appears. The dispatch goes by tag number,
     * so the order of tags in the stream does not matter to this method, except that tag 41
     * carries its count before its columns.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Looked up once before the loop and used only by the legacy footer tags 84 to 87. It is
        // null when the column does not sit in a DGridColumns owned by a DFormGrid.
        DFormGrid grid = getParentGrid();
        byte[] data;
        // This local DFont shadows the font field. It is only a scratch object for tag 84 in the
        // legacy branch, which is why tag 6 below writes through this.font.
        DFont font;
        // The switch has no default case, so tags it does not list are passed over without any
        // error.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 103: columnId.loadTaggedContent(in); break;
                // Both 46 and 138 load the caption. The store side always writes 46.
                case 46:
                case 138: caption.loadTaggedContent(in); break;
                case 82: titleAlignment.loadTaggedContent(in); break;
                case 97: textAlign.loadTaggedContent(in); break;
                case 100: color.loadTaggedContent(in); break;
                case 13: name.loadTaggedContent(in); break;
                case 49: width.loadTaggedContent(in); break;
                case 52: visible.loadTaggedContent(in); break;
                case 67: presentation.loadTaggedContent(in); break;
                case 83: ranging.loadTaggedContent(in); break;
                case 68: levelSRC.loadTaggedContent(in); break;
                case 69: levelField.loadTaggedContent(in); break;
                case 70: levelFactor.loadTaggedContent(in); break;
                case 93: imageList.loadTaggedContent(in); break;
                // Tag 62 has no payload and marks the title font as inherited. Tag 61 loads an
                // explicit title font and clears that mark, so whichever of the two comes last
                // decides the flag.
                case 62: titleParentFont.value = true; break;
                case 61: titleFont.loadTaggedContent(in); titleParentFont.value = false; break;
                case 145: titleColor.loadTaggedContent(in); break;
                // Tag 12 marks the column font as inherited. Unlike tag 61, tag 6 does not clear
                // this mark, so a stream holding both keeps parentFont true.
                case 12: parentFont.value = true; break;
                case 6: this.font.loadTaggedContent(in); break;
                case 50: datasourceId.loadTaggedContent(in); break;
                case 57: dataType.loadTaggedContent(in); break;
                case 51: dataFieldId.loadTaggedContent(in); break;
                case 58: dataFormatId.loadTaggedContent(in); break;
                // Reading tag 76 makes formatOption storable, so from then on it counts in
                // isDefault.
                case 76: formatOption.loadTaggedContent(in.getStreamReader()); formatOption.setStorable(true); break;
                case 53: readOnly.loadTaggedContent(in); break;
                case 56: selForm.loadTaggedContent(in); break;
                case 63: selLinkSrcId.loadTaggedContent(in); break;
                case 64: selLinkDestId.loadTaggedContent(in); break;
                case 106: onGetPickItemText.loadTaggedContent(in); break;
                case 125: onDropDown.loadTaggedContent(in); break;
                case 98: editMethod.loadTaggedContent(in); break;
                // Tag 74 has no payload and sets editMethod to 1 directly. The store side always
                // writes editMethod as tag 98, never as 74.
                case 74: editMethod.value = 1; break;
                case 55: selDatasourceId.loadTaggedContent(in); break;
                case 60: selDataFieldId.loadTaggedContent(in); break;
                case 59: selFormatId.loadTaggedContent(in); break;
                case 129: selLockupFieldId.loadTaggedContent(in); break;
                case 65: buttonAction.loadTaggedContent(in); break;
                case 25: onGetEditText.loadTaggedContent(in); break;
                case 26: onSetEditText.loadTaggedContent(in); break;
                case 28: onCanModify.loadTaggedContent(in); break;
                case 27: onValidate.loadTaggedContent(in); break;
                case 71: onButtonClick.loadTaggedContent(in); break;
                case 73: onClick.loadTaggedContent(in); break;
                case 24: onGetData.loadTaggedContent(in); break;
                case 107: onHeaderClick.loadTaggedContent(in); break;
                case 112: onSelected.loadTaggedContent(in); break;
                // Expression, veer, borders, title borders and the extended data are read through
                // a sub-stream reader. Their inner tag numbers therefore live apart from the ones
                // in this switch.
                case 79: expression.loadTaggedContent(in.getSubStreamReader()); break;
                case 104: saveExpressionToField.value = true; break;
                // The count is read and assigned before the nested columns load from the same
                // reader, so the integer must come before the column data in the stream.
                case 41: columns.columnsCount = in.getInt(); columns.loadTaggedContent(in); break;
                case 78: nextCellKind.loadTaggedContent(in); break;
                case 91: veer.loadTaggedContent(in.getSubStreamReader()); break;
                case 92: // источник данных и поле связной переменной
                    // Skips the marker tag's own payload; the two ids follow as a raw block under
                    // tag 159. Only an 8-byte block is used: the first little-endian int is the
                    // datasource id and the int at offset 4 is the field id. For example, bytes 05
                    // 00 00 00 07 00 00 00 give 5 and 7. Any other length leaves both ids
                    // unchanged.
                    in.skip();
                    data = in.getRaw(159);
                    if ( data.length == 8 ) {
                        varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
                        varKeyFiledId.value = LittleEndian.getInt(data, 4);
                    }
                    break;
                // Both 36 and 108 load the hint. The store side writes 108.
                case 36:
                case 108: hint.loadTaggedContent(in); break;
                case 109: editMask.loadTaggedContent(in); break;
                case 114: borders.loadTaggedContent(in.getSubStreamReader()); break;
                case 123: titleBorders.loadTaggedContent(in.getSubStreamReader()); break;
                // Tag 128 switches multiLine on, while tag 134 switches wordWrap off. wordWrap
                // starts as true, so only its false state travels in the stream.
                case 128: multiLine.value = true; break;
                case 134: wordWrap.value = false; break;
                case 130: maxLength.loadTaggedContent(in); break;
                case 136: storeWidth.value = true; break;
                case 137: filterInvisible.value = true; break;
                // The extended properties arrive as a sub-stream handled by LoadExtraData, which
                // uses its own tag numbering.
                case 146: LoadExtraData(in.getSubStreamReader()); break;
                case 127: footer.loadTaggedContent(in.getStreamReader());  break;
                // Tags 152 to 154 are accepted here as well as tags 11 to 13 of the extended
                // stream. The store side writes these three values only into the extended stream.
                case 152: autoCompleteType.loadTaggedContent(in); break;
                case 153: minimizationType.loadTaggedContent(in); break;
                case 154: titleKind.loadTaggedContent(in); break;
                case 84:  // старые параметры нижней строки - шрифт
                case 85:  // старые параметры нижней строки - наследование шрифта
                case 86:  // старые параметры нижней строки - цвет
                case 87:  // старые параметры нижней строки - итоговая функция
                    // If the grid's footer is in old-init mode, footer.oldInit() runs and the
                    // legacy value goes straight into the first footer cell. Otherwise, including
                    // when there is no grid, the footer is flagged oldInit and the value is parked
                    // in its old* fields.
                    if (grid != null && grid.footer.isOldInit()) {
                        footer.oldInit();
                        // The current tag is switched on again, so one shared condition covers all
                        // four legacy tags.
                        switch (in.getCurrentTag()) {
                            case 84: footer.getCell(0).font.loadTaggedContent(in); break;
                            case 85: footer.getCell(0).parentFont.loadTaggedContent(in); break;
                            case 86: footer.getCell(0).color.loadTaggedContent(in); break;
                            case 87: footer.getCell(0).summaryFunction.loadTaggedContent(in); break;
                        }
                    } else {
                        // Here oldInit is set as a field, not through the oldInit() call used in
                        // the other branch.
                        footer.oldInit = true;
                        switch (in.getCurrentTag()) {
                            // Font data is read into a scratch DFont with no owner. Only its name,
                            // size and color are copied into footer.oldFont.
                            case 84: font = new DFont(null, null); font.loadTaggedContent(in); footer.oldFont.fontName = font.fontName.getValue(); footer.oldFont.size = font.size.getValue(); footer.oldFont.color = font.color.getValue(); break;
                            case 85: footer.oldParentFont = true; break;
                            // In this branch color and summary are read as plain ints, not through
                            // the cell properties used in the other branch.
                            case 86: footer.oldColor = in.getInt(); break;
                            case 87: footer.oldSummary = in.getInt(); break;
                        }
                    }
                    break;
                // Returns at once, and any tags after 45 stay unread in this reader for the
                // caller.
                case 45:
                    return;
            }
        }
    }

    // загрузка расширенных свойств из вложенного потока
    private void LoadExtraData(TaggedReader in) throws IOException {
        // Reads until the sub-stream ends; unlisted tags get no handling. The numbers here belong
        // to the extended stream, so 25 to 28 mean formStyleId, onChange, ganttChartId and
        // onAutocompleteStarts. In the main stream the same numbers mean onGetEditText,
        // onSetEditText, onValidate and onCanModify.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: onVeerInitialize.loadTaggedContent(in); break;
                // Tag 19 opens a further sub-stream holding the assocForm parts under its own tags
                // 25 to 29. That sub-stream is read to its end before the outer loop continues.
                case 19: TaggedReader subStream = in.getSubStreamReader();
                    while (subStream.next()) {
                        switch (subStream.getCurrentTag()) {
                            case 25: assocForm.node.loadTaggedContent(subStream); break;
                            case 26: assocForm.parameters.loadTaggedContent(subStream); break;
                            case 27: assocForm.datasource.loadTaggedContent(subStream); break;
                            case 28: assocForm.field.loadTaggedContent(subStream); break;
                            case 29: assocForm.control.loadTaggedContent(subStream); break;
                        }
                    }
                    break;
                // Tags 2, 6, 18, 22, 23 and 24 carry no payload and only set their flag to true.
                case 2: optional.value = true; break;
                case 8: onNext.loadTaggedContent(in); break;
                case 5: dropProviderId.loadTaggedContent(in); break;
                case 6: isFixed.value = true; break;
                case 7: searchModuleId.loadTaggedContent(in); break;
                case 9: imageSize.loadTaggedContent(in); break;
                case 11: autoCompleteType.loadTaggedContent(in); break;
                case 12: minimizationType.loadTaggedContent(in); break;
                case 20: fastFilterEditId.loadTaggedContent(in); break;
                case 10: onHint.loadTaggedContent(in); break;
                case 3: titleVertAlign.loadTaggedContent(in); break;
                case 4: textVertAlign.loadTaggedContent(in); break;
                case 13: titleKind.loadTaggedContent(in); break;
                case 14: colorDatasourceId.loadTaggedContent(in); break;
                case 15: colorFieldId.loadTaggedContent(in); break;
                case 16: textColorDatasourceId.loadTaggedContent(in); break;
                case 17: textColorFieldId.loadTaggedContent(in); break;
                case 18: buttonIgnoreEditMode.value = true; break;
                case 24: buttonAlwaysVisible.value = true; break;
                // In this stream tag 154 means accessRights, while in the main stream it means
                // titleKind.
                case 154: accessRights.loadTaggedContent(in); break;
                case 21: spellComponentId.loadTaggedContent(in); break;
                case 22: notNull.value = true; break;
                case 23: notChangeWidth.value = true; break;
                case 25: formStyleId.loadTaggedContent(in); break;
                case 26: onChange.loadTaggedContent(in); break;
                case 27: ganttChartId.loadTaggedContent(in); break;
                case 28: onAutocompleteStarts.loadTaggedContent(in); break;
            }
        }
    }

    /**
     * Writes the column in a fixed order: scalar properties, conditional groups, either the nested
     * columns or the footer, then the sub-stream properties, and the extended data buffer last.
     * Each raw pair written with putEmpty followed by putRaw must stay adjacent, because the
     * loader skips the marker and reads the 159 block right after it.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        byte[] data;
        // columnId leads the output, but the loader dispatches by tag, so this position is not
        // needed for reading.
        columnId.storeTaggedContentAs(103, out);
        caption.storeTaggedContentAs(46, out);
        titleAlignment.storeTaggedContentAs(82, out);
        textAlign.storeTaggedContentAs(97, out);
        color.storeTaggedContentAs(100, out);
        name.storeTaggedContentAs(13, out);
        // A width of -1 produces no tag 49, so loading such a stream leaves width untouched.
        if  ( width.value != -1 )
            width.storeTaggedContentAs(49, out);
        visible.storeTaggedContentAs(52, out);
        presentation.storeTaggedContentAs(67, out);
        ranging.storeTaggedContentAs(83, out);
        // A presentation value of 2 writes the level tags 68 to 70, and a value of 3 writes the
        // imageList tag 93. Any other value writes neither group, even if those properties hold
        // data.
        if ( presentation.value == 2 ) {
            levelSRC.storeTaggedContentAs(68, out);
            levelField.storeTaggedContentAs(69, out);
            levelFactor.storeTaggedContentAs(70, out);
        } else if ( presentation.value == 3 )
            imageList.storeTaggedContentAs(93, out);
        // Exactly one of tags 62 and 61 is written. The loader treats 62 as inheritance and 61 as
        // an explicit font. The same either-or rule applies to tags 12 and 6 below.
        if ( titleParentFont.value )
            out.putEmpty(62);
        else
            titleFont.storeTaggedContentAs(61, out);
        titleColor.storeTaggedContentAs(145, out);
        if ( parentFont.value )
            out.putEmpty(12);
        else
            font.storeTaggedContentAs(6, out);
        // These four are written unconditionally. formatOption was built over dataFormatId and
        // dataType, which are stored right before it.
        datasourceId.storeTaggedContentAs(50, out);
        dataType.storeTaggedContentAs(57, out);
        dataFieldId.storeTaggedContentAs(51, out);
        dataFormatId.storeTaggedContentAs(58, out);
        formatOption.storeTaggedContentAs(76, out);
        readOnly.storeTaggedContentAs(53, out);
        // The two link ids are written only with a non-default selForm. Without it they are
        // dropped even when set.
        if ( !selForm.isDefault() ) {
            selForm.storeTaggedContentAs(56, out);
            selLinkSrcId.storeTaggedContentAs(63, out);
            selLinkDestId.storeTaggedContentAs(64, out);
        }
        onGetPickItemText.storeTaggedContentAs(106, out);
        onDropDown.storeTaggedContentAs(125, out);
        // Always written under 98, even when the value came from the payload-free tag 74.
        editMethod.storeTaggedContentAs(98, out);
        selDatasourceId.storeTaggedContentAs(55, out);
        selDataFieldId.storeTaggedContentAs(60, out);
        selFormatId.storeTaggedContentAs(59, out);
        selLockupFieldId.storeTaggedContentAs(129, out);
        buttonAction.storeTaggedContentAs(65, out);
        onGetEditText.storeTaggedContentAs(25, out);
        onSetEditText.storeTaggedContentAs(26, out);
        onCanModify.storeTaggedContentAs(28, out);
        onValidate.storeTaggedContentAs(27, out);
        onButtonClick.storeTaggedContentAs(71, out);
        onClick.storeTaggedContentAs(73, out);
        onGetData.storeTaggedContentAs(24, out);
        onHeaderClick.storeTaggedContentAs(107, out);
        onSelected.storeTaggedContentAs(112, out);
        // The NonEmptyStream variants are used for the properties the loader reads through a
        // sub-stream reader: tags 79, 91, 114 and 123.
        expression.storeTaggedContentAsNonEmptyStream(79, out);
        // Tag 104 is a payload-free flag, written only when saveExpressionToField is true.
        if ( saveExpressionToField.value )
            out.putEmpty(104);
        // Nested columns and the footer exclude each other. When there is any nested column, the
        // footer is not written at all.
        if ( !columns.isEmpty() )
            columns.storeTaggedContent(out);
        else {
            DFormGrid grid = getParentGrid();
            if ( grid != null ) // нижняя строка сохраняется, только если она согласована с нижней строкой таблицы
                if ( !grid.footer.isEmpty() && grid.footer.properties.size() == footer.properties.size() ) {
                    footer.storeTaggedContentAs(127, out);
                    // After tag 127 the first cell is also written under the legacy tags 84 to 87,
                    // with 85 replacing 84 when the cell inherits its font. When getCell(0)
                    // returns null, only tag 127 is written.
                    DGridFooterCell footerCell = footer.getCell(0);
                    if ( footerCell != null  ) {
                        if ( footerCell.parentFont.getValue() ) out.putEmpty(85); else footerCell.font.storeTaggedContentAs(84, out);
                        footerCell.color.storeTaggedContentAs(86, out);
                        footerCell.summaryFunction.storeTaggedContentAs(87, out);
                    }
                }
        }
        // nextCellKind is written whether or not nested columns exist.
        nextCellKind.storeTaggedContentAs(78, out);
        veer.storeTaggedContentAsNonEmptyStream(91, out);
        // Both ids must be non-default to write tag 92, whereas the loader sets both from any
        // 8-byte block. Each id takes 4 little-endian bytes; for example, 256 becomes 00 01 00 00.
        if ( !varKeyDatasourceId.isDefault() && !varKeyFiledId.isDefault() ) {
            data = new byte[8];
            LittleEndian.setInteger(varKeyDatasourceId.value, data, 0);
            LittleEndian.setInteger(varKeyFiledId.value, data, 4);
            out.putEmpty(92);
            out.putRaw(159, data);
        }
        hint.storeTaggedContentAs(108, out);
        editMask.storeTaggedContentAs(109, out);
        titleBorders.storeTaggedContentAsNonEmptyStream(123, out);
        borders.storeTaggedContentAsNonEmptyStream(114, out);
        // Like tag 104, tags 128, 134, 136 and 137 are payload-free flags. wordWrap is inverted:
        // its tag is written when it is false.
        if ( multiLine.value )
            out.putEmpty(128);
        if ( !wordWrap.value )
            out.putEmpty(134);
        maxLength.storeTaggedContentAs(130, out);
        if ( storeWidth.value )
            out.putEmpty(136);
        if ( filterInvisible.value )
            out.putEmpty(137);
        // The extended properties go to a fresh in-memory writer. flush runs before the size check
        // so that buffered tags reach data2. An empty buffer writes neither tag 146 nor 202.
        ByteArrayOutputStream data2 = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data2);
        StoreExtraData(stream);
        stream.flush();
        if ( data2.size() != 0 ) {
            // The marker 146 and raw block 202 match the loader, which opens tag 146 with
            // getSubStreamReader and passes the result to LoadExtraData.
            out.putEmpty(146);
            out.putRaw( 202, data2);
        }
    }

    // сохранение расширенных свойств во вложенный поток
    private void StoreExtraData (TaggedWriter out) throws IOException {
        // Writes into the buffer supplied by storeTaggedContent, using the extended-stream
        // numbering. Flags are written as payload-free tags, and only when true.
        onVeerInitialize.storeTaggedContentAs(1, out);
        onNext.storeTaggedContentAs(8, out);
        if (optional.value) out.putEmpty(2);
        titleVertAlign.storeTaggedContentAs(3, out);
        textVertAlign.storeTaggedContentAs(4, out);
        onHint.storeTaggedContentAs(10, out);
        dropProviderId.storeTaggedContentAs(5, out);
        accessRights.storeTaggedContentAs(154, out);
        if (isFixed.value) out.putEmpty(6);
        searchModuleId.storeTaggedContentAs(7, out);
        imageSize.storeTaggedContentAs(9, out);
        autoCompleteType.storeTaggedContentAs(11, out);
        minimizationType.storeTaggedContentAs(12, out);
        titleKind.storeTaggedContentAs(13, out);
        colorDatasourceId.storeTaggedContentAs(14, out);
        colorFieldId.storeTaggedContentAs(15, out);
        ganttChartId.storeTaggedContentAs(27, out);
        textColorDatasourceId.storeTaggedContentAs(16, out);
        textColorFieldId.storeTaggedContentAs(17, out);
        if (buttonIgnoreEditMode.value) out.putEmpty(18);
        if (buttonAlwaysVisible.value) out.putEmpty(24);
        // The assocForm group is written only when node is non-zero. If node is zero, the other
        // four parts are dropped even when set.
        if (assocForm.node.value != 0.0) {
            // The five parts go into a nested buffer, emitted as tag 19 plus raw 202. This matches
            // the tag 19 sub-stream read in LoadExtraData.
            ByteArrayOutputStream data2 = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data2);
            assocForm.node.storeTaggedContentAs(25, stream);
            assocForm.parameters.storeTaggedContentAsNonEmptyStream(26, stream);
            assocForm.datasource.storeTaggedContentAs(27, stream);
            assocForm.field.storeTaggedContentAs(28, stream);
            assocForm.control.storeTaggedContentAs(29, stream);
            // Flushed before the size check so the nested tags are counted.
            stream.flush();
            if (data2.size() != 0) {
                out.putEmpty(19);
                out.putRaw(202, data2);
            }
        }
        fastFilterEditId.storeTaggedContentAs(20, out);
        if (notNull.value) out.putEmpty(22);
        if (notChangeWidth.value) out.putEmpty(23);
        spellComponentId.storeTaggedContentAs(21, out);
        // Tag 25 here is formStyleId in the extended stream. Inside the tag 19 buffer the same
        // number means assocForm.node.
        formStyleId.storeTaggedContentAs(25, out);
        onChange.storeTaggedContentAs(26, out);
        onAutocompleteStarts.storeTaggedContentAs(28, out);
    }

    /**
     * Текст события инициализации веера.
     */
    protected final DPropertyString onVeerInitialize = new DPropertyString( this, "onVeerInitialize", 2097154 );
    
    /**
     * Текст события onNext.
     */
    protected final DPropertyString onNext = new DPropertyString( this, "onNext", 2097154 );

    /**
     * Текст события получения всплывающей подсказки.
     */
    protected final DPropertyString onHint = new DPropertyString( this, "onHint", 2097154 );

    /**
     * Текст события изменения значения.
     */
    protected final DPropertyString onChange = new DPropertyString( this, "onChange", 2097154 );

    /**
     * Текст события, генерируемого при старте автодополнения.
     */
    protected final DPropertyString onAutocompleteStarts = new DPropertyString( this, "onAutocompleteStarts", 2097154 );
    
    /**
     * Признак "не обязательное".
     */
    protected final DPropertyBool optional = new DPropertyBool( this, "optional", 4098, false );

    /**
     * Признак фиксированной колонки.
     */
    protected final DPropertyBool isFixed = new DPropertyBool( this, "isFixed", 4098, false );
    
    /**
     * Признак игнорирования режима редактирования кнопкой справа.
     */
    protected final DPropertyBool buttonIgnoreEditMode = new DPropertyBool( this, "buttonIgnoreEditMode", 4098, false );
    
    /**
     * Признак запрета на пустое значение.
     */
    protected final DPropertyBool notNull = new DPropertyBool( this, "notNull", 4098, false );
    
    /**
     * Признак запрета изменения ширины колонки.
     */
    protected final DPropertyBool notChangeWidth = new DPropertyBool( this, "notChangeWidth", 4098, false );
    
    /**
     * Признак постоянной видимости кнопки справа.
     */
    protected final DPropertyBool buttonAlwaysVisible = new DPropertyBool( this, "buttonAlwaysVisible", 4098, false );

    /**
     * Идентификатор поставщика данных для выпадающего списка.
     */
    protected final DPropertyInt dropProviderId = new DPropertyInt( this, "dropProviderId", 32770 );

    /**
     * Идентификатор модуля поиска.
     */
    protected final DPropertyInt searchModuleId = new DPropertyInt( this, "searchModuleId", 32770 );

    /**
     * Источник данных цвета ячейки.
     *
     * @see #colorFieldId
     */
    protected final DPropertyInt colorDatasourceId = new DPropertyInt( this, "colorDatasourceId", 32770 );

    /**
     * Идентификатор поля, из которого читается цвет ячейки.
     *
     * @see #colorDatasourceId
     */
    protected final DPropertyInt colorFieldId = new DPropertyInt( this, "colorFieldId", 32770 );
    
    /**
     * Идентификатор диаграммы Ганта.
     */
    protected final DPropertyInt ganttChartId = new DPropertyInt( this, "ganttChartId", 32770 );

    /**
     * Источник данных цвета текста.
     *
     * @see #textColorFieldId
     */
    protected final DPropertyInt textColorDatasourceId = new DPropertyInt( this, "textColorDatasourceId", 32770 );

    /**
     * Идентификатор поля, из которого читается цвет текста.
     *
     * @see #textColorDatasourceId
     */
    protected final DPropertyInt textColorFieldId = new DPropertyInt( this, "textColorFieldId", 32770 );
    
    /**
     * Идентификатор поля для быстрой фильтрации.
     */
    protected final DPropertyInt fastFilterEditId = new DPropertyInt( this, "fastFilterEditId", 32770 );
    
    /**
     * Идентификатор компоненты проверки орфографии.
     */
    protected final DPropertyInt spellComponentId = new DPropertyInt( this, "spellComponentId", 32770 );
    
    /**
     * Идентификатор стиля формы.
     */
    protected final DPropertyDouble formStyleId = new DPropertyDouble( this, "formStyleId", 2 );

    /**
     * Вертикальное выравнивание заголовка.
     */
    protected final DPropertyEnum titleVertAlign = new DPropertyEnum( this, "titleVertAlign", 32770, 2, VERTICAL_ALIGNMENT );

    /**
     * Вертикальное выравнивание значения.
     */
    protected final DPropertyEnum textVertAlign = new DPropertyEnum( this, "textVertAlign", 32770, TEXT_VERTICAL_ALIGNMENT );
    
    /**
     * Размер изображений.
     */
    protected final DPropertyEnum imageSize = new DPropertyEnum( this, "imageSize", 32770, IMAGE_SIZE_NAMES );

    /**
     * Вид автодополнения.
     */
    protected final DPropertyEnum autoCompleteType = new DPropertyEnum( this, "autoCompleteType", 32770, AUTO_COMPLETE_TYPE );

    /**
     * Вид минимизации.
     */
    protected final DPropertyEnum minimizationType = new DPropertyEnum( this, "minimizationType", 32770, MINIMIZATION_TYPE );
    
    /**
     * Параметры связанной формы.
     */
    protected final DParamAssocForm assocForm = new DParamAssocForm(this, "assocForm");
    
    /**
     * Права доступа на объект.
     */
    protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
    
    /**
     * Идентификатор формы выбора значения по полю.
     */
    protected final DPropertyDouble selForm = new DPropertyDouble( this, "selForm", 2 );

    /**
     * Идентификатор источника, к которому привязан выбор.
     */
    protected final DPropertyInt selDatasourceId = new DPropertyInt( this, "selDatasourceId", 32770 );

    /**
     * Идентификатор поля выбора.
     */
    protected final DPropertyInt selDataFieldId = new DPropertyInt( this, "selDataFieldId", 32770 );

    /**
     * Идентификатор формата поля выбора.
     */
    protected final DPropertyInt selFormatId = new DPropertyInt( this, "selFormatId", 32770 );

    /**
     * Идентификатор поля, по которому идет связка из формы выбора.
     */
    protected final DPropertyInt selLinkSrcId = new DPropertyInt( this, "selLinkSrcId", 32770 );

    /**
     * Идентификатор поля, в которое кладется связанное из формы выбора значение.
     */
    protected final DPropertyInt selLinkDestId = new DPropertyInt( this, "selLinkDestId", 32770 );
    
    /**
     * Поле подстановки при выборе.
     */
    protected final DPropertyInt selLockupFieldId = new DPropertyInt( this, "selLockupFieldId", 32770 );

    /**
     * Скрипт события, возвращающего текст элемента списка выбора.
     */
    protected final DPropertyString onGetPickItemText = new DPropertyString( this, "onGetPickItemText", 2097154 );

    /**
     * Текст события открытия выпадающего списка.
     */
    protected final DPropertyString onDropDown = new DPropertyString( this, "onDropDown", 2097154 );

    /**
     * Список изображений.
     */
    protected final DPropertyNodeRef imageList = new DPropertyNodeRef(this, "imageList", 2);

    /**
     * Признак сохранения ширины колонки.
     */
    protected final DPropertyBool storeWidth = new DPropertyBool( this, "storeWidth", 4098, false );

    /**
     * Многострочный текст.
     */
    protected final DPropertyBool multiLine = new DPropertyBool( this, "multiLine", 4098, false );

    /**
     * Признак невидимости фильтра.
     */
    protected final DPropertyBool filterInvisible = new DPropertyBool( this, "filterInvisible", 4098, false );

    /**
     * Шрифт колонки наследуется от шрифта таблицы.
     */
    protected final DPropertyBool parentFont = new DPropertyBool( this, "parentFont", 4098, false );

    /**
     * Шрифт заголовка колонки наследуется от шрифта таблицы.
     *
     * @see #titleFont
     */
    protected final DPropertyBool titleParentFont = new DPropertyBool( this, "titleParentFont", 4098, false );

    /**
     * Признак сохранения значения выражения в поле.
     *
     * @see #expression
     */
    protected final DPropertyBool saveExpressionToField = new DPropertyBool( this, "saveExpressionToField", 4098, false );

    /**
     * Перенос слов.
     */
    protected final DPropertyBool wordWrap = new DPropertyBool( this, "wordWrap", 4098, true );

    /**
     * Признак "только для чтения".
     */
    protected final DPropertyBool readOnly = new DPropertyBool( this, "readOnly", 32770 );

    /**
     * Видимость колонки.
     */
    protected final DPropertyBool visible = new DPropertyBool( this, "visible", 2, true );

    /**
     * Имя колонки.
     */
    protected final DPropertyString name = new DPropertyString( this, "name", 2097154 );

    /**
     * Заголовок колонки.
     */
    protected final DPropertyString caption = new DPropertyString( this, "caption", 2097154 );

    /**
     * Текст события получения текста для редактирования.
     */
    protected final DPropertyString onGetEditText = new DPropertyString( this, "onGetEditText", 2097154 );

    /**
     * Текст события установки отредактированного текста.
     */
    protected final DPropertyString onSetEditText = new DPropertyString( this, "onSetEditText", 2097154 );

    /**
     * Текст события проверки возможности изменения значения.
     */
    protected final DPropertyString onCanModify = new DPropertyString( this, "onCanModify", 2097154 );

    /**
     * Текст события проверки значения.
     */
    protected final DPropertyString onValidate = new DPropertyString( this, "onValidate", 2097154 );

    /**
     * Текст события, генерируемого при нажатии кнопки справа.
     */
    protected final DPropertyString onButtonClick = new DPropertyString( this, "onButtonClick", 2097154 );

    /**
     * Текст события получения значения для колонки.
     */
    protected final DPropertyString onGetData = new DPropertyString( this, "onGetData", 2097154 );
    
    /**
     * Текст события щелчка по заголовку колонки.
     */
    protected final DPropertyString onHeaderClick = new DPropertyString( this, "onHeaderClick", 2097154 );

	/**
	 * Текст события щелчка.
	 */
	protected final DPropertyString onClick = new DPropertyString( this, "onClick", 2097154 );

	/**
	 * Скрипт события, вызываемого при выборе ячейки в гриде.
	 */
	protected final DPropertyString onSelected = new DPropertyString( this, "onSelected", 2097154 );

    /**
     * Текст всплывающей подсказки.
     */
    protected final DPropertyString hint = new DPropertyString( this, "hint", 2097154 );

    /**
     * Шаблон редактирования поля.
     */
    protected final DPropertyString editMask = new DPropertyString( this, "editMask", 2097154 );

    /**
     * Цвет содержимого текстовой ячейки колонки.
     */
    protected final DPropertyInt color = new DPropertyInt( this, "color", 49154 );

    /**
     * Цвет заголовка колонки.
     */
    protected final DPropertyInt titleColor = new DPropertyInt( this, "titleColor", 49154 );

    /**
     * Ширина колонки.
     */
    protected final DPropertyInt width = new DPropertyInt( this, "width", 32770 );

    /**
     * Выравнивание содержимого заголовка колонки.
     */
    protected final DPropertyInt titleAlignment = new DPropertyInt( this, "titleAlignment", 32770 );

    /**
     * Максимальное количество знаков в редактируемом значении.
     */
    protected final DPropertyInt maxLength = new DPropertyInt( this, "maxLength", 32770 );

    /**
     * Идентификатор колонки.
     */
    protected final DPropertyInt columnId = new DPropertyInt( this, "columnId", 32770 );

    /**
     * Идентификатор источника данных колонки.
     */
    protected final DPropertyInt datasourceId = new DPropertyInt( this, "datasourceId", 32770 );

    /**
     * Идентификатор поля {@link #datasourceId источника данных}.
     */
    protected final DPropertyInt dataFieldId = new DPropertyInt( this, "dataFieldId", 32770 );

    /**
     * Поле содержит данные об уровнях кодификатора.
     */
    protected final DPropertyInt levelField = new DPropertyInt( this, "levelField", 32770 );

    /**
     * Источник данных уровней кодификатора.
     */
    protected final DPropertyInt levelSRC = new DPropertyInt( this, "levelSRC", 32770 );
    
    /**
     * Идентификатор источника данных связного поля.
     */
    protected final DPropertyInt varKeyDatasourceId = new DPropertyInt( this, "varKeyDatasourceId", 32770 );

    /**
     * Идентификатор связного поля.
     */
    protected final DPropertyInt varKeyFiledId = new DPropertyInt( this, "varKeyFiledId", 32770 );

    /**
     * Коэффициент уровня.
     */
    protected final DPropertyDouble levelFactor = new DPropertyDouble( this, "levelFactor", 2 );

    /**
     * Вид заголовка колонки.
     */
    protected final DPropertyEnum titleKind = new DPropertyEnum( this, "titleKind", 32770, TITLE_KIND );

    /**
     * Выравнивание значений в текстовой ячейке.
     */
    protected final DPropertyEnum textAlign = new DPropertyEnum( this, "textAlign", 32770, TEXT_ALIGNMENT );

    /**
     * Способ перехода к следующей ячейке.
     */
    protected final DPropertyEnum nextCellKind = new DPropertyEnum( this, "nextCellKind", 32770, GRID_COLUMN_NEXT_CELL_KIND );

    /**
     * Способ редактирования значения.
     */
    protected final DPropertyEnum editMethod = new DPropertyEnum( this, "editMethod", 32770, EDIT_METHOD );

    /**
     * Вид ранжирования колонки.
     */
    protected final DPropertyEnum ranging = new DPropertyEnum( this, "ranging", 32770, COLUMN_RANGING_KIND );

    /**
     * Вид представления значения колонки.
     */
    protected final DPropertyEnum presentation = new DPropertyEnum( this, "presentation", 32770, GRID_COLUMN_PRESENTATION_KIND );

    /**
     * Вложенные колонки.
     */
    protected final DGridColumns columns = new DGridColumns( this, "columns" );

    /**
     * Нижняя строка таблицы.
     */
    protected final DGridColumnFooter footer = new DGridColumnFooter( this, "footer" );

    /**
     * Действие кнопки справа.
     */
    protected final DPropertyAction buttonAction = new DPropertyAction( this, "buttonAction" );

    /**
     * Шрифт колонки, если он отличается от шрифта таблицы.
     */
    protected final DFont font =  new DFont( this, "font" );

    /**
     * Шрифт заголовка колонки, если он отличается от шрифта таблицы.
     */
    protected final DFont titleFont = new DFont( this, "titleFont" );

    /**
     * Границы заголовка колонки.
     */
    protected final DBorders titleBorders = new DBorders( this, "titleBorders" );

    /**
     * Границы ячеек колонки.
     */
    protected final DBorders borders = new DBorders( this, "borders" );

    /**
     * Тип значения колонки.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum( this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES );

    /**
     * Идентификатор формата
     */
    protected final DPropertyEnum dataFormatId = new DPropertyEnum( this, "dataFormatId", 32770, -1, FORMAT_VALUES, FORMAT_NAMES );

    /**
     * Параметры формата значения.
     */
    protected final DFormatOptions formatOption = new DFormatOptions( this, "formatOption", 2, dataFormatId, dataType );

    /**
     * Выражение, задающее значение колонки.
     */
    protected final DFieldExpression expression = new DFieldExpression( this, "expression" );

    /**
     * Веер колонки.
     */
    protected final Veer veer = new Veer( this, "veer" );

    /**
     * Holds the column's veer, read and written through the sub-stream under column tag 91. Its id
     * pairs are stored as 8-byte raw blocks after payload-free marker tags, in the same way as the
     * column's tag 92.
     */
    static protected class Veer extends DObject {

        public Veer (DProperty object, String name) {
            super(object, name, 2);
        }

        /**
         * Same rule as the column's isDefault: false at the first storable non-default property,
         * true for an empty property list.
         */
        @Override
        public boolean isDefault() {
            // веер считается пустым, если все сохраняемые свойства имеют значения по умолчанию
            for (DProperty p : properties) {
                if (!p.isDefault() && p.isStorable())
                    return false;
            }
            return true;
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            byte[] data;
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case 1: // опорный источник данных и ключевое поле строки
                        // Block layout: the first little-endian int is the datasource id and the
                        // int at offset 4 is the field id.
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length != 8)
                            continue;
                        datasourceId.value = LittleEndian.getInt(data, 0);
                        keyFieldId.value = LittleEndian.getInt(data, 4);
                        break;
                    case 2: // опорный источник данных и поле заголовка
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length != 8)
                            continue;
                        captionDatasourceId.value = LittleEndian.getInt(data, 0);
                        captionFieldId.value = LittleEndian.getInt(data, 4);
                        break;
                    case 12: // опорный источник данных и поле подсказки
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length != 8)
                            continue;
                        hintDatasourceId.value = LittleEndian.getInt(data, 0);
                        hintFieldId.value = LittleEndian.getInt(data, 4);
                        break;
                    case 6: keyValue.loadTaggedContent(in); break;
                    case 9: borderStyle.loadTaggedContent(in); break;
                    case 10: borderColor.loadTaggedContent(in); break;
                    case 4: onGetField.loadTaggedContent(in); break;
                    // Tag 11 has no payload and only sets alwaysGetData. The store side writes it
                    // only when true.
                    case 11: alwaysGetData.value = true; break;
                    case 3: // ключевое поле данных
                        // For tag 3 only the int at offset 4 is used; the first four bytes are
                        // read and ignored.
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length != 8)
                            continue;
                        dataKeyFieldId.value = LittleEndian.getInt(data, 4);
                        break;
                    case 5: // источник данных и поле связной переменной
                        in.skip();
                        data = in.getRaw(159);
                        if (data.length != 8)
                            continue;
                        varKeyDatasourceId.value = LittleEndian.getInt(data, 0);
                        varKeyFieldId.value = LittleEndian.getInt(data, 4);
                        break;
                    case 7: formatId.loadTaggedContent(in); break;
                    // captionFormatOption is read through a stream reader over the tag 8 payload.
                    case 8: captionFormatOption.loadTaggedContent(in.getStreamReader()); break;
                }
            }
        }

        /**
         * Each pair is written only when its first id is non-default. The second id goes along
         * whatever its value, so datasourceId 3 with keyFieldId left at its default still writes
         * tag 1. Tag 3 is the exception, because it depends on dataKeyFieldId itself.
         */
        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            byte[] data;
            if (!datasourceId.isDefault()) {
                data = new byte[8];
                LittleEndian.setInteger(datasourceId.value, data, 0);
                LittleEndian.setInteger(keyFieldId.value, data, 4);
                out.putEmpty(1);
                out.putRaw(159, data);
            }
            // Same layout as the loader's tag 2 case: caption datasource at offset 0, caption
            // field at offset 4.
            if (!captionDatasourceId.isDefault()) {
                data = new byte[8];
                LittleEndian.setInteger(captionDatasourceId.value, data, 0);
                LittleEndian.setInteger(captionFieldId.value, data, 4);
                out.putEmpty(2);
                out.putRaw(159, data);
            }
            if (!hintDatasourceId.isDefault()) {
                data = new byte[8];
                LittleEndian.setInteger(hintDatasourceId.value, data, 0);
                LittleEndian.setInteger(hintFieldId.value, data, 4);
                out.putEmpty(12);
                out.putRaw(159, data);
            }
            // Only offset 4 is filled, so the first four bytes stay zero, and the loader ignores
            // them. This call passes the length 8 explicitly.
            if (!dataKeyFieldId.isDefault()) {
                data = new byte[8];
                LittleEndian.setInteger(dataKeyFieldId.value, data, 4);
                out.putEmpty(3);
                out.putRaw(159, data, 8);
            }
            // Unlike the column's own tag 92, which needs both ids non-default, this pair depends
            // on varKeyDatasourceId alone.
            if (!varKeyDatasourceId.isDefault()) {
                data = new byte[8];
                LittleEndian.setInteger(varKeyDatasourceId.value, data, 0);
                LittleEndian.setInteger(varKeyFieldId.value, data, 4);
                out.putEmpty(5);
                out.putRaw(159, data);
            }
            // The scalar properties follow the raw pairs. Their order does not matter to the
            // loader, which dispatches by tag.
            onGetField.storeTaggedContentAs(4, out);
            keyValue.storeTaggedContentAs(6, out);
            formatId.storeTaggedContentAs(7, out);
            captionFormatOption.storeTaggedContentAs(8, out);
            borderColor.storeTaggedContentAs(10, out);
            borderStyle.storeTaggedContentAs(9, out);
            if (alwaysGetData.value)
                out.putEmpty(11);
        }

        /**
         * Признак постоянного получения данных.
         */
        protected final DPropertyBool alwaysGetData = new DPropertyBool( this, "alwaysGetData", 4098, false );

        /**
         * Скрипт на получение значения из поля.
         */
        protected final DPropertyString onGetField = new DPropertyString( this, "onGetField", 2097154 );

        /**
         * Стиль границы.
         */
        protected final DPropertyEnum borderStyle = new DPropertyEnum( this, "borderStyle", 131074, BORDER_STYLE );

        /**
         * Цвет границы.
         */
        protected final DPropertyInt borderColor = new DPropertyInt( this, "borderColor", 49154 );

        /**
         * Опорный источник данных строки.
         */
        protected final DPropertyInt datasourceId = new DPropertyInt( this, "datasourceId", 32770 );

        /**
         * Опорное поле строки
         */
        protected final DPropertyInt keyFieldId = new DPropertyInt( this, "keyFieldId", 32770 );

        /**
         * Опорный источник данных заголовка.
         */
        protected final DPropertyInt captionDatasourceId = new DPropertyInt( this, "captionDatasourceId", 32770 );

        /**
         * Опорное поле заголовка.
         */
        protected final DPropertyInt captionFieldId = new DPropertyInt( this, "captionFieldId", 32770 );

        /**
         * Опорный источник данных подсказки.
         */
        protected final DPropertyInt hintDatasourceId = new DPropertyInt( this, "hintDatasourceId", 32770 );

        /**
         * Опорное поле подсказки.
         */
        protected final DPropertyInt hintFieldId = new DPropertyInt( this, "hintFieldId", 32770 );

        /**
         * Ключевое поле данных.
         */
        protected final DPropertyInt dataKeyFieldId = new DPropertyInt( this, "dataKeyFieldId", 32770 );

        /**
         * Идентификатор источника данных связного поля.
         */
        protected final DPropertyInt varKeyDatasourceId = new DPropertyInt( this, "varKeyDatasourceId", 32770 );

        /**
         * Идентификатор связного поля.
         */
        protected final DPropertyInt varKeyFieldId = new DPropertyInt( this, "varKeyFieldId", 32770 );

        /**
         * Значение опорной переменной строки.
         */
        protected final DPropertyDouble keyValue = new DPropertyDouble( this, "keyValue", 2 );

        /**
         * Формат вывода значения.
         */
        protected final DPropertyEnum formatId = new DPropertyEnum( this, "formatId", 32770, FORMAT_VALUES, FORMAT_NAMES );

        /**
         * Параметры формата заголовка колонки.
         */
        protected final DFormatOptions captionFormatOption = new DFormatOptions( this, "captionFormatOption", 2, formatId, null );
    }

    /**
     * Возвращает родительский грид. 
     * @return DFormGrid or null
     */
    private DFormGrid getParentGrid() {
        // Walks two levels up through the object field. The column's owner must be a DGridColumns,
        // and that list's owner a DFormGrid. Any other chain gives null, which both callers check
        // before touching the grid footer.
        DFormGrid ret = null;
        if (object instanceof DGridColumns) {
        	DGridColumns columns = (DGridColumns)object;
            // columns.object is the owner of the column list. The grid is returned only when that
            // owner is a DFormGrid.
            if (columns.object instanceof DFormGrid)
            	ret = (DFormGrid)(columns.object);
        }
    	return ret;
    }

}

/*
 * Holds a property's formatting settings as a set of child properties and moves them to and from a
 * tagged binary stream. Loading reads tags until a zero tag. A bare tag flips a flag or enum to a
 * fixed non-default value, and a valued tag hands the stream to the matching child. Storing writes
 * into a scratch buffer first and emits it under the caller's tag only when the object is not
 * default and the buffer is non-empty. Both isDefault and storeTaggedContent run beforeStore
 * first, so the default check and the written output agree on whether scale counts.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormatOptions extends DObject {

    /**
     * formatId and formatType come from the caller rather than being built here; formatType may be
     * null, and every method that reads it tests for that first.
     */
    public DFormatOptions(DProperty object, String name, int propOptions, DPropertyEnum formatId, DPropertyEnum formatType) {
        super(object, name, propOptions);
        this.formatId = formatId;
        this.formatType = formatType;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // The loop ends when getNextTag returns 0; a tag with no case below matches nothing and
        // causes no change.
        for (; (tag = in.getNextTag()) != 0; ) {
            switch (tag) {
                // Tag 59 carries no payload and only selects SpellFormatTextNumberFull, while tag
                // 60 loads a full spellFormat value; if both appear, whichever comes later wins.
                case 59:
                    spellFormat.value = SpellFormatTextNumberFull;
                    break;

                case 60:
                    spellFormat.loadTaggedContent(in);
                    break;

                case 61:
                    template.loadTaggedContent(in);
                    break;

                case 62:
                    minValue.loadTaggedContent(in);
                    break;

                case 63:
                    maxValue.loadTaggedContent(in);
                    break;

                // Bare flag tags are set to the opposite of the field's default: notZero, noYear,
                // thousandSeparator, withSeparator, showWholeWord and keepTailZero default false
                // and become true, while monthTwoSigns, showInts, showUnit, showNumber and
                // showCents default true and become false.
                case 64:
                    notZero.value = true;
                    break;

                // Tags 65 and 52 both write stringCase without reading a payload: 65 selects
                // prepositional and 52 selects genitive.
                case 65:
                    stringCase.value = StrCasePrepositional;
                    break;

                case 66:
                    noYear.value = true;
                    break;

                case 67:
                  monthTwoSigns.value = false;
                  break;

                case 73:
                    storeFormat.loadTaggedContent(in);
                    break;

                case 100:
                    scale.loadTaggedContent(in);
                    break;

                case 56:
                    scaleNumber.loadTaggedContent(in);
                    break;

                case 91:
                    decimalPoint.loadTaggedContent(in);
                    break;

                case 92:
                    invalidChars.loadTaggedContent(in);
                    break;

                case 93:
                    validChars.loadTaggedContent(in);
                    break;

                case 51:
                    thousandSeparator.value = true;
                    break;
                case 52:
                    stringCase.value = StrCaseGenitive;
                    break;

                case 53:
                    showInts.value = false;
                    break;

                case 54:
                    showUnit.value = false;
                    break;

                case 55:
                    showNumber.value = false;
                    break;

                case 96:
                    withSeparator.value = true;
                    break;

                case 50:
                    showCents.value = false;
                    break;

                case 57:
                      spellNumberKind.loadTaggedContent(in);
                      break;

                case 58:
                    showWholeWord.value = true;
                    break;

                case 97:
                    keepTailZero.value = true;
                    break;

                case 94:
                    filteredStringFormat.loadTaggedContent(in);
                    break;

                case 95:
                    scaleConstant.loadTaggedContent(in);
                    break;

                case 99:
                    truePresentation.loadTaggedContent(in);
                    break;

                case 98:
                    falsePresentation.loadTaggedContent(in);
                    break;
            }
        }
    }

    @Override
    public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
        // isDefault runs beforeStore, so this check may mark scale unstorable before any bytes are
        // produced.
        if(!isStorable() || isDefault())
            return;
        // Content goes to a scratch buffer so the outer tag is written only if some child actually
        // produced bytes; if every child writes nothing, the size is 0 and the caller's tag is
        // omitted entirely.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TaggedWriter data = new TaggedWriter(baos);
        storeTaggedContent(data);
        data.flush();
        if (baos.size() != 0) {
            out.putRaw(tag, baos);
        }
    }

    // Keeps a default scale out of storage for formats that do not use it.
    private void beforeStore() {
        // Acts only while scale still holds its default; a non-default scale is always left
        // storable.
        if (scale.value == scale.defaultValue) {
            if (this.formatType != null) {
                // The default scale is dropped for type 0 with an id outside 600–699, for any type
                // other than 2, or for id 0. For example, type 2 with id 650 matches none of these
                // and stays storable, while type 2 with id 0 is dropped.
                if (this.formatType.value == 0 &&
                    (this.formatId.value < 600 || this.formatId.value >= 700)
                    ||
                    this.formatType.value != 2
                    ||
                    this.formatId.value == 0
                    ) {
                    scale.setStorable(false);
                }
            } else {
                // Without a formatType, only formatId decides: for example, 650 keeps the default
                // scale, while 599 or 700 drops it.
                if (this.formatId.value < 600 || this.formatId.value >= 700) {
                    scale.setStorable(false);
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Must run before scale is written below so that scale's storability is already decided.
        beforeStore();
        // Flags are written as bare tags only in their non-default state, the same encoding the
        // loader reads back.
        if (!showInts.value) {
            out.putEmpty(53);
        }
        scale.storeTaggedContentAs(100, out);
        filteredStringFormat.storeTaggedContentAs(94, out);
        scaleConstant.storeTaggedContentAs(95, out);
        storeFormat.storeTaggedContentAs(73, out);
        validChars.storeTaggedContentAs(93, out);
        invalidChars.storeTaggedContentAs(92, out);
        truePresentation.storeTaggedContentAs(99, out);
        falsePresentation.storeTaggedContentAs(98, out);
        // spellNumberKind is written only when it differs from its default.
        if(!spellNumberKind.isDefault()) spellNumberKind.storeTaggedContentAs(57, out);
        if (showWholeWord.value) {
            out.putBool(58, showWholeWord.value);
        }
        scaleNumber.storeTaggedContentAs(56, out);
        if (!showCents.value) {
            out.putEmpty(50);
        }
        // The bare tag 59 stands for TextNumberFull; spellFormat is still handed to its own store
        // under tag 60 below.
        if (spellFormat.value == SpellFormatTextNumberFull) {
            out.putEmpty(59);
        }
        template.storeTaggedContentAs(61, out);
        spellFormat.storeTaggedContentAs(60, out);
        // stringCase is written only for formatType 4 with formatId 452 or 454, and only as
        // genitive (tag 52) or prepositional (tag 65); nominative produces no tag.
        if (this.formatType != null && this.formatType.value == 4 &&
            (this.formatId.value == 452 || this.formatId.value == 454)) {
            if (stringCase.value == StrCaseGenitive) {
                stringCase.storeTaggedContentAs(52, out);
            } else if (stringCase.value == StrCasePrepositional) {
                stringCase.storeTaggedContentAs(65, out);
            }
        }
        minValue.storeTaggedContentAs(62, out);
        maxValue.storeTaggedContentAs(63, out);
        decimalPoint.storeTaggedContentAs(91, out);
        if (notZero.value) {
            out.putEmpty(64);
        }
        if (keepTailZero.value) {
            out.putEmpty(97);
        }

        if (thousandSeparator.value) {
            out.putEmpty(51);
        }
        if (withSeparator.value) {
            out.putEmpty(96);
        }
        if (noYear.value) {
            out.putEmpty(66);
        }
        if (!monthTwoSigns.value) {
            out.putEmpty(67);
        }
        if (!showUnit.value) {
            out.putEmpty(54);
        }
        if (!showNumber.value) {
            out.putEmpty(55);
        }
    }

    @Override
    public boolean isDefault() {
        // Runs beforeStore first, so a default scale that storage would drop cannot make this
        // object count as non-default.
        beforeStore();
        for (DProperty p : properties) {
            // Returns on the first child that is both non-default and storable; if no child
            // qualifies, including when there are no children, the result is true.
            if (!p.isDefault() && p.isStorable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Codes held by stringCase; the loader assigns them on tags 52 and 65, and the store compares
     * against them.
     */
    protected static final int StrCaseNominative = 0;
    protected static final int StrCaseGenitive = 1;
    protected static final int StrCasePrepositional = 2;

    /**
     * Codes held by spellFormat; only SpellFormatTextNumberFull gets special handling, through the
     * bare tag 59.
     */
    protected static final int SpellFormatDefault = 0;
    protected static final int SpellFormatTextNumberFull = 1;
    protected static final int SpellFormatTextNumberShort = 2;
    protected static final int SpellFormatNumberFull = 3;
    protected static final int SpellFormatNumberShort = 4;

    public final DPropertyEnum formatId;
    public final DPropertyEnum formatType;
    protected final DPropertyEnum storeFormat = new DPropertyEnum(this, "storeFormat", 32770, -1, null, SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES, SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES);
    protected final DPropertyEnum spellFormat = new DPropertyEnum(this, "spellFormat", 32770, -1, null, SHEET_FORMAT_SPELL_FORMATS_NAMES, SHEET_FORMAT_SPELL_FORMATS_TITLES);
    protected final DPropertyInt filteredStringFormat = new DPropertyInt(this, "filteredStringFormat", 32770, -1);
    protected final DPropertyInt scaleConstant = new DPropertyInt(this, "scaleConstant", 32770, -1);
    protected final DPropertyInt scaleNumber = new DPropertyInt(this, "scaleNumber", 32770, -1);
    protected final DPropertyInt spellNumberKind = new DPropertyInt(this, "spellNumberKind", 32770, -1);
    /**
     * scale is the only child built with 32768 instead of 32770, and it is the one whose
     * storability beforeStore changes.
     */
    protected final DPropertyInt scale = new DPropertyInt(this, "scale", 32768, -1);
    protected final DPropertyEnum decimalPoint = new DPropertyEnum(this, "decimalPoint", 32770, -1, null, SHEET_FORMAT_DECIMAL_POINTS_NAMES, SHEET_FORMAT_DECIMAL_POINTS_TITLES);
    protected final DPropertyEnum stringCase = new DPropertyEnum(this, "stringCase", 32770, -1, null, SHEET_FORMAT_STRING_CASE_NAMES, SHEET_FORMAT_STRING_CASE_TITLES);
    protected final DPropertyString validChars = new DPropertyString(this, "validChars", 2097154);
    protected final DPropertyString invalidChars = new DPropertyString(this, "invalidChars", 2097154);
    protected final DPropertyString minValue = new DPropertyString(this, "minValue", 2097666, "_");
    protected final DPropertyString maxValue = new DPropertyString(this, "maxValue", 2097666, "_");
    protected final DPropertyBool notZero = new DPropertyBool(this, "notZero", 4098, false);
    protected final DPropertyString falsePresentation = new DPropertyString(this, "falsePresentation", 2097154);
    protected final DPropertyString truePresentation = new DPropertyString(this, "truePresentation", 2097154);
    protected final DPropertyString template = new DPropertyString(this, "template", 524290, "_");
    protected final DPropertyBool keepTailZero = new DPropertyBool(this, "keepTailZero", 4098, false);
    protected final DPropertyBool showWholeWord = new DPropertyBool(this, "showWholeWord", 4098, false);
    protected final DPropertyBool thousandSeparator = new DPropertyBool(this, "thousandSeparator", 4098, false);
    protected final DPropertyBool withSeparator = new DPropertyBool(this, "withSeparator", 4098, false);
    protected final DPropertyBool noYear = new DPropertyBool(this, "noYear", 4098, false);
    /**
     * These five flags default to true and are cleared by their bare tags on load.
     */
    protected final DPropertyBool showInts = new DPropertyBool(this, "showInts", 4098, true);
    protected final DPropertyBool showCents = new DPropertyBool(this, "showCents", 4098, true);
    protected final DPropertyBool monthTwoSigns = new DPropertyBool(this, "monthTwoSigns", 4098, true);
    protected final DPropertyBool showUnit = new DPropertyBool(this, "showUnit", 4098, true);
    protected final DPropertyBool showNumber = new DPropertyBool(this, "showNumber", 4098, true);
}

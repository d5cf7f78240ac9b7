/*
 * Holds the components of a form in one flat list and converts them between the tagged binary
 * stream and objects. Loading works as a tag-driven state machine: a header tag (2 for a visual
 * control, 20 for a non-visual component) creates and registers a component, later tags attach
 * names, access rights, fonts, colours and layout to that current component, and an end tag (16 or
 * 21) clears it. A tag 3 loads a nested stream by recursion into the same list, with the current
 * control as parent. Storing walks a component tree and emits the same tags in an order the loader
 * can replay.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Store and resolve-references for form-components.
 *
 */
public class DComponents extends DObject
{
	public DComponents(final DProperty owner, final int options, final String dslLib)
	{
		// Bit 0x10 is always added to the caller's options.
		super(owner, "components", options | 0x10);
		this.componentsDsl = dslLib;
	}

	/**
	 * Each registered component, nested ones included, gets its afterLoad call in list order.
	 */
	public void afterLoad()
	{
		for (final DProperty prop : properties)
		{
			if (prop instanceof DComponent)
				((DComponent)prop).afterLoad();
		}
	}

	/**
	 * Writes the list as a bracketed text block and returns the unhandled-item count plus what
	 * each entry reports. Every entry except the last is told to add a comma. For example, with
	 * two entries and one unhandled item, entry 0 gets a comma and entry 1 does not, the
	 * unknownTags block gets a leading comma, and the result is 1 plus both entries' counts.
	 */
	public int storeTextContent(final int options, final StringBuilder sb, final int indentLevel, final boolean needComma)
	{
		final int deepLevel = indentLevel+1;
		boolean comma = false;
		int count = unhandledItems.size();
		addTextShiftLn(0, sb, indentLevel).append("components: [");
		final int lastPropIdx = properties.size()-1;
		for (int propIdx = 0; propIdx <= lastPropIdx; ++propIdx)
		{
			final DProperty prop = properties.get(propIdx);
			comma = true;
			count += prop.storeTextContent(0, sb, deepLevel, propIdx != lastPropIdx);
		}

		if (!unhandledItems.isEmpty())
		{
			addNewLineIfNeed(0, sb);
			addTextShiftLn(0, sb, deepLevel);
			// comma is true only when at least one entry was written, so an unknownTags block in
			// an empty list gets no leading comma.
			addComma(sb, comma);
			sb.append("unknownTags: [");

			final int lastIdx = unhandledItems.size()-1;
			for (int idx = 0; idx <= lastIdx; ++idx)
			{
				final RawObject object = unhandledItems.get(idx);
				// Raw items sit one level deeper than the entries, inside the unknownTags block.
				object.storeTextContent(options, sb, indentLevel+2, idx != lastIdx);
			}
			addTextShiftLn(0, sb, deepLevel).append("]");
		}
		addComma(addTextShiftLn(0, sb, indentLevel).append("]"), needComma);
		return count;
	}

	/**
	 * Reads one level of the component stream. currOwnerComponentIdx is the list index of the
	 * component being filled, or -1; currComponent is that component, of either kind;
	 * currOwnerControl is the last visual control. All three are local, so a recursive call for
	 * nested children leaves this level's state intact for the tags that follow it.
	 */
	public void loadTaggedContent(final TaggedReader reader, final DComponent owner, final DControl parent) throws IOException
	{
		int currOwnerComponentIdx = -1;
		DFormControl currOwnerControl = null;
		DComponent currComponent = null;
		while (reader.next())
		{
			switch (reader.getCurrentTag())
			{
				// script name of the current component
				case 13:
				{
					// The name goes to the component at the tracked index; when there is no
					// current component (-1), the name is read and dropped.
					final String name = reader.getString();
					if (0 <= currOwnerComponentIdx && currOwnerComponentIdx <= properties.size())
					{
						final DComponent prevComponent = (DComponent) properties.get(currOwnerComponentIdx);
						if (prevComponent != null)
							prevComponent.setScriptName(name);
					}
					break;
				}

				// container: subtype 1 holds the control ranking, others are kept unhandled
				case 39:
				{
					// storeTaggedChildren writes subtype 1 as tag 39 holding 1, followed by the
					// ranking stream under tag 202.
					final int idx = reader.getInt();
					switch (idx)
					{
						case 1:
							if (currOwnerControl != null)
								currOwnerControl.ranking.loadTaggedContent(reader.getSubStreamReader());
							break;

						default:
							// Other subtypes are kept as raw items on the current component, or on
							// this list when there is none.
							if (0 <= currOwnerComponentIdx && currOwnerComponentIdx <= properties.size())
							{
								final DProperty prop = properties.get(currOwnerComponentIdx);
								if (prop != null)
									prop.addUnhandled().loadTaggedContent(reader);
							} else
								addUnhandled().loadTaggedContent(reader);
							break;
					}
					break;
				}

				// non-visual component header
				case 20:
				{
					// The 28 bytes are the seven 4-byte ints that storeTaggedChildren writes as
					// the header, decoded little-endian.
					reader.checkCurrentTag(20, 28);
					final int[] header = LittleEndian.toIntArray(reader.getRaw());

					// The component body follows as a tagged stream under tag 202.
					currComponent = loadDesignComponent(header, owner, reader.getStreamReader(202), componentsDsl);
					if (currComponent != null)
					{
						// The index is taken before registering, so it names the entry about to be
						// appended; later tags at this level find the component through it.
						currOwnerComponentIdx = properties.size();
						registerProperty(currComponent);
					} else
						currOwnerComponentIdx = -1;
					break;
				}

				case 154:
				{
					// Access rights go to the current component whether it is visual or not.
					if (currComponent != null)
						currComponent.accessRights.loadTaggedContent(reader);
					break;
				}

				// end of non-visual component
				case 21:
				{
					// currOwnerControl is not cleared here; only tag 16 clears it.
					currOwnerComponentIdx = -1;
					currComponent = null;
					break;
				}

				// end of visual control
				case 16:
				{
					currOwnerControl = null;
					currOwnerComponentIdx = -1;
					currComponent = null;
					break;
				}
				
				// nested children stream
				case 3:
				{
					// Children are stored as an empty tag 3 followed by their stream under tag
					// 202. The recursion registers them in this same list, so lookups by id also
					// reach nested entries, and the current control becomes their parent. With no
					// current component, the stream is skipped unread.
					reader.skip();
					if (0 <= currOwnerComponentIdx && currOwnerComponentIdx <= properties.size())
						loadTaggedContent(reader.getStreamReader(202), owner, currOwnerControl);
					else
						reader.skip();
					break;
				}

				// visual control header
				case 2:
				{
					reader.checkCurrentTag(2, 28);
					final int[] header = LittleEndian.toIntArray(reader.getRaw());

					// A control is both the current component and the current control, so general
					// tags (13, 39, 154) and control tags both reach it.
					currComponent = currOwnerControl = loadDesignControl(header, owner, parent, reader.getStreamReader(202));
					if (currOwnerControl != null)
					{
						currOwnerComponentIdx = properties.size();
						registerProperty(currOwnerControl);
					} else
						currOwnerComponentIdx = -1;
					break;
				}

				case 6:
				{
					if (currOwnerControl != null)
					{
						// Loading a font clears parentFont, so only a tag 12 read after it leaves
						// parentFont set.
						currOwnerControl.font.loadTaggedContent(reader);
						currOwnerControl.parentFont.setValue(false);
					}
					break;
				}

				case 12:
				{
					if (currOwnerControl != null)
						currOwnerControl.parentFont.value = true;
					break;
				}

				case 11:
				{
					if (currOwnerControl != null)
					{
						currOwnerControl.color.loadTaggedContent(reader);
						// A tag 30 read after this one sets parentColor again, so whichever of 11
						// and 30 comes last decides the value.
						currOwnerControl.parentColor.value = false;
					}
					break;
				}

				case 30:
				{
					if (currOwnerControl != null)
						currOwnerControl.parentColor.value = true;
					break;
				}

				case 9:
				{
					if (currOwnerControl != null)
						currOwnerControl.setHint(reader.getString());
					break;
				}

				case 7:
				{
					// Tags 7 and 8 carry no payload: their presence alone means disabled or
					// hidden, and storeTaggedChildren writes them only in that case.
					if (currOwnerControl != null)
						currOwnerControl.setEnabled(false);
					break;
				}

				case 8:
				{
					if (currOwnerControl != null)
						currOwnerControl.setVisible(false);
					break;
				}

				case 31:
				{
					if (currOwnerControl != null)
						currOwnerControl.setPopupMenuID(reader.getInt());
					break;
				}

				case 19:
				{
					if (currOwnerControl != null)
						currOwnerControl.action.loadTaggedContent(reader);
					break;
				}

				// align and anchors, one byte each
				case 5:
				{
					if (currOwnerControl != null)
					{
						// This matches the two-byte array that storeTaggedChildren writes, with
						// align first.
						reader.checkCurrentTag(5, 2);
						final byte[] align = reader.getRaw();
						currOwnerControl.setAlign(align[0]);
						currOwnerControl.setAnchors(align[1]);
					}
					break;
				}

				case 10:
				{
					if (currOwnerControl != null)
						currOwnerControl.constraints.loadTaggedContent(reader);
					break;
				}

				case 34:
				{
					if (currOwnerControl != null)
					{
						reader.checkCurrentTag(34, 16);
						currOwnerControl.margins.loadTaggedContent(reader);
						// When the stream contains margins, alignWithMargins is also turned on.
						currOwnerControl.alignWithMargins.value = true;
					}
					break;
				}

				default:
					// Unknown tags are kept as raw items on this list, not on the current
					// component. Known control tags that arrive with no current control are
					// dropped.
					addUnhandled().loadTaggedContent(reader);
					break;
			}
		}
	}

	/**
	 * Writes each component as a header tag, its body stream and its attribute tags, then an end
	 * tag, in the order loadTaggedContent expects. The header must come first because it creates
	 * the component that later tags attach to, and the end tag must come last because it clears
	 * the loader's current component.
	 */
	public void storeTaggedChildren(final ArrayList<DComponent> components, final TaggedWriter writer) throws IOException
	{
		for (DComponent currComponent : components)
		{
			final ByteArrayOutputStream subStream = new ByteArrayOutputStream();
			final TaggedWriter subStreamWriter = new TaggedWriter(subStream);
			// storeTaggedContent receives this array before it is written, so the header tag still
			// comes before the body in the output even though the body is produced first.
			final int[] header = new int[7];

			currComponent.storeTaggedContent(header, subStreamWriter);
			subStreamWriter.flush();

			if (currComponent instanceof DFormControl)
			{
				final DFormControl currControl = (DFormControl) currComponent;

				// The seven ints become 28 little-endian bytes, the size the loader checks for tag
				// 2.
				writer.putRaw(2, LittleEndian.intArrayToBinary(header, header.length));
				writer.putRaw(202, subStream);

				// The body buffer is cleared and reused for the ranking, which is written only
				// when it produced bytes.
				subStream.reset();
				subStreamWriter.reset(subStream);
				currControl.ranking.storeTaggedContent(subStreamWriter);
				subStreamWriter.flush();
				if (subStream.size() != 0)
				{
					writer.putInt32(39, 1);
					writer.putRaw(202, subStream.internalBuffer(), subStream.size());
				}
				currControl.accessRights.storeTaggedContentAs(154, writer);

				currControl.scriptName.storeTaggedContentAs(13, writer);

				if (currControl.enabled.isStorable()&& !currControl.enabled.value)
					writer.putEmpty(7);

				// Align and anchors share one tag, so both bytes are written when either is
				// storable and either differs from its default.
				if ((currControl.align.isStorable() || currControl.anchors.isStorable()) && (!currControl.align.isDefault() || !currControl.anchors.isDefault()))
					writer.putRaw(5, new byte[] {(byte) currControl.align.value, (byte) currControl.anchors.value});

				currControl.parentColor.storeTaggedContentAs(30, writer);
				currControl.color.storeTaggedContentAs(11, writer);
				currControl.hint.storeTaggedContentAs(9, writer);

				// Children sit between the attribute tags and the end tag. The nested load keeps
				// its own state, so the tags written after this (8, 10, 34, 6, 12, 19, 31) still
				// reach this control when it is reloaded.
				storeTaggedChildren(currControl, writer);

				if (currControl.visible.isStorable() && !currControl.visible.value)
					writer.putEmpty(8);

				currControl.constraints.storeTaggedContentAs(10, writer);
				currControl.margins.storeTaggedContentAs(34, writer);
				currControl.font.storeTaggedContentAs(6, writer);
				currControl.parentFont.storeTaggedContentAs(12, writer);
				currControl.action.storeTaggedContentAs(19, writer);
				currControl.popupMenu.storeTaggedContentAs(31, writer);

				writer.putEmpty(16);
			} else
			{
				// A non-visual component gets only access rights, its name and its children before
				// end tag 21.
				writer.putRaw(20, LittleEndian.intArrayToBinary(header, header.length));
				writer.putRaw(202, subStream);

				currComponent.accessRights.storeTaggedContentAs(154, writer);
				currComponent.scriptName.storeTaggedContentAs(13, writer);

				storeTaggedChildren(currComponent, writer);

				writer.putEmpty(21);
			}
		}
	}

	/**
	 * Writes nothing when the component reports null or an empty child list. Otherwise the list
	 * overload serialises the children into their own buffer, and it calls back here for each
	 * level of nesting.
	 */
	public void storeTaggedChildren(final DComponent component, final TaggedWriter writer) throws IOException
	{
		final ArrayList<DComponent> children = component.getChildren();
		if (children != null && !children.isEmpty())
		{
			final ByteArrayOutputStream subStream = new ByteArrayOutputStream();
			final TaggedWriter subStreamWriter = new TaggedWriter(subStream);

			storeTaggedChildren(children, subStreamWriter);

			writer.putEmpty(3);
			writer.putRaw(202, subStream);
		}
	}

	/**
	 * Linear search for the first non-visual entry with the given id, returning null if none
	 * matches. Visual controls with the same id are passed over, and nested entries are found
	 * because loading registers them in this list too.
	 */
	public NonVisualComponent findComponent(final int id)
	{
		for (final DProperty prop : properties)
		{
			if (prop instanceof DComponent)
			{
				final DComponent comp = (DComponent) prop;
				if (comp.id.value == id && !comp.isControl() && comp instanceof NonVisualComponent)
					return (NonVisualComponent) comp;
			}
		}
		return null;
	}

    /**
     * The visual counterpart of findComponent: returns the first DControl entry marked as a
     * control with the given id, or null.
     */
    public DControl findControl(final int id)
    {
        for (final DProperty prop : properties)
        {
            if (prop instanceof DComponent)
            {
                final DComponent comp = (DComponent)prop;
                if (comp.id.value == id && comp.isControl() && comp instanceof DControl)
                    return (DControl)comp;
            }
        }
        return null;
    }

    /**
     * Maps the header's type id to a control class and passes it the id, the four edge coordinates
     * and the options. For example, the header {3, 12, 10, 20, 110, 45, 0} gives a DFormButton
     * with id 12, left 10, top 20, right 110, bottom 45 and options 0. These type ids are separate
     * from createDesignComponent's: the tag (2 or 20) decides which table applies.
     */
    static DFormControl createDesignControl(final int[] header, final DComponent owner, final DControl parent)
    {
    	final DFormControl control;
        switch (header[ DComponent.HEADER_INDEX_typeId])
        {
            case 1:
            {
                control = new DFormLabel(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 2:
            {
                control = new DFormEdit(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 3:
            {
                control = new DFormButton(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 4:
            {
                control = new DFormCheckBox(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 5:
            {
                control = new DFormRadioButton(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 8:
            {
                control = new DFormImage(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 9:
            {
                control = new DFormPageControl(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 10:
            {
                control = new DFormTabshit(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 11:
            {
                control = new DFormGrid(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 12:
            {
                control = new DFormNavigator(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 13:
            {
                control = new DFormFrame(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 14:
            {
                control = new DFormDiagram(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 15:
            {
                control = new DFormSplitter(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 7:
            {
                control = new DFormPanel(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            // These type ids share one class that, like the fallback below, also receives the type
            // id itself.
            case 16:
            case 18:
            case 19:
            case 28:
            {
                control = new DDeprecatedControl(header[ DComponent.HEADER_INDEX_typeId], header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 20:
            {
                control = new DFormTree(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 21:
            {
                control = new DFormScheme(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 17:
            {
                control = new DFormMetaTree(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 26:
            {
                control = new DFormTabs(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 30:
            {
                control = new DFormAnaliticTable(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 31:
            {
                control = new DFormCalendar(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            case 27:
            {
                control = new DFormDocument(header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }

            default:
            {
                control = new UninplementedControl(header[ DComponent.HEADER_INDEX_typeId], header[ DComponent.HEADER_INDEX_id], header[ DComponent.HEADER_INDEX_left], header[ DComponent.HEADER_INDEX_top], header[ DComponent.HEADER_INDEX_right], header[ DComponent.HEADER_INDEX_bottom], header[ DComponent.HEADER_INDEX_options]);
                break;
            }
        }
        // The owner and parent are set here, before loadDesignControl reads the body.
        control.setOwner(owner);
        control.setParent(parent);
        return control;
    }

	private static DFormControl loadDesignControl(final int[] header, final DComponent owner, final DControl parent, final TaggedReader reader) throws IOException
	{
		final DFormControl control = createDesignControl(header, owner, parent);
		control.loadTaggedContent(reader);
		return control;
	}

	/**
	 * createDesignComponent leaves the owner unset, so it is set here before the body is read.
	 */
	private static DComponent loadDesignComponent(final int[] header, final DComponent owner, final TaggedReader reader, final String componentsDsl) throws IOException
	{
		final NonVisualComponent component = createDesignComponent(header, owner, componentsDsl);
		component.setOwner(owner);
		component.loadTaggedContent(reader);

		return component;
	}

	/**
	 * Maps the type id to a non-visual component class. Only the type id, id and options are read
	 * from the header, so the geometry slots play no part. Unknown ids fall back to
	 * UnimplementedComponent with the type id passed through, so the result is never null; the
	 * caller sets the owner.
	 */
	public static NonVisualComponent createDesignComponent(final int[] header, final DComponent owner, final String componentsDsl)
	{
		final NonVisualComponent component;

		switch (header[ DComponent.HEADER_INDEX_typeId])
		{
			case 405:
				component = new DReplicaLauncherComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 602:
				component = new DMessageExchange(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 401:
				component = new DDbfReader(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 502:
				component = new DDatalocator(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 11:
				component = new DGanttChartComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 1501:
				component = new DEditUserComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 1301:
				component = new DDocumentComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 201:
				component = new DReportLauncherComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 601:
				component = new DNodeLauncherComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 1:
				component = new DFormLauncherComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 501:
				component = new DSpExecComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			// These ids share one class that also receives the type id.
			case 4:
			case 101:
			case 402:
			case 1001:
			case 1201:
				component = new DDeprecatedComponent(header[DComponent.HEADER_INDEX_typeId], header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;


			case 10:
				component = new DSpellCheckComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 603:
				component = new DExternalAppComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 404:
				component = new DBarcodeScanner(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 301:
				component = new DScriptLauncher(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 7:
				component = new DSecurityComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 9:
				component = new DServerTask(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 6:
				component = new DParamsInputComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 801:
				component = new DAgreementComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 802:
				component = new DAgreementDocInfoComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 701:
				component = new DSignSelectorComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 702:
				component = new DSignEditorComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 403:
				component = new DExternalFilesComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 8:
				component = new DPeriodAdjust(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 5:
				component = new DPopupMenuComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			case 3:
				component = new DFormRowSelectorComponent(header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;

			default:
				component = new UnimplementedComponent(header[DComponent.HEADER_INDEX_typeId], header[DComponent.HEADER_INDEX_id], header[DComponent.HEADER_INDEX_options], componentsDsl);
				break;
		}
		return component;
	}

	/**
	 * Library name passed to every non-visual component created while loading.
	 */
	protected final String componentsDsl;
}

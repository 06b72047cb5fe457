/*
 * Scans one XML tag, or one run of text between tags, from a shared CharWriteBuffer starting at
 * its position, stepping through the XmlParseStates codes. It records where the name or text
 * starts and ends and whether slashes appeared. Attributes are parsed by an attribute object that
 * advances the same buffer. On return, position marks where the scan stopped.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.ArrayList;
import java.util.List;

class XmlTag
{
	/**
	 * Offsets into the input. startPosition is the start of the tag name or text. endPosition is
	 * the space, slash or '>' that ends the name, or the '<' that ends the text.
	 */
	private long startPosition;
	private long endPosition;
	/**
	 * closingSlash marks a slash inside the tag, as in <a/>. slashSeen is also set by a slash
	 * right after '<', as in </a>.
	 */
	private boolean closingSlash;
	/**
	 * Set only when text content ended at a following '<'.
	 */
	private boolean opened;
	private boolean slashSeen;
	private List attributes;

	protected XmlTag()
	{
		startPosition = 0;
		endPosition = 0;
		closingSlash = false;
		opened = false;
		slashSeen = false;
		attributes = new ArrayList();
	}

	protected long getEndPosition() {
		return endPosition;
	}

	protected long getStartPosition() {
		return startPosition;
	}

	protected boolean isClosingSlash() {
		return closingSlash;
	}

	protected boolean isSlashSeen() {
		return slashSeen;
	}

	protected boolean isOpened() {
		return opened;
	}

	protected long parse(CharWriteBuffer buffer)
	{
		long resultCode = 0L;

		if ( buffer == null)
		{
			resultCode = -18L;
		}
		
		int state = XmlParseStates.getUnsetState();
		
		if (CaptureError.SKTSUCCESS(resultCode))
		{
			for (long offset = buffer.position; offset < buffer.capacity; offset++)
			{
				boolean continueLoop = true;
				
				char b;
				
				try
				{
					b =  buffer.input[(int)offset]; 
				}
				catch (Exception ex)
				{
					// An offset past the end of the input array is reported as -52, with position
					// kept, rather than thrown.
					SktDebug.DBGSKT_MSG ( 2,
							"exception:"+ex.getMessage());
					buffer.position = (int) offset;
					resultCode = -52L;
					break;
				}
				
				switch(b)
				{
					case ' ':
						if (state == XmlParseStates.getTagNameState())
						{
							endPosition = offset;
							state = XmlParseStates.getAttributeState();
						}
						break;
					case '<':
						if (state == XmlParseStates.getUnsetState())
						{
							state = XmlParseStates.getOpeningState();
						}
						else if (state == XmlParseStates.getContentState())
						{
							opened = true;
							endPosition = offset;
							continueLoop = false;
							// Stepping back one leaves the '<' for the next tag, since the caller
							// advances position by one before scanning again.
							offset--;
							state = XmlParseStates.getUnsetState();
						}
						else
						{
							SktDebug.DBGSKT_MSG ( 2,
									"Unexpected < at line:"+buffer.line+ " col:"+(offset - buffer.lineStart) );
							resultCode = -52L;
							continueLoop = false;
							break;
						}
						break;
					case '=':
						// nothing to do
						break;
					case '>':
						if (state == XmlParseStates.getTagNameState())
						{
							// Zero means no space or slash has ended the name yet, so the '>' ends
							// it, as in <a>.
							if (endPosition == 0)
							{
								endPosition = offset;
							}
						}
						else if ((state != XmlParseStates.getOpeningState() 
								&& (state != XmlParseStates.getAttributeState())))
						{
							SktDebug.DBGSKT_MSG ( 2,
									"Unexpected > at line:"+buffer.line+ " col:"+(offset - buffer.lineStart) );
							resultCode = -52L;
						}
						state = XmlParseStates.getUnsetState();
						continueLoop = false;
						break;
					case '/':
						if (state == XmlParseStates.getOpeningState())
						{
							slashSeen = true;
						}
						else if ((state == XmlParseStates.getTagNameState()) || (state == XmlParseStates.getAttributeState()))
						{
							slashSeen = true;
							closingSlash = true;
							if (state == XmlParseStates.getTagNameState())
							{
								endPosition = offset;
							}
						}
						break;
					case 0:
						break;
					case '\r':
						break;
					case '\n':
						// line counts lines from 1 and lineStart holds the offset of the last
						// newline, giving the columns in error messages.
						buffer.line++;
						buffer.lineStart = offset;
						break;
					default:
						if (state == XmlParseStates.getOpeningState())
						{
							state = XmlParseStates.getTagNameState();
							startPosition = offset;
						}
						else if (state == XmlParseStates.getAttributeState())
						{
							// The attribute parser reads from this offset and moves position, and
							// the loop's increment then resumes one past where it stopped.
							buffer.position = (int)offset;
							SktSimpleXml$CSktXmlTagAttribute attr = new SktSimpleXml$CSktXmlTagAttribute();
							resultCode = attr.parse(buffer);
							offset = buffer.position;
							if (CaptureError.SKTSUCCESS(resultCode))
							{
								attributes.add(attr);
								resultCode = 0L;
							}
						}
						else if (state == XmlParseStates.getUnsetState())
						{
							state = XmlParseStates.getContentState();
							startPosition = offset;
						}
						break;
				}
				
				if(continueLoop)
				{
					continue;
				}
				buffer.position = (int)offset;
				break;
			}
		}
		
		// A scan that reaches capacity inside a tag or text fails here. Input that is only
		// whitespace stays in the unset state and succeeds with default fields and position
		// unchanged.
		if (CaptureError.SKTSUCCESS(resultCode) && (state != XmlParseStates.getUnsetState()))
		{
        	SktDebug.DBGSKT_MSG ( 2,
        			"Unexpected end of file at line:"+buffer.line+ " col:"+(buffer.position - buffer.lineStart)+
        			" size:"+buffer.capacity+" bytes");
			resultCode = -52L;
		}
		return resultCode;
	}

	protected void copyAttributesTo(List list)
	{
		// Moves the attributes out, so a second call adds nothing.
		list.addAll(attributes);
		attributes.clear();
	}
}

/*
 * An in-memory XML tree in which each element has a tag name, a list of attributes, and either
 * text or child elements. Trees are built by parseChildren, which consumes an iterator of scanned
 * tags that it shares with its caller over the source characters, or by createChild and
 * setAttribute. findChild resolves slash-separated paths through the children, copy makes a deep
 * copy, and write and toBuffer serialize into a caller-supplied char array, with
 * getSerializedLength giving the size needed. Methods report status as long codes, with 0 for
 * success.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class XmlElement {
    /**
     * Raw lists: attributes holds SktSimpleXml.CSktXmlTagAttribute entries and children holds
     * XmlElement entries, and both are cast when read.
     */
    private List attributes = new ArrayList();
    private List children = new ArrayList();
    private String tagName = null;
    /**
     * Non-null text makes write and copy emit the text and ignore children.
     */
    private String text = null;
    
    public XmlElement() {
    }
    
    /**
     * Looks up an existing attribute by name case-insensitively and overwrites its name and value
     * in place, so the list keeps one entry per name. A new attribute is appended only when it is
     * new and both setters succeeded.
     */
    public long setAttribute(final String name, final int length, final String value, final int valueLength) {
        boolean found = false;
        long ret;
        SktSimpleXml.CSktXmlTagAttribute attribute = null;
        final Iterator<SktSimpleXml.CSktXmlTagAttribute> iterator = attributes.iterator();
        while(iterator.hasNext()) {
            final SktSimpleXml.CSktXmlTagAttribute next = iterator.next();
            if(length == next.getName().length() && next.getName().equalsIgnoreCase(name)) {
                attribute = next;
                found = true;
                break;
            }
        }
        if(attribute == null) {
            attribute = new SktSimpleXml.CSktXmlTagAttribute();
        }
        ret = attribute.setName(name, length);
        if(CaptureError.SKTSUCCESS(ret)){
            ret = attribute.setValue(value);
        }
        if(found==false && CaptureError.SKTSUCCESS(ret)){
            attributes.add(attribute);
            ret = 0L;
        }
        return ret;
    }

    /**
     * Keeps the first length characters of value; a length that is out of range is caught and
     * returns -18 with the text unchanged.
     */
    public long setText(final String value, final int length) {
        long success = -18L;
        try {
            text = value.substring(0, length);
            success = 0L;
        } catch (StringIndexOutOfBoundsException ex) {
        }
        return success;
    }

    /**
     * Copies value at the cursor and advances it. Because the check uses >=, one slot must stay
     * free: with capacity 10 and position 6, a 4-char string returns -26 while a 3-char string
     * fits. An empty string writes nothing and succeeds.
     */
    protected long writeString(final CharWriteBuffer charWriteBuffer, final String value) {
        long success = 0L;
        final int length = value.length();
        if(length != 0) {
            if(charWriteBuffer.position + length >= charWriteBuffer.capacity) {
                success = -26L;
            }
            else{
                final char[] chars = value.toCharArray();
                for (int i=0; i<chars.length;i++) {
                    charWriteBuffer.buffer[charWriteBuffer.position+i] = chars[i];
                }
                charWriteBuffer.position += length;
            }
        }
        return success;
    }

    /**
     * Uses the first length chars of name as the new child's tag, appends the child and returns it
     * in out[0]; on failure out is left untouched.
     */
    public long createChild(final String name, final int length, final XmlElement[] out) {
        final XmlElement xmlElement = new XmlElement();
        long status = xmlElement.setName(name, length);
        if(CaptureError.SKTSUCCESS(status)) {
            status = addChild(xmlElement);
        }
        if(CaptureError.SKTSUCCESS(status)) {
            out[0] = xmlElement;
        }
        return status;
    }

    /**
     * Deep copy: the tag name and attributes are copied into a fresh element, then either the text
     * or, for an element without text, each child recursively. out[0] is cleared first and is set
     * only when the final status is success.
     */
    protected long copy(final XmlElement[] out) {
        out[0] = null;
        final XmlElement xmlElement = new XmlElement();
        long ret = xmlElement.setName(getTagName(), getTagName().length());
        if(CaptureError.SKTSUCCESS(ret)) {
            final Iterator<SktSimpleXml.CSktXmlTagAttribute> iterator = attributes.iterator();
            // Stops at the first attribute that fails to copy and leaves that status in ret.
            do {
                if(!iterator.hasNext()) {
                    break;
                }
                final SktSimpleXml.CSktXmlTagAttribute next = iterator.next();
                ret = xmlElement.setAttribute(next.getName(), next.getName().length(), next.getValue(), next.getValue().length());
            }
            while(CaptureError.SKTSUCCESS(ret));
        }
        if(hasText()) {
            if(CaptureError.SKTSUCCESS(ret)) {
                ret = xmlElement.setText(getText(), getText().length());
            }
        }
        else {
            final XmlElement[] copiedChild = new XmlElement[1];
            for (XmlElement child : (List<XmlElement>) children) {
                ret = child.copy(copiedChild);
                if(CaptureError.SKTSUCCESS(ret)) {
                    ret = xmlElement.addChild(copiedChild[0]);
                }
                if(CaptureError.SKTSUCCESS(ret)) {
                    copiedChild[0] = null;
                }
            }
        }
        if(CaptureError.SKTSUCCESS(ret)) {
            out[0] = xmlElement;
        }
        return ret;
    }

    /**
     * Matches the name exactly, with case, unlike setAttribute; returns null when no attribute has
     * that name.
     */
    public String getAttributeValue(String name) {
        String returnValue = null;
        for (final SktSimpleXml.CSktXmlTagAttribute next : (List<SktSimpleXml.CSktXmlTagAttribute>) attributes) {
            if ((next.getName()!="") && (next.getName().length() == name.length()) && next.getName().equals(name)) {
                returnValue = next.getValue();
                break;
            }
        }
        return returnValue;
    }
    
    public String getText() {
        return text;
    }
    
    /**
     * Counts the characters write will emit for this element and its subtree so a buffer can be
     * sized first. For example, <a/> with no attributes gives 1 + 1 + 3 = 5 chars for "<a/>\n",
     * and with text "xy" it gives 1 + 1 + 2 + 6 + 1 = 11 for "<a>\nxy</a>\n".
     */
    protected long getSerializedLength(){
        long ret = 0;
        // all tag names begin with <.
        ret++;
        // that's the length of the tag name
        ret+=getTagName().length();

        // space before every attribute, then the attribute itself
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            SktSimpleXml.CSktXmlTagAttribute it = (SktSimpleXml.CSktXmlTagAttribute)iterator.next();
            ret += 1; // the space
            ret += it.getLength();
        }
        boolean selfclosingtag=false;
        if (getText()!=null) {
            ret += getText().length();
        }
        else{
            selfclosingtag=true;
            for (XmlElement it : (List<XmlElement>)children) {
                selfclosingtag=false;
                ret += it.getSerializedLength();
            }
        }
        if (!selfclosingtag) {
            // ">\n" after the opening tag, then "</" [[[TAGNAME]]] ">\n"
            ret += 6;
            ret += getTagName().length();
        }
        else{
            // "/>\n"
            ret+=3;
        }
        return ret;
    }

    public String getTagName() {
        return tagName;
    }
    
    /**
     * Builds this element from xmlTag and then, unless xmlTag has its slash flag set, pulls the
     * following tags from the iterator it shares with its caller. A tag for which isOpened is true
     * supplies the text. A slash tag that is not a closing slash must carry this element's name
     * and ends the loop. Any other tag after text returns -52; otherwise that tag starts a nested
     * element, which recursively consumes the iterator up to its own end tag before this loop
     * resumes.
     */
    protected long parseChildren(final char[] chars, final XmlTag xmlTag, final Iterator iterator, final List tags) {
        long ret;
        if(xmlTag.getEndPosition() < xmlTag.getStartPosition()) {
            ret = -49L;
        }
        else {
            ret = 0L;
        }
        // The span runs from the start position to the end of chars, and setName cuts it to the
        // tag's length. An end position before the start has already set -49, so the name is
        // skipped.
        String tempvalue = String.valueOf(chars, (int)xmlTag.getStartPosition(), chars.length - (int)xmlTag.getStartPosition());
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = setName(tempvalue, (int) (xmlTag.getEndPosition() - xmlTag.getStartPosition()));
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            xmlTag.copyAttributesTo(attributes);
        }

        if(!xmlTag.isSlashSeen()){
            boolean seenOpen = false;
            XmlTag childTag;
            while(CaptureError.SKTSUCCESS(ret) && iterator.hasNext()) {
                childTag = (XmlTag)iterator.next();
                if(childTag.isOpened()){
                    seenOpen = true;
                    tempvalue = String.valueOf(
                         chars,
                         (int) childTag.getStartPosition(),
                         chars.length - (int)childTag.getStartPosition());
                    if(CaptureError.SKTSUCCESS(ret)) {
                        ret = setTextSlice(tempvalue, (int)(childTag.getEndPosition() - childTag.getStartPosition()));
                    }
                    continue;
                }

                if(childTag.isSlashSeen()&&!childTag.isClosingSlash()){
                    // The end tag's name is cut exactly to its span before it is compared with
                    // tagName.
                    tempvalue = String.valueOf(chars, (int)childTag.getStartPosition(), (int)(childTag.getEndPosition() - childTag.getStartPosition()));
                    if(tempvalue.equals(tagName)){
                        break;
                    }
                    SktDebug.DBGSKT_MSG((short)4, "Unexpected end tag for "+tagName);
                    return -52L;
                }
                if(seenOpen){
                    SktDebug.DBGSKT_MSG((short)4, "Missing end tag for "+tagName);
                    return -52L;
                }
                XmlElement xmlElement = new XmlElement();
                ret = xmlElement.parseChildren(chars, childTag, iterator, tags);
                if(CaptureError.SKTSUCCESS(ret)) {
                    ret = addChild(xmlElement);
                }
            }
        }
        return ret;
    }

    /**
     * Always succeeds and does not check for duplicates, so the same element can be appended
     * twice.
     */
    protected long addChild(final XmlElement xmlElement) {
        children.add(xmlElement);
        return 0L;
    }

    public boolean hasText() {
        boolean hasText = false;
        if(text != null){
            hasText = true;
        }
        return hasText;
    }


    /**
     * Serializes depth-first into the shared cursor. The opening tag is written with each
     * attribute as name="value", followed either by "/>\n" when there is neither text nor any
     * child, or by ">\n", then the text or each child in order, then "</name>\n". Returns -2 for a
     * missing or zero-capacity buffer. The first failing write stops further output, and the chars
     * already written stay before the cursor.
     */
    protected long write(final CharWriteBuffer charWriteBuffer) {
        long ret = -2L;
        if(charWriteBuffer.buffer != null && charWriteBuffer.capacity != 0L) {
            ret = 0L;
        }
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = writeString(charWriteBuffer, "<");
        }
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = writeString(charWriteBuffer, getTagName());
        }
        for (Iterator iterator = attributes.iterator(); iterator.hasNext() && CaptureError.SKTSUCCESS(ret); ) {
            SktSimpleXml.CSktXmlTagAttribute it = (SktSimpleXml.CSktXmlTagAttribute) iterator.next();
            ret = writeString(charWriteBuffer, " ");
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, it.getName());
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, "=\"");
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, it.getValue());
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, "\"");
            }
        }
        if ((children.size() == 0) && (this.getText() == null)) {
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, "/>\n");
            }
        }
        else{
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, ">\n");
            }
            if (getText() == null) {
                for (Iterator iterator2 = children.iterator(); iterator2.hasNext() && CaptureError.SKTSUCCESS(ret); ) {
                    XmlElement it2 = (XmlElement)iterator2.next();
                    ret = it2.write(charWriteBuffer);
                }
            }else {
                if (CaptureError.SKTSUCCESS(ret)) {
                    ret = writeString(charWriteBuffer, this.getText());
                }
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, "</");
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, getTagName());
            }
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = writeString(charWriteBuffer, ">\n");
            }
        }
        return ret;
    }

    /**
     * Writes into the caller's array of initialbuffersize chars from index 0 and reports the
     * number of chars written through integer, which stays 0 on failure.
     */
    public long toBuffer(final char[] buffer, final int initialbuffersize, final SktScanTypes.TSktScanInteger integer) {
        final CharWriteBuffer charWriteBuffer = new CharWriteBuffer();
        charWriteBuffer.buffer = buffer;
        charWriteBuffer.capacity = initialbuffersize;
        charWriteBuffer.line = 1;
        integer.m_value = 0;
        long ret = write(charWriteBuffer);
        if(CaptureError.SKTSUCCESS(ret)) {
            integer.m_value = charWriteBuffer.position;
        }
        return ret;
    }

    /**
     * List removal uses equals, which this class inherits from Object, so it compares identity;
     * returns -17 when the element is not a child.
     */
    public long removeChild(XmlElement child){
        long result = -17L;
        if(children.remove(child)) result = 0L;
        return result;
    }
 
    /**
     * Resolves a slash-separated path. Among the children whose tag is a prefix of name, it picks
     * the one at position childrenseen (0 is the first); if a '/' follows the matched tag, it
     * recurses into that child with the rest of the path and the same index. For example,
     * "Reader/Port" with index 0 finds the first Port under the first Reader. Returns -19 when
     * this element has no tag and -18 for an empty name. When nothing matches, it returns -17 in
     * strict mode, or 0 with out[0] null otherwise.
     */
    public long findChild(String name, int childrenseen, boolean strict, XmlElement[] out) {
        long ret = 0L;
        if (tagName==null) {
            ret = -19L;
        }
        if (CaptureError.SKTSUCCESS(ret) && name.length() == 0) {
            ret = -18L;
        }
        if (CaptureError.SKTSUCCESS(ret)) {
            boolean foundchild = false;
            XmlElement chosen=null;
            int nchildren = 0;
            out[0] = null;
            for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                chosen = (XmlElement)iterator.next();
                if(!chosen.startsWithName(name)){
                    continue;
                }
                
                if (nchildren==childrenseen) {
                    foundchild=true;
                    break;
                }
                
                nchildren++;
            }
            if (! foundchild) {
                // didn't find a child, simply return
                if(strict){
                    ret = -17L;
                }
                return ret;
            }

            // a '/' right after the matched name means the path goes deeper
            int slashindex = chosen.getTagName().length();
            if (name.length() <= slashindex || name.toCharArray()[slashindex] != '/') {
                slashindex = 0;
            }
            if (slashindex != 0) {
                // return the matching child, it will figure out
                return chosen.findChild(name.substring(slashindex+1), 
                                        childrenseen, strict, out);
            }
            
            // otherwise just return what we matched
            out[0] = chosen;
            return ret;
        }

        return ret;
    }
    
    /**
     * True when tagName equals the first tagName.length() chars of name, so tag "Port" matches
     * both "Port" and "Port/Speed".
     */
    protected boolean startsWithName(String name){
        boolean returnvalue=false;
        if (tagName!=null){
            int inStringLength = name.length();
            int classStringLength = tagName.length();
            if (inStringLength >= classStringLength){
                try {
                    name = name.substring(0, classStringLength);
                    returnvalue = tagName.equals(name);
                }
                catch (StringIndexOutOfBoundsException ex) {}
            }
        }
        return returnvalue;
    }

    /**
     * The tag becomes the first length chars of value; an out-of-range length returns -18 and
     * keeps the old name.
     */
    public long setName(String value, int length) {
        long returnvalue = -18L;
        try {
            tagName = value.substring(0, length);
            returnvalue = 0L;
        }
        catch (StringIndexOutOfBoundsException ex) {}
        return returnvalue;
    }

    /**
     * Same slicing as setText; parseChildren uses it for the text span.
     */
    public long setTextSlice(String value, int length) {
        long returnvalue = -18L;
        try {
            text = value.substring(0, length);
            returnvalue = 0L;
        }
        catch (StringIndexOutOfBoundsException ex) {}
        return returnvalue;
    }

}

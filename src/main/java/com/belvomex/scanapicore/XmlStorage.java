/*
 * Keeps settings in an XML document held by an XmlDocument parser, with each value stored in a
 * "Value" attribute on a named element. loadFile reads and parses a file, first writing
 * defaultContent to disk when the file is missing or empty, and saveFile serializes the document
 * and writes it back. The remaining methods create, look up and test values on elements and
 * delegate path lookups to the parser's findNode or to XmlElement.findChild.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

class XmlStorage {
    private final String valueKey = "Value";
    private XmlDocument xmlParser = new XmlDocument();
    private boolean strict = true;
    
    public XmlStorage() {
    }
    
    /**
     * Appends a new child named name and returns it in out[0]; a null value leaves the child
     * without a Value attribute.
     */
    public long setValueAt(final XmlElement xmlElement, final String name, final String value, final XmlElement[] out) {
        long ret =  xmlElement.createChild(name, name.length(), out);
        if((value != null) && CaptureError.SKTSUCCESS(ret)) {
            ret = out[0].setAttribute(valueKey, valueKey.length(), value, value.length());
        }
        return ret;
    }

    /**
     * If setting its Value fails, the new child is removed again, so a failed call leaves the
     * parent's children as they were.
     */
    public long addValue(final XmlElement xmlElement, final String name, final String value) {
        final XmlElement[] added = new XmlElement[1];
        long ret = xmlElement.createChild(name, name.length(), added);
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = added[0].setAttribute(valueKey, valueKey.length(), value, value.length());
            if (!CaptureError.SKTSUCCESS(ret)) {
                xmlElement.removeChild(added[0]);
            }
        }
        return ret;
    }

    public long getNodeAt(final XmlElement xmlElement, final int index, final String name, final XmlElement[] out) {
        return xmlParser.findNode(xmlElement, name, index, true, out);
    }

    public long addCopyAt(final String name, final int index, final XmlElement xmlElement) {
        return xmlParser.addCopyAt(name, index, xmlElement);
    }

    /**
     * Returns -18 for an empty directory or file name and creates the directory if it is absent.
     * On success the parsed file becomes the current document, and the result is 5 instead of 0
     * when the default content first had to be parsed and saved.
     */
    public long loadFile(final String directory, final String fileName, final String defaultContent){
        final SktPlatform.SktFile sktFile = new SktPlatform.SktFile();
        boolean createdDefault = false;
        long ret;
        if(directory.length() ==0|| fileName.length() ==0) {
            ret = -18L;
        }else{
            ret = 0L;
        }
        if(CaptureError.SKTSUCCESS(ret) && !SktPlatform.DirectoryHelper.exists(directory)) {
            ret = SktPlatform.DirectoryHelper.create(directory);
        }
        if(CaptureError.SKTSUCCESS(ret)) {
            String string = directory;
            if(!directory.endsWith("/")) {
                string = directory + "/";
            }
            final String path = string + fileName;
            // A file that opens but has length 0 is closed and treated like a missing one.
            ret = sktFile.Open(path, 1);
            boolean hasContent = false;
            if(CaptureError.SKTSUCCESS(ret)){
                if(sktFile.GetLength() != 0L){
                    hasContent = true;
                }
                else{
                    sktFile.Close();
                }
            }
            // A failed open is not reported: ret is replaced by the status of parsing
            // defaultContent, then saving it and reopening the file.
            if(!hasContent){
                // missing or empty file: save the default document first
                ret = xmlParser.parse(defaultContent.toCharArray(), defaultContent.length());
                if(CaptureError.SKTSUCCESS(ret)){
                    ret = saveFile(directory, fileName);
                }
                if(CaptureError.SKTSUCCESS(ret)){
                    ret = sktFile.Open(path, 1);
                }
                if(CaptureError.SKTSUCCESS(ret)){
                    // we managed to completely save the default doc
                    createdDefault = true;
                }
            }
        }
        final long[] resultbytesread = {0};
        if(CaptureError.SKTSUCCESS(ret)){
            // The whole file is read at once. The bytes read are decoded with the platform default
            // charset before parsing, and the parser gets the decoded length.
            final byte[] content = new byte[(int) sktFile.GetLength()];
            ret = sktFile.Read(content, content.length, resultbytesread);
            if(CaptureError.SKTSUCCESS(ret)){
                final char[] chars = new String(content, 0, (int) resultbytesread[0]).toCharArray();
                ret = xmlParser.parse(chars, chars.length);
            }
        }
        if (CaptureError.SKTSUCCESS(ret) && createdDefault) {
            ret = 5L;
        }
        sktFile.Close();
        return ret;
    }

    /**
     * size is only checked for zero. value[0] is reset to "" and stays empty, with 0 returned,
     * when a non-strict lookup finds nothing; a matched element without a Value attribute gives
     * -17.
     */
    public long getStringValue(final XmlElement xmlElement, final String name, final String[] value, final int size) {
        long ret = 0L;
        if(size == 0) {
            ret = -18L;
        }
        else {
            value[0] = "";
        }
        final XmlElement[] found = new XmlElement[1];
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = xmlElement.findChild(name, 0, strict, found);
        }
        if(CaptureError.SKTSUCCESS(ret)&&null!=found[0]) {
            if(found[0].getAttributeValue(valueKey) != null){
                value[0] = found[0].getAttributeValue(valueKey);
            }
            else{
                ret = -17L;
            }
        }
        return ret;
    }

    /**
     * Measures the Value attribute in chars; the 64 passed to readValue only has to be non-zero.
     */
    public long getValueLength(final XmlElement xmlElement, final long[] length) {
        final String[] returnvalue = new String[1];
        long ret = readValue(xmlElement, returnvalue, 64);
        if(CaptureError.SKTSUCCESS(ret)) {
            length[0] = returnvalue[0].length();
        }
        return ret;
    }

    /**
     * Returns -18 for a null array or zero size and -17 when the element has no Value attribute;
     * size does not limit the string returned.
     */
    public long readValue(final XmlElement xmlElement, final String[] value, final int size) {
        long ret;
        if(value==null || size == 0) {
            ret = -18L;
        }else{
            ret = 0L;
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            if(xmlElement.getAttributeValue(valueKey) != null){
                value[0] = xmlElement.getAttributeValue(valueKey);
            }
            else{
                ret = -17L;
            }
        }
        return ret;
    }

    /**
     * Serializes the current document into a string, writes it into a char array of the same
     * length, and saves that array as bytes in the platform default charset under
     * directory/fileName, creating the directory if needed. An empty document makes
     * readFileContents return -6, so nothing is written.
     */
    public long saveFile(final String directory, final String fileName){
        final SktPlatform.SktFile sktFile = new SktPlatform.SktFile();
        long ret;
        if(directory.length() ==0 || fileName.length() ==0) {
            ret = -18L;
        }
        else {
            ret = 0L;
        }
        final String[] contents = new String[1];
        if(CaptureError.SKTSUCCESS(ret)) {
            ret = readFileContents(contents);
        }
        String path = "";

        if (CaptureError.SKTSUCCESS(ret)) {
            if (!SktPlatform.DirectoryHelper.exists(directory)) {
                ret = SktPlatform.DirectoryHelper.create(directory);
            }
            path = directory;
            if (!directory.endsWith("/")) {
                path = directory + "/";
            }
            path = path + fileName;
        }

        final long[] resultbytesread = {0};
        if (CaptureError.SKTSUCCESS(ret)) {
            final char[] charArray = contents[0].toCharArray();
            long charslength = charArray.length;
            ret = xmlParser.writeToBuffer(charArray, charslength, resultbytesread);
            if (CaptureError.SKTSUCCESS(ret)) {
                ret = sktFile.Open(path, 3);
                if (CaptureError.SKTSUCCESS(ret)) {
                    ret = sktFile.Write(new String(charArray).getBytes(), charslength, resultbytesread[0]);
                }
            }
        }

        sktFile.Close();
        contents[0] = null;
        
        return ret;
    }

    /**
     * Compares against the decimal string of value, so 12 matches a stored "12" but not "012".
     */
    public long containsLongValue(final XmlElement xmlElement, final String name, final long value, final SktScanTypes.TSktScanBoolean contains, final XmlElement[] out) {
        return containsValue(xmlElement, name, String.valueOf(value), contains, out);
    }

    /**
     * Tries index 0, 1, 2 and so on with findNode until it fails, and sets contains to true at the
     * first node whose Value equals value exactly. The return reflects only validation: an empty
     * name or value gives -18 and leaves contains untouched; otherwise the result is 0 whether or
     * not a match was found.
     */
    public long containsValue(final XmlElement xmlElement, final String name, final String value, final SktScanTypes.TSktScanBoolean contains, final XmlElement[] out) {
        long ret;
        if(name.length() ==0 || value.length() ==0) {
            ret = -18L;
        }
        else {
            ret = 0L;
        }
        final String[] values;
        if(CaptureError.SKTSUCCESS(ret)){
            contains.setValue(false);
            values = new String[1];
        }
        else {
            values = null;
        }
        for (int index = 0; CaptureError.SKTSUCCESS(xmlParser.findNode(xmlElement, name, index, true, out));
                ++index) {
            if (CaptureError.SKTSUCCESS(readValue(out[0], values, 2048))&&values[0].equals(value)) {
                contains.setValue(true);
                break;
            }
        }
        return ret;
    }

    public long findNode(final XmlElement xmlElement, final String name, final boolean strict, final XmlElement[] out) {
        return xmlParser.findNode(xmlElement, name, 0, strict, out);
    }

    /**
     * Finds the first child on the path name in strict mode and overwrites its Value attribute;
     * nothing is created when the path does not exist.
     */
    public long setValueWithLength(final XmlElement xmlElement, final String name, final String value, final int length) {
        final XmlElement[] found = new XmlElement[1];
        long ret = xmlElement.findChild(name, 0, true, found);
        if(CaptureError.SKTSUCCESS(ret)){
            ret = found[0].setAttribute(valueKey, valueKey.length(), value, length);
        }
        return ret;
    }

    /**
     * Sets Value on xmlElement itself rather than on a child.
     */
    public long setPlainValue(final XmlElement xmlElement, final String value) {
        return xmlElement.setAttribute(valueKey, valueKey.length(), value, value.length());
    }

    /**
     * -6 when the document is empty. Otherwise the array is sized to getSize() and filled by
     * writeToBuffer.
     */
    protected long readFileContents(final String[] out) {
        long ret = 0L;
        final long size = xmlParser.getSize();
        if(size==0) {
            ret = -6L;
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            final char[] chars = new char[(int)size];
            final long[] written = new long[1];
            ret = xmlParser.writeToBuffer(chars, size, written);
            if(CaptureError.SKTSUCCESS(ret)) {
                out[0] = String.valueOf(chars);
            }
        }
        return ret;
    }

    /**
     * Decides whether getStringValue reports a missing element as -17 or as an empty value.
     */
    public void setStrict(final boolean strict) {
        this.strict= strict;
    }

}

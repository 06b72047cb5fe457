/*
 * Holds an XML tree under one root element. parse splits a char buffer into a flat list of tags
 * and builds the tree from the first one, and writeToBuffer serializes that tree. findNode
 * resolves slash-separated paths from the root, and addCopyAt uses it to attach copied elements;
 * both findNode and writeToBuffer fail with -6 until parse has set a root.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class XmlDocument
{
	private XmlElement root;

	public XmlDocument()
	{
		root = null;
	}

	long getSize()
	{
		return (root != null ? (root.getSerializedLength() + 1) : 0);
	}

	long addCopyAt ( String name, int index, XmlElement element)
	{
		XmlElement[] node = new XmlElement[1];
		// The lookup passes create as true, so a path whose first name is not the root's tag fails
		// with -17.
		long status = findNode(null, name, index, true, node);
		XmlElement[] newNode = new XmlElement[1];
		
		if (CaptureError.SKTSUCCESS(status))
		{
			status = element.copy(newNode);
		}
		if (CaptureError.SKTSUCCESS(status))
		{
			status = node[0].addChild(newNode[0]);
		}
		return status;
	}

	public long parse(char[] buffer, long bytesRead)
	{
		CharWriteBuffer strBuffer = new CharWriteBuffer();
		strBuffer.line = 1;
		strBuffer.input = buffer;
		strBuffer.capacity = bytesRead;
		strBuffer.position = 0;
		strBuffer.lineStart = 0;
		root = null;
		List tags = new ArrayList();
		long status = 0L;
		
		while (strBuffer.position < bytesRead)
		{			
			XmlTag tag = new XmlTag();

			status = tag.parse(strBuffer);

			if (CaptureError.SKTSUCCESS(status))
			{
				tags.add(tag);
				status = 0L;
			}
			
			if (!CaptureError.SKTSUCCESS(status))
			{
				break;
			}
			
			// tag.parse leaves position on the last character it consumed, or just before a '<'
			// that ended text content, so this step starts the next tag on the following
			// character.
			strBuffer.position++;
		}

		if (CaptureError.SKTSUCCESS(status))
		{
			Iterator iterator = tags.iterator();
			if ( iterator.hasNext())
			{
				XmlTag tag = (XmlTag) iterator.next();
				root = new XmlElement();
				// The remaining tags are handed over with the iterator positioned just after the
				// root's tag.
				status = root.parseChildren(buffer,tag,iterator,tags);
			}
			
		}
		return status;
	}

	long writeToBuffer(char[] buffer, long bufferSize, long[] bytesUsed)
	{
		CharWriteBuffer strBuffer = new CharWriteBuffer();
		strBuffer.buffer = buffer;
		strBuffer.capacity = bufferSize;
		strBuffer.line = 1;
		
		long status;
		
		if (root == null)
		{
			status = -6L;
		}
		else
		{
			status = 0L;
			bytesUsed[0] = 0;
		}
		
		if (CaptureError.SKTSUCCESS(status))
		{
			status = root.write(strBuffer);
		}
		
		if (CaptureError.SKTSUCCESS(status))
		{
			bytesUsed[0] = strBuffer.position;			
		}

		return status;
	}

	long findNode(XmlElement root, String name, int index, boolean create, XmlElement[] node)
	{
		long status = 0L;
		
		if (this.root == null)
		{
			status = -6L;
		}
		if (CaptureError.SKTSUCCESS(status))
		{
			if (name.length() == 0)
			{
				status = -18L;
			}
		}
		if(CaptureError.SKTSUCCESS(status))
		{
			node[0] = null;
			
			// A null root argument means the path must begin with the document root's own tag
			// name. With root tag "config", "config/scanner" searches the children for "scanner",
			// and "config" alone returns the root.
			if (root == null)
			{
				root = this.root;

				if (root.startsWithName(name))
				{
					char[] chars = name.toCharArray();
					
					int preceded_by_slash = 0;
					int len = name.length();
					int nameLen = root.getTagName().length();
				    if (nameLen != 0 && len > nameLen && chars[nameLen] == '/') 
				    	preceded_by_slash = 1;

				    if (preceded_by_slash == 1)
				    {
						String rest = name.substring(nameLen + 1);
						status = root.findChild(rest, index, create, node);
					}
					else
					{
						node[0] = root;
					}
				}
				else if (create)
				{
					// A name that does not match fails with -17 only when creating; a plain lookup
					// returns success and leaves node[0] null.
					status = -17L;
				}				
			}
			else
			{
				status = root.findChild(name, index, create, node);
			}
		}
		return status;
	}	
}

/*
 * Carries one message with its source name, line range and named attributes. toString renders it
 * as one tab-separated record: source, first line, last line, attribute count, each attribute as
 * name:value, then the message. addAttribute rejects names containing ':' with
 * UnifiedFormatException, since ':' separates name from value in that record. Maps passed to the
 * constructor or to setAttributeMap are stored without that check.
 */
package com.vmware.loginsight.logparser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This Class is used to encode the source metadata into a unified format
 */

public class UnifiedFormat implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This is a non-static inner class, so creating one needs a UnifiedFormat instance. Its
	 * toString returns msg, which only setMsg changes, not the text passed to the constructor.
	 */
	public class UnifiedFormatException extends Exception
	{
		private static final long serialVersionUID = 1L;
		String msg = "";  
	    
		public UnifiedFormatException() {}

		public UnifiedFormatException(String str)
		{
			super(str);
		}
		public void setMsg(String m)
		{
			msg = m;
		}
	    @Override
	    public String toString()
	    { 
	      return msg;
	    } 
			
	}
		
	protected String source;
	protected int  sourceLineFrom;
	protected int  sourceLineTo;
	protected String message;
	
	/**
	 * Maps attribute names to values; the no-argument constructor starts with an empty HashMap.
	 */
	protected Map<String, Object> attributeMap;  
	
    public UnifiedFormat()
    {
    	this.source = null;
    	this.sourceLineFrom = 0;
    	this.sourceLineTo = 0;
    	this.message = null;
    	this.attributeMap = new HashMap<String, Object>();
    }
    
    public UnifiedFormat(String source, int sourceLineFrom, int sourceLineTo, String message,
    		Map<String, Object> attributeMap)
    {
    	this.source = source;
    	this.sourceLineFrom = sourceLineFrom;
    	this.sourceLineTo = sourceLineTo;
    	this.message = message;
    	this.attributeMap = attributeMap;
    }
    
    public String getSource()
    {
    	return this.source;
    }
    
    public void setSource(String s)
    {
    	this.source = s;
    }
    
    public int getSourceLineFrom()
    {
    	return this.sourceLineFrom; 
    }
    
    public void setSourceLineFrom(int i)
    {
    	this.sourceLineFrom = i;
    }
    
    public int getSourceLineTo()
    {
    	return this.sourceLineTo;
    }
    
    public void setSourceLineTo(int i)
    {
    	this.sourceLineTo = i;
    }
    
    public String getMessage()
    {
    	return this.message;
    }
    
    public void setMessage(String m)
    {
    	this.message = m;
    }
    
    public Map<String, Object> getAttributeMap()
    {
    	return this.attributeMap;
    }
    
    private boolean checkAttributeName(String s)
    {
    	if(s.indexOf(':') >= 0)
		{
			return false;
		}
    	else
    	{
    		return true;
    	}
    }
    
    public void setAttributeMap(Map<String, Object> m)
    {
    	this.attributeMap = m;
    }
    
    public void addAttribute(String name, Object value) throws UnifiedFormatException
    {
		if(this.checkAttributeName(name))
		{
			this.attributeMap.put(name, value);
		}
		else
		{
			throw(new UnifiedFormatException("Invalid attribute name"));
		}
    }
    
    public Object getAttribute(String name)
    {
    	return this.attributeMap.get(name);
    }
    
    @Override
    public String toString()
    {
    	StringBuilder str = new StringBuilder();
    	
    	int numAttributes = attributeMap.size();
    	str.append(this.source); str.append("\t");
    	str.append(this.sourceLineFrom); str.append("\t");
    	str.append(this.sourceLineTo); str.append("\t");
    	str.append(numAttributes); str.append("\t");
    	if(numAttributes > 0)
    	{
    		Set<String> nameSet = this.attributeMap.keySet();
        	Iterator<String> iterName = nameSet.iterator();
        	while(iterName.hasNext() == true)
        	{
        		String name = iterName.next();
        		Object value = this.attributeMap.get(name);
        		// Each attribute value must be non-null, since its toString is called. Pairs
        		// appear in the map's iteration order, not necessarily the order they were added.
        		String strValue = value.toString();
        		str.append(name); str.append(":"); str.append(strValue); str.append("\t");
        	}
    	}
    	str.append(this.message);
    	
    	return str.toString();
    }
}
